/*
 * Builds fixed tables that turn enum constants into small case numbers, indexed by each constant's
 * ordinal(), so a switch can use the int read from a table. A slot left unset stays 0, which
 * matches no numbered case. Each lookup sits in its own try that swallows NoSuchFieldError, so a
 * constant missing from its enum at run time leaves its slot at 0 while the rest of the table is
 * still filled. Calling values() first initializes each enum class before its ordinals are read.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.inapp_billing.BillingConsts;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;

public class MGPurchaseContentsManagerSwitchMaps {
    /**
     * Each array length is fixed here and must be at least the number of constants in its enum.
     * Otherwise reading the slot of a constant with a higher ordinal would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] CONTENTS_ITEM_TYPE_CASES;
    public static final int[] SYNC_RESULT_CASES;
    public static final int[] UPDATE_DB_RESULT_CASES;
    public static final int[] BILLING_RESULT_CASES;
    public static final int[] ACTION_TYPE_CASES;
    public static final int[] PURCHASE_STATE_CASES;
    public static final int[] GET_IMAGE_TASK_NOTIFICATION_TYPE_CASES;
    public static final int[] CONTENTS_STATUS_CASES;

    static {
        MGContentsManager.ContentsItemType.values();
        // There are four slots for three mapped constants, so the remaining slot reads 0.
        CONTENTS_ITEM_TYPE_CASES = new int[4];
        try {
            CONTENTS_ITEM_TYPE_CASES[MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_ITEM_TYPE_CASES[MGContentsManager.ContentsItemType.TYPE_KEEP_METADATA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_ITEM_TYPE_CASES[MGContentsManager.ContentsItemType.TYPE_UNNECESSARY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        SyncTargetContents.SyncListener.Result.values();
        // Only RESULT_OK (1) and RESULT_OK_NOUPDATE (2) are mapped; any other result's slot among
        // the six reads 0.
        SYNC_RESULT_CASES = new int[6];
        try {
            SYNC_RESULT_CASES[SyncTargetContents.SyncListener.Result.RESULT_OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SYNC_RESULT_CASES[SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        MGContentsManager.UpdateDbResult.values();
        // Four constants fill the four slots, with values 1 to 4 in the order listed.
        UPDATE_DB_RESULT_CASES = new int[4];
        try {
            UPDATE_DB_RESULT_CASES[MGContentsManager.UpdateDbResult.RESULT_OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UPDATE_DB_RESULT_CASES[MGContentsManager.UpdateDbResult.RESULT_NG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            UPDATE_DB_RESULT_CASES[MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            UPDATE_DB_RESULT_CASES[MGContentsManager.UpdateDbResult.RESULT_CANCEL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        MGPurchaseContentsManager.BILLING_RESULT.values();
        // Of the nine slots, six are numbered 1 to 6; any other billing result reads 0.
        BILLING_RESULT_CASES = new int[9];
        try {
            BILLING_RESULT_CASES[MGPurchaseContentsManager.BILLING_RESULT.RESULT_OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            BILLING_RESULT_CASES[MGPurchaseContentsManager.BILLING_RESULT.RESULT_NG_WITH_MESSAGE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            BILLING_RESULT_CASES[MGPurchaseContentsManager.BILLING_RESULT.RESULT_NG.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            BILLING_RESULT_CASES[MGPurchaseContentsManager.BILLING_RESULT.RESULT_CANCEL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            BILLING_RESULT_CASES[MGPurchaseContentsManager.BILLING_RESULT.RESULT_OK_RESTORE_TRANSACTION.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            BILLING_RESULT_CASES[MGPurchaseContentsManager.BILLING_RESULT.RESULT_REFUNDED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        MGPurchaseContentsManager.ACTION_TYPE.values();
        // All three slots are filled, so every ordinal within the array maps to 1, 2 or 3.
        ACTION_TYPE_CASES = new int[3];
        try {
            ACTION_TYPE_CASES[MGPurchaseContentsManager.ACTION_TYPE.SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ACTION_TYPE_CASES[MGPurchaseContentsManager.ACTION_TYPE.DELETE_NON_PURCHASED_CONTENTS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ACTION_TYPE_CASES[MGPurchaseContentsManager.ACTION_TYPE.REFUND.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        BillingConsts.PurchaseState.values();
        // For example, a PURCHASED state reads PURCHASE_STATE_CASES[PURCHASED.ordinal()] and gets
        // 3, whatever that ordinal is.
        PURCHASE_STATE_CASES = new int[3];
        try {
            PURCHASE_STATE_CASES[BillingConsts.PurchaseState.CANCELED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PURCHASE_STATE_CASES[BillingConsts.PurchaseState.REFUNDED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PURCHASE_STATE_CASES[BillingConsts.PurchaseState.PURCHASED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.values();
        // TASK_BEGIN maps to 1 and TASK_END to 2, filling both slots.
        GET_IMAGE_TASK_NOTIFICATION_TYPE_CASES = new int[2];
        try {
            GET_IMAGE_TASK_NOTIFICATION_TYPE_CASES[ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_BEGIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            GET_IMAGE_TASK_NOTIFICATION_TYPE_CASES[ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        ContentsListStatus.ContentsStatus.values();
        // Of the thirteen slots, only the four LOOKINSIDE statuses get numbers 1 to 4; every other
        // status reads 0.
        CONTENTS_STATUS_CASES = new int[13];
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
