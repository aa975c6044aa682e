/*
 * Hosts a store screen that lists authors under tabs inside an activity. onCreate reads a "uri"
 * string, passes it to StoreViewBuilder through info.text1, and adds the built view to the base
 * container at full size. The lifecycle callbacks pause or resume network sync and the shared
 * SyncManager, and pass each event on to the embedded view. The activity is registered with
 * ActivitySettingUtils on creation and unregistered only when it is finishing. onSaveInstanceState
 * stores uri under the same "uri" key that onCreate reads.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class AuthorsListViewActivity extends CustomActivity {
    public MGPurchaseContentsManager purchaseContentsManager;
    public StoreSearchAuthorsListViewWithTabs authorsListView = null;
    public SyncManager syncManager;
    public NetworkConnection networkConnection;

    public String uri = null;

    @Override
    public void onBackPressed() {
        // Back first pops a nested child view inside the author list, and only falls through to
        // the default handling, which closes the activity, when no child is active.
        if (authorsListView != null && authorsListView.hasActiveChild()) {
            authorsListView.popChildView();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);
        final PBApplication application = (PBApplication) getApplication();
        purchaseContentsManager = application.getMGPurchaseContentsManager();
        syncManager = application.getSyncManager();
        networkConnection = application.getNetworkConnection();
        Intent intent = getIntent();
        // The intent extra takes priority, so the saved "uri" is read only when getIntent()
        // returns null; a missing extra leaves uri null.
        if (intent != null) {
            uri = intent.getStringExtra("uri");
        } else if (savedInstanceState != null) {
            uri = savedInstanceState.getString("uri");
        }

        // 作者ごと一覧画面を生成
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(this, application.getMGDownloadManager(), application.getMGFileManager(),
                application.getMGDatabaseManager(), application.getMGPurchaseContentsManager(), application.getMGDownloadServiceManager(),
                application.getMGTaskManager(), application.getNetworkConnection(), application.getMGAccountManager(),
                application.getSyncManager(), application.getCoinManager()
        );
        info.text1 = uri;
        // The cast holds only if the builder returns a StoreSearchAuthorsListViewWithTabs for this
        // screen type; any other class throws ClassCastException here.
        authorsListView = (StoreSearchAuthorsListViewWithTabs) StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, info);
        final ViewGroup screenBaseView = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        screenBaseView.addView(authorsListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        networkConnection.pauseSync();
        // The paused flag is set on every pause and is cleared only through syncManager.start() in
        // onResume.
        syncManager.paused = true;

        if (authorsListView!= null) {
            authorsListView.onStop();
        }

        // Unregistering only when finishing keeps an activity that is merely hidden registered, so
        // it can resume without registering again.
        if (isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (authorsListView != null) {
            authorsListView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // リスナーを解除
        purchaseContentsManager.connectionNotifyListener = null;
        networkConnection.resumeSync();
        // 表示するアクティビティでは同期を行う
        syncManager.start();

        if (authorsListView!= null) {
            authorsListView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("uri", uri);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart unblocks the network connection and sets up the purchase manager's handler
        // threads before onResume resumes sync and starts the SyncManager.
        networkConnection.unblock();
        purchaseContentsManager.initHandlerThreads();
    }


}
