/*
 * Passes one activity to three shared managers so each keeps it in its own list. The manager
 * references are static and start null; registration and removal skip any that are still null, so
 * managers should be assigned before activities register.
 */
package com.talbeza.android.sh_hanadan.common.util;

import android.app.Activity;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;

public class ActivitySettingUtils {



    public static MGPurchaseContentsManager purchaseContentsManager = null;
    public static CoinManager coinManager = null;
    public static TakeoverManager takeoverManager = null;
    /** PBApplication clears it at start; no listener is registered in this app. */
    public static Object listener = null;


    //----------------------------------------------------------------------
    // <summary>
    // 各Managerにアクティビティ登録を行います
    // </summary>
    //----------------------------------------------------------------------
    public static void registerActivity(Activity registActivity){

        // Inserting at index 0 puts the newest activity first; a manager assigned only after this
        // call never receives this activity.
        if(purchaseContentsManager != null)
            purchaseContentsManager.runningActivities.add(0,registActivity);

        if(coinManager != null)
            coinManager.activities.add(0,registActivity);

        if(takeoverManager != null)
            takeoverManager.activities.add(0,registActivity);

    }

    //----------------------------------------------------------------------
    // <summary>
    // 各Managerのアクティビティ登録を解除します
    // </summary>
    //----------------------------------------------------------------------
    public static void unregisterActivity(Activity registActivity) {
        // Removal is by object and also runs on managers set after registration, where this call
        // may find nothing to remove.
        if(purchaseContentsManager != null)
            purchaseContentsManager.runningActivities.remove(registActivity);

        if(coinManager != null)
            coinManager.activities.remove(registActivity);

        if(takeoverManager != null)
            takeoverManager.activities.remove(registActivity);
    }

}
