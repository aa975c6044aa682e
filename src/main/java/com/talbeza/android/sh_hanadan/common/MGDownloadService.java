package com.talbeza.android.sh_hanadan.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talbeza.android.util.OutlineUtil;

import com.talbeza.android.sh_hanadan.IMGDownloadManager;
import com.talbeza.android.sh_hanadan.IMGDownloadService;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_hanadan.util.NotificationUtils;
import com.talbeza.android.util.MDUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * ダウンロード処理の管理をするサービス
 */
public class MGDownloadService extends Service {

    /** 通知をサマリー表示に切り替えるダウンロード件数 */
    private final static int PENDING_REQUEST_THRESHOLD = 5;

    /** 通知IDの保存キー */
    private static final String NOTIFICATIONS_KEY = "MGDownloadService.NOTIFICATIONS_KEY";

    /** 通知IDを判別するクエリのキー */
    private static final String MG_DOWNLOAD_SERVICE_NOTIFY_ID = "MGDownloadServiceNotifyId";

    /** 通知を削除するための action */
    private static final String MG_DOWNLOAD_SERVICE_NOTIFY_DELETE_NOTIFICATION = "MGDownloadServiceNotifyDeleteNotification";

    /**
     * Action carried by the repeating alarm PendingIntent built in createAlarmIntent;
     * onStartCommand treats it as a cue to stop the service if nothing is queued or pending and no
     * client is attached.
     */
    private static final String ALERM_ACTION = "MGDownloadServiceALERM";

    /**
     * Action that onStartCommand handles the same way as the alarm action, running the same idle
     * check; package-private so other classes in this package can send it.
     */
    static final String REMOVE_UNNECESSARY_NOTIFICATION_ACTION = "MGDownloadServiceREMOVE_UNNECESSARY_NOTIFICATION";

    /**
     * Repeat period in milliseconds for the wake-up alarm scheduled in onCreate; 180000 ms gives
     * an idle check every three minutes.
     */
    private static final long ALARM_INTERVAL = 180000L;

    /** 通知IDを指定しない場合の値 */
    static final int DEFAULT_NOTIFICATION_ID = -1;

    /**
     * Progress value sent once the install copy for contentType 1 has ended, successful or not.
     */
    private static final int MAX_PROGRESS_VALUE = 100;

    /**
     * Progress must exceed the last stored value by more than this before a new update is sent;
     * with stored progress 40, a computed 45 is dropped and 46 is reported.
     */
    private static final int SKIP_SLIGHT_PROGRESS = 5;

    /**
     * Upper bound on a request's retryCount; once the count reaches this, a network error reports
     * the request as failed instead of moving it to pendingParams.
     */
    private static final int MAX_RETRY_COUNT = 10;

    /** 終了通知のキャッシュ */
    public static final ArrayList<FinishedNotificationInfo> finishedNotifications
        = new ArrayList<FinishedNotificationInfo>();

    /**
     * Posts, cancels and creates channels for notifications; created in onCreate, so nothing may
     * notify before then.
     */
    public NotificationManagerWrapper notificationManager;
    /**
     * IDs of the grouped summary-mode notifications, taken as five consecutive values from
     * nextNotifyId by resetNotifications when summary mode turns on; they stay 0 until then.
     */
    public int groupNotifyId, progressNotifyId, successNotifyId, errorNotifyId, cancelNotifyId;

    /**
     * Like the other managers below, fetched from the application object in onCreate and null
     * until then.
     */
    public MGFileManager fileManager = null;
    public MGDatabaseManager databaseManager = null;
    public MGPurchaseContentsManager purchaseContentsManager = null;
    /**
     * The downloader thread, or null when none is running; startDownloadRequest or resumeDownloads
     * creates it on demand, and the thread sets it back to null under lock just before it exits.
     */
    public JarDownloader jarDownloader = null;
    public NetworkConnection networkConnection = null;

    /** キャッシュ情報を更新する際のロックインスタンス */
    public final Object lock = new Object();
    /**
     * Callback to the client that last enqueued or listed downloads; onUnbind clears it when work
     * remains, and every use checks it for null, so reports are dropped while no client is
     * attached.
     */
    public IMGDownloadManager downloadManager = null;
    /** リトライ待ちのダウンロード要求 */
    public final ArrayList<JarRequestParam> pendingParams = new ArrayList<JarRequestParam>();

    /**
     * Set once queued, pending and cached finished items reach PENDING_REQUEST_THRESHOLD; nothing
     * in this class sets it back to false.
     */
    public boolean summaryMode = false;
    /**
     * Partial wake lock taken when a request is accepted and released by releaseWakeLock; access
     * goes through the service instance's monitor, not through lock.
     */
    public PowerManager.WakeLock wakeLock = null;

    /** 次回値を取得する際に利用 */
    public int nextNotifyId = 1;

    /**
     * The same binder is returned to every client by onBind.
     */
    public final IMGDownloadService.Stub binder = new ServiceBinder();

    // サービスのバインダ (IMGDownloadService.Stub のコード 4 は service から外側のサービスを使う)
    public class ServiceBinder extends IMGDownloadService.Stub {
        /**
         * Outer service instance, reachable from a caller that holds the binder object.
         */
        public final MGDownloadService service = MGDownloadService.this;

        /**
         * Looks up the product's online listing; an unknown product returns 10 without queuing
         * anything. Otherwise it builds a request carrying the serial key, time and the listing's
         * password flag and hands it to startDownloadRequest, whose code it returns.
         */
        @Override
        public int enqueueDownload(String accessKey, String serialKey, long unixTime,
                                   String productId, String rootDirectoryName,
                                   boolean enableRetry, IMGDownloadManager dlManager, boolean preemptive,
                                   int priority) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(productId);
            if (item == null) {
                Log.e("PUBLIS", "MGDownloadService:startJarDownload() item is null.");
                return 10;
            }
            boolean isPasswordProtected = item.shuhoMagazinePurchase;
            // nextNotifyId is read here, not advanced; startDownloadRequest advances it only when
            // the downloader thread accepts the request.
            JarRequestParam param = new JarRequestParam(accessKey, serialKey, unixTime, productId, null,
                    rootDirectoryName, nextNotifyId, preemptive, enableRetry, priority, isPasswordProtected);
            return startDownloadRequest(param, productId, enableRetry, rootDirectoryName, dlManager);
        }

        /**
         * Same flow as enqueueDownload, but the request carries the given byte data, its length
         * and the expected size instead of a serial key and time; an unknown product also returns
         * 10.
         */
        @Override
        public int downloadWithData(String accessKey, byte[] data, int length,
                                    String productId, String rootDirectoryName,
                                    boolean enableRetry, IMGDownloadManager dlManager, boolean preemptive,
                                    int priority, int expectedSize) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(productId);
            if (item == null) {
                Log.e("PUBLIS", "MGDownloadService:startContentDownload() item is null.");
                return 10;
            }
            boolean isPasswordProtected = item.shuhoMagazinePurchase;
            JarRequestParam param = new JarRequestParam(accessKey, data, length, productId, null,
                    rootDirectoryName, nextNotifyId, preemptive, enableRetry, priority, expectedSize, isPasswordProtected);
            return startDownloadRequest(param, productId, enableRetry, rootDirectoryName, dlManager);
        }

        /**
         * Returns 0 when the downloader thread accepted the request, 8, 6, 1 or 3 from
         * addPendingParam when it was parked, 9 when it would have to wait but retry is off, and
         * 2, 1 or 3 for the thread's duplicate or rejection results. The wake lock is acquired
         * only for 0 or 8, the two cases where a new entry was actually added to a list.
         */
        public final int startDownloadRequest(JarRequestParam param, String productId,
                                         boolean enableRetry, String rootDirectoryName, IMGDownloadManager dlManager) {
            int retValue = 0;
            synchronized (lock) {
                // Each call replaces the stored callback, so later status reports go to whichever
                // client called last.
                downloadManager = dlManager;
                // ダウンロードスレッドが停止中で、リトライ可能かリトライ待ちがある場合は待ち行列に追加する.
                boolean queueAsPending = (isRetryAllowed(param) || !pendingParams.isEmpty())
                        && (jarDownloader == null || jarDownloader.isQueueEmpty());
                // Examples: offline with retry enabled and no thread running, the request is
                // parked; online with pendingParams empty, it goes straight to the thread; a
                // thread whose queue is not empty always receives it, even while offline.
                if (queueAsPending) {
                    if (param.retryEnabled) {
                        retValue = addPendingParam(param, false, false);
                    }
                    else {
                        // Nothing is stored; the request would have to wait, but its retryEnabled
                        // flag is off.
                        retValue = 9;
                    }
                }
                else {
                    boolean isJarDownloaderRunning;
                    // isJarDownloaderRunning is true when the thread was just created and still
                    // needs start(); start is held back until enqueue succeeds, so a first request
                    // that is refused leaves no thread running.
                    if (jarDownloader == null) {
                        jarDownloader = new JarDownloader();
                        jarDownloader.setPriority(Thread.MIN_PRIORITY);
                        isJarDownloaderRunning = true;
                    }
                    else {
                        isJarDownloaderRunning = false;
                    }
                    // enableRetry becomes enqueue's isRetry flag, so a retry-enabled request is
                    // inserted by priority and preempts the download in progress when the queue
                    // already holds work.
                    int enqueueResult = jarDownloader.enqueue(param, enableRetry);
                    if (enqueueResult == JarDownloader.QUEUE_RESULT_NORMAL) {
                        if (isJarDownloaderRunning) {
                            jarDownloader.start();
                        }
                        // The post-increment gives this request's ID to its notification and
                        // advances the counter only on acceptance.
                        onDownloadQueued(nextNotifyId++, productId, rootDirectoryName, param.isUpdate);
                    }
                    else {
                        // The thread created above was never started, so dropping the reference
                        // discards it.
                        if (isJarDownloaderRunning) {
                            // 新規に作成したJarDownloaderは破棄する
                            jarDownloader = null;
                        }
                        if (enqueueResult == JarDownloader.QUEUE_RESULT_ALREADY_ENQUEUED_HIGH_PRIORITY) {
                            retValue = 2;
                        }
                        else if (enqueueResult == JarDownloader.QUEUE_RESULT_ALREADY_ENQUEUED) {
                            retValue = 1;
                        }
                        else {
                            retValue = 3;
                        }
                    }
                }
            }
            // The wake lock is tagged with the package name and, once held, is reused until
            // releaseWakeLock clears the field.
            if (retValue == 0 || retValue == 8) {
                // Synchronized on the service instance, the same monitor as releaseWakeLock, so
                // acquiring and releasing wakeLock cannot interleave.
                synchronized (MGDownloadService.this) {
                    if (wakeLock == null) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
                        wakeLock.acquire();
                    }
                }
            }
            return retValue;
        }

        /**
         * Returns 0 without touching the list or the stored callback when nothing is queued or
         * pending. Otherwise it adds pending IDs, then the thread queue's IDs, to the caller's
         * list, removes later duplicates in place keeping the first occurrence, and returns the
         * new size; entries the caller put in the list beforehand are de-duplicated and counted as
         * well.
         */
        @Override
        public int listDownloadingContents(IMGDownloadManager dlManager, List<String> contendsIds) {
            synchronized (lock) {
                if (isIdle()) {
                    return 0;
                }
                downloadManager = dlManager;
                synchronized (lock) {
                    for (JarRequestParam param : pendingParams) {
                        contendsIds.add(param.productId);
                    }
                }
                if (jarDownloader != null) {
                    jarDownloader.collectParamIds(contendsIds);
                }
                // ダウンロードリクエストの重複を排除しておく
                String id, next;
                // After a removal j steps back so the element shifted into slot j is also
                // compared; for [a,b,a,a], i=0 removes index 2, rechecks the new index 2, removes
                // it too and leaves [a,b].
                for (int i=0; i<contendsIds.size()-1; ++i) {
                    id = contendsIds.get(i);
                    for (int j=i+1; j<contendsIds.size(); ++j) {
                        next = contendsIds.get(j);
                        if (id.equals(next)) {
                            contendsIds.remove(j);
                            --j;
                        }
                    }
                }
                return contendsIds.size();
            }
        }

        /**
         * True if the product is in the thread queue, the download in progress included, or in
         * pendingParams.
         */
        @Override
        public boolean isContentDownloading(final String productId) {
            synchronized (lock) {
                if (jarDownloader != null
                    && jarDownloader.findQueuedParam(productId) != null) {
                    return true;
                }
                if (findPendingParam(productId) != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Cancels a product's request. A pending one is just removed, giving 1. A queued one is
         * marked cancelled and taken out of the queue: if it is the active download, the thread is
         * asked to preempt and the result stays 0, leaving the final report to the thread;
         * otherwise the result is 1. For a result above 0 the client gets status -7 and a finish
         * notification with progress 100 is posted; userAction false suppresses the visible one.
         */
        @Override
        public int updateDownloadState(final String productId, boolean userAction) {
            synchronized (lock) {
                // Looked up before removal because removePendingParam returns only a flag, while
                // the request's fields are needed for the report below.
                JarRequestParam param = findPendingParam(productId);
                int retValue = removePendingParam(productId) ? 1 : 0;
                if (retValue == 0) {
                    if (jarDownloader != null) {
                        param = jarDownloader.findQueuedParam(productId);
                        if (param != null) {
                            param.cancelled = true;
                            if (!userAction) {
                                param.showFinishNotification = false;
                            }
                            if (param.active) {
                                jarDownloader.preemptRequested = true;
                            }
                            else {
                                retValue++;
                            }
                            // The active request is removed from the queue too; the downloader
                            // thread keeps its own reference and sees the cancelled flag once its
                            // transfer stops.
                            jarDownloader.removeQueuedParam(productId);
                        }
                    }
                }
                if (retValue > 0) {
                    String root_directory = param.rootDirectory;
                    // The root directory is dropped when the database no longer holds the content,
                    // the same rule the downloader thread applies.
                    if ((root_directory != null) && (databaseManager.getContentsInfo(param.productId) == null)) {
                        // コンテンツがDBから消されているときはnullにする
                        root_directory = null;
                    }
                    reportDownloadStatus(productId, -7, root_directory);
                    // priority is passed as the requestType argument, and userAction as
                    // needStopService, which decides whether a visible finish notification is
                    // built.
                    notifyDownloadFinished(param.notifyId, param.title, true, 100, productId, param.priority, userAction, param.isUpdate);
                }
                return retValue;
            }
        }

        /**
         * Only the head of the thread queue is examined. It returns true when the head is this
         * product, is already installed and its current fileName differs from position; the
         * requested position is then stored on the request under the request's own monitor. Every
         * other case, no thread included, returns false.
         */
        @Override
        public boolean hasDownloadedContent(final String productId, final String position) {
            synchronized (lock) {
                if (jarDownloader != null) {
                    JarRequestParam param = jarDownloader.peekFirstParam();
                    if (param != null && param.productId.equals(productId) &&
                            (param.fileName == null || !param.fileName.equals(position)) && param.installed) {
                        synchronized (param) {
                            param.position = position;
                        }
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }

        /**
         * A product counts as waiting only when at least one entry is ahead of it. While
         * pendingParams holds anything, only pendingParams is searched; when it is empty, the
         * thread queue's IDs are. Example: queue [x,y] with nothing pending gives index 1 for y,
         * so true, and index 0 for x, so false.
         */
        @Override
        public boolean isContentWaiting(String productId) {
            synchronized (lock) {
                if (!isQueueEmpty()) {
                    JarRequestParam param = findPendingParam(productId);
                    if (param != null && pendingParams.indexOf(param) >= 1) {
                        return true;
                    }
                } else {
                    ArrayList<String> ids = new ArrayList<String>();
                    if (jarDownloader != null) {
                        jarDownloader.collectParamIds(ids);
                    }
                    if (ids.indexOf(productId) >= 1) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * Registered on networkConnection in onCreate and removed in onDestroy; arg is cast to
     * ObserverNotificationInfo, and only a network-connected notification of the
     * network-connection type resumes the parked downloads.
     */
    public final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            boolean isNeedTopLayerExtractor = info.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER &&
                info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED;
            if (isNeedTopLayerExtractor) {
                // ネットワークが接続されたので待ち行列のダウンロードを再開する
                resumeDownloads();
            }
        }
    };

    /** 終了通知のキャッシュに使う項目 */
    public static class FinishedNotificationInfo {
        /** 通知しているnotifyのID */
        public final int notifyId;
        /** 通知の種別 */
        public final NotifyType notifyType;
        /** 集約して通知しているnotifyのカウント数 */
        public final int count;
        /** 通知されている書籍のタイトル */
        public final List<String> titles;

        /**
         * Starts a new mutable titles list holding one title; count is stored as given and is not
         * tied to the list's size.
         */
        public FinishedNotificationInfo(int id, NotifyType type, int count, String title) {
            this.notifyId = id;
            this.notifyType = type;
            this.count = count;
            this.titles = new ArrayList<String>();
            this.titles.add(title);
        }

        /**
         * Two entries are equal when ID and type match, whatever their counts and titles;
         * finishedNotifications.remove(Object) relies on this and drops the first entry with the
         * same ID and type.
         */
        @Override
        public boolean equals(Object obj) {
            FinishedNotificationInfo info = (FinishedNotificationInfo) obj;
            return (info.notifyId == this.notifyId) && (info.notifyType.equals(this.notifyType));
        }

        /**
         * Copies titles into a new list, so later changes to the caller's list do not reach this
         * entry.
         */
        public FinishedNotificationInfo(int id, NotifyType type, int count, List<String> titles) {
            this.notifyId = id;
            this.notifyType = type;
            this.count = count;
            this.titles = new ArrayList<String>(titles);
        }

        /** 終了通知種別 */
        public enum NotifyType {
            /**
             * The LOW_ values are recorded for the grouped summary-mode finish notifications, the
             * others for the per-download ones posted by notifyDownloadFinished.
             */
            FINISH_CANCEL,
            FINISH_ERROR,
            FINISH_SUCCESS,
            FINISH_LOW_CANCEL,
            FINISH_LOW_ERROR,
            FINISH_LOW_SUCCESS,
        }
    }

    /**
     * Returns the first pending request for the product, or null; productId must not be null
     * because equals is called on it.
     */
    public JarRequestParam findPendingParam(String productId) {
        synchronized (lock) {
            for (JarRequestParam param : pendingParams) {
                if (productId.equals(param.productId)) {
                    return param;
                }
            }
            return null;
        }
    }

    /**
     * @return 削除が行われた場合はtrue
     */
    public boolean removePendingParam(String productId) {
        // Removes only the first match and returns at once, so the for-each iterator is never
        // advanced after the list has changed.
        synchronized (lock) {
            for (JarRequestParam param : pendingParams) {
                if (productId.equals(param.productId)) {
                    synchronized (lock) {
                        pendingParams.remove(param);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /** ダウンロード状態を通知する. */
    public void reportDownloadStatus(String id, int status, String effectedDirectory) {
        // Sends a status code to the client through its startDownload callback; codes used in this
        // class include -4, -7, -11 and the downloader's result states. A RemoteException is
        // printed and otherwise ignored.
        synchronized (lock) {
            if (downloadManager != null) {
                try {
                    downloadManager.startDownload(id, status, effectedDirectory);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ダウンロード完了時の通知を行う
     */
    public void notifyDownloadFinished(int notifyId, String contentsName,
    boolean result, int progress, String productId, int requestType, boolean needStopService,
            boolean isUpdate) {
        // Update downloads never get a finish notification.
        if (isUpdate) {
            return;
        }
        // In summary mode the grouped finish notification is updated only when needStopService is
        // set, while the waiting summary is always redrawn and the shared progress notification
        // removed.
        if (summaryMode) {
            if (needStopService) {
                showFinishedSummary(contentsName, result, progress);
            }
            updateForegroundSummary();
            notificationManager.cancel(progressNotifyId);
        }
        else if (!needStopService) {
            // Without needStopService the item's notification is only withdrawn, its ID taken off
            // the saved list, and a FINISH_CANCEL entry cached, whatever the result.
            notificationManager.cancel(notifyId);
            ArrayList<Integer> notificationIds = loadNotificationIds();
            notificationIds.remove(Integer.valueOf(notifyId));
            saveNotificationIds(notificationIds);
            finishedNotifications.add(new FinishedNotificationInfo(
            notifyId, FinishedNotificationInfo.NotifyType.FINISH_CANCEL, 1, contentsName));
        }
        else {
            // Chooses texts and tap target: a success whose progress is neither 100 nor -7 opens
            // the content view; a success with 100 or -7 counts as a cancel and opens the store. A
            // failure picks its text from progress -4, -1000, -1001, any other code, or 100/-7,
            // and always opens the store.
            String ticker;
            String contentText;
            Intent intent;
            FinishedNotificationInfo.NotifyType finishedNotifyType;
            if (result) {
                if (100 != progress && -7 != progress) {
                    contentText = this.getString(R.string.MGV_DLSV_MSG_SUCCESS);
                    ticker = this.getString(R.string.MGV_DLSV_MSG_SUCCESSPOP);
                    intent = createContentIntent(
                        this.buildDownloadUri(notifyId, "com-access-view:///" + productId + "?reqtype=" + requestType, '&'),
                        notifyId);
                    finishedNotifyType = FinishedNotificationInfo.NotifyType.FINISH_SUCCESS;
                }
                else {
                    contentText = this.getString(R.string.cancel_downloading_notify);
                    ticker = this.getString(R.string.cancel_downloading_notify);
                    intent = createStoreIntent(productId, notifyId);
                    finishedNotifyType = FinishedNotificationInfo.NotifyType.FINISH_CANCEL;
                }
            }
            else {
                ticker = this.getString(R.string.MGV_DLSV_MSG_FAILEDPOP);
                if (-4 == progress) {
                    contentText = this.getString(R.string.MGV_DLSV_MSG_HTTPFAILED);
                }
                else if (-1000 == progress) {
                    contentText = this.getString(R.string.MGV_DLSV_MSG_NOTEMPTY);
                } else if (-1001 == progress) {
                    contentText = this.getString(R.string.MGV_DLSV_MSG_WRITEFAILED);
                } else if (-7 != progress && 100 != progress) {
                    contentText = this.getString(R.string.MGV_DLSV_MSG_SYSTEMERROR);
                } else {
                    contentText = this.getString(R.string.cancel_downloading_notify);
                    ticker = this.getString(R.string.cancel_downloading_notify);
                }
                intent = createStoreIntent(productId, notifyId);
                finishedNotifyType = FinishedNotificationInfo.NotifyType.FINISH_ERROR;
            }
            // Each cancel, whether it arrives as success or failure, first removes the item's own
            // notification and is then recorded under fixed ID 2; onCreate keeps 1 and 2 out of
            // the generated IDs.
            if (100 == progress || -7 == progress) {
                // キャンセルは固定IDの通知にまとめる
                finishedNotifyType = FinishedNotificationInfo.NotifyType.FINISH_CANCEL;
                notificationManager.cancel(notifyId);
                notifyId = 2;
            }
            // Posted as the foreground notification with ID 1; notifyId only goes into the delete
            // intent, so that dismissing the notification clears the matching cache entry in
            // onStart.
            this.startForegroundNotification(notifyId, ticker, contentsName,
            contentText, intent, Notification.FLAG_AUTO_CANCEL);
            ArrayList<Integer> notificationIds = loadNotificationIds();
            notificationIds.remove(Integer.valueOf(notifyId));
            saveNotificationIds(notificationIds);
            // The cached entry is counted by onDownloadQueued towards the summary threshold and
            // replayed by resetNotifications.
            finishedNotifications.add(new FinishedNotificationInfo(notifyId, finishedNotifyType, 1, contentsName));
        }
    }

    /**
     * With no client and nothing queued or pending, stops the service and cancels its alarm and
     * wake lock; with a client still attached but idle, only the wake lock is released.
     */
    public void stopServiceIfIdle() {
        if (downloadManager == null && isIdle()) {
            stopSelf();
            cancelAlarm();
            releaseWakeLock();
        }
        else if (isIdle()) {
            releaseWakeLock();
        }
    }

    /**
     * Acts only in summary mode, where it redraws the shared progress notification; in per-item
     * mode the progress bars come from updateDownloadProgress.
     */
    public void updateProgressNotification(String productId, String title, int contentProgressValue,
            boolean isUpdate) {
        synchronized (lock) {
            if (summaryMode) {
                showProgressIfNeeded(productId, title, contentProgressValue, isUpdate);
            }
        }
    }

    /**
     * Redraws the waiting summary only in summary mode; the downloader thread calls this before
     * and after each request.
     */
    public void updateSummaryNotification() {
        synchronized (lock) {
            if (summaryMode) {
                updateForegroundSummary();
            }
        }
    }

    /**
     * In summary mode it draws the shared progress notification and reports to the client while
     * holding lock; otherwise it draws the item's own bar outside the lock, skipped for updates,
     * and then reports. The client is told the progress in every case, updates included.
     */
    public void updateDownloadProgress(int updateNotifyId, String productId, String title,
        int contentProgressValue, boolean isUpdate) {
        synchronized (lock) {
            if (summaryMode) {
                showProgressIfNeeded(productId, title, contentProgressValue, isUpdate);
                reportProgressToClient(productId, contentProgressValue);
                return;
            }
        }
        if (!isUpdate) {
            showProgressNotification(updateNotifyId, productId, title, contentProgressValue);
        }
        reportProgressToClient(productId, contentProgressValue);
    }

    /** リトライ待ちの要求をダウンロードスレッドへ移して再開する */
    public void resumeDownloads() {
        // Moves every pending request, in order, into the thread queue and starts the thread if it
        // had to be created. Each request's prioritized flag is passed as isRetry, so prioritized
        // ones are placed by priority and can preempt the active download. enqueue's result is not
        // checked: a request is removed from pendingParams even when the queue already held the
        // product.
        synchronized (lock) {
            if (isQueueEmpty()) {
                return;
            }
            boolean isJarDownloaderRunning;
            if (jarDownloader == null) {
                jarDownloader = new JarDownloader();
                jarDownloader.setPriority(Thread.MIN_PRIORITY);
                isJarDownloaderRunning = true;
            }
            else {
                isJarDownloaderRunning = false;
            }

            // The loop ends because each pass removes the element read from index 0; the nested
            // locks on lock are reentrant.
            while (!isQueueEmpty()) {
                JarRequestParam param = null;
                synchronized (lock) {
                    param = pendingParams.get(0);
                }
                jarDownloader.enqueue(param, param.prioritized);
                synchronized (lock) {
                    pendingParams.remove(param);
                }
            }
            if (isJarDownloaderRunning) {
                jarDownloader.start();
            }
        }
    }

    /**
     * In summary mode it removes the shared progress notification after each request; in per-item
     * mode nothing is cancelled here.
     */
    public void refreshForegroundNotification() {
        synchronized (lock) {
            if (summaryMode) {
                notificationManager.cancel(progressNotifyId);
            }
        }
    }

    /**
     * A request may be parked for retry only when it has retry enabled and MGConnectionManager
     * reports the device offline.
     */
    public static boolean isRetryAllowed(JarRequestParam param) {
        return param.retryEnabled && MGConnectionManager.isOffline();
    }

    /**
     * Builds a notification on the download channel, creating the channel on Oreo or later when
     * absent, with the app name as title when title is empty. It is posted as the foreground
     * notification with fixed ID 1, so each call replaces the previous foreground notification.
     * flg replaces the built flags; with FLAG_AUTO_CANCEL a delete intent back to this service
     * carries popupId for onStart.
     */
    public final void startForegroundNotification(int popupId,
        String message, String title, String underStatus, Intent i, int flg) {
        Context ctx = getApplicationContext();
        String channelId = ctx.getString(R.string.notification_channel_id_download);

        if (NotificationUtils.isOreoOrLater() && notificationManager.getChannel(channelId) == null) {
            notificationManager.createChannel(ctx, R.string.notification_channel_id_download);
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx.getApplicationContext(), channelId);

        if (TextUtils.isEmpty(title)) {
            builder.setContentTitle(ctx.getString(R.string.app_name));
        } else {
            builder.setContentTitle(title);
        }
        builder.setContentText(underStatus);

        builder.setTicker(message);
        // Every content PendingIntent here uses request code 0.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(pi);

        long curTime = System.currentTimeMillis();
        builder.setWhen(curTime);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notify_icon);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon);
        builder.setLargeIcon(largeIconBitmap);
        final Notification notification = builder.build();

        // Assigning flags overwrites what the builder set, the auto-cancel flag from setAutoCancel
        // included, so only flg counts.
        notification.flags = flg;
        if (flg == Notification.FLAG_AUTO_CANCEL) {
            Intent deleteIntent = new Intent();
            deleteIntent.setComponent(new ComponentName(ctx, MGDownloadService.class));
            deleteIntent.setAction(MG_DOWNLOAD_SERVICE_NOTIFY_DELETE_NOTIFICATION);
            Uri data = Uri.parse(MG_DOWNLOAD_SERVICE_NOTIFY_DELETE_NOTIFICATION
                + "://?" + MG_DOWNLOAD_SERVICE_NOTIFY_ID + "=" + popupId);
            deleteIntent.setData(data);
            notification.deleteIntent = PendingIntent.getService(ctx, 0, deleteIntent, PendingIntent.FLAG_MUTABLE);
        }
        startForeground(1, notification);
    }

    /**
     * Draws a determinate progress bar out of 100 with the ongoing flag; tapping it opens the
     * product's store page. It is posted as foreground notification ID 1 and so replaces whatever
     * foreground notification was on screen.
     */
    public final void showProgressNotification(int popupId, String productId, String title,
        int progress) {
        // DEFAULT_NOTIFICATION_ID keeps the notify ID off the store URI and makes
        // createContentIntent return the launcher intent.
        Intent intent = createStoreIntent(productId, DEFAULT_NOTIFICATION_ID);
        Context ctx = getApplicationContext();

        String channelId = ctx.getString(R.string.notification_channel_id_download);

        if (NotificationUtils.isOreoOrLater() && notificationManager.getChannel(channelId) == null) {
            notificationManager.createChannel(ctx, R.string.notification_channel_id_download);
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx.getApplicationContext(), channelId);

        // The content text is the title followed by the downloading suffix string.
        String underStatus = OutlineUtil.builderOf(title)
                .append(ctx.getString(R.string.MGV_DLSV_MSG_PROGRESS)).toString();
        String message = ctx.getString(R.string.MGV_DLSV_MSG_DOWNLOADINGPOP);

        builder.setContentText(underStatus);

        builder.setTicker(message);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(pi);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon);

        builder.setSmallIcon(R.drawable.new_status_icon);
        builder.setLargeIcon(largeIconBitmap);
        // プログレスバーを表示する
        final int PROGRESS_MAX = 100;
        boolean indeterminate = false;
        builder.setProgress(PROGRESS_MAX, progress, indeterminate);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        startForeground(1, notification);
    }

    /** 通知IDからFinishedNotificationInfoを削除する */
    public final void removeFinishedNotification(int removeNotifyId) {
        // Removes the first cached entry with this ID, whatever its type; not locked, like the
        // other methods that touch finishedNotifications.
        FinishedNotificationInfo removeFinished = null;
        for (FinishedNotificationInfo notify : finishedNotifications) {
            if (notify.notifyId == removeNotifyId) {
                removeFinished = notify;
                break;
            }
        }
        if (null != removeFinished) {
            finishedNotifications.remove(removeFinished);
        }
    }

    /** ダウンロード完了時の通知をサマリーで表示する */
    public final void showFinishedSummary(String contentsName, boolean result, int progress) {
        // Chooses the grouped notification by outcome: progress 100 or -7 means cancel, otherwise
        // result picks success or error, each under its own ID from resetNotifications. Does
        // nothing outside summary mode.
        synchronized (lock) {
            if (!summaryMode) {
                return;
            }
            if (100 == progress || -7 == progress) {
                showFinishedNotification(cancelNotifyId, contentsName,
                    R.string.MGV_DLSV_MSG_FINISH_CANCEL, R.string.MGV_DLSV_MSG_FINISH_CANCELPOP, FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL);
            }
            else if (result) {
                showFinishedNotification(successNotifyId, contentsName,
                    R.string.MGV_DLSV_MSG_FINISH_SUCCESS, R.string.MGV_DLSV_MSG_FINISH_SUCCESSPOP, FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS);
            } else {
                showFinishedNotification(errorNotifyId, contentsName,
                    R.string.MGV_DLSV_MSG_FINISH_ERROR, R.string.MGV_DLSV_MSG_FINISH_ERRORPOP, FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR);
            }
        }
    }

    /**
     * 進捗をクライアントへ通知する
     * @param productId コンテンツ識別子
     * @param progress 進捗
     */
    public final void reportProgressToClient(String productId, int progress) {
        // Sends the progress through the client's removeDownload callback; without a client the
        // value is dropped, and a RemoteException is printed.
        synchronized (lock) {
            if (downloadManager != null) {
                try {
                    downloadManager.removeDownload(productId, progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the IDs as a string set under NOTIFICATIONS_KEY; the set drops duplicates and does
     * not keep order.
     */
    public final void saveNotificationIds(ArrayList<Integer> startExtensionSchemeNames) {
        HashSet<String> stringNameSet = new HashSet<String>();
        for (Integer activityName : startExtensionSchemeNames) {
            stringNameSet.add(String.valueOf(activityName));
        }
        databaseManager.savePreferenceStringSet(NOTIFICATIONS_KEY, stringNameSet);
    }

    /**
     * Cancels the alarm PendingIntent from createAlarmIntent, then also a service PendingIntent
     * with no action; synchronized on the service instance like onCreate's scheduling.
     */
    public final synchronized void cancelAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(createAlarmIntent());
        Intent alermIntent = new Intent();
        alermIntent.setClass(this, MGDownloadService.class);
        PendingIntent alermPending = PendingIntent.getService(this, 0,
        alermIntent, PendingIntent.FLAG_MUTABLE);
        am.cancel(alermPending);
    }

    /**
     * Returns at once when no wake lock is held; otherwise it releases the lock and clears the
     * field so the next accepted request acquires a new one.
     */
    public final synchronized void releaseWakeLock() {
        if (wakeLock == null) {
            return;
        }
        wakeLock.release();
        wakeLock = null;
    }

    /**
     * Draws the shared progress notification under progressNotifyId unless the request is an
     * update.
     */
    public final void showProgressIfNeeded(String productId, String title, int contentProgressValue, boolean isUpdate) {
        if (isUpdate) {
            return;
        }
        showProgressNotification(progressNotifyId, productId, title, contentProgressValue);
    }

    /** 待機中ダウンロードのサマリー通知を更新する */
    public final void updateForegroundSummary() {
        // Lists requests still waiting: pendingParams when the thread queue is empty, otherwise
        // the thread queue without its head when the head is active. With nothing waiting the
        // group notification is cancelled; otherwise up to four paths and the waiting count go
        // into an ongoing foreground notification.
        ArrayList<MGDownloadManager.DownloadingContentsList> actualList;
        synchronized (lock) {
            List<MGDownloadManager.DownloadingContentsList> list = new ArrayList<MGDownloadManager.DownloadingContentsList>();
            int skipStartIndex = 0;
            if (jarDownloader == null || jarDownloader.isQueueEmpty()) {
                collectDownloadingContents(list);
            }
            else {
                jarDownloader.collectDownloadingContents(list);
                JarRequestParam param = jarDownloader.peekFirstParam();
                if (param.active) {
                    // 先頭のダウンロード中の要求は除外する
                    ++skipStartIndex;
                }
            }
            actualList = new ArrayList<MGDownloadManager.DownloadingContentsList>();
            if (list.size() > skipStartIndex) {
                actualList.addAll(list.subList(skipStartIndex, list.size()));
            }
        }

        if (actualList.size() <= 0) {
            notificationManager.cancel(groupNotifyId);
            return;
        }

        StringBuilder descriptionBuilder = new StringBuilder();
        int loopCount = 0;
        // Paths are joined with " ," while more entries follow; three waiting items a, b, c give
        // "a ,b ,c" and the count 3.
        for (int i = 0; i <= 3 && i < actualList.size(); i++) {
            MGDownloadManager.DownloadingContentsList item = actualList.get(i);
            descriptionBuilder.append(item.path);
            ++loopCount;
            if (actualList.size() > loopCount) {
                descriptionBuilder.append(" ,");
            }
        }
        String drawerTitle = descriptionBuilder.toString();
        int waitCount = actualList.size();
        String underStatus = String.format(getString(R.string.MGV_DLSV_MSG_WAIT), waitCount);

        final int id = DEFAULT_NOTIFICATION_ID;
        Intent intent = createContentIntent(
            buildDownloadUri(id, "com-access-store://", '?'), id);
        String popup = String.format(getString(R.string.MGV_DLSV_MSG_WAITPOP), waitCount);
        startForegroundNotification(groupNotifyId, popup, drawerTitle, underStatus,
            intent, Notification.FLAG_ONGOING_EVENT);
    }

    /**
     * Returns 1 when the product already waits and the new request is neither prioritized nor
     * forced; 6 when the existing entry was moved, replaced by the new request when forced and
     * marked prioritized when the new one is; 3 for a completed request without a file name; 8
     * when added at the end, or at the head with usePriority.
     */
    public final int addPendingParam(JarRequestParam param, boolean usePriority, boolean isForcePending) {
        synchronized (lock) {
            // 既にpendingParams内にある場合は入れ替えて再挿入する
            for (JarRequestParam p : pendingParams) {
                if (p.productId.equals(param.productId)) {
                    if (!param.prioritized && !isForcePending) {
                        return 1;
                    }
                    pendingParams.remove(p);
                    if (isForcePending) {
                        p = param;
                    }
                    if (param.prioritized) {
                        p.prioritized = true;
                    }
                    // Returning right after the removal keeps the for-each from advancing over the
                    // changed list.
                    pendingParams.add(usePriority ? 0 : pendingParams.size(), p);
                    return 6;
                }
            }
            // Same rule as JarDownloader.enqueue: a completed request with no file name has
            // nothing left to fetch.
            if (param.isCompleted() && param.fileName == null) {
                return 3;
            }

            int waitIndex = pendingParams.size();
            if (usePriority) {
                waitIndex = 0;
            }
            pendingParams.add(waitIndex, param);
            return 8;
        }
    }

    public final String buildDownloadUri(int notifyId, String baseUri, char splitter) {
        if (notifyId == DEFAULT_NOTIFICATION_ID) {
            return baseUri;
        }
        return (new StringBuilder(baseUri).append(splitter).append(
                    MG_DOWNLOAD_SERVICE_NOTIFY_ID).append("=").append(
                notifyId)).toString();
    }

    /**
     * Cancels the posted notification for each cached entry of the type; the entries themselves
     * stay in the cache.
     */
    public final void cancelNotificationsOfType(FinishedNotificationInfo.NotifyType type) {
        ArrayList<Integer> targetIds = new ArrayList<Integer>();
        for (FinishedNotificationInfo notification : finishedNotifications) {
            if (!type.equals(notification.notifyType)) {
                continue;
            }
            targetIds.add(notification.notifyId);
        }
        cancelNotifications(targetIds);
    }

    public final void cancelNotifications(ArrayList<Integer> similarPopupList) {
        for (int cancelId : similarPopupList) {
            notificationManager.cancel(cancelId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Takes the managers from the application, registers the network observer, restores the notify
     * counter, cancels notifications whose IDs were saved by an earlier run, and schedules the
     * repeating wake-up alarm.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        fileManager = ((PBApplication) getApplication()).getMGFileManager();
        databaseManager = ((PBApplication) getApplication()).getMGDatabaseManager();
        purchaseContentsManager = ((PBApplication) getApplication()).getMGPurchaseContentsManager();
        networkConnection = ((PBApplication) getApplication()).getNetworkConnection();
        notificationManager = new NotificationManagerWrapper(this);
        networkConnection.addObserver(networkObserver);
        Integer id = 1;
        String lastId = databaseManager.getPreferences().getString("LAST_NOTIFY_ID", null);
        if (lastId != null) {
            try {
                id = Integer.parseInt(lastId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The saved counter wraps modulo 1024, then 1 and 2 are skipped: saved "1026" gives 2 and
        // becomes 3, "1500" gives 476, and a missing or unparsable value keeps 1 and becomes 3.
        nextNotifyId = (id % 1024);
        // 1,2 は固定の通知IDなので使わない
        if (nextNotifyId == 1 || nextNotifyId == 2) {
            nextNotifyId = 3;
        }
        // IDs saved by onDownloadQueued and resetNotifications are cancelled, then the saved list
        // is emptied.
        ArrayList<Integer> notifications = loadNotificationIds();
        for (int notifiationId : notifications) {
            notificationManager.cancel(notifiationId);
        }
        saveNotificationIds(new ArrayList<Integer>());
        // First fires ALARM_INTERVAL from now, repeats at that interval and wakes the device;
        // synchronized on this, like cancelAlarm.
        synchronized (this) {
            ((AlarmManager) getSystemService(ALARM_SERVICE))
            .setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
            + ALARM_INTERVAL, ALARM_INTERVAL, createAlarmIntent());
        }
    }

    @Override
    public void onDestroy() {
        // stopForeground(false) removes the foreground state but leaves the last notification on
        // screen.
        cancelAlarm();
        releaseWakeLock();
        networkConnection.deleteObserver(networkObserver);
        stopForeground(false);
        super.onDestroy();
    }

    /**
     * onUnbind returns false, so the system does not call this; a later client is served through
     * onBind.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Handles the delete intents of auto-cancel notifications: the notify ID query parameter names
     * the cached finish entry to drop, and a malformed value is printed and ignored.
     * super.onStartCommand dispatches here.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String notifyIdStr = uri.getQueryParameter(MG_DOWNLOAD_SERVICE_NOTIFY_ID);
                if (notifyIdStr != null) {
                    int notifyId;
                    try {
                        notifyId = Integer.parseInt(notifyIdStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return;
                    }
                    removeFinishedNotification(notifyId);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            // Only a null intent, as delivered on a sticky restart, or the alarm or remove action
            // runs the idle stop; other intents, delete intents among them, only pass on to the
            // superclass.
            boolean runCheckQueue = (intent == null)
            || ((intent.getAction() != null) && intent.getAction().equals(REMOVE_UNNECESSARY_NOTIFICATION_ACTION))
            || ((intent.getAction() != null) && intent.getAction().equals(ALERM_ACTION));
            if (runCheckQueue && isIdle() && downloadManager == null) {
                if (isIdle()) {
                    stopSelf();
                    cancelAlarm();
                    releaseWakeLock();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        synchronized (lock) {
            if (isIdle()) {
                // The counter is saved only on this idle path; onCreate reads it back.
                databaseManager.savePreferenceString("LAST_NOTIFY_ID", String.valueOf(nextNotifyId));
                stopSelf();
                cancelAlarm();
                releaseWakeLock();
            }
            else {
                // Work remains, so the client is forgotten and the thread keeps running, with its
                // reports dropped until a client calls in again.
                downloadManager = null;
            }
        }
        return false;
    }

    /** ストアを開くIntentを作成する */
    public final Intent createStoreIntent(String productID, int notifyId) {
        return createContentIntent(buildDownloadUri(notifyId,
            "com-access-store://?id=" + productID, '&'), notifyId);
    }

    /**
     * Runs after a request is accepted. It adds pending, queued and cached finished counts; at
     * five or more it turns on summary mode once, through resetNotifications. In summary mode the
     * waiting summary is redrawn; otherwise the item gets a progress bar at 0 and its ID is saved
     * for cleanup by the next onCreate. The client is told 0 either way. Example: 2 queued, 1
     * pending and a cached entry with count 2 make 5.
     */
    public final void onDownloadQueued(int notifyId, String productId, String title,
        boolean isUpdate) {
        boolean deplicated = false;
        synchronized (lock) {
            int totalDownloading = 0;
            synchronized (lock) {
                totalDownloading = pendingParams.size();
            }
            // jarDownloader is non-null here because startDownloadRequest calls this only after a
            // successful enqueue.
            JarDownloader downloader = jarDownloader;
            synchronized (lock) {
                totalDownloading += downloader.queue.size();
            }
            // 表示中の終了通知の件数も加える
            for (FinishedNotificationInfo notify : finishedNotifications) {
                totalDownloading += notify.count;
            }
            if (totalDownloading >= PENDING_REQUEST_THRESHOLD) {
                deplicated = true;
            }
        }
        if (deplicated && !summaryMode) {
            summaryMode = true;
            resetNotifications();
        }
        if (summaryMode) {
            updateForegroundSummary();
            reportProgressToClient(productId, 0);
            return;
        }
        if (!isUpdate) {
            showProgressNotification(notifyId, productId, title, 0);
            ArrayList<Integer> notificationIds = loadNotificationIds();
            notificationIds.add(notifyId);
            saveNotificationIds(notificationIds);
        }
        reportProgressToClient(productId, 0);
    }

    /**
     * 集約された終了通知を更新して表示する
     */
    public final void showFinishedNotification(int notifyId, String contentsName, int mainResId, int tickerResId, FinishedNotificationInfo.NotifyType type) {
        // Finds the cached entry for the ID, puts the new title first, keeps at most three titles,
        // shows them joined by " ,", and formats count+1, or 1 for a new entry, into the texts.
        // The entry is replaced by one carrying the new count and titles; an existing entry's
        // titles list is changed in place before being copied.
        FinishedNotificationInfo notificationInfo = null;
        for (FinishedNotificationInfo notify : finishedNotifications) {
            if (notifyId == notify.notifyId) {
                notificationInfo = notify;
                break;
            }
        }
        List<String> titles = (notificationInfo == null) ? new ArrayList<String>() : notificationInfo.titles;
        titles.add(0, contentsName);
        // Example: titles [b,c,d] plus a give [a,b,c,d], then d is dropped, showing "a ,b ,c"; a
        // previous count of 5 puts 6 into the texts.
        if (titles.size() > 3) {
            titles.remove(titles.size()-1);
        }
        StringBuilder nameBuilder = new StringBuilder();
        // loopShowTitle allows four passes, but at most three titles remain after the trim above.
        for (int i = 0, loopShowTitle = 0; loopShowTitle <= 3 && i < titles.size(); ++loopShowTitle) {
            String name = titles.get(i);
            nameBuilder.append(name);
            if (++i < titles.size()) {
                nameBuilder.append(" ,");
            }
        }
        String drawerTitle = nameBuilder.toString();
        int nextId = (notificationInfo == null) ? 1 : notificationInfo.count + 1;
        String underStatus = String.format(getString(mainResId), nextId);
        String popup = String.format(getString(tickerResId), nextId);

        Intent intent = createContentIntent(
                buildDownloadUri(notifyId, "com-access-store://", '?'), notifyId);
        startForegroundNotification(notifyId, popup, drawerTitle, underStatus, intent,
                Notification.FLAG_AUTO_CANCEL);
        // Removed and added again because the fields are final; the new entry goes to the end of
        // the cache.
        removeFinishedNotification(notifyId);
        finishedNotifications.add(new FinishedNotificationInfo(notifyId, type, nextId, titles));
    }

    /**
     * A service PendingIntent with ALERM_ACTION and request code 0; rebuilding an equal intent
     * gives the same token, which is how cancelAlarm can cancel it.
     */
    public final PendingIntent createAlarmIntent() {
        Intent alermIntent = new Intent();
        alermIntent.setClass(this, MGDownloadService.class);
        alermIntent.setAction(ALERM_ACTION);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
        alermIntent, PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    /**
     * -1 gives the launcher intent; any other ID gives the main intent, which also receives this
     * service's class name.
     */
    public final Intent createContentIntent(String path, int delete_notify_cancel_Id) {
        if (delete_notify_cancel_Id == -1) {
            return ExtensionSchemeUtils.createLauncherIntent(this, path);
        } else {
            String downloadServiceName = this.getClass().getName();
            return ExtensionSchemeUtils.createMainIntent(this, path, downloadServiceName);
        }
    }

    /**
     * Reads the saved set, skipping null and non-numeric entries; the order follows the set's
     * iteration, not the order of saving.
     */
    public final ArrayList<Integer> loadNotificationIds() {
        ArrayList<Integer> retArray = new ArrayList<Integer>();
        for (String activityName : databaseManager.getPreferences().getStringSet(
                NOTIFICATIONS_KEY, new HashSet<String>())) {
            if (activityName == null) {
                continue;
            }
            try {
                retArray.add(Integer.parseInt(activityName));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return retArray;
    }

    /**
     * Appends each pending request as productId, progress, title and contentType; the returned
     * size counts entries the caller already had.
     */
    public final int collectDownloadingContents(List<MGDownloadManager.DownloadingContentsList> downloadingContends) {
        synchronized (lock) {
            for (JarRequestParam param : pendingParams) {
                downloadingContends.add(
                    new MGDownloadManager.DownloadingContentsList(
                       param.productId, param.progress, param.title, param.contentType));
            }
            return downloadingContends.size();
        }
    }

    /**
     * 指定種別の終了通知をキャッシュから外し、サマリー通知として出し直す
     */
    public final void reNotifyFinished(FinishedNotificationInfo.NotifyType type, boolean result, int progress) {
        // Takes every cached entry of the type out of the cache and replays it into the grouped
        // summary notifications, one call per counted item. For i from count down to 1 the title
        // at size-i is used, or "" when count exceeds the titles kept; count 5 with [a,b,c] gives
        // "", "", a, b, c.
        ArrayList<FinishedNotificationInfo> removeList = new ArrayList<FinishedNotificationInfo>();
        for (FinishedNotificationInfo notification : finishedNotifications) {
            if (!type.equals(notification.notifyType)) {
                continue;
            }
            removeList.add(notification);
        }
        // The matches were copied first, and the showFinishedSummary calls below add new LOW_
        // entries, so replaying a LOW_ type never iterates over entries it is creating.
        Iterator<FinishedNotificationInfo> it = finishedNotifications.iterator();
        while (it.hasNext())  {
            FinishedNotificationInfo notification = it.next();
            if (notification.notifyType.equals(type)) {
                it.remove();
            }
        }
        for (FinishedNotificationInfo notification : removeList) {
            for (int i = notification.count; i > 0; --i) {
                String title = "";
                if (notification.titles.size() >= i) {
                    title = notification.titles.get(notification.titles.size() - i);
                }
                showFinishedSummary(title, result, progress);
            }
        }
    }

    /** 個別の通知を消してサマリー表示に切り替える */
    public final void resetNotifications() {
        // Must run with summaryMode already true. It cancels the notifications of every queued and
        // pending item and of all cached finish entries, takes five IDs for the grouped
        // notifications, replays the cached entries into those groups and redraws the waiting
        // summary. If the queue has a head, the shared progress notification is shown and only the
        // two group IDs stay saved.
        ArrayList<Integer> notificationList = new ArrayList<Integer>();
        // jarDownloader is non-null here, since this is only called from onDownloadQueued after an
        // accepted enqueue.
        JarDownloader downloader = jarDownloader;
        synchronized (lock) {
            for (JarRequestParam p : downloader.queue) {
                notificationList.add(p.notifyId);
            }
        }
        cancelNotifications(notificationList);
        notificationList.clear();
        synchronized (lock) {
            for (JarRequestParam p : pendingParams) {
                notificationList.add(p.notifyId);
            }
        }
        cancelNotifications(notificationList);
        cancelNotificationsOfType(FinishedNotificationInfo.NotifyType.FINISH_SUCCESS);
        cancelNotificationsOfType(FinishedNotificationInfo.NotifyType.FINISH_ERROR);
        cancelNotificationsOfType(FinishedNotificationInfo.NotifyType.FINISH_CANCEL);
        cancelNotificationsOfType(FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS);
        cancelNotificationsOfType(FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR);
        cancelNotificationsOfType(FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL);
        // Example: nextNotifyId 10 gives group 10, progress 11, success 12, error 13, cancel 14,
        // and leaves the counter at 15.
        groupNotifyId = nextNotifyId++;
        progressNotifyId = nextNotifyId++;
        successNotifyId = nextNotifyId++;
        errorNotifyId = nextNotifyId++;
        cancelNotifyId = nextNotifyId++;
        // The progress values steer showFinishedSummary: result true lands in success, false with
        // -4 in error, and -7 in cancel.
        reNotifyFinished(FinishedNotificationInfo.NotifyType.FINISH_LOW_SUCCESS, true, 0);
        reNotifyFinished(FinishedNotificationInfo.NotifyType.FINISH_SUCCESS, true, 0);
        reNotifyFinished(FinishedNotificationInfo.NotifyType.FINISH_LOW_ERROR, false, -4);
        reNotifyFinished(FinishedNotificationInfo.NotifyType.FINISH_ERROR, false, -4);
        reNotifyFinished(FinishedNotificationInfo.NotifyType.FINISH_LOW_CANCEL, false, -7);
        reNotifyFinished(FinishedNotificationInfo.NotifyType.FINISH_CANCEL, false, -7);
        updateForegroundSummary();

        JarRequestParam param = jarDownloader.peekFirstParam();
        if (param == null) {
            return;
        }
        // 進行中のダウンロードがあれば、集約進捗として表示する
        ArrayList<Integer> notificationIds = new ArrayList<Integer>();
        notificationIds.add(progressNotifyId);
        notificationIds.add(groupNotifyId);
        // Replaces the saved list with only these two IDs, so the next onCreate cancels them.
        saveNotificationIds(notificationIds);
        showProgressIfNeeded(param.productId, param.title, param.progress, param.isUpdate);
    }

    /**
     * Idle means the thread queue and pendingParams are both empty.
     */
    public final boolean isIdle() {
        return (jarDownloader == null || jarDownloader.isQueueEmpty()) && isQueueEmpty();
    }

    /**
     * Checks pendingParams only; the thread queue has its own isQueueEmpty.
     */
    public final boolean isQueueEmpty() {
        synchronized (lock) {
            if (pendingParams.size() < 1) {
                return true;
            }
            return false;
        }
    }

    /**
     * ダウンロード待ち行列を順に処理するスレッド
     */
    public class JarDownloader extends Thread {
        /** enqueueの返値 */
        public static final int QUEUE_RESULT_NORMAL = 0;

        /** enqueueの返値: 既にキューに入っている */
        static final int QUEUE_RESULT_ALREADY_ENQUEUED = -1;

        /** enqueueの返値: 既にキューに入っていて、リトライ指定で受け付けた */
        static final int QUEUE_RESULT_ALREADY_ENQUEUED_HIGH_PRIORITY = -2;

        /** enqueueの返値: ダウンロードできない要求 */
        static final int QUEUE_RESULT_COULDNT_DOWNLOAD = -3;

        /**
         * Download order; the head is fetched by run and stays in the queue until it finishes, so
         * the head is the download in progress.
         */
        public final ArrayList<JarRequestParam> queue = new ArrayList<JarRequestParam>();

        /** 現在のダウンロードの中断要求 */
        public volatile boolean preemptRequested = false;
        /** 現在のダウンロードが中断されたか */
        public boolean cancelRequested = false;

        /**
         * Returns the first queued request for the product, or null.
         */
        public JarRequestParam findQueuedParam(String productId) {
            synchronized (lock) {
                JarRequestParam found = null;
                if (queue.size() >= 1) {
                    for (JarRequestParam param : queue) {
                        if (productId.equals(param.productId)) {
                            found = param;
                            break;
                        }
                    }
                }
                return found;
            }
        }

        /**
         * Removes the first queued request for the product and returns at once, before the
         * for-each can advance.
         */
        public boolean removeQueuedParam(String productId) {
            synchronized (lock) {
                for (JarRequestParam param : queue) {
                    if (productId.equals(param.productId)) {
                        removeParam(param);
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * @param param ダウンロードパラメータ
         * @return ダウンロードキューへのパラメータ追加結果
         */
        public int enqueue(JarRequestParam param, boolean isRetry) {
            // An existing product returns -2 for a retry, after moving it to the head, marking it
            // prioritized and asking for preemption unless it was already first, or -1 otherwise.
            // A completed request with no file name returns -3. A new retry request is inserted by
            // priority and preempts when the queue already holds work; any other request is
            // appended.
            synchronized (lock) {
                for (JarRequestParam p : queue) {
                    if (p.productId.equals(param.productId)) {
                        if (isRetry) {
                            if (!queue.get(0).productId.equals(param.productId)) {
                                // 先頭へ移動して優先させる
                                queue.remove(p);
                                queue.add(0, p);
                                p.prioritized = true;
                                preemptRequested = true;
                            }
                            return QUEUE_RESULT_ALREADY_ENQUEUED_HIGH_PRIORITY;
                        }
                        return QUEUE_RESULT_ALREADY_ENQUEUED;
                    }
                }
                if (param.isCompleted() && param.fileName == null) {
                    return QUEUE_RESULT_COULDNT_DOWNLOAD;
                }
                // The head is the active download, so preemption lets run stop its transfer and
                // start over at the new head.
                if (!queue.isEmpty() && isRetry) {
                    preemptRequested = true;
                }

                if (isRetry) {
                    // Examples with queue priorities [2,0,1]: priority 3 goes to index 1, before
                    // the first 0; priority 0 goes to index 0. With [2,1] a priority 3 is appended
                    // at 2.
                    int insertPosition = findInsertIndex(param.priority);
                    queue.add(insertPosition, param);
                } else {
                    queue.add(param);
                }
                return QUEUE_RESULT_NORMAL;
            }
        }

        /**
         * Unlocked counterpart of isQueueEmpty, called inside run's locked blocks.
         */
        public final boolean isEmpty() {
            return (queue.size() == 0);
        }

        /**
         * Appends each queued request, head included, in queue order; returns the list's total
         * size.
         */
        public int collectDownloadingContents(
        final List<MGDownloadManager.DownloadingContentsList> downloadingContends) {
            synchronized (lock) {
                for (JarRequestParam param : queue) {
                    downloadingContends.add(
                        new MGDownloadManager.DownloadingContentsList(
                           param.productId, param.progress, param.title, param.contentType));
                }
                return downloadingContends.size();
            }
        }

        /**
         * Appends queued product IDs in order; the return counts the caller's existing entries
         * too.
         */
        public int collectParamIds(final List<String> params) {
            synchronized (lock) {
                for (JarRequestParam param: queue) {
                    params.add(param.productId);
                }
                return params.size();
            }
        }

        /**
         * priorityに応じて、キューへの挿入位置を決定して返す
         * @param priority 要求の優先度
         * @return queueへの挿入位置
         */
        public final int findInsertIndex(int priority) {
            synchronized (lock) {
                if (priority == 0) {
                    return 0;
                }
                for (int i = 0; i < queue.size(); i++) {
                    JarRequestParam item = queue.get(i);
                    if (item.priority == 0) {
                        return i;
                    }
                }
                return queue.size();
            }
        }

        /**
         * Returns the head without removing it, or null when the queue is empty.
         */
        public final JarRequestParam peekFirstParam() {
            synchronized (lock) {
                if (queue.size() < 1) {
                    return null;
                }
                return queue.get(0);
            }
        }

        public boolean isQueueEmpty() {
            synchronized (lock) {
                if (queue.size() < 1) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Does nothing on an empty queue; otherwise removes the first equal element.
         */
        public final void removeParam(JarRequestParam param) {
            synchronized (lock) {
                if (queue.size() < 1) {
                    return;
                }
                queue.remove(param);
            }
        }

        /**
         * Marks the fetched request active and every other queued request with a different product
         * ID inactive.
         */
        public final void updatePriority(JarRequestParam fetchParam) {
            synchronized (lock) {
                if (queue == null || isQueueEmpty()) {
                    return;
                }
                // 取得したパラメータのみ有効にし、それ以外は無効にする
                fetchParam.setActive(true);
                for (JarRequestParam param : queue) {
                    if (param.productId.equals(fetchParam.productId)) {
                        continue;
                    }
                    param.setActive(false);
                }
            }
        }

        /**
         * Each outer pass takes the head without removing it, marks it active and fetches its
         * parts one per inner pass, starting from the parts already present. A part already on
         * disk at its expected size is not fetched again; each part is verified, and .jar parts of
         * non-1 content types are unpacked. When the request ends unpreempted, contentType 1 is
         * installed by copying, a network error moves the whole queue to pendingParams or fails
         * it, and other outcomes are reported. The thread clears jarDownloader and exits once the
         * queue is empty.
         */
        @Override
        public void run() {
            while (true) {
                final JarRequestParam fetchParam;
                synchronized (lock) {
                    fetchParam = peekFirstParam();
                    if (fetchParam == null) {
                        if (isEmpty()) {
                            // The service may stop here, before jarDownloader is cleared under the
                            // same lock.
                            stopServiceIfIdle();
                            jarDownloader = null;
                            return;
                        }
                        continue;
                    }
                    updatePriority(fetchParam);
                    updateProgressNotification(fetchParam.productId, fetchParam.title, fetchParam.progress, fetchParam.isUpdate);
                    updateSummaryNotification();
                }
                // インストール済みかチェック
                if (fileManager.exists(
                    fetchParam.productId + File.separatorChar + "info_1_0_0.json")) {
                    // An info_1_0_0.json already on disk marks the content installed before any
                    // part is fetched.
                    purchaseContentsManager.updatePurchasedContents(fetchParam.productId);
                    fetchParam.loadContentsInfo(fileManager);
                    fetchParam.installed = true;
                }

                // Starting at the parts already downloaded lets a preempted or retried request
                // resume where it stopped.
                int partIndex = fetchParam.getDownloadedPartCount();
                while (true) {
                    int progress = fetchParam.progress;
                    final int globalBaseProgress;
                    final int globalProgressAmount;
                    // For contentType 2, partOffset 1, partCount 4 and partIndex 1 give base
                    // ceil(200/5.0)=40 and amount ceil(100/5.0)=20, so this part moves progress
                    // from 40 towards 60. Other types map the download to 0–60 and leave 60–100 to
                    // the install copy.
                    if (2 == fetchParam.contentType) {
                        fetchParam.updatePartOffset();
                        int weight = fetchParam.partOffset;
                        double weightAll = fetchParam.partCount + weight;
                        globalBaseProgress = (int) Math.ceil((partIndex + weight) * 100 / weightAll);
                        globalProgressAmount = (int) Math.ceil(100.0 / weightAll);
                    } else {
                        globalProgressAmount = 60;
                        globalBaseProgress = 0;
                    }

                    // Before each part the client's pauseDownload callback receives the current
                    // progress and the part's file name; a RemoteException is printed.
                    try {
                        synchronized (lock) {
                            if (downloadManager != null) {
                                downloadManager.pauseDownload(
                                    fetchParam.productId, progress, fetchParam.fileName);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Copies captured by the listeners and reports below, taken before
                    // onPartDownloaded can change fetchParam's fields.
                    final int final_notifyId = fetchParam.notifyId;
                    final String final_productId = fetchParam.productId;
                    // the part's own name: onPartDownloaded moves fileName on to the next part
                    final String final_fileName = fetchParam.fileName;
                    final String final_rootDirectoryName = fetchParam.title;
                    // コンテンツがDBから消されている時はnullにする
                    String root_directory = fetchParam.rootDirectory;
                    if ((root_directory != null) && (databaseManager.getContentsInfo(final_productId) == null)) {
                        root_directory = null;
                    }

                    StringBuilder downloadDestPath = new StringBuilder(fetchParam.productId);
                    downloadDestPath.append(File.separatorChar);
                    downloadDestPath.append(fetchParam.fileName);
                    MGConnectionManager.MGResponse res;
                    if (fileManager.isDownloaded(
                        downloadDestPath.toString(), fetchParam.fileSize)) {
                        // 既にダウンロード済みなら成功したものとして扱う
                        res = new MGConnectionManager.MGResponse();
                        res.resultCode = "000";
                    }
                    else {
                        // The cancel check reads preemptRequested, which updateDownloadState and
                        // enqueue set, so either can stop this transfer.
                        res = MGConnectionManager.downloadFile(
                            fetchParam.downloadUrl, fetchParam.fileName, fetchParam.productId, root_directory, true,
                            new MGConnectionManager.DownloadProgressNotifycationListener() {
                                @Override
                                public void onProgress(int downloadProgress) {
                                    // The part's own percentage is scaled into the range computed
                                    // above; gains of SKIP_SLIGHT_PROGRESS or less are dropped,
                                    // and a cancelled request stops drawing updates but still
                                    // stores its progress.
                                    int globalProgressRate = OutlineUtil.scaleProgress(
                                        downloadProgress, globalProgressAmount, 100, globalBaseProgress);
                                    if (fetchParam.progress + SKIP_SLIGHT_PROGRESS < globalProgressRate) {
                                        if (!fetchParam.cancelled) {
                                            updateDownloadProgress(final_notifyId, final_productId, final_rootDirectoryName, globalProgressRate, fetchParam.isUpdate);
                                        }
                                        fetchParam.progress = globalProgressRate;
                                    }
                                }
                            },
                            new MGTaskManager.Cancellable() {
                                @Override
                                public boolean isTaskCancelled() {
                                    // Also records the decision in cancelRequested, which the
                                    // result check reads to tell preemption apart from other
                                    // failures.
                                    cancelRequested = preemptRequested;
                                    if (cancelRequested) {
                                        return true;
                                    }
                                    return false;
                                }
                            }
                        , fileManager);
                    }

                    // reportState stays -7 unless a request that was not cancelled finishes;
                    // installState stays -1000 when the install copy for contentType 1 had too
                    // little space.
                    int reportState = -7;
                    int installState = -1000;
                    int retState;
                    boolean fetchResult;
                    // The labeled block lets a preempted part break out before the next-part step
                    // below.
                    checkResult:
                    {
                        if (res != null) {
                            retState = MGConnectionManager.getResultCode(res.resultCode);
                            if (retState == 0) {
                                StringBuilder decompression = new StringBuilder(
                                     fetchParam.productId);
                                decompression.append(File.separatorChar);
                                decompression.append(fetchParam.fileName);
                                boolean isUnzipOk;
                                // A verify failure maps NoSpaceLeftOnDeviceException to -1000 and
                                // any other IOException to -1001.
                                try {
                                    isUnzipOk = fileManager.verifyDownloadedFile(
                                        decompression.toString(), fetchParam.fileSize, true);
                                } catch (IOException e) {
                                    retState = e instanceof MDUtils.NoSpaceLeftOnDeviceException ? -1000 : -1001;
                                    isUnzipOk = false;
                                }
                                // A .jar part of a content type other than 1 is unpacked into the
                                // product directory at once when space allows; on a failed copy
                                // (-1001) or too little space (-1000) that directory is deleted.
                                if (isUnzipOk && fetchParam.contentType != 1
                                        && fetchParam.fileName.endsWith(".jar")) {
                                    StringBuilder alternativeDest = new StringBuilder(fetchParam.productId);
                                    alternativeDest.append(File.separatorChar);
                                    if (MGFileManager.hasEnoughSpace(fetchParam.productId, fetchParam.fileSize)) {
                                        try {
                                            isUnzipOk = fileManager.copyJarContents(decompression.toString(), alternativeDest.toString()
                                            , true, false, true, null, null) == 0;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            isUnzipOk = false;
                                        }
                                        if (!isUnzipOk) {
                                            retState = -1001;
                                        }
                                    } else {
                                        retState = -1000;
                                        isUnzipOk = false;
                                    }
                                    if (!isUnzipOk) {
                                        MGFileManager.delete(alternativeDest.toString());
                                    }
                                }
                                // A good part with the name info_1_0_0.json marks the content
                                // installed, and onPartDownloaded moves the request on to its next
                                // part; a bad part's file is deleted and a state still 0 becomes
                                // -4.
                                if (isUnzipOk) {
                                    if (fetchParam.fileName.equals("info_1_0_0.json")) {
                                        purchaseContentsManager.updatePurchasedContents(fetchParam.productId);
                                        fetchParam.loadContentsInfo(fileManager);
                                        fetchParam.installed = true;
                                    }
                                    fetchParam.onPartDownloaded();
                                    fetchResult = true;
                                } else {
                                    MGFileManager.delete(decompression.toString());
                                    if (retState == 0) {
                                        retState = -4;
                                    }
                                    fetchResult = false;
                                }
                            } else {
                                fetchResult = false;
                            }

                            synchronized (lock) {
                                // -7 with cancelRequested means the cancel check stopped the
                                // transfer: a cancelled request tells the client its final state
                                // and clears the flag so finishing runs below, while a merely
                                // preempted one is marked inactive and waits at its queue
                                // position.
                                if (-7 == retState && cancelRequested) {
                                    if (fetchParam.cancelled) {
                                        // 要求自体がキャンセルされた
                                        if (downloadManager != null) {
                                            try {
                                                downloadManager.updateProgress(
                                                        final_productId, retState, progress, final_fileName);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        cancelRequested = false;
                                    } else {
                                        // 他の要求に割り込まれた
                                        fetchParam.setActive(false);
                                    }
                                    break checkResult;
                                }
                                // リトライ対象のエラー以外は結果を通知する
                                if (retState == 0 || !(MGConnectionManager.isNetworkError(retState)
                                    && isRetryAllowed(fetchParam)
                                    && !fetchParam.cancelled)) {
                                    // Success and errors that will not be retried are reported
                                    // through updateProgress; a retryable network error stays
                                    // silent here because the request is moved to pendingParams
                                    // below.
                                    if (downloadManager != null) {
                                        try {
                                            downloadManager.updateProgress(
                                                    final_productId, retState, progress, final_fileName);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            // A null response is treated as -4.
                            fetchResult = false;
                            retState = -4;
                        }

                        synchronized (lock) {
                            // partIndex now counts this part; the next part follows only on
                            // success, with the request not completed, more parts by count, no
                            // cancel and no preemption. Example: partCount 3 and partIndex now 2
                            // continues; partIndex now 3 finishes the request.
                            partIndex++;
                            // 次のパートがあれば続けてダウンロードする
                            if (fetchResult && !fetchParam.isCompleted() && (fetchParam.partCount != partIndex) && !fetchParam.cancelled) {
                                cancelRequested = preemptRequested;
                                if (!cancelRequested) {
                                    continue;
                                }
                                // Preempted between parts: the request goes inactive and
                                // cancelRequested stays true, so the finishing step is skipped.
                                fetchParam.setActive(false);
                            }
                            else {
                                cancelRequested = false;
                            }
                        }
                    }

                    // cancelRequested is true here only after preemption; the request then stays
                    // queued and the outer loop restarts at the new head.
                    if (!cancelRequested) {
                        String resultDirectory;
                        // contentType 1 installs by copying the downloaded jar into the product
                        // directory, with progress running from 60 to 100.
                        if (fetchResult && 1 == fetchParam.contentType) {
                            StringBuilder fromPath = new StringBuilder(fetchParam.productId);
                            fromPath.append(File.separatorChar);
                            fromPath.append(fetchParam.fileName);
                            StringBuilder installPath = new StringBuilder(fetchParam.productId);
                            installPath.append(File.separatorChar);
                            if (MGFileManager.hasEnoughSpace(fetchParam.productId, fetchParam.fileSize)) {
                                try {
                                    fetchResult = fileManager.copyJarContents(
                                            fromPath.toString(),
                                            installPath.toString(), true, false, true, new MGFileManager.FileCopyNotifycationListener() {
                                                @Override
                                                public void onProgress(int progressPer) {
                                                    // Example: progressPer 50 gives (int)(50*0.4)+60 =
                                                    // 80.
                                                    int progressEPer = (int) (progressPer * 0.4) + 60;
                                                    if (fetchParam.progress + SKIP_SLIGHT_PROGRESS < progressEPer) {
                                                        updateDownloadProgress(fetchParam.notifyId, fetchParam.productId, fetchParam.title, progressEPer, fetchParam.isUpdate);
                                                        fetchParam.progress = progressEPer;
                                                    }
                                                }
                                            }, null) == 0;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    fetchResult = false;
                                }
                                // installState becomes -1001 on a failed copy and the download's
                                // state otherwise.
                                installState = !fetchResult ? -1001 : retState;
                            } else {
                                fetchResult = false;
                            }
                            if (fetchResult) {
                                resultDirectory = res.resultPath;
                            } else {
                                // A failed install deletes the product directory and reports no
                                // result path.
                                MGFileManager.delete(installPath.toString());
                                resultDirectory = null;
                            }
                            updateDownloadProgress(fetchParam.notifyId, fetchParam.productId, fetchParam.title, MAX_PROGRESS_VALUE, fetchParam.isUpdate);
                            // From here retState holds the install's outcome.
                            retState = installState;
                        } else {
                            resultDirectory = null;
                        }

                        synchronized (lock) {
                            // On a network error every queued request, head first, is removed.
                            // Retry-enabled ones under MAX_RETRY_COUNT are counted, forced to the
                            // head of pendingParams (so [a,b] ends as [b,a]) and reported -11.
                            // Ones at the limit fail with only the item notification withdrawn;
                            // the rest fail with a visible notification.
                            if (MGConnectionManager.isNetworkError(retState) && !fetchParam.cancelled) {
                                // 通信エラーの場合はキュー内の要求をリトライ待ちに移すか失敗にする
                                boolean isRequeued = false;
                                while (!queue.isEmpty()) {
                                    JarRequestParam modifyParam = peekFirstParam();
                                    removeParam(modifyParam);

                                    String modifyRootDirectory = modifyParam.rootDirectory;
                                    if ((modifyRootDirectory != null) && (databaseManager.getContentsInfo(modifyParam.productId) == null)) {
                                        modifyRootDirectory = null;
                                    }

                                    if (modifyParam.retryEnabled &&
                                            modifyParam.retryCount < MAX_RETRY_COUNT) {
                                        modifyParam.retryCount++;
                                        addPendingParam(modifyParam, true, true);
                                        reportDownloadStatus(modifyParam.productId, -11, modifyRootDirectory);
                                        modifyParam.setActive(false);
                                        isRequeued = true;
                                        continue;
                                    }
                                    if (modifyParam.retryCount >= MAX_RETRY_COUNT) {
                                        Log.e("PUBLIS", "MGDownloadService:JarLoader#run() download failed cid=" + fetchParam.productId + " over retry count.");
                                        reportDownloadStatus(modifyParam.productId, -4, modifyRootDirectory);
                                        notifyDownloadFinished(modifyParam.notifyId, modifyParam.title, false, -4, modifyParam.productId, modifyParam.priority, false, modifyParam.isUpdate);
                                        continue;
                                    }
                                    reportDownloadStatus(modifyParam.productId, -4, modifyRootDirectory);
                                    notifyDownloadFinished(modifyParam.notifyId, modifyParam.title, false, -4, modifyParam.productId, modifyParam.priority, true, modifyParam.isUpdate);
                                }

                                // Back online already: resumeDownloads puts the parked requests
                                // straight back into this thread's queue.
                                if (isRequeued && !MGConnectionManager.isOffline()) {
                                    resumeDownloads();
                                }
                            }
                            else {
                                int finishProgress;
                                // A cancelled request reports -7 and progress 100; any other
                                // reports retState for both. A cancelled request was already
                                // removed by updateDownloadState.
                                if (fetchParam.cancelled) {
                                    finishProgress = 100;
                                } else {
                                    reportState = retState;
                                    finishProgress = reportState;
                                }
                                reportDownloadStatus(fetchParam.productId, reportState, resultDirectory);
                                notifyDownloadFinished(fetchParam.notifyId, fetchParam.title,
                                fetchResult, finishProgress, fetchParam.productId, fetchParam.priority, fetchParam.showFinishNotification, fetchParam.isUpdate);

                                if (!fetchParam.cancelled) {
                                    removeParam(fetchParam);
                                }
                            }
                            // An empty queue ends the thread after clearing the progress
                            // notification, redrawing the summary and perhaps stopping the
                            // service.
                            if (isEmpty()) {
                                // ダウンロード完了
                                refreshForegroundNotification();
                                updateSummaryNotification();
                                stopServiceIfIdle();
                                jarDownloader = null;
                                return;
                            }
                        }
                    }
                    // Reached after a finished request that left work queued, or after preemption;
                    // both flags are reset so the next head starts clean, and break returns to the
                    // outer loop.
                    refreshForegroundNotification();
                    updateSummaryNotification();
                    preemptRequested = false;
                    cancelRequested = false;
                    synchronized (lock) {
                        if (isEmpty()) {
                            stopServiceIfIdle();
                            jarDownloader = null;
                            return;
                        }
                    }
                    break;
                }
            }
        }
    }
}
