/*
 * Turns a purchase result code from SeriesCommon into a dialog on the UI thread, and does nothing
 * if the activity is finishing. Each dialog it opens hands the end of the flow back through
 * notifyCancel or the callback that viewerCallback holds.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public class SeriesCommon$21 implements Runnable {
    public final SeriesCommon common;
    public final int code;

    public SeriesCommon$21(SeriesCommon viewer, int code) {
        this.common = viewer;
        this.code = code;
    }

    @Override
    public void run() {
        if (common.activity.isFinishing()) {
            return;
        }
        // The progress dialog is closed before any error dialog is shown.
        common.viewerStarter.dismissDialogIfShowing();
        String message;
        switch (code) {
            case -27: {
                message = common.activity.getString(R.string.contents_purchase_error_coin_price_changed);
                break;
            }
            // -28 skips the message dialog and offers a coin purchase through showCoinLackDialog
            // instead.
            case -28: {
                MGOnlineContentsListItem item = common.currentItem;
                common.showCoinLackDialog();
                return;
            }
            case -17: {
                MGDialogManager.showVersionUpDialog(common.activity.getApplicationContext(), new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        common.notifyCancel();
                    }
                });
                return;
            }
            // Every other code, including the -1 that SeriesCommon uses for missing data, shows
            // the generic failure message with the current item's title.
            default: {
                message = String.format(common.activity.getString(R.string.content_fail_purchase), common.currentItem.getTitle());
                break;
            }
        }
        MGDialogManager.showSingleBtnAlertDialog(common.activity, message, common.activity.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public void onConfirm() {
                common.notifyCancel();
            }

            @Override
            public void onCancel() {
                common.notifyCancel();
            }
        });
    }
}
