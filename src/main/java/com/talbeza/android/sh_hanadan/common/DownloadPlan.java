package com.talbeza.android.sh_hanadan.common;

/**
 * How a download request is to be carried out; it travels with the request from the store or
 * viewer screens through MGPurchaseContentsManager to MGDownloadManager.
 */
public class DownloadPlan {
    /** ダウンロードをすぐに始めるか */
    public final boolean startDownload;
    /** 無料で受け取れるか(ライセンスを無料購入の FREE_DOWNLOAD で受け取る): 無料の定期購読、本棚の所有コンテンツ */
    public final boolean freeSubscription;
    /** ライセンスのチェック(注文確認)を行うか */
    public final boolean liMode;
    /** ダウンロード要否の判定の種類 (MGContentsManager.needsDownload) */
    public final boolean type;

    public DownloadPlan(boolean startDownload, boolean freeSubscription, boolean liMode, boolean type) {
        this.startDownload = startDownload;
        this.freeSubscription = freeSubscription;
        this.liMode = liMode;
        this.type = type;
    }

    /** The callers' short form gives the check flag second, as their purchase calls do (PurchaseTask, StoreUtils$9/$10). */
    public DownloadPlan(boolean startDownload, boolean liMode, boolean freeSubscription) {
        this(startDownload, freeSubscription, liMode, false);
    }
}
