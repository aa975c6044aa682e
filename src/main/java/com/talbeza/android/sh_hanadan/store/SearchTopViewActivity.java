/*
 * Opens the store search screen and slides it in. onCreate takes shared managers from the
 * application and builds the search view through StoreViewBuilder with no data from the previous
 * screen. It adds the view hidden to the base container, registers the activity and starts the
 * slide. A listener makes the view visible and, when the slide ends, sets
 * MainActivity.storeViewAvailable. The other lifecycle methods handle network blocking, purchase
 * threads and sync in the same way as the other store activities.
 */
package com.talbeza.android.sh_hanadan.store;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.util.AnimationUtils;

public class SearchTopViewActivity extends CustomActivity {

    /** 検索ビュー */
    public StoreSearchView searchView = null;
    /** 購入に関する処理を取りまとめるクラス */
    public MGPurchaseContentsManager purchaseManager;
    /** データ同期を管理するクラス */
    public SyncManager syncManager;
    /** ネットワークと接続しているかを確認するクラス */
    public NetworkConnection networkConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_activity_base_view);

        PBApplication app = (PBApplication) getApplication();
        purchaseManager = app.getMGPurchaseContentsManager();
        syncManager = app.getSyncManager();
        networkConnection = app.getNetworkConnection();

        // 前画面の情報を取り出す必要は無い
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

        // Viewの生成要求
        StoreViewBuilder builder = StoreViewBuilder.instance;
        // No extras are set on buildViewInfo, so the view gets only the managers.
        searchView = (StoreSearchView) builder.createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, buildViewInfo);

        // 検索画面をスライド表示する
        // まず非表示にしてから追加する
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        // Kept invisible until the slide starts, so the view is not drawn in place before the
        // animation.
        searchView.setVisibility(View.INVISIBLE);
        ViewGroup baseView = (ViewGroup)findViewById(R.id.store_activity_base_view_container);
        baseView.addView(searchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Viewをスライドさせる
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            // This listener is passed to AnimationUtils.slideViews together with the base
            // container, the search view and 300.
            @Override
            public void onAnimationStart(Animation animation) {
                // Both the start and end callbacks make the view visible, so it ends up shown
                // either way.
                if (searchView != null) {
                    searchView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nop
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // MainActivityに検索オープン時のアニメーション終了を伝える
                if (searchView != null) {
                    searchView.setVisibility(View.VISIBLE);
                }
                // Set only here, once the slide ends; nothing in this class resets it.
                MainActivity.storeViewAvailable = true;
            }
        };

        // Activity設定の共通処理
        ActivitySettingUtils.registerActivity(this);

        // 検索Viewのスライドアニメーション
        AnimationUtils.slideViews(baseView, searchView, 300, listener);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the search view first while it reports a back target, using hasBackTarget
        // rather than hasActiveChild.
        if (searchView != null && searchView.hasBackTarget()) {
            // Activeな子画面が存在する場合そちらに任せる
            searchView.popChildView();
        } else {
            super.onBackPressed();
        }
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
        // Sync resumes here and is paused again in onPause.
        networkConnection.resumeSync();
        syncManager.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pauseSync();
        // The sync manager is paused by setting its public flag.
        syncManager.paused = true;

        // The registration from onCreate is undone only when the activity is finishing, not on
        // every pause.
        if (isFinishing()) {
            // Activity設定の共通処理
            ActivitySettingUtils.unregisterActivity(this);
        }
    }
}
