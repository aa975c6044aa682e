/*
 * Hosts the news list screen. It builds a NewsPvListView in NEWS_LIST mode through
 * StoreViewBuilder, starts an RSS parse when online, and routes the back key into the view's stack
 * of child screens. The device id from PBApplication is the parse source, both here and, through
 * keyword1, inside the view. The activity registers with ActivitySettingUtils in onCreate and
 * unregisters in onPause, but only once it is finishing.
 */
package com.talbeza.android.sh_hanadan.news;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;

/**
 * 更新情報の一覧を表示する画面
 */
public class NewsListActivity extends CustomActivity {

    public NewsPvListView newsPvListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsConfig.action.trackScreen("news_list");

        PBApplication application = (PBApplication) getApplication();
        String did = application.getDid();
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this,
                application.getMGDownloadManager(), application.getMGFileManager(), application.getMGDatabaseManager(),
                application.getMGPurchaseContentsManager(), application.getMGDownloadServiceManager(), application.getMGTaskManager(),
                application.getNetworkConnection(), application.getMGAccountManager(), application.getSyncManager(), application.getCoinManager());
        // NewsPvListView.viewBuilder passes keyword1 into loadItems, where it becomes the source
        // handed to RSSItemCache.startParse.
        buildViewInfo.keyword1 = did;
        buildViewInfo.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
        newsPvListView = (NewsPvListView) StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, buildViewInfo);

        //ネットに接続できるならparseする
        if (!MGConnectionManager.isOffline()) {
            RSSItemCache.startParse(did, this);
        }

        newsPvListView.titleText.setText(R.string.news_list_title);
        // setVisibility(VISIBLE) on the view also registers its extension-scheme handler with
        // UriAction.
        newsPvListView.setVisibility(View.VISIBLE);
        setContentView(newsPvListView);

        ActivitySettingUtils.registerActivity(this);
    }

    /**
     * While a child screen is active, the back key is consumed by handleBack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event != null) {
            // With an active child, back pops inside the view and the key is consumed whatever
            // handleBack returns; otherwise the activity handles back as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && newsPvListView != null && newsPvListView.hasActiveChild()) {
                newsPvListView.handleBack();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            // eventがnullのときはkeyCodeで戻るキーかどうかを判定する
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // With no event, back goes to handleBack first and reaches the activity only
                    // when handleBack returns false.
                    return newsPvListView.handleBack() || super.onKeyDown(keyCode, event);
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering only when finishing keeps the registration across ordinary pauses; it
        // pairs with registerActivity in onCreate.
        if (isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

}
