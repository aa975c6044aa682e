/*
 * Shows a one-button alert with the given message on the bulk-purchase screen. When the user
 * confirms or cancels, it unlocks the screen through onLoadFinished and clears purchasing.
 * StoreConnectionNotifyListener posts it whenever a result produced a message, so the reset waits
 * until the dialog is closed.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/*
Runnableの実装
ダイアログ表示
 */
public class ShowErrorDialogRunnable implements Runnable{

    public final SelectedSubContentsListView view;
    public final String message;

    public ShowErrorDialogRunnable(SelectedSubContentsListView view, String message) {
        this.view = view;
        this.message = message;
    }

    @Override
    public void run() {
        Context context = this.view.context;
        MGDialogManager.showSingleBtnAlertDialog(
                context,
                this.message,
                context.getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    //購入ダイアログ復旧処理
                    @Override
                    public void onConfirm() {
                        SelectedSubContentsListView.onLoadFinished(ShowErrorDialogRunnable.this.view);
                        ShowErrorDialogRunnable.this.view.purchasing = false;
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling takes the same path as confirming, so the screen is unlocked
                        // either way.
                        onConfirm();
                    }
                });
    }
}
