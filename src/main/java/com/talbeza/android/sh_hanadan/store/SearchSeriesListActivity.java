/*
 * Lists series for one or more author tags read from a URI passed by the previous screen. onCreate
 * takes shared managers from the application and reads the URI and the list mode. It splits the
 * URI's author parameter into tags and hands them, with the loading text from the URI, to
 * StoreViewBuilder, which builds the series list view that fills the base container. Network,
 * purchase thread and sync handling in the lifecycle methods, and back navigation through child
 * screens, follow the same order as the other store search activities.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.Arrays;
import java.util.List;

public class SearchSeriesListActivity extends CustomActivity {

    /** 著者検索の一覧View */
    public StoreSearchSeriesListView seriesListView;
    /** 購入に関する処理を取りまとめるクラス */
    public MGPurchaseContentsManager purchaseManager;
    /** データ同期を管理するクラス */
    public SyncManager syncManager;
    /** ネットワークと接続しているかを確認するクラス */
    public NetworkConnection networkConnection;

    /** intentから取ったuriを保持 */
    public String uriTag;

    /** 検索モード */
    public String listCreateType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);

        PBApplication app = (PBApplication) getApplication();
        purchaseManager = app.getMGPurchaseContentsManager();
        syncManager = app.getSyncManager();
        networkConnection = app.getNetworkConnection();

        // 前画面からの情報を引き継ぐ
        Intent intent = getIntent();
        // Intent extras win; saved values are used only when there is no intent.
        if (intent != null) {
            uriTag = intent.getStringExtra("uri_tag");
            listCreateType = intent.getStringExtra("list_create_type");
        } else if (savedInstanceState != null) {
            uriTag = savedInstanceState.getString("uri_tag");
            listCreateType = savedInstanceState.getString("list_create_type");
        }

        // Precondition: uriTag holds a URI with an author query parameter. For example, author=a/b
        // becomes the two tags a and b.
        Uri uri = Uri.parse(uriTag);

        // Viewの生成要求
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(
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
        // URIの著者タグを引き継ぐ
        // 複数のタグが入る場合があるので"/"で分割する
        List<String> authorTags = Arrays.asList(uri.getQueryParameter("author").split("/"));
        // Only the exact string AUTHOR switches the view to author mode. Any other value leaves
        // listCreateType as BuildViewInfo set it.
        if (listCreateType != null && !listCreateType.isEmpty()
                && listCreateType.equals("AUTHOR")) {
            buildViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.AUTHOR;
        }
        // Tags go in extra2, and the URI's wording parameter goes in text4; that value is null
        // when the parameter is absent.
        buildViewInfo.extra2 = authorTags;
        // Now Loading 領域に表示する単語
        buildViewInfo.text4 = uri.getQueryParameter("wording");
        StoreViewBuilder builder = StoreViewBuilder.instance;

        seriesListView = (StoreSearchSeriesListView) builder.createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, buildViewInfo);
        ViewGroup baseView = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        baseView.addView(seriesListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Activity設定の共通処理
        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open child screen of the list view, then falls back to the
        // activity.
        if (seriesListView != null && seriesListView.hasActiveChild()) {
            // Activeな子画面が存在する場合そちらに任せる
            seriesListView.popChildView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys onCreate reads.
        outState.putString("uri_tag", uriTag);
        outState.putString("list_create_type", listCreateType);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start unblocks the network and starts the purchase handler threads again.
        networkConnection.unblock();
        purchaseManager.initHandlerThreads();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 選択中のコンテンツ情報をクリアする
        purchaseManager.setCurrentContentsInfo(null);
        // Resuming sync here pairs with the pause in onPause.
        networkConnection.resumeSync();
        syncManager.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pauseSync();
        // Pauses the sync manager by setting its flag directly.
        syncManager.paused = true;

        // Unregisters only when the activity is really ending, matching the register call in
        // onCreate.
        if (isFinishing()) {
            // Activity設定の共通処理
            ActivitySettingUtils.unregisterActivity(this);
        }
    }
}
