/*
 * Provides debug hooks gated by the static debugEnabled flag. Volume keys toggle the debug window
 * or start a contents-list sync, and server responses are written into that window. Both methods
 * return at once when the flag is false, and both reach the window only through
 * DebugWindow.instance, which may be null.
 */
package com.talbeza.android.sh_hanadan.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;

/**
 * デバッグ用の処理を集めたユーティリティクラスです。
 * debugEnabled=trueのときのみ動作します。
 */
public class DebugUtils {

    /**
     * trueのときのみデバッグ用の処理が有効になります。
     */
    public static boolean debugEnabled;

    /**
     * 音量キーの入力をデバッグ操作として処理します。
     *  音量+を離す：デバッグウィンドウの表示/非表示の切り替え
     *  音量-を離す：list.jsonの取得を開始
     * @param activity Toastを表示するActivity
     * @param manager  対応するMGPurchaseContentsManager
     * @param connection 対応するNetworkConnection
     * @param event    入力イベント
     * @return         debugEnabled=trueで音量+-の入力を処理した場合はtrue
     */
    public static boolean handleKeyEvent(Activity activity, MGPurchaseContentsManager manager, NetworkConnection connection, KeyEvent event) {
        if (!debugEnabled) {
            return false;
        }
        // Volume up is consumed only while a DebugWindow exists. Both the press and the release
        // return true, but only the release toggles the window. With no window the event falls
        // through and returns false, leaving normal volume handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            DebugWindow instance = DebugWindow.instance;
            if (instance != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (instance.attached) {
                        // Hiding removes the root view from the window manager directly and clears
                        // attached, so the next release calls show again.
                        instance.mWindowManager.removeView(instance.rootView);
                        instance.attached = false;
                    } else {
                        instance.show();
                    }
                }
                return true;
            }
        }
        // Volume down is consumed whenever debugging is on, even when there is no window.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // list.json取得中の場合は通知のみ行う
                if (manager.isContentsListUpdating()) {
                    Toast.makeText(activity, "list.jsonは取得中です", Toast.LENGTH_SHORT).show();
                } else {
                    // list.jsonの取得を開始します
                    connection.setPeriodicUpdate(false);
                    connection.syncContents(false);
                    Toast.makeText(activity, "list.json取得を開始しました", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * デバッグウィンドウにサーバーからのレスポンスを表示します。
     * @param response サーバーからのレスポンス
     */
    public static void showServerResponse(String response) {
        if (!debugEnabled) {
            return;
        }

        final String message = (response == null) ? "Error" : response;
        // The update is posted to the main looper because the view may only be changed on the UI
        // thread. The window instance is read when the runnable runs, not when it is posted.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugWindow instance = DebugWindow.instance;
                if (instance != null) {
                    instance.serverResponseView.setText("サーバレスポンス:" + message);
                }
            }
        });
    }
}
