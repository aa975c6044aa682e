/*
 * Shows the user how many free coins a subscription granted for one content item, once the coin
 * histories arrive. The code first checks that the context is still usable. It then stops with a
 * log on any non-OK result. Next it finds the first APPLY_SUBSCRIPTION history whose cid matches
 * the item's contentsId and whose date is not before the item's last date. That entry's free total
 * is added to the free total of an OVER_LIMIT entry with the same transaction id, and a
 * single-button alert shows the sum or a no-coin message.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.util.Date;
import java.util.List;

public class CoinManager$11 implements CoinManager.GetCoinHistoriesListener {
    public final MGOnlineContentsListItem  item;
    public final Context                   context;
    public final CoinManager               coinManager;
    
    public CoinManager$11(final CoinManager coinManager, final Context context, final MGOnlineContentsListItem item) {
        this.coinManager = coinManager;
        this.context = context;
        this.item = item;
    }
    
    @Override
    public void onCoinHistories(CoinManager.CoinManagerResponse coinManagerResponse, final CoinInfo coinInfo, final List<CoinHistory> list) {
        // The alert needs an Activity, so any other kind of context, or an Activity that is
        // finishing, returns with no log and no dialog.
        if (!(this.context instanceof Activity)) {
            return;
        }
        if (((Activity)this.context).isFinishing()) {
            return;
        }
        final CoinManager.CoinManagerResult result = coinManagerResponse.result;
        if (result != CoinManager.CoinManagerResult.RESULT_OK) {
            final StringBuilder sb = new StringBuilder();
            sb.append("CoinManager::requestShowBuyingSubscriptionBonusDialog coinManagerResult = ");
            sb.append(result);
            Log.e("PUBLIS", sb.toString());
            return;
        }
        final String contentsId = this.item.contentsId;
        final Date lastDate = this.item.getLastDate();
        // Subscription history for this content applied on or after the last date
        CoinHistory appliedHistory = null;
        // Any of the three values being null leaves appliedHistory null, which ends the flow with
        // the not-applied log below.
        if (contentsId != null && lastDate != null && list != null) {
            for (final CoinHistory coinHistory : list) {
                final CoinHistory.HistoryEvent event = coinHistory.getEvent();
                if (event != null && event.getType() == CoinHistory.HistoryType.APPLY_SUBSCRIPTION
                        && event.getCid() != null && event.getCid().equals(contentsId)) {
                    final Date date = coinHistory.getDate();
                    // Because of !before, the lower bound is inclusive: a history dated exactly at
                    // lastDate still counts, and the first match in list order wins.
                    if (date != null && !date.before(lastDate)) {
                        appliedHistory = coinHistory;
                        break;
                    }
                }
            }
        }
        if (appliedHistory == null) {
            Log.e("PUBLIS", "CoinManager::requestShowBuyingSubscriptionBonusDialog subscription is not applied");
            return;
        }
        final int freeTotal = appliedHistory.toCoinInfo().getFreeTotal();
        final int transactionId = appliedHistory.getTransactionId();
        // Over-limit history belonging to the same transaction
        CoinHistory overLimitHistory = null;
        // The list is non-null here, because appliedHistory can only be set inside the
        // null-checked loop above. Only the first OVER_LIMIT entry with the matching transaction
        // id is used.
        for (final CoinHistory coinHistory : list) {
            if (coinHistory.getTransactionId() != transactionId) {
                continue;
            }
            final CoinHistory.HistoryEvent event = coinHistory.getEvent();
            if (event != null && event.getType() == CoinHistory.HistoryType.OVER_LIMIT) {
                overLimitHistory = coinHistory;
                break;
            }
        }
        int overLimitFreeTotal = 0;
        if (overLimitHistory != null) {
            overLimitFreeTotal = overLimitHistory.toCoinInfo().getFreeTotal();
        }
        // Example: the subscription entry holds 300 free coins and an over-limit entry in the same
        // transaction holds 50, so total is 350; with no over-limit entry it stays 300.
        final int total = freeTotal + overLimitFreeTotal;
        String message;
        // A total of zero or less shows the no-coin message instead of a coin count.
        if (total > 0) {
            message = this.context.getString(R.string.events_get_coin_apply_subscription_message, StringUtils.formatInt(total));
        }
        else {
            message = this.context.getString(R.string.events_get_coin_completion_non_get_coin_message);
        }
        MGDialogManager.showSingleBtnAlertDialog(this.context, message, this.context.getString(R.string.MGV_DLG_LABEL_OK), null);
    }
}
