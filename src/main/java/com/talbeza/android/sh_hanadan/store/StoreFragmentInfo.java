/*
 * Holds the values that describe which store screen to show and what to feed it.
 * createBuildViewInfo makes a BuildViewInfo from the shared managers and then copies the held
 * values into it through fillBuildViewInfo, which can also fill a BuildViewInfo made elsewhere.
 * screenType is not copied; callers pass it to StoreViewBuilder.createView themselves.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

/**
 * ストア画面をFragmentとして表示するための情報<br>
 * 表示するスクリーンタイプと、その画面のビルドに渡す値を保持する。
 */
public class StoreFragmentInfo {
    /** 表示するスクリーンタイプ */
    public final StoreConfig.StoreScreenType screenType;
    /** リストの作成種別 */
    public final StoreContentsArrayListCreater.ListCreateType listCreateType;
    /** タイトル */
    public final String title;
    /** テキスト1 */
    public final String text1;
    /** テキスト2 */
    public final String text2;
    /** キーワード1 */
    public final String keyword1;
    /** キーワード2 */
    public final String keyword2;
    /** 表示するコンテンツ */
    public final MGOnlineContentsListItem item;

    /**
     * Every value is stored as given; nulls are kept and reach the build info as nulls.
     */
    public StoreFragmentInfo(StoreConfig.StoreScreenType screenType,
                             StoreContentsArrayListCreater.ListCreateType listCreateType,
                             String title, String text1, String text2, String keyword1, String keyword2,
                             MGOnlineContentsListItem item) {
        this.screenType = screenType;
        this.listCreateType = listCreateType;
        this.title = title;
        this.text1 = text1;
        this.text2 = text2;
        this.keyword1 = keyword1;
        this.keyword2 = keyword2;
        this.item = item;
    }

    /**
     * 画面のビルドに使用する情報を生成する。
     */
    public StoreViewBuilder.BuildViewInfo createBuildViewInfo(Context context,
            MGDownloadManager downloadManager, MGFileManager fileManager,
            MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseContentsManager,
            MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
        // The constructor sets the managers, and fillBuildViewInfo then adds the screen values, so
        // one info object carries both.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager,
                purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        fillBuildViewInfo(info);
        return info;
    }

    /**
     * 保持している値をビルド情報に設定する。
     */
    public void fillBuildViewInfo(StoreViewBuilder.BuildViewInfo info) {
        // Each held field overwrites its counterpart, null included; BuildViewInfo fields not
        // listed here, such as viewGroup, text4 or extra1, are left as they are.
        info.listCreateType = listCreateType;
        info.title = title;
        info.text1 = text1;
        info.text2 = text2;
        info.keyword1 = keyword1;
        info.keyword2 = keyword2;
        info.item = item;
    }
}
