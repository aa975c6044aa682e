/*
 * Holds every argument of one executeActionType call for a single item so the call can be issued
 * again later. The constructor builds an observer that keeps a reference to this object. When a
 * status notification for the item arrives, that observer reads these fields, removes itself from
 * the manager and reissues the call with a freshly looked-up item.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;

import java.util.Observer;

public class MGPurchaseContentsManagerCancelDownloading {
    public final MGPurchaseContentsManager manager;
    public final MGOnlineContentsListItem item;
    public final MGPurchaseContentsManager.ACTION_TYPE actionType;
    public final Context context;
    public final boolean forceFlag;
    public final MGTaskManager.ConnectionNotifyListener listener;
    public final boolean skipDialog;
    public final boolean skipCheck;
    public final boolean retryFlag;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

    /**
     * Checked by the observer while it holds the manager's monitor; once set to true, every later
     * notification returns immediately. Being volatile, a change made on another thread is visible
     * to it.
     */
    public volatile boolean cancelled = false;

    public final Observer observer;

    public MGPurchaseContentsManagerCancelDownloading(
            MGPurchaseContentsManager manager,
            MGOnlineContentsListItem item,
            MGPurchaseContentsManager.ACTION_TYPE actionType,
            Context context,
            boolean forceFlag,
            MGTaskManager.ConnectionNotifyListener listener,
            boolean skipDialog,
            boolean skipCheck,
            boolean retryFlag,
            MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.manager = manager;
        this.item = item;
        this.actionType = actionType;
        this.context = context;
        this.forceFlag = forceFlag;
        this.listener = listener;
        this.skipDialog = skipDialog;
        this.skipCheck = skipCheck;
        this.retryFlag = retryFlag;
        this.purchaseProcess = purchaseProcess;
        cancelled = false;

        // Built last, so every field the observer reads is already assigned. The manager argument
        // is passed in, but the observer only stores this object.
        observer = new MGPurchaseContentsManagerCancelDownloadingObserver(this, manager);
    }
}
