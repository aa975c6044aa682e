/*
 * Checks through MGFileManager whether a file exists. In the viewer subclass, a missing file leads
 * to a blocking alert whose only button deletes the content. verifyContent returns at once and
 * posts a message to ChkHandler, which shows the dialog on the thread the handler was built on.
 * Pressing the button runs DeleteContent, which shows a spinner and deletes contentPath off the
 * main thread. It then dismisses the spinner and calls listener.onDeleteFinished if a listener is
 * set.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;

import java.io.IOException;

/**
 * <p>ファイルが存在するか否かチェックするユーティリティクラス</p>
 * <p>ファイルが存在しない場合にエラーダイアログの表示やコンテンツの削除などを行うViewer用の実装がある</p>
 */
public class ContentCheckUtil {
    public final MGFileManager fileManager;
    /**
     * Serialises existence checks made through the same instance.
     */
    public final Object lock = new Object();

    public ContentCheckUtil(MGFileManager fileManager) {
        this.fileManager = fileManager;
    }

    public boolean isContentAvailable(String file) throws IOException {
        synchronized (lock) {
            if (this.fileManager.exists(file)) {
                return true;
            }
            return false;
        }
    }


    /**
     * ビューワ用の実装
     */
    public static class ContentCheckUtilForViewer extends ContentCheckUtil {
        public interface ContentCheckUtilListener {
            public void onDeleteFinished();
        }

        public final Context context;
        public final String contentPath;
        public Dialog dialog;
        public final MGContentsManager contentsManager;
        public ContentCheckUtilListener listener;
        /**
         * Created in the constructor with no Looper argument, so it posts to the looper of the
         * constructing thread. verifyContent can then be called from another thread while the
         * dialog still appears on that one.
         */
        public final ChkHandler checkHandler;

        public ContentCheckUtilForViewer(Context context, MGFileManager fileManager, MGContentsManager contentsManager, String contentPath) {
            super(fileManager);
            this.context = context;
            this.contentPath = contentPath;
            this.contentsManager = contentsManager;
            checkHandler = new ChkHandler();
        }

        /**
         * ファイルが存在するか否かチェックする
         *
         * @param file チェックするファイル
         * @return true:存在している／false:存在しない
         * @throws IOException
         */
        public boolean verifyContent(final String file) throws IOException {

            if (this.isContentAvailable(file)) {
                // コンテンツが存在しているので何もしない
                return true;
            } else {
                // コンテンツが存在しないのでダイアログ表示処理を行う
                final Handler chkHandle = this.checkHandler;
                // A pending message 0 is dropped before a new one is sent, so repeated failed
                // checks leave at most one dialog request queued.
                if (chkHandle.hasMessages(0)) {
                    chkHandle.removeMessages(0);
                }
                final Message msg = new Message();
                msg.what = 0; // エラーダイアログを表示させるためのメッセージ
                chkHandle.sendMessage(msg);
            }
            // The caller gets false at once; the dialog appears later, when the handler runs.
            return false;
        }

        public final DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Deletes the contentPath given to the constructor, not the file passed to
                // verifyContent.
                new DeleteContent(context, contentPath)
                        .execute((Void) null);
            }
        };

        public void showErrorDialog(int errorId) {
            // ダイアログが出ていたらスルーする
            if (this.dialog != null && this.dialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(errorId);
            // The dialog cannot be dismissed with back, so its one button, which starts the
            // deletion, is the way out.
            builder.setCancelable(false).setNegativeButton("Yes", deleteClickListener);
            this.dialog = builder.create();
            MGDialogManager.applyKeyListener(this.dialog);
            MGDialogManager.trackDialog(this.dialog, context);
            this.dialog.show();
        }

        public class ChkHandler extends Handler {

            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    // Code 0 is the one verifyContent sends, and it shows the
                    // find_dishonest_content message.
                    case 0:
                        // コンテンツが不正である
                        showErrorDialog(R.string.find_dishonest_content);
                        break;
                    // Code 1 shows the reader_no_such_file_error message instead.
                    case 1:
                        // コンテンツがない
                        showErrorDialog(R.string.reader_no_such_file_error);
                        break;

                    default:
                        break;
                }
            }
        }

        public class DeleteContent extends AsyncTask<Void, Void, Void> {
            public final String path;
            public ProgressDialog progressDialog;
            public final Context context;

            public DeleteContent(Context context, final String path) {
                this.context = context;
                this.path = path;
            }

            @Override
            public void onPreExecute() {
                progressDialog = MGDialogManager.createProgressDialog(this.context);
                final String message = this.context.getString(R.string.deleting_content);
                progressDialog.setMessage(message);
                // Not cancelable, so the user waits until the deletion has finished.
                progressDialog.setCancelable(false);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

            @Override
            public void onPostExecute(final Void result) {
                finishDelete();
            }

            @Override
            public Void doInBackground(final Void... params) {
                // Runs on a worker thread; the result passed on is always null.
                return deleteFile();
            }

            /**
             * ファイルを削除する
             */
            public Void deleteFile() {
                MGFileManager.delete(this.path);
                return null;
            }

            /**
             * バックグラウンド処理の終了時に行わなければならない処理
             */
            public void finishDelete() {
                // Runs on the main thread after doInBackground returns. It closes the spinner
                // opened in onPreExecute before notifying the listener.
                progressDialog.dismiss();
                if (ContentCheckUtilForViewer.this.listener != null) {
                    ContentCheckUtilForViewer.this.listener.onDeleteFinished();
                }
            }
        }
    }
}
