/*
 * Drives a content purchase as the connection layer reports back. onConnectionNotify routes each
 * mode-0 notification: results 5 and 6 start the coin checkout, other results clear the content's
 * entry from buyContentsInfoMap, and the result is forwarded to the per-purchase listener.
 * startBuyContent sends runCoinCheckoutsThread either one id and price, or comma-joined ids and
 * prices for the pending contents. The checkout listeners pass the mapped result to postResult,
 * which posts the result handler to mainHandler. Batch mode is chosen by
 * purchaseManager.pendingContentIds being non-null.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_hanadan.store.StoreUtils;

import java.util.List;

public class MGPurchaseContentsManager$23 implements MGTaskManager.ConnectionNotifyListener {
    public final MGPurchaseContentsManager purchaseManager;

    public MGPurchaseContentsManager$23(MGPurchaseContentsManager this$0) {
        purchaseManager = this$0;
    }

    public static void postResult(MGPurchaseContentsManager$23 outer, int resultCode, String contentsId, List<MGLightContentsListItem> items) {
        outer.purchaseManager.mainHandler.post(new MGPurchaseContentsManager$23$3(outer, contentsId, items, resultCode));
    }

    public final void postStatus(String contentsId, int resultCode) {
        purchaseManager.mainHandler.post(new MGPurchaseContentsManager$23$2(this, contentsId, resultCode));
    }

    /**
     * If the online item or the current activity is missing, it logs and returns without starting
     * anything. Items that need no coins only have their notified, marked and position values
     * reset. A log line follows if StoreUtils has no subscription item for them.
     */
    public final void startBuyContent(String contentsId) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (item == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent item is null");
            return;
        }

        if (MGPurchaseContentsManager.getCurrentActivity(purchaseManager) == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent top activity is null");
            return;
        }

        if (item.isCoinRequired()) {

            if (purchaseManager.pendingContentIds == null) {
                // 1つの購入
                String price = item.getNumberThreadSafe();
                // A free item is checked out at price "0", whatever getNumberThreadSafe returns.
                if (item.isFree()) {
                    price = "0";
                }

                // コイン消費.
                MGPurchaseContentsManager.runCoinCheckoutsThread(purchaseManager, 0, item.getContentsId(), price,
                        new MGPurchaseContentsManager$23$4(this, contentsId));
            } else {
                // 複数購入
                StringBuilder tmpIds = new StringBuilder("");
                StringBuilder tmpPrices = new StringBuilder("");
                // Builds parallel comma-separated id and price lists, skipping ids with no online
                // item. A separator is added only once tmpIds is non-empty. Example: pending [a,
                // b, c] with b unknown and c free gives ids "a,c" and prices "<a's number>,0". If
                // no id is known, both strings are empty and still sent.
                for (String id : purchaseManager.pendingContentIds) {
                    MGOnlineContentsListItem itemInside = MGContentsManager.getOnlineItem(id);
                    if (itemInside == null) {
                        continue;
                    }
                    if (!tmpIds.toString().equals("")) {
                        tmpIds.append(",");
                        tmpPrices.append(",");
                    }
                    tmpIds.append(id);
                    if (itemInside.isFree()) {
                        tmpPrices.append("0");
                    } else {
                        tmpPrices.append(itemInside.getNumberThreadSafe());
                    }
                }
                MGPurchaseContentsManager.runCoinCheckoutsThread(purchaseManager, 0, tmpIds.toString(), tmpPrices.toString(),
                        new MGPurchaseContentsManager$23$5(this, contentsId));
            }
        } else {
            item.setNotified(false);
            item.setMarked(false);
            item.setPosition(0);
            if (StoreUtils.getSubscriptionItem(item.getContentsId()) == null) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent this item is not subscription");
            }
        }
    }

    /**
     * Closes a purchase as -7. The info is read before its entry is removed, so its listener can
     * still go to postCheckResult; with no info, that listener is null.
     */
    public static void cancelPurchase(MGPurchaseContentsManager$23 outer, String contentsId, MGOnlineContentsListItem item) {
        MGPurchaseContentsManager.BuyContentsInfo info = MGPurchaseContentsManager.getBuyContentsInfo(outer.purchaseManager, contentsId);
        outer.purchaseManager.buyContentsInfoMap.remove(contentsId);
        MGTaskManager.ConnectionNotifyListener connectionNotifyListener = (info == null) ? null : info.listener;
        MGPurchaseContentsManager.postCheckResult(outer.purchaseManager, -7, item, null, connectionNotifyListener);
    }

    /**
     * contentIds must be non-null, since it is iterated directly. Ids with no online item are
     * skipped.
     */
    public static void resetItems(MGPurchaseContentsManager$23 outer, List<String> contentIds) {
        for (String id : contentIds) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(id);
            if (item == null) {
                continue;
            }
            item.setMarked(false);
            item.resetDownloadError();
        }
    }

    /**
     * Any mode other than 0 is forwarded unchanged to the per-purchase listener, returning false
     * when there is none.
     */
    @Override
    public boolean onConnectionNotify(int mode, int result, String contentId, MGLightContentsListItem item, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
        MGOnlineContentsListItem onlineItem;
        MGPurchaseContentsManager.BuyContentsInfo info;
        info = MGPurchaseContentsManager.getBuyContentsInfo(purchaseManager, contentId);
        if (mode != 0) {
            if (info != null && info.listener != null) {
                return info.listener.onConnectionNotify(mode, result, contentId, item, subContents);
            }
            return false;
        }
        onlineItem = MGContentsManager.getOnlineItem(contentId);
        // A successful result on an auto-renewable item with pending info asks CoinManager for the
        // last 50 coin history entries, handled by CoinManager$11 with info's context. If the item
        // is not flagged purchased, it only logs.
        if (info != null && onlineItem != null) {
            if (onlineItem.isAutoRenewable() && result == 0) {
                CoinManager coinManager = purchaseManager.coinManager;
                Context context = info.context;
                // 購入ボーナスダイアログの表示を要求する
                if (onlineItem.isPurchasedFlag() && onlineItem.isAutoRenewable()) {
                    coinManager.getCoinHistories(null, null, 50, new CoinManager$11(coinManager, context, onlineItem));
                } else {
                    Log.e("PUBLIS", "CoinManager::requestShowBuyingSubscriptionBonusDialog item is invalid");
                }
            }
        }

        // When info exists and forceDownload is off, checkOrderNotifyListener must be non-null and
        // can consume the result by returning true. The entry is then removed and nothing else
        // runs.
        if (info != null && !info.forceDownload && info.checkOrderNotifyListener.onCheckOrder(result,
                MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER, subContents)) {
            purchaseManager.buyContentsInfoMap.remove(contentId);
            return true;
        }

        // Results 5 and 6 keep the map entry, because the result handler posted after checkout
        // reads it again. Result 5 on a coin item whose purchaseProcess.isNormal first fetches
        // coin info through MGPurchaseContentsManager$23$1; every other case calls startBuyContent
        // directly. Both return true without telling the listener.
        switch (result) {
            case 5:
            case 6:
                if (5 == result) {
                    if (onlineItem != null && onlineItem.isCoinRequired() && info != null && info.purchaseProcess.isNormal) {
                        purchaseManager.coinManager.getCoinInfo(new MGPurchaseContentsManager$23$1(this, contentId));
                    } else {
                        startBuyContent(contentId);
                    }
                } else {
                    startBuyContent(contentId);
                }

                return true;
            // The entry is kept only when info exists and requires an order check, so later
            // lookups for this id still find it.
            case -11:
                if (info == null || !info.checkOrderRequired) {
                    purchaseManager.buyContentsInfoMap.remove(contentId);
                }
                break;
            default:
                purchaseManager.buyContentsInfoMap.remove(contentId);
                break;
        }

        // The listener gets the same arguments, and its return value becomes this method's result.
        if (info != null && info.listener != null) {
            return info.listener.onConnectionNotify(mode, result, contentId, item, subContents);
        }
        return false;

    }

}
