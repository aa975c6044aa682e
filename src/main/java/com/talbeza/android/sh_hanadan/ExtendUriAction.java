/*
 * Carries out URL actions handed over through UriAction's extension interface: each open method
 * either returns false to leave the URL unhandled, calls the host's ExtendActionInterface, starts
 * an Activity, or queues a message for ExtHandler so the screen change runs later on the handler's
 * thread. setManagers must run before any method that touches the managers, such as openLastBook,
 * openViewer, openAccountAuthScreen or the bonus coin event. openViewer starts an OpenViewerTask,
 * whose background step classifies the content into a result code; its UI steps then show an
 * error, hand over to billing, or call openContent to start a download, a preview or streaming.
 * Download and connection observers finish the flow by posting MSG_CONTENTS_BOOK or MSG_REOPEN, or
 * by reporting an error. The viewerTask field is the shared guard against starting a second open,
 * and finishViewer tells the host's viewerListener that the flow has ended.
 */
package com.talbeza.android.sh_hanadan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.CoinHistory;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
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
import com.talbeza.android.sh_hanadan.game.GameStarter;
import com.talbeza.android.sh_hanadan.migration.MigrationForOtherAappsManager;
import com.talbeza.android.sh_hanadan.preference.AccountAuthActivity;
import com.talbeza.android.sh_hanadan.preference.InquiryForm;
import com.talbeza.android.sh_hanadan.preference.OpinionBox;
import com.talbeza.android.sh_hanadan.store.SeriesBrowseActivity;
import com.talbeza.android.sh_hanadan.store.SeriesCommon;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderUtils;
import com.talbeza.android.sh_hanadan.wallpaper.WallpaperActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

// UriAction の拡張処理
public class ExtendUriAction implements UriAction.UriActionExtendInterface {
    // ハンドラ経由で表示するトースト
    public Toast toast;
    /**
     * Used for Intents, string resources and toasts; seriesCommon, and with it the billing
     * hand-off and the bonus coin event, are available only when this is an Activity.
     */
    public final Context context;
    /**
     * Built by ExtHandler's implicit no-argument Handler constructor, so every queued action and
     * toast runs on the looper of the thread that constructed this object.
     */
    public final ExtHandler handler;
    /**
     * Spinner shown by OpenViewerTask.onPreExecute and dismissed in onPostExecute; each new task
     * replaces the reference.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Non-null while an open-viewer flow is in progress, which makes openViewer ignore new
     * requests. It is cleared on cancel, on error, on the billing hand-off, and by openContent or
     * resetState once the flow has been handed on.
     */
    public AsyncTask<Void, Long, Long> viewerTask = null;
    /**
     * Host screen callbacks. openWorksScreen, openStoreSequelContent, openStoreTag, openBookShelf,
     * openNews and the ExtHandler cases test it for null and skip the action when it is unset.
     */
    public ExtendActionInterface actionListener = null;
    /**
     * Created in setManagers only for an Activity context. When it is null, a task result of 4
     * (billing) is reported as a load error instead.
     */
    public SeriesCommon seriesCommon = null;
    /**
     * This manager and the ones below stay null until setManagers assigns them; the task,
     * observers and handler cases dereference them directly.
     */
    public MGPurchaseContentsManager purchaseManager;
    public MGDatabaseManager databaseManager;
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGFileManager fileManager;
    public MGAccountManager accountManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    /**
     * finishViewer reads this field on each call, so a later assignment takes effect here even
     * though the copies made inside seriesCommon do not change.
     */
    public ShowViewerInterface viewerListener = null;

    /**
     * The ExtHandler is created here, and Handler's no-argument constructor needs a Looper on the
     * calling thread, so construct this object on a looper thread, normally the UI thread.
     */
    public ExtendUriAction(Context context) {
        this.context = context;
        this.handler = new ExtHandler();
    }

    /**
     * Stores the shared managers that OpenViewerTask, openLastBook and the handler cases use; it
     * can be called again, which rebuilds seriesCommon with the new managers.
     */
    public void setManagers(MGPurchaseContentsManager purchaseManager,
                                    MGDatabaseManager databaseManager,
                                    MGDownloadManager downloadManager,
                                    MGDownloadServiceManager downloadServiceManager,
                                    MGFileManager fileManager,
                                    MGAccountManager accountManager,
                                    SyncManager syncManager,
                                    CoinManager coinManager) {
        this.purchaseManager = purchaseManager;
        this.databaseManager = databaseManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        // seriesCommon exists only for an Activity context. viewerListener is copied into it at
        // this point, so it must be assigned before setManagers. Later assignments to
        // this.viewerListener do not reach seriesCommon.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            this.seriesCommon = new SeriesCommon(activity, databaseManager, purchaseManager, syncManager, downloadServiceManager, downloadManager, fileManager, coinManager, null);
            this.seriesCommon.viewerCallback = viewerListener;
            this.seriesCommon.viewerStarter.showViewerInterface = viewerListener;
        }
    }

    // ボーナスコイン用カスタムイベント完了通知
    @Override
    public boolean notifyCustomEventCompleteForBonusCoin(final String originalUrl, final String eventId, final String eventValue) {
        // Showing coin progress needs an Activity; returning false tells the caller the URL was
        // not handled.
        if (!(context instanceof Activity)) {
            Log.e("PUBLIS", "ExtendUriAction:notifyCustomEventCompleteForBonusCoin() mContext is not Activity");
            return false;
        }
        Activity activity = (Activity) context;
        // A null or empty event id or value skips the notification, but the method still returns
        // true, so the URL counts as handled.
        if (eventId != null && !eventId.isEmpty() && eventValue != null && !eventValue.isEmpty()) {
            CoinBonusEventTools.instance.showProgress(activity, coinManager, null, eventId, eventValue, new CoinManager.NotificationForBonusCoinListener() {
                @Override
                public void onBonusCoin(CoinManager.CoinManagerResponse response, CoinInfo info, List<CoinHistory> list) {
                    // オフラインで失敗した場合は通知をやり直す
                    if (response.result == CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE) {
                        // Re-enters this method with the same arguments, so each offline failure
                        // starts another full attempt with its progress display.
                        ExtendUriAction.this.notifyCustomEventCompleteForBonusCoin(originalUrl, eventId, eventValue);
                    }
                }
            });
        }
        return true;
    }

    // 動画
    @Override
    public boolean openVideo(String url) {
        // Queuing the message instead of acting inline runs the screen change on the handler's
        // thread after the caller returns; true only means the request was queued. The same
        // pattern recurs in the other message-posting methods.
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_VIDEO;
        msg.obj = url;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }

    // 壁紙画面
    @Override
    public boolean openWallpaper(String url) {
        // The URL is not used; the handler always opens the same wallpaper screen.
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_WALLPAPER;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }

    // ゲーム画面
    @Override
    public boolean openGame(String gameGroupStr,String gameIndexStr) {
        // Both arguments are ignored; arg1 is fixed at 0, so the handler always starts the first
        // entry of the game_list resource.
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_GAME;
        msg.arg1 = 0;
        handler.sendMessageDelayed(msg,0);
        return true;
    }

    // WebView表示画面
    @Override
    public boolean openWebView(String url){
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_WEBVIEW;
        msg.obj = url;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }

    // ストアのコンテンツ画面
    @Override
    public boolean openStoreContent(String ignoredUrlStr, String contentIdUrlStr){
        // Only the content id is forwarded. A null id fails the handler's String check and is
        // dropped without any error.
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_STORE_CONTENT;
        msg.obj = contentIdUrlStr;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }

    // 最後に開いた本をビューアで開く
    @Override
    public boolean openLastBook(String originalUrl) {
        // Finds the most recently opened shelf book and opens it through openViewer.
        // acquireDatabase and releaseDatabase are paired, and the release sits in the finally
        // block so it runs even when the query throws.
        final MGDatabaseManager db = databaseManager;
        db.acquireDatabase();
        String cid = null;

        // Rows with no LAST_OPEN_DATE are excluded, and descending order with LIMIT 1 keeps only
        // the newest opened CID.
        final String sql = "SELECT CID FROM SHELF_CONTENT_INFO WHERE LAST_OPEN_DATE IS NOT NULL ORDER BY LAST_OPEN_DATE DESC LIMIT 1";
        SQLiteDatabase sdb = db.getReadableDatabase();
        try {
            // The transaction only wraps a read, so ending it in finally without marking it
            // successful discards nothing.
            sdb.beginTransaction();
            Cursor cursor = sdb.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
                // On an empty result moveToFirst fails and getCount is 0, so cid stays null; a
                // NULL CID column is skipped the same way.
                if (cursor.getCount() > 0 && !cursor.isNull(0)) {
                    cid = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLException e) {
            // A query failure is only logged; cid remains null and the method returns false.
            e.printStackTrace();
        } finally {
            sdb.endTransaction();
            db.releaseDatabase();
        }
        if (cid == null) {
            return false;
        }
        // A null start position makes openViewer use -1 and no start index.
        openViewer(originalUrl, cid, null);
        return true;
    }

    @Override
    public boolean openContentsList(String originalUrl) {
        // Returning false leaves content-list URLs to the default handling.
        return false;
    }

    // 店頭画面呼び出し
    @Override
    public boolean openStoreSearch(String originalUrl, String searchWord, String gId) {
        if(searchWord == null) {
            // With no search word the result of openStoreTop is passed back; a search always
            // reports true.
            return this.actionListener.openStoreTop();
        } else {
            this.actionListener.searchStore(searchWord, gId);
        }
        return true;
    }

    // 作品一覧画面
    @Override
    public boolean openWorksScreen(String originalUrl) {
        if(this.actionListener == null) {
            return false;
        }
        // A parameter missing from the URL comes back as null and is passed to showWorks
        // unchanged.
        Uri url = Uri.parse(originalUrl);
        String workId = url.getQueryParameter("work_id");
        String url_type = url.getQueryParameter("sort");

        return actionListener.showWorks(originalUrl, workId, url_type);
    }

    // 作品検索画面
    @Override
    public boolean openWorksSearchScreen(String originalUrl) {
        try {
            // The search bar extra is always set; series_initial is added only when the initial
            // parameter is non-empty, for example "...?initial=A" adds "A".
            Intent intent = new Intent(context, SeriesBrowseActivity.class);
            intent.putExtra("show_search_bar", true);

            Uri url = Uri.parse(originalUrl);
            String initial = url.getQueryParameter("initial");
            if (initial != null && !initial.isEmpty()) {
                intent.putExtra("series_initial", initial);
            }

            // A missing Activity is only logged, and the method still reports the URL as handled.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * コンテンツのダウンロード・表示をバックグラウンドで開始する。
     * @param originalUrl 呼び出し元のURL(reqtypeを参照する)
     * @param content_id content_id
     * @param startPositionText 開始位置(未指定時は -1)
     * @return 常に true
     */
    @Override
    public boolean openViewer(String originalUrl, String content_id, String startPositionText) {
        // background task の実行中はこのメソッドを無視する。
        if (this.viewerTask != null) {
            // While a task is pending, further calls are swallowed but still report true, so a
            // double tap does not start a second download.
            return true;
        }

        String queryParameter = null;

        Uri url = Uri.parse(originalUrl);
        // A missing or non-numeric reqtype leaves 0. Only the value 1 changes behaviour: in
        // doInBackground it forces the preview branch.
        queryParameter = url.getQueryParameter("reqtype");
        int reqtype = 0;
        if (null != queryParameter) {
            try {
                reqtype = Integer.valueOf(queryParameter);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // 表示位置
        int startPosition = -1;

        String mStartIndex = null;
        if (null != startPositionText) {
            mStartIndex = startPositionText;
            try {
                startPosition = Integer.valueOf(startPositionText);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // バックグラウンドタスクを実施する。
        OpenViewerTask openViewerTask = new OpenViewerTask(context, content_id, startPosition, mStartIndex, reqtype);
        // Assigned before execute because execute runs onPreExecute synchronously, and the
        // dialog's cancel listener there reads viewerTask.
        this.viewerTask = openViewerTask;
        this.viewerTask.execute((Void) null);
        return true;
    }

    /**
     * コンテンツのダウンロード・表示をバックグラウンドで実行するインナークラス。
     */
    public final class OpenViewerTask extends AsyncTask<Void, Long, Long> {
        public final Context context;
        public final String content_id;
        public final int startPosition;
        public final int requestType;
        public final String mStartIndex;
        /**
         * Set by doInBackground on each non-failing branch and read by onPostExecute to open or
         * bill the content.
         */
        public MGOnlineContentsListItem item = null;
        public OpenViewerTask(Context context, String content_id, int startPosition, String startIndex, int requestType) {
            this.context = context;
            this.content_id = content_id;
            this.startPosition = startPosition;
            this.requestType = requestType;
            this.mStartIndex = startIndex;
        }
        //-----------------------------------------------------------------------------------------------
        // on backgroundTask
        //-----------------------------------------------------------------------------------------------
        @Override
        public Long doInBackground(Void... voids) {
            // 処理が早く終わっても最低0.5秒は待つ。
            final CountDownLatch task_latch= new CountDownLatch(1);
            // The countdown is posted to the outer handler, so the wait in finally ends only once
            // that handler's looper has run it, at least 500 ms after the post.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    task_latch.countDown();
                }
            }, 500L);
            // Result codes: -1 failure, 0 purchased and downloaded, 1 open normally, 2 preview not
            // yet downloaded, 3 preview already downloaded, 4 go to purchase. Early returns of -1
            // still pass through the finally block, so failures also wait the full half second.
            long result;
            try {
                // Blocking lookup of the item, which is why it runs on the background thread.
                MGOnlineContentsListItem inetItem = purchaseManager.getOnlineItemSync(content_id);
                // Cancelling the spinner dialog cancels this same task, so a cancelled or locked
                // item ends as -1, and so does an item that could not be fetched.
                if (inetItem == null || viewerTask.isCancelled() || StoreConfig.isLocked(inetItem))
                    return -1L;
                // 現在ダウンロード可能なコンテンツIDのリストを取得する。
                List<String> downLoadableContentList = databaseManager.getCurrentDownloadableContentIds();
                boolean isNotReceiptedFreeSHSA = false;
                // The flag is set only when content_id is currently downloadable and contains both
                // "FREE" and "SHSA". For example, an id containing both strings that appears in
                // the list sets it, while the same id absent from the list does not.
                if (downLoadableContentList.size() > 0) {
                    if (content_id != null && downLoadableContentList.contains(content_id)) {
                        if(content_id.contains("FREE") && content_id.contains("SHSA")) {
                            isNotReceiptedFreeSHSA = true;
                        }
                    }
                }
                // 下記の場合は購入画面へ遷移させる
                if (inetItem.shuhoMagazinePurchase && !isNotReceiptedFreeSHSA) {
                    // 購入へ遷移
                    if (inetItem.getVolume() == null)
                        return -1L;
                    item = inetItem;
                    result = 4L;
                } else {
                    // 購入・ダウンロード済みかチェックする。
                    if(inetItem.isPurchasedAndDownloaded()) {
                        item = inetItem;
                        result = 0L;
                    } else if((!inetItem.isPurchasedFlag() && !inetItem.isFree() || (requestType == 1)) && !isNotReceiptedFreeSHSA) {
                        // 未購入(または試し読み指定)のものは試し読みを開く
                        if(ReaderUtils.isPaginatedFormat(inetItem)) {
                            // Paginated-format items have no preview through this path and fail
                            // with -1.
                            return -1L;
                        } else if(inetItem.isAvailable() && inetItem.getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED) {
                            // DL済試し読み
                            item = inetItem;
                            result = 3L;
                        } else if(inetItem.isAvailable() && inetItem.getStatus() != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED) {
                            // DLなし試し読み
                            item = inetItem;
                            result = 2L;
                        } else {
                            return -1L;
                        }
                    } else {
                        // Reached by items that are purchased or free but not downloaded, by the
                        // free SHSA case, and by reqtype 1 combined with that flag; all of them
                        // open normally as code 1.
                        item = inetItem;
                        result = 1L;
                    }
                }
            } finally {
                try {
                    task_latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        //---------------------------------------------------------------------------------------------------------------------------
        // on preparing Task
        //---------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onPreExecute() {
            // Runs on the thread that called execute. The dialog is cancelable, and cancelling it
            // calls cancel(true) on the task, which interrupts the background thread; the latch
            // wait catches the interrupt.
            progressDialog = MGDialogManager.createProgressDialogWithMessage(
                    context,
                    context.getString(R.string.contents_downloading_getting_content_list),
                    true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(viewerTask == null) {
                                return;
                            }
                            viewerTask.cancel(true);
                        }
                    });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
        //---------------------------------------------------------------------------------------------------------------------------
        // cancel Task
        //---------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
            // guard is cleared and the host notified here.
            viewerTask = null;
            finishViewer(ExtendUriAction.this);
        }
        //---------------------------------------------------------------------------------------------------------------------------
        // on post Task
        //---------------------------------------------------------------------------------------------------------------------------
        @Override
        public void onPostExecute(Long result) {
            progressDialog.dismiss();
            // Result 4 needs seriesCommon for billing, so a non-Activity context shows the same
            // load-failure toast as -1.
            if(result == -1 || (result == 4 && seriesCommon == null)) {
                handler.showToast(context.getString(R.string.end_function_error_fail_content_load), 0);
                viewerTask = null;
                finishViewer(ExtendUriAction.this);
            } else if(result == 4) {
                // 購入に遷移
                viewerTask = null;
                // The guard is cleared and billing takes over; finishViewer is not called on this
                // path.
                seriesCommon.prepareToBilling(item.contentsId, null, null);
            } else if(result == 0) {
                // Codes 0 and 1 open the full content and codes 2 and 3 open the preview; all four
                // request streaming. The guard stays set until openContent or a later callback
                // clears it.
                openContent(item, false, true, startPosition, mStartIndex);
            } else if(result == 1) {
                openContent(item, false, true, startPosition, mStartIndex);
            } else if(result == 2) {
                openContent(item, true, true, startPosition, mStartIndex);
            } else if(result == 3) {
                openContent(item, true, true, startPosition, mStartIndex);
            }
        }
        //----ダウンロード進捗ダイアログ用ハンドラ------------------------------------------
        public class DownloadProgressDialogHandler extends Handler {
            public ProgressDialog progressDialog = null;
            public final static int defaultProgress = 0;
        }
        public final DownloadProgressDialogHandler downloadProgressDialogHandler = new DownloadProgressDialogHandler();
        /**
         * Registered on both the download service and purchase managers while the download dialog
         * is showing, and removed by the dialog's dismiss listener. Its update can run on
         * whichever thread sends the notification, so dialog work is posted to a handler.
         */
        public final Observer downloadDialogObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                final ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                // A null notification or a missing item throws NullPointerException with the given
                // message instead of being ignored.
                Objects.requireNonNull(info, "OpenViewerTask#mDownloadDialogObserver#update : ObserverNotificationInfo is null");
                //---------------------------------------------------------------------------------------
                // 対象とするcontentsIdのデータを取得する。
                //---------------------------------------------------------------------------------------
                final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(content_id);
                Objects.requireNonNull(item, "OpenViewerTask#mDownloadDialogObserver#update : MGOnlineContentsListItem is null");
                //---------------------------------------------------------------------------------------
                // Check Enum Type
                //---------------------------------------------------------------------------------------
                switch (info.type) {
                    //---------------------------------------------------------------------------------------
                    // コンテンツ状態の変化
                    //---------------------------------------------------------------------------------------
                    case CONTENTS_STATUS_CHANGED_OBSERVER: {
                        // Notifications for other contents are ignored. Only an item passing this
                        // status-flag test is reopened.
                        if(!info.contentsStatusInfo.contentsId.equals(content_id)) {
                            return;
                        }
                        if((item.hasStatusFlags(384) || (item.isComicOrMagazine() && item.hasStatusFlags(64))) != true) {
                            return;
                        }
                        contentsItem = item;
                        // The array is built before resetState, which clears contentsItem, so the
                        // message keeps the item at key 0 and the preview flag at key 1;
                        // MSG_REOPEN reads them back from those keys.
                        SparseArray<Object> array = new SparseArray<Object>();
                        array.put(0, contentsItem);
                        array.put(1, lookInside);
                        resetState();
                        Message msg_reopen = PathUtils2.obtainMessage(handler);
                        msg_reopen.what = ExtHandler.MSG_REOPEN;
                        msg_reopen.obj = array;
                        handler.sendMessageDelayed(msg_reopen, 0);
                        break;
                    }
                    //---------------------------------------------------------------
                    // ダウンロード状況
                    //---------------------------------------------------------------
                    case DOWNLOADING_OBSERVER: {
                        ObserverNotificationInfo.DownloadingInfo dlInfo = info.downloadingInfo;
                        if (!dlInfo.contentsId.equals(content_id)) {
                            return;
                        }
                        switch (dlInfo.notifyType) {
                            case DOWNLOADINGINFO_DOWNLOADED:
                                // fileIndex -11 only shows the retry-when-connected message and
                                // leaves the dialog and state as they are; 0 opens the content,
                                // and any other index reports a load error.
                                if(dlInfo.fileIndex == -11) {
                                    handler.showToast(context.getString(R.string.suspend_download_will_retry_when_upconnoction), 0);
                                    return;
                                }
                                if (dlInfo.fileIndex == 0) {
                                    contentsItem = item;
                                    OpenViewerTask.this.postOpenResult();
                                } else {
                                    OpenViewerTask.this.reportLoadError();
                                }
                                return;
                            case DOWNLOADINGINFO_DOWNLOADING:
                            case DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE: {
                                // The progress is read on the notifying thread and applied on the
                                // dialog handler. The bar only moves forward: with the dialog at
                                // 40, a late value of 30 is ignored, and 55 sets 55.
                                final int progressValue = item.getProgress();
                                downloadProgressDialogHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressDialog currentDialog = downloadProgressDialogHandler.progressDialog;
                                        if (currentDialog != null && currentDialog.isShowing()) {
                                            int value = currentDialog.getProgress();
                                            if (value < progressValue) {
                                                currentDialog.setProgress(progressValue);
                                            }
                                        }
                                    }
                                });
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        /**
         * The item the download observers are waiting for; null means no wait is active. It is set
         * just before an open result is posted and cleared by resetState.
         */
        public MGOnlineContentsListItem contentsItem = null;
        public boolean waitingForDownload = false;
        /**
         * Set by openContent and carried as key 1 of the open messages, choosing preview or full
         * content in the viewer.
         */
        public boolean lookInside = false;
        public final Observer downloadFinishObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                final ObserverNotificationInfo info;
                info = (ObserverNotificationInfo) data;
                final ObserverNotificationInfo.DownloadingInfo dlInfo = info.downloadingInfo;
                // Acts only on notifications for contentsItem. A DOWNLOADED event with file index
                // 0 opens the content, -11 resets and shows the retry message, and any other index
                // reports a load error.
                if (contentsItem != null && contentsItem.contentsId.equals(dlInfo.contentsId)) {
                    if (waitingForDownload && dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                        MGDatabaseManager db = databaseManager;
                        // When the database has no ContentsInfo, the info is read from the
                        // downloaded files and the first entry is used; an item that is not
                        // downloaded, or a null read, reports a load error.
                        ContentsInfo target_contents_info = db.getContentsInfo(contentsItem.contentsId);
                        if (target_contents_info == null) {
                            if (contentsItem == null || !downloadManager.isDownloaded(contentsItem.contentsId)) {
                                reportLoadError();
                                return;
                            }
                            ArrayList<ContentsInfo> cinfos = MGContentsManager.readContentsInfo(contentsItem.contentsId, fileManager);
                            if (cinfos == null || cinfos.get(0) == null) {
                                reportLoadError();
                                return;
                            }
                            target_contents_info = cinfos.get(0);
                        }
                        // Status 0 ends the wait without opening; any other status opens the
                        // content.
                        if (target_contents_info.status == 0) {
                            waitingForDownload = false;
                        } else {
                            postOpenResult();
                        }
                    } else if (dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && dlInfo.fileIndex == 0) {
                        postOpenResult();
                    } else if((dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && dlInfo.fileIndex == -11)) {
                        OpenViewerTask.this.resetState();
                        handler.showToast(context.getString(R.string.suspend_download_will_retry_when_upconnoction), 0);
                    } else if(dlInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && dlInfo.fileIndex != 0) {
                        OpenViewerTask.this.reportLoadError();
                    }
                }
            }
        };
        /**
         * Passed to the StoreUtils download and preview calls. It returns true only when it
         * handled a failure for contentsItem: -11 resets and shows the retry message, any other
         * non-zero result reports a load error. Success, other ids or no active item return false.
         */
        public final MGTaskManager.ConnectionNotifyListener connectionListener = new MGTaskManager.ConnectionNotifyListener() {
            @Override
            public boolean onConnectionNotify(int notifyType, int result, String contents_id, MGLightContentsListItem lightItem, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
                if(contentsItem != null && contents_id.equals(contentsItem.contentsId)) {
                    if (result == -11) {
                        OpenViewerTask.this.resetState();
                        handler.showToast(context.getString(R.string.suspend_download_will_retry_when_upconnoction), 0);
                        return true;
                    } else if (result != 0) {
                        // DL失敗
                        OpenViewerTask.this.reportLoadError();
                        return true;
                    }
                }
                return false;
            }
        };

        /**
         * Takes a snapshot of contentsItem and lookInside before resetState clears them, then
         * queues MSG_CONTENTS_BOOK, which opens the downloaded content with
         * StoreUtils.startViewer.
         */
        public void postOpenResult() {
            SparseArray<Object> array = new SparseArray<Object>();
            array.put(0, contentsItem);
            array.put(1, lookInside);
            resetState();
            Message msg_contents_book = PathUtils2.obtainMessage(handler);
            msg_contents_book.what = ExtHandler.MSG_CONTENTS_BOOK;
            msg_contents_book.obj = array;
            handler.sendMessageDelayed(msg_contents_book, 0);
        }

        /**
         * Ends the flow on failure: it drops the observer and the dialog, clears the guard, shows
         * the load-failure toast and notifies the host.
         */
        public void reportLoadError() {
            OpenViewerTask.this.resetState();
            handler.showToast(context.getString(R.string.end_function_error_fail_content_load), 0);
            finishViewer(ExtendUriAction.this);
        }

        /**
         * Records the start position, start index, preview flag and streaming flag in the item's
         * extras, then branches. A preview goes through handleLookInsideButton, while full content
         * goes through the price-button handlers with a callback that either shows the download
         * dialog or streams.
         */
        public final void openContent(MGOnlineContentsListItem item, final boolean islook, boolean isStreaming, int start_pos, String start_index) {
            MGPurchaseContentsManager.PurchaseProcess access_url_type = MGPurchaseContentsManager.PurchaseProcess.NORMAL;

            lookInside = islook;
            item.getExtras().putInt("START_POS", start_pos);
            item.getExtras().putString("START_INDEX", start_index);
            item.getExtras().putBoolean("isLookInside", lookInside);
            item.getExtras().putBoolean("IsStreaming", isStreaming);

            if(lookInside) {
                // A true result from the StoreUtils handler ends the flow at once; when it returns
                // false, the preview continues in the block below.
                if (StoreUtils.handleLookInsideButton(context, item, purchaseManager, databaseManager, syncManager, connectionListener, isStreaming, item.isComicOrMagazine(), true, fileManager, false)) {
                    viewerTask = null;
                    finishViewer(ExtendUriAction.this);
                    return;
                }
            }
            if (!lookInside) {
                // A callback result other than 1 or 2 either opens the download progress dialog,
                // when the item has status flags 22, or streams immediately. Results 1 and 2 just
                // end the flow.
                StoreUtils.StartDownloadResultListener startDownloadResultListener = new StoreUtils.StartDownloadResultListener() {
                    @Override
                    public void onDownloadResult(int i_result, MGOnlineContentsListItem mgOnlineContentsListItem) {
                        if (i_result != 1 && i_result != 2) {
                            if(mgOnlineContentsListItem.hasStatusFlags(22)) {
                                final int progressValue = DownloadProgressDialogHandler.defaultProgress;
                                // Posted at the front of the queue so the dialog appears before
                                // any queued progress updates. It is created once per dismiss
                                // cycle, starting at 0 of a maximum of 100. Observable.addObserver
                                // ignores an observer that is already registered, so repeated runs
                                // do not add duplicates.
                                downloadProgressDialogHandler.postAtFrontOfQueue(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (downloadProgressDialogHandler.progressDialog == null) {
                                            downloadProgressDialogHandler.progressDialog = MGDialogManager.createProgressDialogWithMessage(
                                                    context,
                                                    context.getString(R.string.end_function_prepare_downloading),
                                                    true,
                                                    new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            // Cancelling the download dialog cancels the
                                                            // download; the dialog's dismiss listener then
                                                            // unregisters the progress observer.
                                                            downloadManager.cancelDownload(content_id);
                                                        }
                                                    });
                                            downloadProgressDialogHandler.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    downloadServiceManager.deleteObserver(downloadDialogObserver);
                                                    purchaseManager.deleteObserver(downloadDialogObserver);

                                                    downloadProgressDialogHandler.progressDialog = null;
                                                }
                                            });
                                            downloadProgressDialogHandler.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            downloadProgressDialogHandler.progressDialog.setMax(100);
                                        }
                                        downloadProgressDialogHandler.progressDialog.setProgress(progressValue);
                                        downloadProgressDialogHandler.progressDialog.show();
                                        downloadServiceManager.addObserver(downloadDialogObserver);
                                        purchaseManager.addObserver(downloadDialogObserver);
                                    }
                                });
                            } else {
                                StoreUtils.startViewerStreaming(context, mgOnlineContentsListItem, databaseManager, islook, fileManager, purchaseManager, syncManager);
                                finishViewer(ExtendUriAction.this);
                            }
                            viewerTask = null;
                            return;
                        }
                        viewerTask = null;
                        finishViewer(ExtendUriAction.this);
                    }
                };
                // Purchased items use the handler without a purchase listener and others use the
                // full price handler. A true return ends the flow; on false, the guard is cleared
                // later by the download callback.
                if(item.isPurchasedFlag()) {
                    if (StoreUtils.handlePriceButtonWithoutListener(context, item, purchaseManager, databaseManager, syncManager, connectionListener, new DownloadPlan(isStreaming, item.isFreeSubscription(), item.isComicOrMagazine(), false), true, true, fileManager, startDownloadResultListener, true, false, null, access_url_type)) {
                        viewerTask = null;
                        finishViewer(ExtendUriAction.this);
                        return;
                    }
                } else {
                    if (StoreUtils.handlePriceButton(context, item, purchaseManager, databaseManager, syncManager, connectionListener, new DownloadPlan(isStreaming, item.isFreeSubscription(), item.isComicOrMagazine(), false), true, true, fileManager, startDownloadResultListener, true, false, null, access_url_type)) {
                        viewerTask = null;
                        finishViewer(ExtendUriAction.this);
                        return;
                    }
                }
            }
            // Reached only when handleLookInsideButton returned false. It mirrors the callback
            // above: the download dialog for items with status flags 22, otherwise immediate
            // streaming of the preview. The guard is cleared in both cases.
            if(lookInside) {
                if (item.hasStatusFlags(22)) {
                    final int progressValue = DownloadProgressDialogHandler.defaultProgress;
                    downloadProgressDialogHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadProgressDialogHandler.progressDialog == null) {
                                downloadProgressDialogHandler.progressDialog = MGDialogManager.createProgressDialogWithMessage(
                                        context,
                                        context.getString(R.string.end_function_prepare_downloading),
                                        true,
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                downloadManager.cancelDownload(content_id);
                                            }
                                        });
                                downloadProgressDialogHandler.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        downloadServiceManager.deleteObserver(downloadDialogObserver);
                                        purchaseManager.deleteObserver(downloadDialogObserver);

                                        downloadProgressDialogHandler.progressDialog = null;
                                    }
                                });
                                downloadProgressDialogHandler.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                downloadProgressDialogHandler.progressDialog.setMax(100);
                            }
                            downloadProgressDialogHandler.progressDialog.setProgress(progressValue);
                            downloadProgressDialogHandler.progressDialog.show();
                            downloadServiceManager.addObserver(downloadDialogObserver);
                            purchaseManager.addObserver(downloadDialogObserver);
                        }
                    });
                } else {
                    StoreUtils.startViewerStreaming(context, item, databaseManager, lookInside, fileManager, purchaseManager, syncManager);
                    finishViewer(ExtendUriAction.this);
                }
                viewerTask = null;
            }
        }

        private ExtendUriAction mOuter() {
            return ExtendUriAction.this;
        }

        /**
         * Stops waiting. It clears contentsItem, unregisters the finish observer and dismisses the
         * download dialog on its handler. That dismissal runs the dismiss listener, which
         * unregisters downloadDialogObserver and nulls the dialog field. The guard is cleared as
         * well, so openViewer accepts new requests.
         */
        public final void resetState() {
            this.contentsItem = null;
            mOuter().downloadServiceManager.deleteObserver(this.downloadFinishObserver);
            downloadProgressDialogHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (downloadProgressDialogHandler.progressDialog != null) {
                        downloadProgressDialogHandler.progressDialog.dismiss();
                    }
                }
            });
            viewerTask = null;
        }

    }
    // ストア画面遷移インターフェース
    public interface ExtendActionInterface{
        /**
         * Host-side screen callbacks. ExtHandler ignores their boolean results; only showWorks,
         * openStoreTop, showBookShelf and showNews results are passed back to the URL caller.
         */
        boolean openAuthorScreen(String id);
        boolean openSerialScreen(String id);
        boolean openRewardDetailScreen(String id);
        boolean openWallScreen(String id);
        boolean openAnyWallScreen(String id);
        boolean openEnqueteScreen(String id);
        boolean openSearchTop();
        void    openStoreSearchSeriesScreen(String id);
        void showStoreContent(String content_id);
        void openDetailScreenBySubscriptionId(String content_id);
        boolean showNews();
        boolean showBookShelf();
        void showStoreTag(String key, String word, String episodeType);
        boolean showWorks(String path, String work_id, String sort);
        void searchStore(String word,String gId);
        boolean openExternalApp(String uri);
        boolean openStoreTop();
        void showSequelContent(String content_id, String freeVolume);
    }

    // 購読IDで詳細画面を開く
    @Override
    public boolean openDetailScreenBySubscriptionId(String originalUrl) {
        // The whole URL, not a parsed id, reaches openDetailScreenBySubscriptionId. The handler
        // also calls finishViewer after that call.
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_DETAIL_SUBSCRIBE_ID;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);

        return true;
    }
    // 報酬詳細
    @Override
    public boolean openRewardDetailScreen(String originalUrl) {
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_REWARD_DETAIL;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }
    // コイン購入
    @Override
    public boolean openCoinPurchaseScreen(final String originalUrl) {
        // Opens the coin purchase screen with no extras; a missing Activity is only logged.
        Intent intent = new Intent(context, CoinPurchaseActivity.class);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
    // 検索画面
    @Override
    public boolean openSearchTop(String originalUrl) {
        // The URL only has to pass the handler's String check; the listener's openSearchTop takes
        // no arguments.
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_SEARCH_TOP;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }
    // ストアのシリーズ検索画面
    @Override
    public boolean openStoreSearchSeriesScreen(String originalUrl) {
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_STORE_SEARCH_SERIES;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }
    // 作者画面
    @Override
    public boolean openAuthorScreen(String originalUrl) {
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_AUTHOR;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }
    // シリーズ画面
    @Override
    public boolean openSerialScreen(String originalUrl) {
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_SERIAL;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }
    @Override
    public boolean openPvList(String originalUrl) {
        // Returning false leaves this URL to the default handling; the same holds for the other
        // methods that only return false.
        return false;
    }
    // アンケート
    @Override
    public boolean openEnqueteScreen(String originalUrl) {
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_ENQUETE;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }
    // ウォール画面
    @Override
    public boolean openWallScreen(String originalUrl) {
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_WALL;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }
    // 汎用ウォール画面
    @Override
    public boolean openAnyWallScreen(String originalUrl) {
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_ANY_WALL;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }
    // アカウント登録
    @Override
    public boolean openRegisterScreen(String originalUrl) {
        // The start-scene extra selects registration. FLAG_ACTIVITY_SINGLE_TOP reuses the screen
        // when it is already on top of the task.
        final Intent intent = new Intent(context, AccountAuthActivity.class);
        intent.putExtra("intentextra_start_scene", "com-access-register");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
    // アカウント引継ぎ
    @Override
    public boolean openAccountAuthScreen(String originalUrl) {
        // When an account is already saved, only an alert is shown, and the URL still counts as
        // handled.
        if (this.accountManager.getSavedAccount() != null) {
            MGDialogManager.showSingleBtnAlertDialog(context,
                    context.getString(R.string.already_signin),
                    context.getString(R.string.MGV_DLG_LABEL_OK), null);
            return true;
        }
        final Intent intent = new Intent();
        intent.setClass(context, AccountAuthActivity.class);
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Uri uri = Uri.parse(originalUrl);
        // An absent email parameter puts a null extra, and the sign-in screen receives no address.
        String queryParameter = uri.getQueryParameter("email");
        intent.putExtra("email", queryParameter);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
    // マイグレーション
    @Override
    public boolean openMigrationScreen(String originalUrl) {
        final Context activity = context;
        // The URL is ignored; migration starts with the current context whether or not it is an
        // Activity.
        MigrationForOtherAappsManager.startMigration(activity);
        return true;
    }
    // 意見箱
    @Override
    public boolean openOpinionBox(String originalUrl) {
        final Intent intent = new Intent(context, OpinionBox.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
    // カテゴリ紐付きお問い合わせ
    @Override
    public boolean openInquiryForm(String originalUrl) {
        final Uri uri = Uri.parse(originalUrl);
        // An absent category parameter passes a null category_id extra.
        final String categoryId = uri.getQueryParameter("category");

        final Intent intent = new Intent(context, InquiryForm.class);
        intent.putExtra("category_id", categoryId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
    // ストアの続編コンテンツ
    @Override
    public boolean openStoreSequelContent(String originalUrl, String content_id, String free_volume) {
        // Without a listener nothing happens, yet true is still returned; openStoreTag behaves the
        // same way.
        if(this.actionListener != null) {
            actionListener.showSequelContent(content_id, free_volume);
        }
        return true;
    }
    // ストアタグ画面
    @Override
    public boolean openStoreTag(String originalUrl, String type, String word, String episodeType) {
        if(this.actionListener != null) {
            actionListener.showStoreTag(type, word, episodeType);
        }
        return true;
    }
     // 本棚画面
    @Override
    public boolean openBookShelf(String originalUrl) {
        // Returns false when no listener is set, otherwise the listener's own answer; openNews
        // works the same way.
        return (this.actionListener != null) && actionListener.showBookShelf();
    }
    // お知らせ
    @Override
    public boolean openNews(String originalUrl) {
        return (this.actionListener != null) && actionListener.showNews();
    }
    @Override
     public boolean openNetAd(String ignore, String client_id) {
        return false;
    }
    @Override
       public boolean openYoutube(String originalUrl) {
        return false;
    }
    @Override
    public boolean openDial(String number) {
        return false;
    }
    @Override
    public boolean openBrowser(String originalUrl) {
        return false;
    }
    @Override
    public boolean openMailer(String to) {
        return false;
    }

    // 外部マーケット用動作指定
    @Override
    public boolean openMarket(String originalUrl) {
        // The handler opens the full URL with ACTION_VIEW, so the system chooses which app handles
        // it.
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_MARKET;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }

    @Override
    public boolean openItunes(String originalUrl) {
        return false;
    }
    // 外部アプリ起動
    @Override
    public boolean openExternalApp(String originalUrl) {
        // The handler passes the whole URL to the listener's openExternalApp.
        Message msg = PathUtils2.obtainMessage(handler);
        msg.what = ExtHandler.MSG_EXTERNAL;
        msg.obj = originalUrl;
        handler.sendMessageDelayed(msg, 0);
        return true;
    }

    // Viewerを閉じる
    public static void finishViewer(ExtendUriAction action) {
        // Static, but takes the instance so inner tasks and callbacks can call it. It does nothing
        // when no listener is set.
        ShowViewerInterface listener = action.viewerListener;
        if(listener != null) {
            listener.onViewerClosed();
        }
    }

    public interface ShowViewerInterface {
        /**
         * finishViewer calls onViewerClosed at every terminal point of a flow.
         */
        void onViewerOpened();
        void onViewerClosed();
    }

    /**
     * 画面遷移などをメインスレッドで実行するハンドラ。
     */
    public class ExtHandler extends Handler {
        /**
         * Message codes for handleMessage; all values differ, from 0 to 18.
         */
        public static final int MSG_STORE_CONTENT = 0;
        public static final int MSG_CONTENTS_BOOK = 1;
        public static final int MSG_TOAST = 2;
        public static final int MSG_WALLPAPER = 3;
        public static final int MSG_GAME = 4;
        public static final int MSG_WEBVIEW = 5;
        public static final int MSG_VIDEO = 6;
        public static final int MSG_REOPEN = 7;
        public static final int MSG_SERIAL = 8;
        public static final int MSG_AUTHOR = 9;
        public static final int MSG_MARKET = 10;
        public static final int MSG_WALL = 11;
        public static final int MSG_REWARD_DETAIL = 12;
        public static final int MSG_ANY_WALL = 13;
        public static final int MSG_ENQUETE = 14;
        public static final int MSG_DETAIL_SUBSCRIBE_ID = 15;
        public static final int MSG_EXTERNAL = 16;
        public static final int MSG_STORE_SEARCH_SERIES = 17;
        public static final int MSG_SEARCH_TOP = 18;

        /**
         * Removes every queued message with the given code for this handler.
         */
        public void cancelMessage(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }

        /**
         * handleMessage calls this after each message, so messages with these codes that were
         * still queued are dropped. For example, two MSG_AUTHOR posts queued before the looper
         * runs open only the first screen. Codes not listed stay queued.
         */
        public void cancelAll() {
            cancelMessage(MSG_STORE_CONTENT);
            cancelMessage(MSG_CONTENTS_BOOK);
            cancelMessage(MSG_TOAST);
            cancelMessage(MSG_WALLPAPER);
            cancelMessage(MSG_GAME);
            cancelMessage(MSG_WEBVIEW);
            cancelMessage(MSG_VIDEO);
            cancelMessage(MSG_REOPEN);
            cancelMessage(MSG_SERIAL);
            cancelMessage(MSG_AUTHOR);
            cancelMessage(MSG_MARKET);
            cancelMessage(MSG_DETAIL_SUBSCRIBE_ID);
            cancelMessage(MSG_SEARCH_TOP);
        }

        /**
         * time is a delay in milliseconds; every caller in this class passes 0.
         */
        public void showToast(String text, int time) {
            Message msg = PathUtils2.obtainMessage(this);
            msg.what = MSG_TOAST;
            msg.obj = text;
            this.sendMessageDelayed(msg, time);
        }

        @Override
        public void handleMessage(Message msg) {
            // The finally block runs cancelAll after every message, including the early returns
            // from bad payloads.
            try {
                switch (msg.what) {
                    case MSG_AUTHOR:
                        if (!(msg.obj instanceof String)) {
                            return;
                        }
                        if (actionListener != null) {
                            actionListener.openAuthorScreen((String) msg.obj);
                        }
                        return;
                    case MSG_REOPEN: {
                        // The payload comes from downloadDialogObserver: key 0 holds the item and
                        // key 1 the Boolean preview flag. It is reopened as a stream.
                        if (!(msg.obj instanceof SparseArray<?>)) {
                            return;
                        }
                        SparseArray<?> array = (SparseArray<?>) msg.obj;
                        MGOnlineContentsListItem item = (MGOnlineContentsListItem) array.get(0);
                        Boolean boolean1 = (Boolean) array.get(1);
                        Context context = ExtendUriAction.this.context;
                        MGDatabaseManager db = ExtendUriAction.this.databaseManager;
                        boolean b = boolean1.booleanValue();
                        MGFileManager fm = ExtendUriAction.this.fileManager;
                        MGPurchaseContentsManager purchaseContentsManager = ExtendUriAction.this.purchaseManager;
                        SyncManager syncManager = ExtendUriAction.this.syncManager;
                        StoreUtils.startViewerStreaming(context, item, db, b, fm, purchaseContentsManager, syncManager);
                        finishViewer(ExtendUriAction.this);
                        return;
                    }
                    case MSG_STORE_SEARCH_SERIES:
                        if (!(msg.obj instanceof String)) {
                            return;
                        }
                        if (actionListener != null) {
                            actionListener.openStoreSearchSeriesScreen((String) msg.obj);
                        }
                        return;
                    // finishViewer runs only when a listener took the action; without one the host
                    // is not told the flow ended.
                    case MSG_STORE_CONTENT:
                        if (!(msg.obj instanceof String)) {
                            return;
                        }
                        if (actionListener != null) {
                            actionListener.showStoreContent((String) msg.obj);
                            finishViewer(ExtendUriAction.this);
                        }
                        return;
                    case MSG_DETAIL_SUBSCRIBE_ID:
                        if (!(msg.obj instanceof String)) {
                            return;
                        }
                        if (actionListener != null) {
                            actionListener.openDetailScreenBySubscriptionId((String) msg.obj);
                            finishViewer(ExtendUriAction.this);
                        }
                        return;
                    case MSG_REWARD_DETAIL:
                        if (msg.obj != null && msg.obj instanceof String) {
                            if (actionListener != null) {
                                actionListener.openRewardDetailScreen(((String) msg.obj));
                            }
                            return;
                        }
                        return;
                    case MSG_CONTENTS_BOOK: {
                        // The payload comes from postOpenResult with the same key layout. It opens
                        // the content through startViewer rather than streaming.
                        if (!(msg.obj instanceof SparseArray<?>)) {
                            return;
                        }
                        SparseArray<?> array = (SparseArray<?>) msg.obj;
                        MGOnlineContentsListItem item = (MGOnlineContentsListItem) array.get(0);
                        Boolean boolean1 = (Boolean) array.get(1);
                        Context context = ExtendUriAction.this.context;
                        MGDatabaseManager db = ExtendUriAction.this.databaseManager;
                        MGPurchaseContentsManager purchaseContentsManager = ExtendUriAction.this.purchaseManager;
                        SyncManager syncManager = ExtendUriAction.this.syncManager;
                        StoreUtils.startViewer(context, item, db, purchaseContentsManager, syncManager, boolean1);
                        finishViewer(ExtendUriAction.this);
                        return;
                    }
                    case MSG_SERIAL:
                        if (!(msg.obj instanceof String)) {
                            return;
                        }
                        if (actionListener != null) {
                            actionListener.openSerialScreen((String) msg.obj);
                        }
                        return;
                    case MSG_ENQUETE:
                        if (msg.obj != null && msg.obj instanceof String) {
                            if (actionListener != null) {
                                actionListener.openEnqueteScreen(((String) msg.obj));
                            }
                            return;
                        }
                        return;
                    case MSG_WALL:
                        if (msg.obj != null && msg.obj instanceof String) {
                            if (actionListener != null) {
                                actionListener.openWallScreen(((String) msg.obj));
                            }
                            return;
                        }
                        return;
                    case MSG_ANY_WALL:
                        if (msg.obj != null && msg.obj instanceof String) {
                            if (actionListener != null) {
                                actionListener.openAnyWallScreen(((String) msg.obj));
                            }
                            return;
                        }
                        return;
                    case MSG_SEARCH_TOP:
                        if (msg.obj != null && msg.obj instanceof String) {
                            if (actionListener != null) {
                                actionListener.openSearchTop();
                            }
                            return;
                        }
                        return;
                    case MSG_MARKET:
                        if (msg.obj == null || !(msg.obj instanceof String)) {
                            return;
                        }
                        // Any URL scheme is accepted; a missing handler app is only logged.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj));
                        try {
                            context.startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return;
                    case MSG_EXTERNAL:
                        if (msg.obj != null && msg.obj instanceof String) {
                            if (actionListener != null) {
                                actionListener.openExternalApp(((String) msg.obj));
                            }
                            return;
                        }
                        return;
                    case MSG_TOAST:
                        if (msg.obj != null && msg.obj instanceof String) {
                            // The previous toast is cancelled first, so quick messages replace
                            // each other instead of stacking. The duration is always LENGTH_LONG.
                            if (toast != null) {
                                toast.cancel();
                            }
                            toast = Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        return;
                    case MSG_WALLPAPER: {
                        Intent wallpaperIntent = new Intent();
                        wallpaperIntent.setClass(context, WallpaperActivity.class);
                        context.startActivity(wallpaperIntent);
                        return;
                    }
                    case MSG_GAME: {
                        int gameIndex = msg.arg1;
                        // ゲームのクラス名一覧は初回のみリソースから読み込む
                        if (GameStarter.startArgs == null) {
                            // Cached in GameStarter's static field, so the first instance to load
                            // it fills the cache for all later calls.
                            GameStarter.startArgs = context.getResources().getStringArray(R.array.game_list);
                        }
                        String[] gameList = GameStarter.startArgs;
                        // Guards against an index beyond the list; with an empty game_list even
                        // index 0 returns early.
                        if (gameList.length <= gameIndex) {
                            return;
                        }
                        String className = gameList[gameIndex];
                        Intent gameIntent = new Intent();
                        gameIntent.setClassName(context, className);
                        context.startActivity(gameIntent);
                        return;
                    }
                    case MSG_WEBVIEW: {
                        if (msg.obj == null || !(msg.obj instanceof String)) {
                            return;
                        }
                        Bundle param = new Bundle();
                        // The browser is started with the useExtInterface flag set.
                        param.putBoolean("useExtInterface", true);
                        BrowserStarter.start(context, (String) msg.obj, BrowserStarter.BrowserType.DEFAULT, param);
                        return;
                    }
                    case MSG_VIDEO: {
                        if (msg.obj == null || !(msg.obj instanceof String)) {
                            return;
                        }
                        String vID = Uri.parse((String) msg.obj).getQueryParameter("v");
                        if (vID == null || vID.length() == 0) {
                            return;
                        }
                        Intent i = new Intent();
                        i.setClass(context, IntroVideoActivity.class);
                        i.setData(Uri.parse("ytv://" + vID));
                        context.startActivity(i);
                        return;
                    }
                }
            } finally {
                cancelAll();
            }
        }
    }

    public interface PrepareToShowFreeEpisodeListener {
    }
}
