/*
 * Maps store screen types to the factories that build their views. The shared instance copies
 * StoreConfig.VIEW_BUILDERS into a list when it is created. createView returns the view built by
 * the first builder whose getScreenType matches, or null when none does. BuildViewInfo carries the
 * managers any builder may need as final fields, plus mutable per-screen inputs that callers fill
 * in before calling createView.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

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
import com.talbeza.android.sh_hanadan.news.NewsPvListView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * ストア画面のビルダ
 */
public class StoreViewBuilder {
    /**
     * The eleven managers are fixed by the constructor. Every other field starts as null or false
     * until a caller assigns it.
     */
    public static class BuildViewInfo {
        public final Context context;
        public final MGDownloadManager downloadManager;
        public final MGFileManager fileManager;
        public final MGDatabaseManager databaseManager;
        public final MGPurchaseContentsManager purchaseContentsManager;
        public final MGDownloadServiceManager downloadServiceManager;
        public final MGTaskManager taskManager;
        public final NetworkConnection networkConnection;
        public final MGAccountManager accountManager;
        public final SyncManager syncManager;
        public final CoinManager coinManager;

        /**
         * These inputs are plain public fields with no validation, so a builder gets exactly what
         * the caller set, including null.
         */
        public String title;
        public String text1;
        public String text2;
        public String keyword1;
        public String keyword2;
        public MGOnlineContentsListItem item;
        public ViewGroup viewGroup;

        public SeriesAuthorListView.SearchWay searchWay;
        public StoreContentsArrayListCreater.ListCreateType listCreateType;
        public NewsPvListView.NewsPvListType newsPvListType;
        public SeriesAuthorListView.ListType listType;
        public WebViewClient webViewClient = null;
        public StoreWebView.WebViewExtendReloadButtonListener webViewReloadListener;

        public Object extra1;
        public Object extra2;
        public boolean flag = false;
        public Comparator<MGOnlineContentsListItem> comparator;
        public String text3;
        public String text4;

        public BuildViewInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
            this.context = context;
            this.downloadManager = downloadManager;
            this.fileManager = fileManager;
            this.databaseManager = databaseManager;
            this.purchaseContentsManager = purchaseContentsManager;
            this.downloadServiceManager = downloadServiceManager;
            this.taskManager = taskManager;
            this.networkConnection = networkConnection;
            this.accountManager = accountManager;
            this.syncManager = syncManager;
            this.coinManager = coinManager;
        }
    }

    /**
     * createView compares getScreenType with ==. If two builders report the same type, only the
     * earlier one in the list is ever used.
     */
    public static interface ViewBuilder {
        /** このBuilderが生成するViewに対応するスクリーンタイプを返す */
        StoreConfig.StoreScreenType getScreenType();

        /** View生成関数。 */
        StoreScreenBaseView build(BuildViewInfo info);
    }

    /**
     * The list order follows StoreConfig.VIEW_BUILDERS. Because the list is public and mutable,
     * builders added later lose any tie with an existing one.
     */
    public final ArrayList<ViewBuilder> viewBuilders = new ArrayList<>();

    /**
     * The shared instance is created eagerly. The constructor is also public, so each extra
     * instance gets its own copy of the builder list.
     */
    public static final StoreViewBuilder instance = new StoreViewBuilder();

    public StoreViewBuilder() {
        // addAll copies the array's references into the ArrayList, so later changes to
        // viewBuilders do not write through to StoreConfig.VIEW_BUILDERS.
        viewBuilders.addAll(Arrays.asList(StoreConfig.VIEW_BUILDERS));
    }

    /** 指定したscreenTypeを表示させるViewを返す */
    public StoreScreenBaseView createView(StoreConfig.StoreScreenType screenType, BuildViewInfo info) {
        // This is a linear scan, and the null returned when nothing matches must be handled by the
        // caller.
        for (ViewBuilder builder : viewBuilders) {
            if (builder.getScreenType() == screenType) {
                return builder.build(info);
            }
        }
        return null;
    }
}
