/*
 * Downloads a zip archive over HTTP on an AsyncTask worker thread and unpacks its entries into the
 * folder that holds the downloaded file, reporting progress through ReceiveAndExtractZipListener.
 * receiveAndExtractZipFile starts the task and returns a TaskInterface whose cancel only sets the
 * AsyncTask's cancel flag. executeReceiveAndExtractZipFile checks that flag after the download and
 * before each entry. Listener calls come in the order onStart, onResponse, and then, only after a
 * 200 reply, onUnzipStart and onComplete. Existence checks, writes and stream closes hold
 * MGFileManager.fileSemaphore, and the temporary zip is deleted on each return path after the
 * request.
 */
package com.talbeza.android.sh_hanadan.util;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ダウンロード操作をサポートするクラス。
 */
public class OperateRemoteZipFile {
    /**
     * サーバからZipファイルを取得してフォルダに解凍するためのインターフェース
     */
    public interface ReceiveAndExtractZipListener {
        /**
         * タスク開始時に呼ばれる
         */
        void onStart();
        /**
         * ダウンロードのレスポンスを受け取った時に呼ばれる
         */
        void onResponse(MGConnectionManager.MGResponse response);
        /**
         * Zipの解凍を開始する直前に呼ばれる
         */
        void onUnzipStart();
        /**
         * すべての処理の完了時に呼ばれる
         * @param is_success 実行結果（成功ならtrue）
         */
        void onComplete(boolean is_success);
    }

    /**
     * 非同期に開始した処理をキャンセルするためのインターフェース
     */
    public interface TaskInterface {
        /**
         * 処理のキャンセルをリクエストする
         * @param may_interrupt 実行中のスレッドに割り込むならtrue
         * @return true: 処理をキャンセルできた、false: 処理をキャンセルできなかった
         */
        boolean cancel(boolean may_interrupt);
    }

    /**
     * サーバからZipファイルをダウンロードして解凍する
     * @param file_manager ファイルを操作するためのオブジェクト
     * @param url ダウンロードするZipファイルのURL
     * @param zip_file_path ダウンロードしたZipファイルを一時的に保存する場所のパス
     * @param listener Zip操作関係のイベントを受け取るリスナ
     * @return 本メソッドで開始した処理をキャンセルするためのインターフェース
     */
    public TaskInterface receiveAndExtractZipFile (final MGFileManager file_manager, final String url, final String zip_file_path,
                                                   final String extract_folder, final boolean force_reload,
                                                   final ReceiveAndExtractZipListener listener) {
        // All listener callbacks run inside doInBackground, so they arrive on this worker thread
        // rather than on the main thread.
        final AsyncTask task = new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                executeReceiveAndExtractZipFile(Thread.MIN_PRIORITY, file_manager, url, zip_file_path, extract_folder, force_reload, this, listener);
                return null;
            }
        };
        // Cancellation is cooperative: the worker checks isCancelled after request returns and
        // before each zip entry, and may_interrupt true also interrupts the worker thread.
        TaskInterface result = new TaskInterface() {
            @Override
            public boolean cancel (boolean may_interrupt) {
                String log_tag = MGConnectionManager.TAG;
                return task.cancel(may_interrupt);
            }
        };
        // The task starts before the handle is returned, so onStart may already have fired when
        // the caller receives the TaskInterface.
        task.execute(new Void[0]);
        return result;
    }

    /**
     * サーバからZipファイルをダウンロードして解凍する
     * @param priority タスクの優先度
     * @param url ダウンロードするZipファイルのURL
     * @param zip_file_path ダウンロードしたZipファイルを一時的に保存する場所のパス
     * @param task %AsyncTask
     * @param listener Zip操作関係のイベントを受け取るリスナ
     */
    private void executeReceiveAndExtractZipFile(int priority, MGFileManager file_manager, String url, String zip_file_path, String extract_folder,
                                              boolean force_reload, AsyncTask task, ReceiveAndExtractZipListener listener) {
        // Lowers the AsyncTask worker thread to Thread.MIN_PRIORITY for both the download and the
        // unzip.
        Thread.currentThread().setPriority(priority);

        // ダウンロードを開始する
        if(listener != null){
            listener.onStart();
        }

        // extract_folder は前回の Last-Modified (If-Modified-Since に付ける)
        MGConnectionManager.MGResponse response = MGConnectionManager.request(url, null, null, false, true, extract_folder, null,
                MGFileManager.toFullPath(zip_file_path, true),
                MGConnectionManager.DEFAULT_CONNECT_TIMEOUT, MGConnectionManager.DEFAULT_READ_TIMEOUT, null);

        // Checked before the status code, so a cancelled task reports resultCode L04 even if the
        // download itself succeeded, and it returns without calling onComplete.
        if (task.isCancelled()) {
            // ダウンロードをキャンセルされたので、一時ファイルを削除の上、処理を中断
            MGFileManager.delete(zip_file_path);
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            response.resultCode = "L04";
            if (listener != null) {
                listener.onResponse(response);
            }
            return;
        }
        else if (response == null || (response.statusCode != HttpURLConnection.HTTP_OK && response.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED)) {
            // ダウンロードに失敗したので、一時ファイルを削除しておく
            MGFileManager.delete(zip_file_path);
            // A null response or any status other than 200 or 304 becomes resultCode L08; a fresh
            // MGResponse is created when request returned null, so the listener receives a
            // non-null object.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            response.resultCode = "L08";
            if (listener != null) {
                listener.onResponse(response);
            }
            return;
        }

        // ダウンロード完了
        if(listener != null){
            listener.onResponse(response);
        }

        // 304 ダウンロードしないケース
        if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // A 304 ends the run right after onResponse: nothing is extracted, the temporary file
            // is removed and onComplete is not called.
            MGFileManager.delete(zip_file_path);
            return;
        }

        if (listener != null){
            listener.onUnzipStart();
        }

        // 解凍先フォルダ（Zipファイルのあるフォルダ）
        String zip_root_folder_path;
        if (zip_file_path == null) {
            zip_root_folder_path = null;
        } else {
            String normalized_path = zip_file_path.replace('\\', '/');
            int last_separator = normalized_path.lastIndexOf("/");
            // Backslashes become slashes and everything before the last one is kept, so
            // "cache/pkg/a.zip" gives "cache/pkg"; with no separator, or one only at index 0, the
            // whole path is kept, so "a.zip" stays "a.zip".
            zip_root_folder_path = normalized_path.substring(0, last_separator <= 0 ? normalized_path.length() : last_separator);
        }

        // 展開する
        AsyncTaskCancellable cancellable = new AsyncTaskCancellable(this, task);
        // Becomes true only when the end of the archive is reached with at least one file written;
        // directory entries are not counted, so an empty or directory-only archive counts as a
        // failure.
        boolean is_unzipped = false;
        if (zip_file_path == null) {
            Log.e("PUBLIS", "MGFileManager#unzipFile failed. in_zip_file is null!!");
        } else {
            FileInputStream file_input = null;
            ZipInputStream zip_input = null;
            // Stays false on cancel or exception, which makes the finally block delete the whole
            // extraction folder.
            boolean is_finished = false;
            try {
                File root_folder = MGFileManager.toFile(zip_root_folder_path, true);
                if (!root_folder.exists()) {
                    MGFileManager.createDirectory(root_folder.getAbsolutePath());
                }
                file_input = new FileInputStream(MGFileManager.toFile(zip_file_path, false));
                zip_input = new ZipInputStream(file_input);
                int entry_count = 0;
                while (true) {
                    ZipEntry entry = zip_input.getNextEntry();
                    if (entry == null) {
                        // すべてのエントリを展開した
                        is_unzipped = entry_count > 0;
                        is_finished = true;
                        break;
                    }
                    // Checked after each entry header is read, so a cancel leaves is_finished
                    // false and the partial output is removed in the finally block.
                    if (cancellable.isTaskCancelled()) {
                        break;
                    }
                    File out_file = new File(root_folder.getAbsolutePath(), entry.getName());
                    // 解凍先フォルダの外を指すエントリは拒否する
                    if (!out_file.getCanonicalPath().startsWith(root_folder.getAbsolutePath() + File.separator)) {
                        // For example, with root /data/pkg the entry ../x resolves to /data/x,
                        // which lacks the /data/pkg/ prefix; the exception is caught below, so
                        // extraction stops and the folder is deleted.
                        throw new SecurityException();
                    }
                    if (entry.isDirectory()) {
                        if (!MGFileManager.exists(out_file.getAbsolutePath())) {
                            MGFileManager.createDirectory(out_file.getAbsolutePath());
                        }
                        continue;
                    }
                    String parent = out_file.getParent();
                    if (!MGFileManager.exists(parent)) {
                        MGFileManager.createDirectory(parent);
                    }
                    boolean exists;
                    // The existence check and the write each take the semaphore separately, and it
                    // is released before the delete between them.
                    MGFileManager.fileSemaphore.acquireUninterruptibly();
                    try {
                        exists = out_file.exists();
                    } finally {
                        MGFileManager.fileSemaphore.release();
                    }
                    if (exists) {
                        MGFileManager.delete(out_file.toString());
                    }
                    MGFileManager.fileSemaphore.acquireUninterruptibly();
                    try {
                        FileOutputStream file_output = null;
                        try {
                            file_output = new FileOutputStream(out_file);
                            // Copies the current entry in 2048-byte chunks; read returns -1 at the
                            // end of this entry, not at the end of the archive.
                            byte[] buffer = new byte[2048];
                            int read;
                            while ((read = zip_input.read(buffer)) != -1) {
                                file_output.write(buffer, 0, read);
                            }
                        } finally {
                            if (file_output != null) {
                                file_output.close();
                            }
                        }
                    } finally {
                        MGFileManager.fileSemaphore.release();
                    }
                    entry_count++;
                }
            } catch (IOException | SecurityException e) {
                // IO errors and rejected paths are only logged here; the failure shows up through
                // is_unzipped staying false.
                e.printStackTrace();
            } finally {
                if (zip_input != null) {
                    MGFileManager.fileSemaphore.acquireUninterruptibly();
                    try {
                        zip_input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        MGFileManager.fileSemaphore.release();
                    }
                }
                if (file_input != null) {
                    MGFileManager.fileSemaphore.acquireUninterruptibly();
                    try {
                        file_input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        MGFileManager.fileSemaphore.release();
                    }
                }
                // 展開を最後まで終えられなかった場合は解凍先フォルダを削除
                if (!is_finished) {
                    MGFileManager.delete(zip_root_folder_path);
                }
            }
        }

        // On failure the extraction folder, which is the folder holding the zip, is removed
        // together with the zip before onComplete(false) is reported.
        if(!is_unzipped) {
            // 展開に失敗した場合、ダウンロードした ZIPファイルと作業用フォルダを削除しておく。
            Log.e("PUBLIS", "RemoteZipFileOperation#executeReceiveAndExtractZipFile failed to unzip file!!");

            // 解凍先フォルダに含まれるすべてのファイルを削除
            MGFileManager.delete(zip_root_folder_path);
            // ダウンロードした一時ファイルを削除
            MGFileManager.delete(zip_file_path);

            if (listener != null) {
                listener.onComplete(false);
            }
            return;
        }
        // On success only the temporary zip is deleted, and the extracted files remain in its
        // folder.
        MGFileManager.delete(zip_file_path);

        if(listener != null){
            listener.onComplete(true);
        }
    }

    /**
     * Adapts the AsyncTask to MGTaskManager.Cancellable by exposing only its isCancelled flag.
     */
    public static class AsyncTaskCancellable implements MGTaskManager.Cancellable {

        public final AsyncTask task;

        public AsyncTaskCancellable (OperateRemoteZipFile operation, AsyncTask task) {
            this.task = task;
        }

        @Override
        public boolean isTaskCancelled () {
            return this.task.isCancelled();
        }
    }
}
