/*
 * Opens an episode in a viewer by choosing one of three paths from the item's state: stream at
 * once while a progressive download is running, open after a license check when already
 * downloaded, or run the purchase and download flow and then wait for download notifications.
 * Waiting registers an Observer on the download service and shows a cancelable progress dialog.
 * The observer unregisters itself once the first file finishes (progressive) or the download
 * completes, then launches the viewer on the UI thread. contentId, progressDialog,
 * ignoreActivityState and startPending are shared between these callbacks, and each UI step first
 * checks isActivityUnavailable. Most exit paths call resetSeriesScreenFlag to clear the series
 * screen's purchasing flag.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo.DownloadingInfo;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.series.SeriesScreenActivity;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * エピソードビューア起動時の処理をするクラスです。
 */
public class EpisodeViewerStarter {

    /**
     * Hosts the dialogs and receives every runOnUiThread post made here.
     */
    public final Activity activity;
    /**
     * Created lazily by showProgressDialog and set back to null after a dismiss, so the next call
     * builds a fresh dialog.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Set by startViewer and read by the cancel handling in observeDownload to cancel the matching
     * download.
     */
    public String contentId = null;
    /**
     * When true, isActivityUnavailable reports true and all UI callbacks return early; startViewer
     * resets it to false at each call.
     */
    public boolean ignoreActivityState = false;
    /**
     * Checked by observeDownload: when set, the download is cancelled instead of observed, and the
     * flag is cleared.
     */
    public boolean startPending = false;

    public EpisodeViewerStarter(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * 進捗ダイアログを表示する。
     * @param message   表示するメッセージ
     * @param listener  キャンセルボタンを押下されたときに呼ばれるリスナー
     */
    public void showProgressDialog(String message, final DialogInterface.OnClickListener listener) {
        // Reuses an existing dialog and only replaces its message and handlers; the caller must
        // still call show().
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back is routed to the same listener as the cancel button with which = 0, and returning
        // true consumes every key so the dialog never closes by itself.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    listener.onClick(dialog, 0);
                }
                return true;
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.MGV_DLG_LABEL_CANCEL), listener);
    }

    /**
     * Activityが有効なときに進捗ダイアログを外します。
     */
    public final void dismissProgressDialogIfStopped() {
        // Dismisses only while the activity is still usable; if it is finishing, the dialog and
        // the reference are both kept.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!isActivityUnavailable()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * 進捗ダイアログを外します。
     */
    public void dismissProgressDialog() {
        // Unlike dismissProgressDialogIfStopped, this ignores the activity state.
        if (progressDialog == null) {
            return;
        }
        // A dialog that exists but is not showing stays referenced and is reused by the next
        // showProgressDialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Activityの状態をチェックします。
     */
    public final boolean isActivityUnavailable() {
        // True when the ignore flag is set, there is no activity, or the activity is finishing.
        return ignoreActivityState || activity == null || activity.isFinishing();
    }

    /**
     * エピソードを開く。
     * プログレッシブダウンロード中ならそのまま開き、ダウンロード済みならライセンスを確認して開き、
     * 未ダウンロードならダウンロードを開始する。
     * @param item 対象のエピソード。（必須）
     * @param startPos 開始位置（ページインデックスorセクション位置）
     * @param workId 親作品ID
     */
    public void startViewer(final MGDatabaseManager databaseManager,
            final MGPurchaseContentsManager purchaseManager, final SyncManager syncManager,
            final MGFileManager fileManager,
            final MGDownloadServiceManager downloadServiceManager,
            final MGDownloadManager downloadManager, final MGOnlineContentsListItem item,
            final int startPos, final String workId) {

        // Kept so a later cancel can target this content's download.
        contentId = item.contentsId;
        // Activityの状態を無視するフラグを初期化
        ignoreActivityState = false;
        //スタートポジション（ページ） 全ページ対応
        if(startPos == -1){
            item.getExtras().putInt("START_POS", -1);
            item.getExtras().putString("START_INDEX", null);
        }else {
            item.getExtras().putInt("START_POS", startPos);
            item.getExtras().putString("START_INDEX", String.valueOf(startPos));
        }

        // 開く本のIDを保存
        if(workId!= null)
            databaseManager.savePreferenceString("APPDATA_KEY_WORK_ID_OF_VIEWING_CONTENT", workId);
        //ページ本か否か
        final boolean isPage = MGContentsManager.isImageBasedContent(item.getContentsId());

        // サービス起動by Observerに処理するOberver
        final Observer observer = new Observer() {
            // Called by the download service for every download notification while registered, so
            // it filters first by content ID, then by item state.
            @Override
            public void update(Observable observable, Object data) {
                // Assumes every notification payload is an ObserverNotificationInfo.
                final ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;
                final DownloadingInfo downloadingInfo = notifyInfo.downloadingInfo;

                // A notification for another content leaves this observer registered and only
                // resets the flag.
                if (item == null || item.getContentsId() == null
                        || !item.getContentsId().equals(downloadingInfo.contentsId)) {
                    resetSeriesScreenFlag();
                    // 別のコンテンツのダウンロードに通知なので何もしない;
                    return;
                }
                // Stops without unregistering when the item is marked or has the given status
                // flags.
                if (item == null || item.isMarked()
                        || item.hasStatusFlags(24)) {
                    resetSeriesScreenFlag();
                    return;
                }
                MGContentsManager.isImageBasedContent(item.getContentsId());

                // Fires on the first file (index 0) finishing, and only while the item is still
                // progressive-downloading. The observer is removed before posting so later
                // notifications cannot launch a second viewer.
                if (downloadingInfo.notifyType == DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE && downloadingInfo.fileIndex == 0) {
                    if (item.getStatus() != ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                        return;
                    }
                    // プログレッシブダウンロードの場合、プログレッシブ部分のダウンロードが完了したら起動したい。
                    downloadServiceManager.deleteObserver(this);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityUnavailable()) {
                                return;
                            }
                            dismissProgressDialogIfStopped();
                            StoreUtils.startViewerStreaming(activity, item, databaseManager, false, fileManager, purchaseManager, syncManager);
                            resetSeriesScreenFlag();
                        }
                    });
                } else if (downloadingInfo.notifyType == DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                    // Unregisters on any completion notification, but the viewer opens only when
                    // fileIndex is 0.
                    downloadServiceManager.deleteObserver(this);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityUnavailable()) {
                                return;
                            }
                            dismissProgressDialogIfStopped();
                            if (downloadingInfo.fileIndex == 0) {
                                StoreUtils.startViewer(activity, item, databaseManager, purchaseManager, syncManager, false);
                                resetSeriesScreenFlag();
                            }
                        }
                    });
                }
            }
        };

        // 通信結果を受け取るリスナー
        final MGTaskManager.ConnectionNotifyListener listener = new MGTaskManager.ConnectionNotifyListener() {

            // Returns false in every branch. Only result 0 with a non-null server reason is
            // examined; anything else just resets the flag.
            @Override
            public boolean onConnectionNotify(int result, int errCode, String serverReason, MGLightContentsListItem contents, List<SubContent> subContents) {
                if (isActivityUnavailable()) {
                    return false;
                }
                if (result == 0 && serverReason != null) {
                    // -7 ends the flow quietly with no dialog.
                    if (errCode == -7) {
                        resetSeriesScreenFlag();
                        return false;
                    }
                    // 以下のコード以外はエラーとして扱う
                    boolean isErrorCode = errCode != 0 && errCode != 3 && errCode != 5
                            && errCode != -11 && errCode != -100 && errCode != -101;
                    if (isErrorCode) {
                        //エラーダイアログ表示
                        if (!(activity instanceof MainActivity) && !isActivityUnavailable()) {
                            final String msg = MGDialogManager.formatErrorMessage(
                                    activity.getString(R.string.CONTENTS_DOWNLOAD_ERROR), errCode);
                            final MGDialogManager.SingleBtnAlertDlgListener disListener
                                    = new MGDialogManager.SingleBtnAlertDlgListener() {
                                // The dialog only informs; confirming does nothing further.
                                @Override
                                public void onConfirm() {
                                }
                            };
                            MGDialogManager.showSingleBtnAlertDialog(activity, msg,
                                    activity.getString(R.string.dialog_ok), disListener);
                        }
                        resetSeriesScreenFlag();
                        return false;
                    } else {
                        observeDownload(EpisodeViewerStarter.this, downloadServiceManager, downloadManager, observer);
                        return false;
                    }
                }
                resetSeriesScreenFlag();
                return false;
            }
        };
        // ダウンロード開始結果を受け取るリスナー
        final StoreUtils.StartDownloadResultListener startResultListener = new StoreUtils.StartDownloadResultListener() {
            // Result 2 ends the flow and resets the flag; result 0 starts observing. Any other
            // result does neither, so the flag is not reset here.
            @Override
            public void onDownloadResult(int result, MGOnlineContentsListItem item) {
                if (isActivityUnavailable()) {
                    return;
                }
                if (result == 2) {
                    resetSeriesScreenFlag();
                    return;
                }
                // ダウンロードが一応はじまれば
                if (result == 0) {
                    // サービス起動by Observerに処理するOberverを登録
                    observeDownload(EpisodeViewerStarter.this, downloadServiceManager, downloadManager, observer);
                }
            }
        };

        // Branch order matters: a progressive-downloading item is handled before the downloaded
        // check.
        if (item.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityUnavailable()) {
                        return;
                    }
                    StoreUtils.startViewerStreaming(activity, item, databaseManager, false, fileManager, purchaseManager, syncManager);
                    resetSeriesScreenFlag();
                }
            });
        } else if (item.isPurchasedAndDownloaded()) { // プログレッシブDLのコンテンツはこの部分に来ることはない
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityUnavailable()) {
                        return;
                    }
                    // ライセンスが読み込めなければ確認を行う
                    if (purchaseManager.loadLicense(item.contentsId, MGContentsManager.LoadLicenseSortMode.SORT_MINIMAL) == null) {
                        purchaseManager.checkContentsWithDelayEvaluation(item,
                                false,
                                false,
                                listener,
                                new DownloadPlan(isPage, item.isFreeSubscription(), isPage, false),
                                false, null, true);
                    } else {
                        StoreUtils.startViewer(activity, item, databaseManager, purchaseManager, syncManager, false);
                    }
                    resetSeriesScreenFlag();
                }
            });
        } else { // ここでは未ダウンロードの場合ここに来る

            // Outcomes come back through listener and startResultListener, which decide whether to
            // observe the download.
            StoreUtils.handlePriceButton(activity,
                    item, purchaseManager,
                    databaseManager,
                    syncManager,
                    listener,
                    new DownloadPlan(isPage, item.isFreeSubscription(), isPage, false),
                    false,
                    true,
                    fileManager,
                    startResultListener,
                    true,
                    true,
                    null,
                    MGPurchaseContentsManager.PurchaseProcess.NORMAL);
        }
    }

    /**
     * 進捗ダイアログを表示してダウンロード状況の監視を始める。
     */
    public static void observeDownload(final EpisodeViewerStarter starter, final MGDownloadServiceManager downloadServiceManager, final MGDownloadManager downloadManager, Observer observer) {
        //キャンセルリスナー
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            // Cancelling cancels the download, unregisters the observer, dismisses the dialog,
            // resets the flag and removes preferences whose keys contain "start_read_daily_read".
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                downloadManager.cancelDownload(starter.contentId);
                downloadServiceManager.deleteObserver(observer);
                starter.dismissProgressDialogIfStopped();

                // 「移動」ボタン連打フラグオフ
                starter.resetSeriesScreenFlag();

                // 読み始めの記録を削除
                if (starter.activity.getApplicationContext() instanceof PBApplication) {
                    ((PBApplication) starter.activity.getApplicationContext()).getMGDatabaseManager().removePreferencesContaining("start_read_daily_read");
                }
            }
        };
        // 進捗ダイアログを表示
        starter.activity.runOnUiThread(new Runnable() {
            // Posted to the UI thread, so it may run after the registration or cancellation below
            // has already happened.
            @Override
            public void run() {
                if (starter.isActivityUnavailable()) {
                    return;
                }
                starter.showProgressDialog(starter.activity.getString(R.string.end_function_prepare_downloading), cancelListener);
                starter.progressDialog.show();
            }
        });

        // 開始待ちのフラグが立っていればダウンロードを取り消す
        if(starter.startPending) {
            starter.startPending = false;
            downloadManager.cancelDownload(starter.contentId);
            starter.dismissProgressDialogIfStopped();

            // 「移動」ボタン連打フラグオフ
            starter.resetSeriesScreenFlag();
        }else {
            // サービス起動by Observerに処理するOberverを登録
            downloadServiceManager.addObserver(observer);
        }
    }

    /**
     * シリーズ画面のフラグを50ミリ秒後に戻すメソッド。
     */
    public final void resetSeriesScreenFlag() {
        // Only a SeriesScreenActivity has the flag. The 50 ms delay runs on the main looper and is
        // skipped if the activity is no longer usable by then.
        if (activity != null && activity instanceof SeriesScreenActivity) {
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityUnavailable()) {
                        return;
                    }
                    ((SeriesScreenActivity) activity).isPurchasing = false;
                }
            }, 50L);
        }
    }
}
