/*
 * Shows the main activity's dialogs one at a time, in the order of MainDialogConfig.dialogItems.
 * All state is the status and callback stored in those shared static items, so INSTANCE and any
 * other instance act on the same data. Callers either request a dialog with a show callback or
 * skip it, and each call rescans the list. A dialog is shown only when no earlier dialog is still
 * waiting and none is showing. When a shown dialog closes, updateDialogStatus(type, false) must be
 * called; otherwise the showing item blocks every later one.
 */
package com.talbeza.android.sh_hanadan.main;

import android.util.Log;

public class MainDialogManager {
    /**ダイアログの状態を管理する*/
    public enum DialogStatus {
        /**ダイアログ表示なしの状態、何もしなければこの状態からスタートする*/
        WAITING_REQUEST,
        /**Callbackが渡された状態 （まだ表示されていない）*/
        RECEIVED_REQUEST,
        /**実際に画面上に表示されている状態*/
        SHOWING_DIALOG,
        /**ダイアログの表示をする必要のない判定がなされたのでスキップされた状態*/
        DONE_REQUEST,
    }

    /**
     * Per-type record in the shared order list. Its status changes only through the manager's
     * methods, and callback is run when this item's turn comes.
     */
    public static class DialogItem {
        public final MainDialogConfig.MainDialogType type;
        public ShowDialogInterface callback;
        public DialogStatus status;
        public DialogItem(MainDialogConfig.MainDialogType type) {
            this.type = type;
            this.callback = null;
            this.status = DialogStatus.WAITING_REQUEST;
        }
    }

    public interface ShowDialogInterface {
        void show();
    }

    public static final MainDialogManager INSTANCE = new MainDialogManager();

    /**
     * ダイアログの状態を更新し、次のダイアログを表示する
     * @param type dialogのタイプ
     * @param isRequested trueの場合は表示要求待ちに、falseの場合は表示済みの状態にする
     */
    public void updateDialogStatus(MainDialogConfig.MainDialogType type, boolean isRequested) {
        // A type with no item is ignored, but the scan below still runs. Passing true puts the
        // item back to waiting, which holds back every later dialog until it is requested or
        // skipped again.
        DialogItem item = MainDialogConfig.findDialogItem(type);
        if (item != null) {
            if (isRequested) {
                item.status = DialogStatus.WAITING_REQUEST;
            } else {
                item.status = DialogStatus.DONE_REQUEST;
            }
        }
        showNextDialogIfNecessary();
    }

    /**
     * 指定された種類のダイアログを表示したいと要求する。
     * ダイアログの表示順は MainDialogConfig で指定されたものになる
     *
     * @param type
     * @param dialog
     */
    public void requestShowDialog(MainDialogConfig.MainDialogType type, ShowDialogInterface dialog) {
        // 引数チェック
        if (type == null) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog some parameters are null");
            return;
        }
        DialogItem item = MainDialogConfig.findDialogItem(type);
        if (item == null) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog non supported dialog type : " + type);
            return;
        }
        // A request for a dialog that is showing is refused, so at most one dialog shows. An item
        // that is already received or done is reset to received with the new callback, so a
        // finished dialog can be queued again.
        if (item.status == DialogStatus.SHOWING_DIALOG) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog dialog with type : " + type
                    + " has been already shown");
            return;
        }

        item.status = DialogStatus.RECEIVED_REQUEST;
        item.callback = dialog;
        showNextDialogIfNecessary();
    }

    /**
     * ダイアログが表示不要の場合は呼ぶ
     * @param type
     */
    public void requestSkipDialog(MainDialogConfig.MainDialogType type) {
        // 引数チェック
        if (type == null) {
            Log.e("PUBLIS", "MainDialogManager:requestSkipDialog type is null");
            return;
        }
        DialogItem item = MainDialogConfig.findDialogItem(type);
        if (item == null) {
            Log.e("PUBLIS", "MainDialogManager:requestSkipDialog non supported dialog type : " + type);
            return;
        }
        switch (item.status) {
            case WAITING_REQUEST:
                // 何もしていない状況なので、スキップステータスに入れて次を呼び出す
                item.status = DialogStatus.DONE_REQUEST;
                showNextDialogIfNecessary();
                break;
            case RECEIVED_REQUEST:
                // 表示したり、消したりするのはプログラマ側で対応すべきであるので、
                // ここではログを呼ぶだけにする
                Log.e("PUBLIS", "MainDialogManager:requestSkipDialog dialog with type : " + type
                        + " has already been requested to show.");
                break;
            case SHOWING_DIALOG:
                // 表示したり、消したりするのはプログラマ側で対応すべきであるので、
                // ここではログを呼ぶだけにする
                Log.e("PUBLIS", "MainDialogManager:requestSkipDialog dialog with type : " + type
                        + " has already been requested to show.");
                break;
            case DONE_REQUEST:
                // 応答済みの場合は何もせず、リターンする
                break;
            default:
                Log.e("PUBLIS", "MainDialogManager:requestSkipDialog dialog." +
                        " Status of dialog : " + item.type +
                        " is invalid. Status = " + item.status);
                break;
        }
    }

    /**
     * 次のダイアログ表示をする必要があれば表示する
     */
    public final void showNextDialogIfNecessary() {
        DialogItem nextItem = null;
        // Scans in list order. A showing item anywhere stops everything, the first received item
        // becomes the candidate, and a waiting item met before any candidate ends the scan.
        // Example: with EULA done, NOTIFICATION_SETTING waiting and TUTORIAL received, nothing is
        // shown; once NOTIFICATION_SETTING is skipped, TUTORIAL is shown.
        for (DialogItem item : MainDialogConfig.dialogItems) {
            switch (item.status) {
                case SHOWING_DIALOG:
                    // ダイアログを表示しているのは絶対に1つのみ、よってここでリターンさせる
                    return;
                case RECEIVED_REQUEST:
                    // 既にリクエストはあるが、表示はしていない状態
                    if (nextItem == null) {
                        nextItem = item;
                    }
                    break;
                case WAITING_REQUEST:
                    // 前に表示要求待ちのダイアログがあれば、次のダイアログを表示してはいけない
                    if (nextItem == null) {
                        return;
                    }
                    break;
                case DONE_REQUEST:
                    // スキップされているので、何もしない
                    break;
                default:
                    Log.e("PUBLIS", "MainDialogManager:showNextDialogIfNecessary() invalid status for dialog with type : " + item.type);
                    break;
            }
        }
        if (nextItem == null) {
            // 表示されているものもなく、次に表示するものもない
            return;
        } else {
            // Marking the item as showing before calling show means that a request made from
            // inside the callback finds it showing and does not start a second dialog.
            nextItem.status = DialogStatus.SHOWING_DIALOG;
            nextItem.callback.show();
        }
    }
}
