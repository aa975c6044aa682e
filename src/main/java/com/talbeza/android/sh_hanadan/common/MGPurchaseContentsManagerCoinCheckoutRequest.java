/*
 * Sends one coin checkout request for a content id and coin price, then turns the parsed result
 * code into at most one listener report. The query carries the manager's device id, the content id
 * and the price, and a null response is replaced by an empty one so every branch can read it. A -5
 * result re-authenticates with the saved account and re-runs the request on a new thread with
 * retryCount raised by one. Other codes report the server response, parsed list items or an empty
 * response. Whether the manager's pendingContentIds is non-null decides between reporting every
 * parsed item and reporting only the one matching this contentsID.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.util.StringBuilderHelper;

import java.util.ArrayList;
import java.util.List;

public class MGPurchaseContentsManagerCoinCheckoutRequest implements Runnable {
    public final MGPurchaseContentsManager manager;
    /**
     * May be null; every report checks it first, so with a null listener each outcome becomes a
     * silent return.
     */
    public final MGPurchaseContentsManager.ConnectCoinCheckoutsListener coinNotifyCallback;
    public final String contentsID;
    public final String priceInCoin;
    /**
     * Number of times this request has already been re-sent after a -5 result; run
     * re-authenticates only while it is 3 or less.
     */
    public final int retryCount;

    public MGPurchaseContentsManagerCoinCheckoutRequest(MGPurchaseContentsManager manager, String contentsID, String priceInCoin, MGPurchaseContentsManager.ConnectCoinCheckoutsListener coinNotifyCallback, int retryCount) {
        this.manager = manager;
        this.contentsID = contentsID;
        this.priceInCoin = priceInCoin;
        this.coinNotifyCallback = coinNotifyCallback;
        this.retryCount = retryCount;
    }

    @Override // java.lang.Runnable
    public void run() {
        String[] slimConfigEntries = SLIM_CONFIG.APP_IDS;
        String deviceId = this.manager.deviceId;
        String contentsID = this.contentsID;
        String priceInCoin = this.priceInCoin;
        StringBuilder builder = new StringBuilder(MGConnectionManager.coinCheckoutsUrl);
        StringBuilderHelper.appendStrings(builder, "?aid=", "YOUR_APP_ID", "&aver=", "1.2.23");
        StringBuilderHelper.appendStrings(builder, "&did=", deviceId, "&cid=", contentsID);
        // The finished query has the form
        // coinCheckoutsUrl?aid=..&aver=..&did=<deviceId>&cid=<contentsID>&price_in_coin=<priceInCoin>,
        // where aid and aver come from the literals above. appendAndToString adds the last pair
        // and returns the whole string.
        MGConnectionManager.MGResponse response = MGConnectionManager.request(StringBuilderHelper.appendAndToString(builder, "&price_in_coin=", priceInCoin), null, true, true, 3, 1000L);
        // Substituting an empty response keeps the branches below from dereferencing null; its
        // result code is then parsed like any other.
        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }
        int resultCode = MGConnectionManager.parseResultCode(response.resultCode);
        // With pending ids, -31 reports the raw response without items. Without them it falls
        // through to the final block, which also reports the response without items because
        // pendingContentIds is null there.
        if (resultCode == -31) {
            if (this.manager.pendingContentIds != null) {
                MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                if (listener != null) {
                    listener.onCoinCheckouts(response, null);
                }
                return;
            }
        } else if (resultCode == -5) {
            // Retries stop once the count passes 3. A request started at 0 re-authenticates after
            // counts 0 through 3, then reports the -5 response on its fifth send, at count 4.
            if (this.retryCount > 3) {
                MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                if (listener != null) {
                    listener.onCoinCheckouts(response, null);
                }
                return;
            }
            MGAccountManager accountManager = this.manager.accountManager;
            // Re-authentication is asynchronous and run returns right after starting it. On
            // success the next attempt runs through runCoinCheckoutsThread, so this instance
            // itself reports nothing.
            accountManager.requestAuth(accountManager.getSavedAccount(), this.manager.accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                @Override // com.talbeza.android.sh_hanadan.common.MGAccountManager.AccountManagerAuthListener
                public void onResult(boolean success, int code, String message) {
                    if (success) {
                        MGPurchaseContentsManagerCoinCheckoutRequest outer = MGPurchaseContentsManagerCoinCheckoutRequest.this;
                        MGPurchaseContentsManager.runCoinCheckoutsThread(outer.manager, outer.retryCount + 1, outer.contentsID, outer.priceInCoin, outer.coinNotifyCallback);
                        return;
                    }
                    MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = MGPurchaseContentsManagerCoinCheckoutRequest.this.coinNotifyCallback;
                    if (listener != null) {
                        // Auth failure is reported as a built response holding the auth error
                        // code, converted to a string, and its message, with no items.
                        MGConnectionManager.MGResponse errorResponse = new MGConnectionManager.MGResponse();
                        errorResponse.resultCode = MGConnectionManager.errorCodeToString(code);
                        errorResponse.message = message;
                        listener.onCoinCheckouts(errorResponse, null);
                    }
                }

                @Override // com.talbeza.android.sh_hanadan.common.MGAccountManager.AccountManagerAuthListener
                public boolean onError(int code, String message) {
                    return false;
                }
            });
            return;
        } else if (resultCode != 6) {
            switch (resultCode) {
                case -27: {
                    // The body is parsed before the null check, so a body that yields no item list
                    // is reported as an empty response rather than the server's.
                    List<MGLightContentsListItem> items = this.manager.parseLightContentsList(response.body, null).items;
                    if (items == null) {
                        MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                        if (listener != null) {
                            listener.onCoinCheckouts(new MGConnectionManager.MGResponse(), null);
                        }
                        return;
                    }
                    // With pending ids, every parsed item's number is passed under that item's own
                    // contentsId, and all items are reported together.
                    if (this.manager.pendingContentIds != null) {
                        for (MGLightContentsListItem item : items) {
                            this.manager.setExtraValue(item.contentsId, item.getNumberThreadSafe());
                        }
                        MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                        if (listener != null) {
                            listener.onCoinCheckouts(response, items);
                        }
                        return;
                    }
                    // Without pending ids, only the first item whose contentsId equals this
                    // request's id is stored and reported, as a one-element list; later items are
                    // ignored.
                    for (MGLightContentsListItem item : items) {
                        if (item.contentsId.equals(this.contentsID)) {
                            this.manager.setExtraValue(this.contentsID, item.getNumberThreadSafe());
                            if (this.coinNotifyCallback != null) {
                                ArrayList<MGLightContentsListItem> matchedItems = new ArrayList<>();
                                matchedItems.add(item);
                                this.coinNotifyCallback.onCoinCheckouts(response, matchedItems);
                            }
                            return;
                        }
                    }
                    // No item matched this contentsID, so an empty response is sent instead of the
                    // server's.
                    MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                    if (listener != null) {
                        listener.onCoinCheckouts(new MGConnectionManager.MGResponse(), null);
                    }
                    return;
                }
                case -26: {
                    // A -26 result reports only when ids are pending and the body parses to a
                    // list; in every other case run returns without calling the listener.
                    if (this.manager.pendingContentIds != null) {
                        List<MGLightContentsListItem> items = this.manager.parseLightContentsList(response.body, null).items;
                        if (items != null) {
                            MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                            if (listener != null) {
                                listener.onCoinCheckouts(response, items);
                            }
                        }
                    }
                    return;
                }
                default: {
                    // Any other code passes the server response through unchanged, with no items.
                    MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                    if (listener != null) {
                        listener.onCoinCheckouts(response, null);
                    }
                    return;
                }
            }
        }
        // Result 6, or -31 without pending content ids, reports the purchased sub contents
        if (this.manager.pendingContentIds != null) {
            // Each sub content id is looked up as an online item, and ids with no online item are
            // skipped. The reported list can therefore be shorter than the parsed one, or empty.
            List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents = this.manager.downloadManager.parseSubContents(response.body);
            if (subContents == null) {
                MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                if (listener != null) {
                    listener.onCoinCheckouts(new MGConnectionManager.MGResponse(), null);
                }
            } else {
                ArrayList<MGLightContentsListItem> items = new ArrayList<>();
                for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : subContents) {
                    MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(subContent.id);
                    if (onlineItem != null) {
                        items.add(new MGLightContentsListItem(onlineItem));
                    }
                }
                MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
                if (listener != null) {
                    listener.onCoinCheckouts(response, items);
                }
            }
        } else {
            // Without pending ids the response is passed on as it is and no items are built.
            MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener = this.coinNotifyCallback;
            if (listener != null) {
                listener.onCoinCheckouts(response, null);
            }
        }
    }
}
