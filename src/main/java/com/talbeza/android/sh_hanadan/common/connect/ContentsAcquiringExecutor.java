/*
 * Fetches one page of a light contents list as a FutureTask that does its work on a Handler's
 * thread. run() posts a start message to handler, and that thread then calls the subclass's
 * startAcquiring(), which passes listener to a connection. When a result arrives with code 0, the
 * bytes are parsed into lightContentsList through contentsManager; runCompletion then invokes
 * completionCallback whatever the code. The caller must set handler and contentsManager before
 * run(): if contentsManager is null, run() logs and returns without fetching or calling the
 * completion. Cancelling only marks the task, and the parser polls that mark through
 * TaskCancellable.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.FutureTask;

public abstract class ContentsAcquiringExecutor extends FutureTask<Void> {
    /** メッセージ：取得処理開始 */
    private static final int MSG_START_ACQUIRING = 1;
    /** Handler */
    public ContentsAcquringExecutorHandler handler;
    /** 取得順 */
    public String order;

    /** すでに取得済みのコンテンツ件数 */
    public int offset;
    /** 取得するコンテンツの一度の取得件数 */
    public int limit;

    /** ライトコンテンツリスト */
    public MGContentsManager.LightContentsList lightContentsList;
    /** デフォルトのインデックス */
    public static final int DEFAULT_INDEX = 0;
    /** ライトコンテンツリスト取得後の完了処理 */
    public Runnable completionCallback = null;
    /** MGAccountManager */
    public MGAccountManager accountManager;

    /** MGContentsManager */
    public MGContentsManager contentsManager;

    /** 通信結果を受け取るリスナー */
    public final MGTaskManager.ContentsAcquiringListener listener = new MGTaskManager.ContentsAcquiringListener() {
        @Override
        public void onContentsAcquired(int aResultCode, byte[] aResultData) {
            // Only code 0 is parsed; any other code leaves lightContentsList as it was, which is
            // null unless an earlier result set it.
            if (aResultCode == 0) {
                if (contentsManager == null) {
                    PathUtils2.logError("ContentsAcquiringExecutor:", "parseLightContentsList() mContentsManager is null", "PUBLIS");
                    lightContentsList = null;
                } else {
                    // jsonの解析と、ライトコンテンツリストの取得
                    lightContentsList = contentsManager.parseLightContentsList(aResultData,
                            new TaskCancellable(ContentsAcquiringExecutor.this, ContentsAcquiringExecutor.this));
                }
            }
            // Runs after every result, success or not, so a caller waiting on completionCallback
            // hears back once per delivered result.
            runCompletion();
        }
    };

    /**
     * コンストラクタ
     */
    public ContentsAcquiringExecutor(final Void aParam) {
        // The wrapped Runnable is empty and run() below never calls super.run(), so the FutureTask
        // machinery only records cancellation, never a completed value.
        super(new Runnable() {
            @Override
            public void run() {
            }
        }, aParam);
    }

    /**
     * ライトコンテンツリストの取得完了時に呼び出される完了処理を実行します。
     */
    public void runCompletion() {
        // Reading the field once into a local means the null check and the call use the same
        // callback, even if the field is reassigned meanwhile.
        Runnable callback = completionCallback;
        if (callback != null) {
            callback.run();
        }
    }

    /** コンテンツの取得実処理を行います。 */
    public abstract int startAcquiring();

    /**
     * 取得順のエンコードを行います。
     */
    public String encodeOrder() {
        String encodedOrder;
        // Returns null when order is null or encoding fails; every subclass treats null as a
        // reason to run the completion and stop. For example, "a b" is encoded as "a+b".
        if (order != null) {
            encodedOrder = null;
            try {
                encodedOrder = URLEncoder.encode(order, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentsAcquiringExecutor:" + "encodeOrder" + "() The conversion failed");
            }
        } else {
            encodedOrder = null;
        }
        return encodedOrder;
    }

    /**
     * 取得開始のメッセージを受け取り、取得処理を実行するHandlerです。
     */
    public class ContentsAcquringExecutorHandler extends Handler {
        /**
         * コンストラクタ
         * @param aLooper Looperオブジェクト
         */
        public ContentsAcquringExecutorHandler(final Looper aLooper) {
            super(aLooper);
        }

        /*
         * SendMessageで受け取ったメッセージの処理
         */
        @Override
        public void handleMessage(final Message aMsg) {
            switch (aMsg.what) {
                case MSG_START_ACQUIRING:
                    // Runs on the handler's Looper thread, not on the thread that called run();
                    // its int return value is ignored here.
                    startAcquiring();
                    break;
                default:
                    Log.e("PUBLIS", "ContentsAcquiringExecutor:handleMessage() receive unknown message =" + aMsg);
                    break;
            }
        }
    }

    /**
     * ライトコンテンツリストの取得を開始します。タスク開始時に呼び出されます。
     */
    @Override
    public void run() {
        if (contentsManager == null) {
            PathUtils2.logError("ContentsAcquiringExecutor:", "run() mContentsManager is null", "PUBLIS");
            return;
        }
        // The start is posted instead of called directly, so run() returns at once and the work
        // happens when the Looper reaches the message.
        handler.sendMessage(handler.obtainMessage(MSG_START_ACQUIRING));
    }

    /**
     * ライトコンテンツリストの取得処理をキャンセルします。
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // 実行中でも割り込みは行わない
        boolean accomplished = super.cancel(false);
        // mayInterruptIfRunning is ignored. Cancelling only marks the task, and the parser polls
        // that mark through TaskCancellable.
        return accomplished;
    }

    /**
     * Lets the JSON parser poll for cancellation: isTaskCancelled becomes true once cancel() above
     * has succeeded on the given task.
     */
    public static class TaskCancellable implements MGTaskManager.Cancellable {
        public final FutureTask task;

        public TaskCancellable(ContentsAcquiringExecutor executor, FutureTask task) {
            this.task = task;
        }

        @Override
        public boolean isTaskCancelled() {
            return this.task.isCancelled();
        }
    }
}
