/*
 * Shows a one-button alert with the stored message on the manager's current activity and posts the
 * stored check result through MGPurchaseContentsManagerNotificationAlertListener once it closes.
 * When showSimpleAlertDialog returns null, the listener's onConfirm is called at once, so the
 * result is posted whether or not a dialog appears.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.R;

/** アラートダイアログを表示する用のクラス**/
public class MGPurchaseContentsManagerNotificationAlertRunnable implements Runnable {
    public final MGPurchaseContentsManager manager;
    public final int code;
    public final MGOnlineContentsListItem item;
    public final MGTaskManager.ConnectionNotifyListener listener;
    public final String message;

    public MGPurchaseContentsManagerNotificationAlertRunnable(MGPurchaseContentsManager manager, int code, MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener, String message) {
        this.manager = manager;
        this.code = code;
        this.item = item;
        this.listener = listener;
        this.message = message;
    }
    @Override
    public void run() {
        MGPurchaseContentsManagerNotificationAlertListener dialogListener = new MGPurchaseContentsManagerNotificationAlertListener(this);
        // ダイアログを表示できなかった場合はそのまま確定扱いにする
        if (MGDialogManager.showSimpleAlertDialog(MGPurchaseContentsManager.getCurrentActivity(manager), message, manager.context.getString(R.string.dialog_ok), true, dialogListener) == null) {
            dialogListener.onConfirm();
        }
    }
}
