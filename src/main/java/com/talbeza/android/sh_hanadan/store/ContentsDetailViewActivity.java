/*
 * Hosts the detail view of one piece of content, chosen by a content ID. onCreate reads
 * "content_id" from the intent, or from saved state when there is no intent, and finishes at once
 * if it is null or empty. Otherwise it builds a CONTENTS_DETAIL_VIEW with the value from getDid()
 * in keyword1 and the ID in text2, then adds that view to the container at full size. The
 * lifecycle callbacks pause or resume network sync and the SyncManager and pass the events on to
 * the view; the activity is registered with ActivitySettingUtils and unregistered when finishing.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class ContentsDetailViewActivity extends CustomActivity {

    public ContentsDetailView detailView = null;

    public MGPurchaseContentsManager purchaseContentsManager;
    public SyncManager syncManager;
    public NetworkConnection networkConnection;

    // コンテンツ判別用のID
    public String contentId;

    @Override
    public void onBackPressed() {
        // Back pops a child view inside the detail screen while one exists, and only otherwise
        // lets the activity handle it.
        if (detailView != null && detailView.hasBackTarget()) {
            detailView.popChildView();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_detail_view);

        PBApplication application = (PBApplication) getApplication();
        purchaseContentsManager = application.getMGPurchaseContentsManager();
        syncManager = application.getSyncManager();
        networkConnection = application.getNetworkConnection();

        // コンテンツID取得
        Intent intent = getIntent();
        // The intent extra wins, so the saved ID is read only when getIntent() returns null.
        if (intent != null) {
            contentId = intent.getStringExtra("content_id");
        } else if (savedInstanceState != null) {
            contentId = savedInstanceState.getString("content_id");
        }
        // An empty string is refused the same way as null, and the activity closes before any view
        // is built, leaving detailView null.
        if (contentId == null || contentId.isEmpty()) {
            Log.e("PUBLIS", "ContentsDetailViewActivity: Content ID is not set on the detail screen.");
            finish();
            return;
        }

        // 詳細画面を生成
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(this, application.getMGDownloadManager(), application.getMGFileManager(),
                application.getMGDatabaseManager(), application.getMGPurchaseContentsManager(), application.getMGDownloadServiceManager(),
                application.getMGTaskManager(), application.getNetworkConnection(), application.getMGAccountManager(),
                application.getSyncManager(), application.getCoinManager()
        );
        info.keyword1 = application.getDid();
        info.text2 = contentId;
        // The cast requires the builder to return a ContentsDetailView for this screen type.
        detailView = (ContentsDetailView) StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
        final ViewGroup screenBaseView = (ViewGroup) findViewById(R.id.contents_detail_view_activity_container);
        screenBaseView.addView(detailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        networkConnection.pauseSync();
        // Sync stays paused until onResume calls syncManager.start() again.
        syncManager.paused = true;
        if (detailView != null) {
            detailView.onStop();
        }

        // Unregistering only on finishing keeps a paused but live activity registered.
        if (isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (detailView != null) {
            detailView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // リスナーを解除
        purchaseContentsManager.connectionNotifyListener = null;
        networkConnection.resumeSync();
        // 表示画面では同期を行う
        syncManager.start();

        if (detailView != null) {
            detailView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key onCreate reads, so the ID can be restored when no intent is
        // present.
        outState.putString("content_id", contentId);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The network is unblocked and the purchase handler threads are set up before onResume
        // restarts sync.
        networkConnection.unblock();

        purchaseContentsManager.initHandlerThreads();
    }
}
