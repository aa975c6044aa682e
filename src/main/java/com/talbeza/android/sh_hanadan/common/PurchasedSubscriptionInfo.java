/*
 * Value holder for one purchased-subscription row: a content id, start and expire dates and a
 * hold-account flag, each set once by the constructor.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.Date;

/**
 * 購入済み定期購読の情報 (PURCHASED_SUBSCRIPTION_INFO の1行)
 */
public class PurchasedSubscriptionInfo {
    /** 作品ID */
    public final String contentId;
    public final Date startDate;
    public final Date expireDate;
    /** ホールドアカウントか */
    public final boolean holdAccount;

    /**
     * Stores each argument as given, with no null check and no copy of the Date objects.
     */
    public PurchasedSubscriptionInfo(String contentId, Date startDate, Date expireDate, boolean holdAccount) {
        this.contentId = contentId;
        this.startDate = startDate;
        this.expireDate = expireDate;
        this.holdAccount = holdAccount;
    }
}
