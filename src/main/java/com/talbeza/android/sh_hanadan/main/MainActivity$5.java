package com.talbeza.android.sh_hanadan.main;

import android.app.ProgressDialog;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * Shows a spinner while contents list data moves to the new DB. If purchase is unavailable, the
 * slot is released at once and nothing is shown.
 */
public class MainActivity$5 implements MainDialogManager.ShowDialogInterface {
    public final MainActivity this$0;

    public MainActivity$5(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void show() {
        if (!MainActivity.isPurchaseAvailable(this$0)) {
            MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
            return;
        }
        //ダイアログ表示
        String message = this$0.getString(R.string.moving_content_list_data_to_new_db);
        // No cancel listener is given. Only MainActivity$5$1 or its observer dismisses this
        // spinner.
        final ProgressDialog dialog = MGDialogManager.createProgressDialogWithMessage
                (this$0, message, false, null);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        //500ms後に続きの処理をhandlerから呼び出す
        this$0.handler.postDelayed(new MainActivity$5$1(this, dialog), 500L);
    }
}
