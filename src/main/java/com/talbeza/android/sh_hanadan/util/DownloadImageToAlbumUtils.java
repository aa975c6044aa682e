/*
 * Downloads an image from a URL and saves it where the photo album can see it, showing a
 * horizontal progress dialog and then a result alert. downloadImageToAlbum accepts only an
 * Activity context and a destination name ending in a listed image extension, then takes one of
 * two paths. From Android Q on, it hands the bare file name to DownloadTask with downloadTo set.
 * Before Q, it first requests permission code 3, writes into the public Pictures directory and
 * runs a media scan before reporting success. On both paths, cancelling the progress dialog
 * cancels the task, and the listener callbacks return early once the Activity is finishing.
 */
package com.talbeza.android.sh_hanadan.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.util.DownloadTask;

import java.io.File;

/**
 * 画像をアルバムに保存する関数をまとめる
 *
 */
public class DownloadImageToAlbumUtils {

    /**
     * Matched against the lowercased destination name with endsWith, so "Photo.JPG" passes but
     * "photo.jpg.tmp" does not.
     */
    public static final String[] IMAGE_EXTENSIONS = {".jpeg", ".jpg", ".gif", ".png"};
    /**
     * Lets the media-scan callback, which is not guaranteed to run on the main thread, post its UI
     * work back to it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // contextがActivityで、終了処理中の場合のみtrue
    public static boolean isActivityFinished(Context context) {
        // A non-Activity context always yields false, so the listeners' guards skip work only for
        // a finishing Activity.
        return (context instanceof Activity) && ((Activity) context).isFinishing();
    }

    public static void dismissProgressDialog(ProgressDialog dialog) {
        // Checks isShowing so that, when several callbacks try to dismiss the same dialog, the
        // later calls do nothing once it is gone.
        if( dialog != null && dialog.isShowing() ) {
            dialog.dismiss();
        }
    }

    /**
     * 画像をダウンロードしてアルバムに保存する
     *
     * @param context      Activity
     * @param url          画像のURL
     * @param destFileName 保存先ファイル
     */
    public static void downloadImageToAlbum(Context context, String url, final String destFileName) {
        // Later steps cast context to Activity to reach PBApplication, so any other context is
        // rejected here with only a log line.
        if( !(context instanceof Activity) ) {
            Log.e("PUBLIS", "DownloadImageUtils:downloadImageToAlbum fail to start to download because context is not activity.");
            return;
        }
        boolean isSupportedImageFormat = false;
        String checkedDestFileName = destFileName.toLowerCase();
        for (String extension : IMAGE_EXTENSIONS) {
            if (checkedDestFileName.endsWith(extension)) {
                isSupportedImageFormat = true;
                break;
            }
        }
        // An unsupported name shows an OK alert and starts neither a download nor a permission
        // request.
        if (!isSupportedImageFormat) {
            String message = context.getString(R.string.webview_non_supported_image_file_format);
            MGDialogManager.showSingleBtnAlertDialog(context, message,
                    context.getString(R.string.MGV_DLG_LABEL_OK), null);
            return;
        }

        // From Q on, no storage permission is requested, and the bare destFileName, not a Pictures
        // path, is passed to DownloadTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MGFileManager fileManager = ((PBApplication) ((Activity) context).getApplication()).getMGFileManager();
            final ProgressDialog dialog = showDownloadProgressDialog(context);
            DownloadTask.OnDownloadListener onDownloadListener = new DownloadTask.OnDownloadListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int progress) {
                    if (isActivityFinished(context)) return;
                    // Progress is only ever raised, so a smaller value arriving late, such as 40
                    // after 55, leaves the bar at 55.
                    if (dialog != null && dialog.isShowing() && dialog.getProgress() < progress) {
                        dialog.setProgress(progress);
                    }
                }

                @Override
                public void onResult(int result) {
                    if (isActivityFinished(context)) return;
                    // The dialog is dismissed before the switch, so result 1, which shows no
                    // alert, still closes it.
                    dismissProgressDialog(dialog);
                    String message;
                    switch (result) {
                        case 0:
                            message = context.getString(R.string.webview_complete_downloading_image);
                            MGDialogManager.showSingleBtnAlertDialog(context, message,
                                    context.getString(R.string.MGV_DLG_LABEL_OK), null);
                            break;
                        case 1:
                            // none
                            break;
                        default:
                            message = context.getString(R.string.webview_download_image_error);
                            MGDialogManager.showSingleBtnAlertDialog(context, message,
                                    context.getString(R.string.MGV_DLG_LABEL_OK), null);
                            break;
                    }
                }

                @Override
                public void onCancel() {
                    if (isActivityFinished(context)) return;
                    dismissProgressDialog(dialog);
                }
            };
            final DownloadTask downloadTask = new DownloadTask(fileManager, onDownloadListener);
            // downloadTo is set only on this path; the pre-Q task leaves it at its default.
            downloadTask.downloadTo = true;
            // Cancelling the progress dialog calls cancel(true) on the task, which may interrupt
            // its worker thread.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    downloadTask.cancel(true);
                }
            });

            // The thread pool executor lets this download run alongside other AsyncTasks instead
            // of queuing behind them on the serial executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, destFileName);
            return;
        }

        // Before Q the file goes to shared external storage, so the download starts only inside
        // onPermissionGranted; the denial callback cancel() does nothing.
        PermissionUtils.requestPermission(context, 3, new PermissionUtils.CheckPermissionListener() {
            @Override
            public void onPermissionGranted() {
                MGFileManager fileManager = ((PBApplication) ((Activity) context).getApplication()).getMGFileManager();
                // This absolute path in the public Pictures directory is both the download target
                // and the path handed to the media scanner; for example, destFileName cat.png
                // becomes Pictures/cat.png.
                final String filePath = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        destFileName).getAbsolutePath();
                final ProgressDialog dialog = showDownloadProgressDialog(context);

                DownloadTask.OnDownloadListener onDownloadListener = new DownloadTask.OnDownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (isActivityFinished(context)) return;
                        // 表示されている場合のみ更新する
                        if (dialog != null && dialog.isShowing() && dialog.getProgress() < progress) {
                            dialog.setProgress(progress);
                        }
                    }

                    @Override
                    public void onResult(int result) {
                        if (isActivityFinished(context)) return;
                        switch (result) {
                            case 0:
                                // On success the progress dialog stays open until the media scan
                                // finishes, so the completion alert appears only once the image
                                // has been scanned.
                                MediaScannerConnection.scanFile(context,
                                        new String[]{filePath},
                                        null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                // The dismiss and the alert are posted to the main
                                                // thread because the scan callback may arrive
                                                // elsewhere.
                                                mainHandler.post(new Runnable() {
                                                    public void run() {
                                                        // Runnableを実行する前に状態が変わっているかチェックする
                                                        if (isActivityFinished(context)) return;
                                                        String message;
                                                        dismissProgressDialog(dialog);
                                                        message = context.getString(R.string.webview_complete_downloading_image);
                                                        MGDialogManager.showSingleBtnAlertDialog(context, message,
                                                                context.getString(R.string.MGV_DLG_LABEL_OK), null);
                                                    }
                                                });
                                            }
                                        });
                                break;
                            // Result 1 only closes the dialog, with no alert, as on the Q path.
                            case 1:
                                dismissProgressDialog(dialog);
                                break;
                            default:
                                dismissProgressDialog(dialog);
                                String message = context.getString(R.string.webview_download_image_error);
                                MGDialogManager.showSingleBtnAlertDialog(context, message,
                                        context.getString(R.string.MGV_DLG_LABEL_OK), null);
                                break;
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (isActivityFinished(context)) return;
                        dismissProgressDialog(dialog);
                    }
                };
                // Unlike the Q path, downloadTo is left unset, and the full file path is passed as
                // the second argument.
                final DownloadTask downloadTask = new DownloadTask(fileManager, onDownloadListener);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        downloadTask.cancel(true);
                    }
                });
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, filePath);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Creates and shows a horizontal progress dialog scaled from 0 to 100, matching the values the
     * listeners pass to setProgress.
     */
    public static ProgressDialog showDownloadProgressDialog(Context context) {
        final ProgressDialog dialog = MGDialogManager.createProgressDialogWithMessage(context,
                context.getString(R.string.webview_downloading_image), true, null);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.show();
        return dialog;
    }
}
