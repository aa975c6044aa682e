package com.talbeza.android.sh_hanadan.common;

/**
 * How a download request is to be carried out; it travels with the request from the store or
 * viewer screens through MGPurchaseContentsManager to MGDownloadManager.
 */
public class DownloadPlan {
    /** ダウンロードをすぐに始めるか */
    public final boolean startDownload;
    /** 定期購読で無料のコンテンツか */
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

    public DownloadPlan(boolean startDownload, boolean freeSubscription, boolean liMode) {
        this(startDownload, freeSubscription, liMode, false);
    }
}
