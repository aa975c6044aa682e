/*
 * Runs as the second step of moving the content list data to the new database, 500 ms after the
 * spinner appears. It stops if the activity is finishing. If purchases are unavailable, it closes
 * the spinner and reports MOVE_CONTENT_LIST_DATA_TO_NEW_DB as not showing. Otherwise it stores a
 * MainActivityMoveToNewDbObserver in extraObserver and registers it with purchaseContentsManager
 * to wait for completion.
 */
package com.talbeza.android.sh_hanadan.main;

import android.app.ProgressDialog;

public class MainActivityMoveToNewDbDelayedStart implements Runnable {
    public final MainActivityMoveToNewDbDialog dialogStep;
    public final ProgressDialog dialog;

    public MainActivityMoveToNewDbDelayedStart(MainActivityMoveToNewDbDialog dialogStep, ProgressDialog dialog) {
        this.dialogStep = dialogStep;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        //画面が終わっていたら終了
        if (dialogStep.activity.isFinishing()) {
            return;
        }
        if (!MainActivity.isPurchaseAvailable(dialogStep.activity)) {
            dialog.dismiss();
            MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
            return;
        }
        //処理完了の通知を監視するリスナーを登録
        dialogStep.activity.extraObserver = new MainActivityMoveToNewDbObserver(this);
        dialogStep.activity.purchaseContentsManager.addObserver(dialogStep.activity.extraObserver);
    }
}
