/*
 * Shows the bulk purchase screen for one content ID passed from the detail screen. onCreate takes
 * shared managers from the application, reads the content ID and finishes at once if it is null or
 * empty. Otherwise it builds the bulk buying view through StoreViewBuilder with the value from
 * app.getDid() and the content ID, adds the view to its own container and registers the activity.
 * Start, resume and pause handle network blocking, purchase threads and sync like the other store
 * activities, and back presses go to the view's back target first.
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

/**
 * ストア一括購入画面のActivity
 */
public class SelectedBulkBuyingActivity extends CustomActivity {

    /** 購入に関する処理を取りまとめるクラス */
    public MGPurchaseContentsManager purchaseManager;
    /** 一括購入画面のView */
    public SelectedBulkBuyingView bulkBuyingView;
    /** 一括購入コンテンツID */
    public String contentId;
    /** データ同期を管理するクラス */
    public SyncManager syncManager;
    /** ネットワークと接続しているかを確認するクラス */
    public NetworkConnection networkConnection;

    @Override
    public void onBackPressed() {
        // Back is handed to the bulk buying view while it reports a back target; otherwise the
        // activity goes back.
        if (bulkBuyingView != null && bulkBuyingView.hasBackTarget()) {
            // Activeな子画面が存在する場合そちらに任せる
            bulkBuyingView.popChildView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_bulk_buying_view);

        PBApplication app = (PBApplication) getApplication();
        purchaseManager = app.getMGPurchaseContentsManager();
        syncManager = app.getSyncManager();
        networkConnection = app.getNetworkConnection();

        // 前画面からコンテンツ識別子を取得
        Intent intent = getIntent();
        // The intent's content_id wins; the saved bundle is read only when there is no intent.
        if (intent != null) {
            contentId = intent.getStringExtra("content_id");
        } else if (savedInstanceState != null) {
            contentId = savedInstanceState.getString("content_id");
        }
        // An empty ID is rejected like a null one, and returning after finish() skips building the
        // view.
        if (contentId == null || contentId.isEmpty()) {
            Log.e("PUBLIS", "SelectedBulkBuyingActivity: Content ID is not set on the detail screen.");
            finish();
            return;
        }

        // Viewの生成要求
        StoreViewBuilder.BuildViewInfo buildViewInfo =
                new StoreViewBuilder.BuildViewInfo(
                        this,
                        app.getMGDownloadManager(),
                        app.getMGFileManager(),
                        app.getMGDatabaseManager(),
                        app.getMGPurchaseContentsManager(),
                        app.getMGDownloadServiceManager(),
                        app.getMGTaskManager(),
                        app.getNetworkConnection(),
                        app.getMGAccountManager(),
                        app.getSyncManager(),
                        app.getCoinManager());

        // Viewの生成要求
        StoreViewBuilder builder = StoreViewBuilder.instance;
        // 引き継ぐ情報
        buildViewInfo.keyword1 = app.getDid();
        // keyword1 gets the value of app.getDid() and text2 gets the content ID for the view.
        buildViewInfo.text2 = contentId;
        bulkBuyingView = (SelectedBulkBuyingView)builder.createView(StoreConfig.StoreScreenType.SELECTED_BULK_BUYING, buildViewInfo);

        // This layout has its own container ID, unlike the shared store_activity_base_view.
        ViewGroup baseView = (ViewGroup)findViewById(R.id.selected_bulk_buing_view_activity_container);
        baseView.addView(bulkBuyingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Activity設定の共通処理
        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads.
        outState.putString("content_id", contentId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start unblocks the network and restarts the purchase handler threads.
        networkConnection.unblock();
        purchaseManager.initHandlerThreads();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 選択中のコンテンツ情報をクリアする
        purchaseManager.setCurrentContentsInfo(null);
        networkConnection.resumeSync();
        // Sync resumes here and is paused again in onPause.
        syncManager.resume();

        if (bulkBuyingView != null) {
            bulkBuyingView.hasActiveChild();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pauseSync();
        // Pauses the sync manager by setting its flag directly.
        syncManager.paused = true;

        // Unregisters only when finishing, undoing the register call in onCreate.
        if (isFinishing()) {
            // Activity設定の共通処理
            ActivitySettingUtils.unregisterActivity(this);
        }
    }
}
