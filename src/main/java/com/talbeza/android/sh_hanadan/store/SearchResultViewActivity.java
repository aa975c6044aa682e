/*
 * Shows search results for a search word passed from the previous screen. onCreate takes shared
 * managers from the application, reads the word and the loading text, builds the result view
 * through StoreViewBuilder and adds it to the base container. Without a word the activity finishes
 * at once. On start it unblocks the network and starts the purchase handler threads, on resume it
 * resumes sync and on pause it pauses sync, and back presses go to the result view's child screens
 * first.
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

public class SearchResultViewActivity extends CustomActivity {

    /** 検索結果View */
    public StoreExtendedSearchResultView searchResultView;
    /** 購入に関する処理を取りまとめるクラス */
    public MGPurchaseContentsManager purchaseManager;
    /** データ同期を管理するクラス */
    public SyncManager syncManager;
    /** ネットワークと接続しているかを確認するクラス */
    public NetworkConnection networkConnection;

    /** 検索ワード */
    public String searchTarget;
    /** Now Loading 領域に表示する単語 */
    public String wording;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);

        PBApplication app = (PBApplication) getApplication();
        purchaseManager = app.getMGPurchaseContentsManager();
        syncManager = app.getSyncManager();
        networkConnection = app.getNetworkConnection();

        // 前画面から検索ワードを引き継ぐ
        Intent intent = getIntent();
        // Intent extras win; the saved bundle is read only when there is no intent at all.
        if (intent != null) {
            searchTarget = intent.getStringExtra("search");
            wording = intent.getStringExtra("wording");
        } else if (savedInstanceState != null) {
            searchTarget = savedInstanceState.getString("search");
            wording = savedInstanceState.getString("wording");
        }

        // Returning right after finish() skips building and registering the view.
        if (searchTarget == null) {
            Log.e("PUBLIS", "SearchResultViewActivity::onCreate() search target is null");
            finish();
            return;
        }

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
        // extra1 carries the search word into the result view.
        buildViewInfo.extra1 = searchTarget;
        // Now Loading 領域に表示する単語
        buildViewInfo.text4 = wording;
        StoreViewBuilder builder = StoreViewBuilder.instance;
        searchResultView = (StoreExtendedSearchResultView) builder.createView(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, buildViewInfo);

        ViewGroup baseView = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        baseView.addView(searchResultView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Activity設定の共通処理
        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open child screen in the result view; only when there is none does
        // the activity itself go back.
        if (searchResultView != null && searchResultView.hasActiveChild()) {
            // Activeな子画面が存在する場合そちらに任せる
            searchResultView.popChildView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate reads back.
        outState.putString("search", searchTarget);
        outState.putString("wording", wording);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens.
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
        // Resuming sync here pairs with the pause in onPause.
        networkConnection.resumeSync();
        syncManager.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pauseSync();
        // The sync manager is paused by setting its flag directly rather than through a method.
        syncManager.paused = true;

        // Unregistering only when finishing keeps the registration from onCreate across pauses
        // that do not end the activity.
        if (isFinishing()) {
            // Activity設定の共通処理
            ActivitySettingUtils.unregisterActivity(this);
        }
    }
}
