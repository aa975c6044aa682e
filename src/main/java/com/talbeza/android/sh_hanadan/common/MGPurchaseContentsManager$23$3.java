/*
 * Handles a finished coin checkout on the main handler by turning its result code into dialogs and
 * listener callbacks, for one content or a batch. It reads and then drops the BuyContentsInfo for
 * contentsId, builds SubContent records from the returned items, and branches on resultCode. Some
 * codes only notify listeners and return. Code -28 may show the coin lack dialog. Other codes
 * reach a single-button alert, whose confirm handler finishes the flow. Batch mode means
 * purchaseManager.pendingContentIds is non-null; it decides whether the shared
 * connectionNotifyListener is told and whether pending items are reset and resynced.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.Activity;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * コンテンツの購入処理結果通知
 */
public class MGPurchaseContentsManager$23$3 implements Runnable {
    /**
     * Built by postResult in MGPurchaseContentsManager$23 and posted to mainHandler; items may be
     * null when the checkout returned no list.
     */
    public MGPurchaseContentsManager$23$3(MGPurchaseContentsManager$23 this$1, String contentsId,
                                   List<MGLightContentsListItem> items, int resultCode) {
        this.this$1 = this$1;
        this.contentsId = contentsId;
        this.items = items;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        // The info is read before its map entry is removed on the next step. From then on only
        // these locals hold it, so the dialog callbacks below depend on the captured info and
        // listener.
        MGPurchaseContentsManager.BuyContentsInfo info = MGPurchaseContentsManager.getBuyContentsInfo(this$1.purchaseManager, contentsId);
        MGTaskManager.ConnectionNotifyListener listener = (info == null) ? null : info.listener;

        this$1.purchaseManager.buyContentsInfoMap.remove(contentsId);
        // subContents stays null when items is null, but an empty items list yields an empty,
        // non-null subContents.
        List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents = null;
        if (items != null) {
            subContents = new ArrayList<>();
            for (MGLightContentsListItem si : items) {
                subContents.add(new MGTaskManager.ConnectionNotifyListener.SubContent(si.getContentsId(), si.getTitle(), si.getNumberThreadSafe()));
            }
        }
        // With no online item there is no title for the messages below, so only the per-purchase
        // listener is told, with -1 in place of resultCode. A single returned item outside batch
        // mode is passed directly, several items or batch mode go as subContents, and no items
        // passes neither.
        if (item == null) {
            if(listener != null) {
                if(items != null && items.size() != 0) {
                    if (items.size() == 1 && this$1.purchaseManager.pendingContentIds == null) {
                        listener.onConnectionNotify(0, -1, contentsId, items.get(0), null);
                    } else {
                        listener.onConnectionNotify(0, -1, contentsId, null, subContents);
                    }
                } else {
                    listener.onConnectionNotify(0, -1, contentsId, null, null);
                }
            }
            return;
        }

        String dlgMsg = "";
        switch (resultCode) {
            // Success: each pending item not yet flagged purchased gets the current time as its
            // purchase date, then contents are resynced and the shared listener is told with no
            // id. The coin info cache is reset in both single and batch mode.
            case 0:
                dlgMsg = String.format(this$1.purchaseManager.context.getString(R.string.content_purchased), item.getTitle());
                List<String> list = this$1.purchaseManager.pendingContentIds;
                if (list != null) {
                    for (String id : list) {
                        MGOnlineContentsListItem itemTmp = MGContentsManager.getOnlineItem(id);
                        if (itemTmp != null && !itemTmp.isPurchasedFlag()) {
                            // 購入日時を設定する
                            this$1.purchaseManager.setContentPurchasedDate(id, new Date());
                        }
                    }
                    // 購入済みのものを取得する.
                    this$1.purchaseManager.networkConnection.syncContents(false);
                    MGTaskManager.ConnectionNotifyListener listener2 = this$1.purchaseManager.connectionNotifyListener;
                    if (listener2 != null) {
                        listener2.onConnectionNotify(0, resultCode, null, null, null);
                    }
                }
                this$1.purchaseManager.coinManager.resetCoinInfoCache();
                break;
            // In batch mode this branch resyncs, passes subContents to the shared listener and
            // then reaches the alert with dlgMsg still empty.
            case -26:
                if (this$1.purchaseManager.pendingContentIds == null) {
                    dlgMsg = String.format(this$1.purchaseManager.context.getString(R.string.content_already_purchased), item.getTitle());
                } else {
                    // 購入済みのものを取得する.
                    this$1.purchaseManager.networkConnection.syncContents(false);
                    MGTaskManager.ConnectionNotifyListener listener2 = this$1.purchaseManager.connectionNotifyListener;
                    if (listener2 != null) {
                        listener2.onConnectionNotify(0, resultCode, null, null, subContents);
                    }
                }
                break;
            case -28:
                // Without info, or when purchaseProcess is FROM_LOOKINSIDE_VIEWER, no coin lack
                // dialog is shown and a plain alert carries the message. The info == null test
                // also guards the purchaseProcess read.
                if (info == null || info.purchaseProcess == MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER) {
                    dlgMsg = this$1.purchaseManager.context.getString(R.string.contents_purchase_error_lack_of_coin);
                    break;
                }

                // Locals are copied into finals so the anonymous dialog listener can capture them.
                final Activity foregroundActivity = MGPurchaseContentsManager.getRunningActivity(this$1.purchaseManager);
                final MGTaskManager.ConnectionNotifyListener finalListener = listener;
                final List<MGTaskManager.ConnectionNotifyListener.SubContent> finalSubContents = subContents;
                CoinLackDialog.CoinLackDialogClickListener clickListener = new CoinLackDialog.CoinLackDialogClickListener() {
                    // Both buttons first drop the activity from activityList, so a later -28 on
                    // that activity can show the dialog again. Cancel closes the purchase as -7
                    // through postCheckResult and tracks a cancel event; the action name depends
                    // on ViewerUtil.isFreeOrPayContent.
                    @Override
                    public void onCancelled() {
                        if (foregroundActivity != null) {
                            this$1.purchaseManager.activityList.remove(foregroundActivity);
                        }
                        this$1.purchaseManager.buyContentsInfoMap.remove(contentsId);
                        MGPurchaseContentsManager.postCheckResult(this$1.purchaseManager, -7, item, null, finalListener);
                        String action = ViewerUtil.isFreeOrPayContent(contentsId) ?
                                "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                        AnalyticsConfig.action.trackEvent(action,
                                "cancel",
                                item.getContentsId(), item.getTitle(), null, null);
                    }

                    // Outside batch mode, a single returned item goes to postCheckResult with
                    // resultCode, and the method returns right after tracking. In batch mode,
                    // pending items are reset and both the per-purchase and shared listeners are
                    // told. With no items, postCheckResult gets null. The last two paths share the
                    // tracking call at the end.
                    @Override
                    public void onPurchaseClicked() {
                        if (foregroundActivity != null) {
                            this$1.purchaseManager.activityList.remove(foregroundActivity);
                        }
                        if (items != null && items.size() != 0) {
                            if (items.size() == 1 && this$1.purchaseManager.pendingContentIds == null) {
                                MGPurchaseContentsManager.postCheckResult(this$1.purchaseManager, resultCode, item, items.get(0), finalListener);
                                String action = ViewerUtil.isFreeOrPayContent(contentsId) ?
                                        "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                                AnalyticsConfig.action.trackEvent(action,
                                        "proceed_to_purchase_coin",
                                        item.getContentsId(), item.getTitle(), null, null);
                                return;
                            } else {
                                MGPurchaseContentsManager$23.resetItems(this$1, this$1.purchaseManager.pendingContentIds);
                                if (finalListener != null) {
                                    finalListener.onConnectionNotify(0, resultCode, item.contentsId, null, finalSubContents);
                                }
                                MGTaskManager.ConnectionNotifyListener listener2 = this$1.purchaseManager.connectionNotifyListener;
                                if (listener2 != null) {
                                    listener2.onConnectionNotify(0, resultCode, contentsId, null, null);
                                }
                            }
                        } else {
                            MGPurchaseContentsManager.postCheckResult(this$1.purchaseManager, resultCode, item, null, finalListener);
                        }
                        String action = ViewerUtil.isFreeOrPayContent(contentsId) ?
                                "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                        AnalyticsConfig.action.trackEvent(action,
                                "proceed_to_purchase_coin",
                                item.getContentsId(), item.getTitle(), null, null);
                    }
                };
                // activityList stops a second coin lack dialog on the same activity. When no
                // activity is running, or one is already listed, the purchase is closed as -7 with
                // no dialog.
                if (foregroundActivity != null
                        && !this$1.purchaseManager.activityList.contains(foregroundActivity)) {
                    MGDialogManager.showCoinLackDialog(foregroundActivity, clickListener);
                    this$1.purchaseManager.activityList.add(foregroundActivity);
                } else {
                    this$1.purchaseManager.buyContentsInfoMap.remove(contentsId);
                    MGPurchaseContentsManager.postCheckResult(this$1.purchaseManager, -7, item, null, listener);
                }
                // Returns so the result alert below is never shown for the coin lack path.
                return;
            // In batch mode, -27 resets pending items, resyncs and notifies without any alert.
            case -27:
                if (this$1.purchaseManager.pendingContentIds == null ) {
                    dlgMsg = this$1.purchaseManager.context.getString(R.string.contents_purchase_error_coin_price_changed);
                    break;
                } else {
                    // 購入済みのものを取得する.
                    MGPurchaseContentsManager$23.resetItems(this$1, this$1.purchaseManager.pendingContentIds);
                    this$1.purchaseManager.networkConnection.syncContents(false);
                    MGTaskManager.ConnectionNotifyListener listener2 = this$1.purchaseManager.connectionNotifyListener;
                    if (listener2 != null) {
                        listener2.onConnectionNotify(0, resultCode, null, null, subContents);
                    }
                    return;
                }
            // Codes 6 and -31 act only in batch mode. With pendingContentIds null, 6 falls through
            // into -31 and then into default. Example: resultCode 6 with pendingContentIds null
            // gives dlgMsg from content_fail_purchase.
            case 6:
                if (this$1.purchaseManager.pendingContentIds != null ) {
                    MGPurchaseContentsManager$23.resetItems(this$1, this$1.purchaseManager.pendingContentIds);
                    this$1.purchaseManager.networkConnection.syncContents(false);
                    MGTaskManager.ConnectionNotifyListener listener2 = this$1.purchaseManager.connectionNotifyListener;
                    if (listener2 != null) {
                        listener2.onConnectionNotify(0, resultCode, null, null, subContents);
                    }
                    return;
                }
            // Unlike 6, this passes null rather than subContents to the shared listener.
            case -31:
                if (this$1.purchaseManager.pendingContentIds != null ) {
                    MGPurchaseContentsManager$23.resetItems(this$1, this$1.purchaseManager.pendingContentIds);
                    this$1.purchaseManager.networkConnection.syncContents(false);
                    MGTaskManager.ConnectionNotifyListener listener2 = this$1.purchaseManager.connectionNotifyListener;
                    if (listener2 != null) {
                        listener2.onConnectionNotify(0, resultCode, null, null, null);
                    }
                    return;
                }
            // In batch mode the shared listener is told now, before the user dismisses the alert.
            default:
                dlgMsg = String.format(this$1.purchaseManager.context.getString(R.string.content_fail_purchase), item.getTitle());
                if (this$1.purchaseManager.pendingContentIds != null ) {
                    MGTaskManager.ConnectionNotifyListener listener2 = this$1.purchaseManager.connectionNotifyListener;
                    if(listener2 != null) {
                        listener2.onConnectionNotify(0, resultCode, null, null, subContents);
                    }
                }
                break;
        }

        // The alert goes to whatever activity getRunningActivity returns at this moment. onCancel
        // routes to onConfirm, so closing the alert either way finishes the flow.
        final MGTaskManager.ConnectionNotifyListener finalListener = listener;
        final List<MGTaskManager.ConnectionNotifyListener.SubContent> finalSubContents = subContents;
        // 結果ダイアログを表示する.
        MGDialogManager.showSingleBtnAlertDialog(
                MGPurchaseContentsManager.getRunningActivity(this$1.purchaseManager), dlgMsg, this$1.purchaseManager.context.getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onCancel() {
                        onConfirm();
                    }

                    @Override
                    public void onConfirm() {
                        switch (resultCode) {
                            case 0:
                                // On success with info, checkOrderNotifyListener can claim the
                                // result by returning true, which skips the download. Otherwise
                                // the item is queued with a DownloadPlan built from info's flags
                                // and the item's free-subscription state. Without info, only
                                // finalListener is told.
                                if (info != null) {
                                    if (info.checkOrderNotifyListener != null
                                            && info.checkOrderNotifyListener.onCheckOrder(0, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING, null)) {
                                        break;
                                    }
                                    this$1.purchaseManager.downloadManager.enqueueDownloadSimple(item.contentsId, false, info.listener,
                                            new DownloadPlan(info.downloadAfterPurchase, item.isFreeSubscription(), info.checkOrderRequired, false), true);
                                } else if (finalListener != null) {
                                    if (items != null && items.size() != 0) {
                                        if (items.size() == 1 && this$1.purchaseManager.pendingContentIds == null) {
                                            finalListener.onConnectionNotify(0, resultCode, item.contentsId, items.get(0), null);
                                        } else {
                                            finalListener.onConnectionNotify(0, resultCode, item.contentsId, null, finalSubContents);
                                        }
                                    } else {
                                        finalListener.onConnectionNotify(0, resultCode, item.contentsId, null, null);
                                    }
                                }
                                break;
                            // -26 notifies only in batch mode; a single-content result ends at the
                            // alert.
                            case -26:
                                if (this$1.purchaseManager.pendingContentIds != null ) {
                                    if (finalListener != null) {
                                        finalListener.onConnectionNotify(0, resultCode, item.contentsId, null, finalSubContents);
                                    }
                                }
                                break;
                            // This also covers -28 when no coin lack dialog was shown, -27 outside
                            // batch mode, and 6 and -31 that fell through. Single or empty results
                            // go to postCheckResult; batch results reset pending items and notify
                            // with subContents.
                            default:
                                if (items != null && items.size() != 0) {
                                    if (items.size() == 1 && this$1.purchaseManager.pendingContentIds == null) {
                                        MGPurchaseContentsManager.postCheckResult(this$1.purchaseManager, resultCode, item, items.get(0), finalListener);
                                        return;
                                    } else {
                                        MGPurchaseContentsManager$23.resetItems(this$1, this$1.purchaseManager.pendingContentIds);
                                        if (finalListener != null) {
                                            finalListener.onConnectionNotify(0, resultCode, item.contentsId, null, finalSubContents);
                                        }
                                    }
                                } else {
                                    MGPurchaseContentsManager.postCheckResult(this$1.purchaseManager, resultCode, item, null, finalListener);
                                }
                                break;
                        }
                    }
                });
    }
    /**
     * Constructor arguments kept for run() and its dialog callbacks; resultCode is the value the
     * checkout listener got from MGConnectionManager.getResultCode.
     */
    public final MGPurchaseContentsManager$23 this$1;
    public final String contentsId;
    public final List<MGLightContentsListItem> items;
    public final int resultCode;
}
