/*
 * A store screen that lists the sub contents of one contents ID. SUBCONTENTS_VIEW_BUILDER calls
 * create, which builds the layout, applies the build info, copies the contents ID and sort type
 * from a SubContentsListViewBuildInfo and then starts loading. Loading goes through createLoader,
 * which returns a SubContentsLoader for that contents ID, or null when the list create type or
 * contents ID is missing.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.store.ContentsListBaseView;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

public class SubContentsListView extends ContentsListBaseView {

    /**
     * SubContentsListViewを生成するViewBuilder
     */
    public static final StoreViewBuilder.ViewBuilder SUBCONTENTS_VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // The screen type passed here is the same one that getScreenType reports.
            return SubContentsListView.create(buildViewInfo, StoreConfig.StoreScreenType.SUBCONTENTS_LIST_VIEW);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SUBCONTENTS_LIST_VIEW;
        }
    };

    /**
     * Carries the parent contents ID and the sort type. create requires the build info to be of
     * this type and copies both values into the view.
     */
    public static class SubContentsListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        public final String contentsId;
        public final int sortType;
        public SubContentsListViewBuildInfo(Context context, MGDownloadManager downloadManager,
                                            MGFileManager fileManager, MGDatabaseManager databaseManager,
                                            MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
                                            MGTaskManager taskManager, NetworkConnection networkConnection,
                                            MGAccountManager accountManager, SyncManager syncManager,
                                            CoinManager coinManager, String contentsId, int sortType) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                    taskManager, networkConnection, accountManager, syncManager, coinManager);
            this.contentsId = contentsId;
            this.sortType = sortType;
        }
    }

    /**
     * SubContentsListViewを生成する。
     */
    public static StoreScreenBaseView create(StoreViewBuilder.BuildViewInfo buildViewInfo, StoreConfig.StoreScreenType subStoreScreenType) {
        // The steps run in order: layout first so listView and progressLayout exist, then the
        // shared view info, then the fields createLoader checks, and loading last.
        SubContentsListView view = new SubContentsListView(buildViewInfo.context);
        view.initLayout();
        view.applyViewInfo(buildViewInfo);
        view.listCreateType = buildViewInfo.listCreateType;
        // The cast throws ClassCastException for any other BuildViewInfo subtype.
        SubContentsListViewBuildInfo buildInfo = (SubContentsListViewBuildInfo)buildViewInfo;
        view.contentsId = buildInfo.contentsId;
        view.sortType = buildInfo.sortType;
        // Starting only after contentsId is set keeps createLoader from rejecting a missing
        // contents ID.
        view.startLoading(view.defaultLoadingListener);
        return view;
    }

    public String contentsId;
    public int sortType;

    /**
     * コンストラクタ
     */
    public SubContentsListView(Context context) {
        super(context);
    }

    public void initLayout() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added to this view at the end. The list and progress views
        // are looked up and assigned to fields before the layout is attached.
        View baseView = inflater.inflate(R.layout.subcontents_list_view, null);
        listView = ((ProgressListView) baseView.findViewById(R.id.productList));
        progressLayout = ((CustomProgressBarLayout) baseView.findViewById(R.id.progressBar));

        // タイトルの表示
        TextView titleView = (TextView) baseView.findViewById(R.id.subcontents_title);
        titleView.setText(context.getString(R.string.sub_contents_list_title));

        // baseViewを自身にaddする
        this.addView(baseView);
    }

    @Override
    public ServerContentListLoader createLoader(int loaderId) {
        // A null return signals that no loader could be made, and each check logs which value is
        // missing.
        if (this.listCreateType == null) {
            Log.e("PUBLIS", "SubContentsListView:createServerContentListLoader() ListCreateType is not set");
            return null;
        }
        if (this.contentsId == null) {
            Log.e("PUBLIS", "SubContentsListView:createServerContentListLoader() Contents ID is not set");
            return null;
        }
        // Uses the six-argument SubContentsLoader constructor, which sorts ascending and sets no
        // filter. This view is passed as the load listener, and loaderId and sortType fill the
        // last two parameters.
        return new SubContentsLoader(context, purchaseContentsManager, this, this.contentsId, loaderId, this.sortType);
    }
}
