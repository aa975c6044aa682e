/*
 * Downloads one URL to a file on a background thread and reports start, progress, cancellation and
 * a result code to a required listener on the UI thread. doInBackground hands the work to
 * MGConnectionManager.downloadToFile, passing a progress callback that feeds publishProgress and a
 * cancel check that reads isCancelled. When downloadTo is set before execute, urlAndPath[1] is
 * taken as a file name in the cache directory. That file is then copied into the shared Pictures
 * album through saveToAlbum. The listener is cleared after onCancel or onResult, so later
 * callbacks find no listener.
 */
package com.talbeza.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイルをダウンロードする非同期用のタスク
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer>{
    /**
     * ダウンロードの結果を受け取る、または状態を受け取るインターフェース
     */
    public interface OnDownloadListener {

        /**
         * ダウンロードが開始されたら呼び出されます。
         */
        public void onStart();
        /**
         * ダウンロードの進捗を通知してくる
         * @param percent 進捗度
         */
        public void onProgress(int percent);

        /**
         * キャンセルが呼ばれました
         */
        public void onCancel();

        /**
         * ダウンロード結果
         * @param responseCode 0:OK、1：接続結果が-7、-1：それ以外
         */
        public void onResult(int responseCode);
    }

    /** ダウンロード管理 */
    public final MGFileManager fileManager;
    /** コールバックリスナ */
    public OnDownloadListener listener = null;
    /** ダウンロード処理に渡すフラグ */
    public boolean downloadTo = false;

    /**
     * クラスの生成
     * @param fileManager 必須 ファイルのダウンロード管理
     * @param listener 必須 ダウンロードの進捗などを追うためのリスナ
     */
    public DownloadTask(MGFileManager fileManager, OnDownloadListener listener) {
        super();
        //ファイル管理、リスナは必要
        if(null == fileManager || null == listener) {
            // Both arguments are required; null for either throws before any field is set.
            throw new IllegalArgumentException();
        }
        this.fileManager = fileManager;
        this.listener = listener;
    }

    /**
     * ダウンロード本処理
     * @param urlAndPath 0番目と1番目に空でない文字列が必要
     * @return int コネクション結果
     */
    @Override
    public Integer doInBackground(String... urlAndPath) {
        int responseCode = -1;

        // A missing, null or empty URL or destination returns -1 without starting a download.
        if(null == urlAndPath || urlAndPath.length < 2 || null == urlAndPath[0] || urlAndPath[0].equals("") || null == urlAndPath[1] || urlAndPath[1].equals("")) {
            return responseCode;
        }
        // downloadTo: urlAndPath[1] はファイル名のみ。キャッシュに落としてから端末のアルバム(Pictures)に登録する
        String destPath = this.downloadTo
                ? new File(this.fileManager.context.getCacheDir(), urlAndPath[1]).getAbsolutePath() : urlAndPath[1];
        // Progress goes through publishProgress, so onProgressUpdate runs on the UI thread. The
        // Cancellable lets the download see cancel() on this task.
        MGConnectionManager.MGResponse res = MGConnectionManager.downloadToFile(urlAndPath[0], destPath,
                                                         false, true,
                                                         new MGConnectionManager.DownloadProgressNotifycationListener() {
                                                             @Override
                                                             public void onProgress(int percent) {
                                                                 DownloadTask.this.publishProgress(percent);
                                                             }
                                                         },
                                                         new MGTaskManager.Cancellable() {
                                                             @Override
                                                             public boolean isTaskCancelled() {
                                                                 return DownloadTask.this.isCancelled();
                                                             }
                                                         },
                                                         this.fileManager);
        // A null response falls back to the resultCode of a new MGResponse, so getResultCode
        // always receives a value.
        int  errorCode = MGConnectionManager.getResultCode((res != null) ? res.resultCode : new MGConnectionManager.MGResponse().resultCode);
        // The album copy runs only after a successful download; if it fails, the result becomes
        // -1.
        if (errorCode == 0 && this.downloadTo && !saveToAlbum(new File(destPath), urlAndPath[1])) {
            errorCode = -1;
        }
        // -7 maps to 1 and 0 maps to 0. Any other code keeps the initial -1, matching the values
        // documented on onResult.
        switch(errorCode) {
            case -7:
                responseCode = 1;
                break;
            case 0:
                responseCode = 0;
                break;
            default:
                break;
        }
        return responseCode;
    }

    /**
     * file を端末のアルバム(MediaStore の Pictures)に name で登録し、file は削除する
     * @return 登録できた場合 true
     */
    public boolean saveToAlbum(File file, String name) {
        ContentResolver resolver = this.fileManager.context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = null;
        try {
            // insert creates the album entry first, and its Uri becomes the target of the copy.
            // The entry is deleted again if copying throws.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            // try-with-resources closes both streams before true is returned.
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buf = new byte[8192];
                int n;
                // The file is copied in 8 KB chunks until read returns -1 at end of file.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return false;
        } finally {
            // The cached file is deleted in every case, whether or not the copy succeeded.
            file.delete();
        }
    }

    /**
     * キャンセルを実行した時に呼び出される処理
     */
    @Override
    public void onCancelled() {
        // Clearing the listener after onCancel stops later progress or result calls from reaching
        // it.
        if(null != this.listener) {
            this.listener.onCancel();
            this.listener = null;
        }
    }

    /**
     * @param result 終了ステータス
     */
    @Override
    public void onPostExecute(Integer result) {
        // Clearing the listener here matches onCancelled, so the result is delivered once.
        if(null != this.listener) {
            this.listener.onResult(result);
            this.listener = null;
        }
    }

    /**
     * 事前準備
     */
    @Override
    public void onPreExecute() {
        if(null != this.listener) {
            this.listener.onStart();
        }
    }

    /**
     * UIの更新処理
     * @param progress 進捗度
     */
    @Override
    public void onProgressUpdate(Integer... progress) {
        // A call with an empty progress array is ignored.
        if(null == progress | !(progress.length >= 1)) { return; }
        if(null != this.listener) {
            //パーセントで呼び出す
            this.listener.onProgress(progress[0]);
        }
    }

}
