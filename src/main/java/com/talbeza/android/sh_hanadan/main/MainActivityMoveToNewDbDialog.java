/*
 * Starts moving the content list data to the new database when the main dialog queue shows it. If
 * purchases are unavailable, it reports MOVE_CONTENT_LIST_DATA_TO_NEW_DB as not showing and stops.
 * Otherwise it shows a spinner and posts MainActivityMoveToNewDbDelayedStart, holding this step
 * and the spinner, on the activity handler.
 */
package com.talbeza.android.sh_hanadan.main;

import android.app.ProgressDialog;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class MainActivityMoveToNewDbDialog implements MainDialogManager.ShowDialogInterface {
    public final MainActivity activity;

    public MainActivityMoveToNewDbDialog(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void show() {
        if (!MainActivity.isPurchaseAvailable(activity)) {
            MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
            return;
        }
        //ダイアログ表示
        String message = activity.getString(R.string.moving_content_list_data_to_new_db);
        // No cancel listener is given. Only MainActivityMoveToNewDbDelayedStart or its observer dismisses this
        // spinner.
        final ProgressDialog dialog = MGDialogManager.createProgressDialogWithMessage
                (activity, message, false, null);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner is shown before the delayed post, so it stays on screen through the 500 ms
        // wait and the move that follows.
        dialog.show();
        //500ms後に続きの処理をhandlerから呼び出す
        activity.handler.postDelayed(new MainActivityMoveToNewDbDelayedStart(this, dialog), 500L);
    }
}
