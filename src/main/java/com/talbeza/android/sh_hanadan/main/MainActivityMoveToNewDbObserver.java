/*
 * Waits on purchaseContentsManager for the notification that the content list data has moved to
 * the new database. On that notification it unregisters itself, clears the activity's
 * extraObserver, dismisses the spinner from the delayed step, and reports
 * MOVE_CONTENT_LIST_DATA_TO_NEW_DB as not showing. Payloads of other types or kinds are ignored.
 * If the activity is finishing at any update, it only unregisters and clears extraObserver.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

public class MainActivityMoveToNewDbObserver implements Observer {
    public final MainActivityMoveToNewDbDelayedStart delayedStart;

    public MainActivityMoveToNewDbObserver(MainActivityMoveToNewDbDelayedStart delayedStart) {
        this.delayedStart = delayedStart;
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (delayedStart.dialogStep.activity.isFinishing()) {
            delayedStart.dialogStep.activity.purchaseContentsManager.deleteObserver(this);
            delayedStart.dialogStep.activity.extraObserver = null;
            return;
        }

        //Notification以外は無視
        if (!(arg instanceof ObserverNotificationInfo)) {
            return;
        }

        ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
        if (info.type != ObserverNotificationInfo.ObserverType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB_OBSERVER) {
            return;
        }

        delayedStart.dialogStep.activity.purchaseContentsManager.deleteObserver(this);
        delayedStart.dialogStep.activity.extraObserver = null;
        delayedStart.dialog.dismiss();
        MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
    }

}
