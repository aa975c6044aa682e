package com.talbeza.android.sh_hanadan.main;

import android.app.ProgressDialog;

/**
 * Runs 500 ms after the move spinner appears.
 */
public class MainActivity$5$1 implements Runnable {
    public final MainActivity$5 this$1;
    public final ProgressDialog val$dialog;

    public MainActivity$5$1(MainActivity$5 this$1, ProgressDialog dialog) {
        this.this$1 = this$1;
        val$dialog = dialog;
    }

    @Override
    public void run() {
        //画面が終わっていたら終了
        if (this$1.this$0.isFinishing()) {
            return;
        }
        // Purchase availability is rechecked after the delay. If it is lost, the spinner closes
        // and the slot is released.
        if (!MainActivity.isPurchaseAvailable(this$1.this$0)) {
            val$dialog.dismiss();
            MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB, false);
            return;
        }
        //処理完了の通知を監視するリスナーを登録
        this$1.this$0.extraObserver = new MainActivity$5$1$1(this);
        // Kept in extraObserver so it can be removed later. The observer clears the field itself
        // when done.
        this$1.this$0.purchaseContentsManager.addObserver(this$1.this$0.extraObserver);
    }
}
