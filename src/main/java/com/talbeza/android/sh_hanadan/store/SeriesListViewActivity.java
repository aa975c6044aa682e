/*
 * Hosts a tabbed series search view inside the store base layout. onCreate gets the purchase, sync
 * and network managers from the application and takes the series URI from the launching intent. It
 * passes that URI as text1 to StoreViewBuilder, which builds the view. The lifecycle callbacks
 * then pause and resume syncing through those shared managers.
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

import java.util.Objects;

public class SeriesListViewActivity extends CustomActivity {
    /**
     * Built in onCreate; back presses go to it first, so open child views close before the
     * activity does.
     */
    public StoreSearchSeriesListViewWithTabs	searchView;
    public String							seriesUri;
    public MGPurchaseContentsManager		purchaseContentsManager;
    public SyncManager						syncManager;
    public NetworkConnection				networkConnection16;

    @Override
    public void onBackPressed() {
        if (searchView != null && searchView.hasActiveChild()) {
            searchView.popChildView();
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_activity_base_view);

        PBApplication app = (PBApplication) this.getApplication();
        purchaseContentsManager = app.getMGPurchaseContentsManager();
        syncManager = app.getSyncManager();
        networkConnection16 = app.getNetworkConnection();

        Intent intent = getIntent();
        // The intent extra takes precedence; the saved bundle is read only when getIntent()
        // returns null.
        if (intent != null) {
            seriesUri = intent.getStringExtra("uri");
        }
        else if (savedInstanceState != null) {
            seriesUri = savedInstanceState.getString("uri");
        }

        StoreViewBuilder.BuildViewInfo bvInfo = new StoreViewBuilder.BuildViewInfo(this,
                app.getMGDownloadManager(), app.getMGFileManager(), app.getMGDatabaseManager(),
                app.getMGPurchaseContentsManager(), app.getMGDownloadServiceManager(), app.getMGTaskManager(),
                app.getNetworkConnection(), app.getMGAccountManager(), app.getSyncManager(), app.getCoinManager());

        // text1 carries the series URI into the builder and stays null if neither source supplied
        // one.
        bvInfo.text1 = seriesUri;

        // The cast assumes the builder returns a StoreSearchSeriesListViewWithTabs for this screen
        // type; any other view class would throw ClassCastException here.
        searchView = (StoreSearchSeriesListViewWithTabs) StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, bvInfo);

		ViewGroup rootView = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
		// Added full size so the search view fills the container of the base layout.
		rootView.addView(searchView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Throws NullPointerException if onCreate never obtained the manager.
        Objects.requireNonNull(purchaseContentsManager);
        networkConnection16.pauseSync();
        // Sync is paused by setting the flag directly, while onResume resumes it through resume().
        syncManager.paused = true;
        // Unregistering only when finishing keeps the activity registered across ordinary pauses,
        // pairing with registerActivity in onCreate.
        if (isFinishing())
            ActivitySettingUtils.unregisterActivity(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any connection listener left on the shared purchase manager before syncing
        // resumes.
        purchaseContentsManager.connectionNotifyListener = null;
        Objects.requireNonNull(purchaseContentsManager);
        networkConnection16.resumeSync();
        syncManager.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "uri" key that onCreate reads back.
        outState.putString("uri", seriesUri);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unblocks the shared network connection and starts the purchase manager's handler threads
        // each time the activity becomes visible.
        networkConnection16.unblock();
        purchaseContentsManager.initHandlerThreads();
    }
}
