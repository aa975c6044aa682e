package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * One-shot observer for the move of contents list data to the new DB. It unregisters itself and
 * clears extraObserver when the activity is finishing or the move notification arrives. Only the
 * latter closes the spinner and releases the slot.
 */
public class MainActivity$5$1$1 implements Observer {
    public final MainActivity$5$1 this$2;

    public MainActivity$5$1$1(MainActivity$5$1 this$2) {
        this.this$2 = this$2;
    }

    @Override
    public void update(Observable paramObservable, Object arg) {
        if (this$2.this$1.this$0.isFinishing()) {
            this$2.this$1.this$0.purchaseContentsManager.deleteObserver(this);
            this$2.this$1.this$0.extraObserver = null;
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

        // Unregister before dismissing so no later notification reaches this observer.
        this$2.this$1.this$0.purchaseContentsManager.deleteObserver(this);
        this$2.this$1.this$0.extraObserver = null;
        this$2.val$dialog.dismiss();
        MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
    }

}
