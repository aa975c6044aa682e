/*
 * Shows a store product list for one tag within a tag group. onCreate reads the tag group, tag and
 * wording from the launching Intent, or from saved state when there is no Intent. It closes the
 * screen when the group or tag is missing or the group name cannot be parsed. Otherwise it builds
 * a progressive product list view through StoreViewBuilder and puts it into the base layout
 * container. The lifecycle callbacks start, pause and resume the network connection, sync manager
 * and purchase contents manager taken from the application, and pass events on to the list view.
 * The three string fields are written into the saved state so onCreate can read them back.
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
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class TagListViewActivity extends CustomActivity {
    /**
     * These managers come from PBApplication and are set before any check that can close the
     * activity; onStart, onResume and onPause use them without null checks.
     */
    public MGPurchaseContentsManager   purchaseContentsManager;
    public NetworkConnection           networkConnection17;
    public SyncManager                 syncManager;

    public StoreProductListView        productListView;

    /**
     * These are read under the keys tag_group, tag and wording; wording may stay null, while
     * tagGroup and tag are both required.
     */
    public String                      tagGroup;
    public String                      tag;
    public String                      wording;

    @Override
    public void onBackPressed() {
        // Back first pops a child view inside the product list when it has one, and leaves the
        // activity only when there is nothing to pop.
        if (this.productListView != null && productListView.hasBackTarget()) {
            productListView.popChildView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);

        PBApplication app = (PBApplication)getApplication();
        this.purchaseContentsManager = app.getMGPurchaseContentsManager();
        this.syncManager = app.getSyncManager();
        this.networkConnection17 = app.getNetworkConnection();

        Intent intent = getIntent();
        // Intent extras take precedence, and the saved Bundle is read only when there is no
        // Intent.
        if (intent != null) {
            this.tagGroup = intent.getStringExtra("tag_group");
            this.tag = intent.getStringExtra("tag");
            this.wording = intent.getStringExtra("wording");
        } else if (savedInstanceState != null) {
            this.tagGroup = savedInstanceState.getString("tag_group");
            this.tag = savedInstanceState.getString("tag");
            this.wording = savedInstanceState.getString("wording");
        }
        // Without both a group and a tag no list can be requested, so the activity logs the
        // problem and closes; a missing wording is allowed.
        if (tagGroup == null || tag == null) {
            Log.e("PUBLIS", "TagListViewActivity:onCreate some parameters are not set");
            finish();
            return;
        }

        SLIM_CONFIG.TagGroupType type = null;
        // An unknown group can either throw or yield null; both cases leave type null and close
        // the activity below.
        try {
            type = SLIM_CONFIG.TagGroupType.parse(tagGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (type == null) {
            Log.e("PUBLIS", "TagListViewActivity:onCreate invalid tag group : " + tagGroup);
            finish();
            return;
        }

        // Tag lists use the tag sort orders, except the storefront tag New, matched ignoring case
        // so "new" also counts, which uses the default sort orders.
        ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.TAG_SORT_ORDERS;
        if (type == SLIM_CONFIG.TagGroupType.STORE_FRONT && tag.equalsIgnoreCase("New")) {
            sortOrders = StoreConfig.DEFAULT_SORT_ORDERS;
        }
        // Bundles every manager the list view needs with the query: this group and tag, no tag
        // list or keyword, the chosen sort orders and a page size of 50.
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreProductListView.StoreProductListViewBuildInfo(this,
                app.getMGDownloadManager(), app.getMGFileManager(),
                app.getMGDatabaseManager(), app.getMGPurchaseContentsManager(),
                app.getMGDownloadServiceManager(), app.getMGTaskManager(), networkConnection17, app.getMGAccountManager(),
                syncManager, app.getCoinManager(), new ContentListLoadingParams(type, tag, null, null, sortOrders, 50));
        buildViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
        buildViewInfo.extra1 = type;
        buildViewInfo.text4 = wording;
        // The cast requires the builder to return a StoreProductListView for the progressive list
        // screen type.
        this.productListView = (StoreProductListView) StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, buildViewInfo);

        ViewGroup container = (ViewGroup) findViewById(R.id.store_activity_base_view_container);

        container.addView(this.productListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This registration is undone in onPause, and only when the activity is finishing.
        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the activity becomes visible, network use is unblocked and the purchase
        // manager's handler threads are set up.
        networkConnection17.unblock();
        this.purchaseContentsManager.initHandlerThreads();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (productListView != null) {
            productListView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the current contents info whenever the screen comes to the front, then resumes
        // the network sync and the sync manager that onPause paused.
        this.purchaseContentsManager.setCurrentContentsInfo(null);
        this.networkConnection17.resumeSync();
        this.syncManager.resume();

        if (productListView != null) {
            productListView.onPause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.networkConnection17.pauseSync();
        // Sync is paused by setting the flag directly, and onResume restarts it through
        // syncManager.resume().
        this.syncManager.paused = true;

        if (productListView != null) {
            productListView.onStop();
        }
        // Unregisters only when the activity is really going away, which pairs with the
        // registration in onCreate.
        if (isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the same keys that onCreate reads when it has no Intent.
        outState.putString("tag_group", tagGroup);
        outState.putString("tag", tag);
        outState.putString("wording", wording);
    }
}
