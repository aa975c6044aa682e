/*
 * Shows a progress dialog while all content files are deleted, then closes. onCreate shows the
 * dialog, registers a receiver for the ContentsFileDeleteAllIntentServiceFinish broadcast and
 * starts ContentsFileDeleteAllIntentService. When the broadcast arrives, the dialog is dismissed
 * and the activity finishes half a second later. Back presses are swallowed, and the receiver is
 * unregistered in onDestroy.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.util.ContentsFileDeleteAllIntentService;

/**
 * コンテンツファイルの全削除中にプログレスダイアログを表示する
 *
 */
public class ContentsFileDeleteAllActivity extends CustomActivity {
    
    public BroadcastReceiver receiver;
    public MGDialogManager dialogManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 削除中のプログレスダイアログ表示
        dialogManager = new MGDialogManager(this);
        dialogManager.showProgressDialog(null, getString(R.string.content_delete_all_progress), true);

        // ContentsFileDeleteAllIntentService からの完了通知を受け取る
        IntentFilter filter = new IntentFilter();
        filter.addAction("ContentsFileDeleteAllIntentServiceFinish");
        // The Handler is created on the thread that receives the broadcast, which is the main
        // thread for a receiver registered this way; the 500 ms delay keeps the dialog visible
        // briefly after completion.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // プログレスダイアログを閉じて画面を終了する
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogManager.dismissProgressDialog();
                        finish();
                    }
                }, 500L);
            }
        };
        // Registered before the service is started, so a quick finish broadcast is not missed.
        registerReceiver(receiver, filter);

        // ContentsFileDeleteAllIntentService スタート
        Intent intent = new Intent(this, ContentsFileDeleteAllIntentService.class);
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            // サービスを起動できない場合は無視する
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    /**
     * Overridden with an empty body, so calls to closeActivity do nothing on this screen.
     */
    @Override
    public void closeActivity() {
    }
    
    @Override
    public void onBackPressed() {
        // 処理中の戻るボタンは無視する
    }
}
