package com.talbeza.android.sh_hanadan.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.talbeza.android.sh_hanadan.IMGDownloadManager;
import com.talbeza.android.sh_hanadan.IMGDownloadService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;

/**
 * ダウンロードサービス(MGDownloadService)との接続を管理するクラス
 *
 * It binds the service, hands it the content downloads that MGDownloadManager has prepared, and
 * receives its progress through the IMGDownloadManager callback. Each callback is passed on to the
 * observers as an ObserverNotificationInfo of type DOWNLOADING_OBSERVER.
 */
public class MGDownloadServiceManager extends Observable {
    public final Context context;
    public final String did;
    public final String deviceId;
    public final Object lock = new Object();

    public volatile MGPurchaseContentsManager purchaseContentsManager;
    public volatile MGDatabaseManager databaseManager;
    public volatile MGFileManager fileManager;
    public volatile MGDownloadManager downloadManager;

    /** サービスが持っているダウンロードの数 */
    public int downloadNum = 0;
    /** ダウンロード中のコンテンツID (なければ null) */
    public String currentDownload = null;
    /** サービスが取得中・待機中のコンテンツID */
    public final ArrayList<String> downloadList = new ArrayList<>();
    /** 表示用の状態文字列 */
    public String statusText = "";

    /** サービスに渡す前の要求 (サービスに接続したら渡す) */
    public final LinkedList<MGDownloadManager.DlReqInfo> pendingRequests = new LinkedList<>();
    /** 取得を始めた要求 (コンテンツIDごと) */
    public final java.util.HashMap<String, MGDownloadManager.DlReqInfo> runningRequests = new java.util.HashMap<>();

    public IMGDownloadService service = null;
    public boolean binding = false;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (lock) {
                // The service runs in this process, so its binder is normally the Stub itself.
                android.os.IInterface local = binder.queryLocalInterface("com.talbeza.android.sh_hanadan.IMGDownloadService");
                service = local instanceof IMGDownloadService ? (IMGDownloadService) local
                        : new IMGDownloadService.Stub.Proxy(binder);
                binding = false;
            }
            refreshDownloadList();
            flushPendingRequests();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                service = null;
                binding = false;
            }
        }
    };

    /** サービスからの通知 */
    public final IMGDownloadManager.Stub callback = new IMGDownloadManager.Stub() {
        // status: 0 done, -7 canceled, -4 failed, -11 requeued; directory is where it was saved
        @Override
        public void startDownload(String productId, int status, String directory) {
            onDownloadStatus(productId, status, directory);
        }

        // progress of the whole content
        @Override
        public void removeDownload(String productId, int progress) {
            // the content's item shows it: its progress, and the notice that moves a waiting item to downloading
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(productId);
            if (item != null) {
                item.setProgress(progress);
                item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
            }
            notifyDownloading(ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING,
                    productId, progress, null, false, 0);
        }

        // a part (file) starts
        @Override
        public void pauseDownload(String productId, int progress, String fileName) {
            notifyDownloading(ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE,
                    productId, progress, fileName, false, 0);
        }

        // a part (file) ended with status
        @Override
        public void updateProgress(String productId, int status, int progress, String fileName) {
            notifyDownloading(ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE,
                    productId, progress, fileName, status != 0, status);
        }
    };

    public MGDownloadServiceManager(Context context, String did, String deviceId) {
        this.context = context;
        this.did = did;
        this.deviceId = deviceId;
    }

    /* ====  ====  ====  ====  ====  サービス  ====  ====  ====  ==== */

    /**
     * ダウンロードサービスを起動して接続する。
     * @param requestType 起動の理由 (3: 前回のダウンロードの再開)
     * @param contentId 対象のコンテンツ (null: なし)
     * @param foreground 前面サービスとして起動するか
     * @param showNotification 起動時に通知を出すか
     */
    public void startDownloadService(int requestType, String contentId, boolean foreground, boolean showNotification) {
        Intent intent = new Intent(context, MGDownloadService.class);
        intent.putExtra("REQUEST_TYPE", requestType);
        if (contentId != null) {
            intent.putExtra("CONTENT_ID", contentId);
        }
        intent.putExtra("SHOW_NOTIFICATION", showNotification);
        if (foreground && android.os.Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        synchronized (lock) {
            if (service == null && !binding) {
                binding = context.bindService(new Intent(context, MGDownloadService.class), connection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * MGDownloadManager が注文確認を終えた要求をサービスに渡す。
     */
    public void requestDownload(MGDownloadManager.DlReqInfo info) {
        boolean connected;
        synchronized (lock) {
            pendingRequests.add(info);
            connected = service != null;
            databaseManager.savePreferenceString("IS_DOWNLOADING", "T");
        }
        if (connected) {
            flushPendingRequests();
        } else {
            startDownloadService(0, info.contentId, false, true);
        }
    }

    public final void flushPendingRequests() {
        while (true) {
            MGDownloadManager.DlReqInfo info;
            IMGDownloadService svc;
            synchronized (lock) {
                svc = service;
                if (svc == null || pendingRequests.isEmpty()) {
                    return;
                }
                info = pendingRequests.poll();
            }
            MGContentsManager.MGLicense license = purchaseContentsManager.loadLicense(info.contentId,
                    MGContentsManager.LoadLicenseSortMode.NONE);
            int result;
            try {
                if (license == null) {
                    result = 10;
                } else {
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(info.contentId);
                    String title = item != null ? item.getTitle() : info.contentId;
                    if (license.jarFileName == null || license.jarFileName.isEmpty()) {
                        // A licence without a jar lists its files: the service takes the list as JarRequestParam
                        // reads it back (a serialized ArrayList of MGDLFileItem, compressed).
                        long size = 0;
                        for (MGContentsManager.MGDLFileItem item2 : license.fileItems) {
                            size += item2.fileSize;
                        }
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
                            out.writeObject(new ArrayList<>(license.fileItems));
                        }
                        result = svc.downloadWithData(license.urlPrefix,
                                com.talbeza.android.util.CompressUtils.compress(bytes.toByteArray()),
                                license.fileItems.size(), info.contentId, title, info.autoDownload, callback,
                                !info.autoDownload, 0, (int) size);
                    } else {
                        result = svc.enqueueDownload(license.urlPrefix, license.jarFileName, license.jarFileSize,
                                info.contentId, title, info.autoDownload, callback, !info.autoDownload, 0);
                    }
                }
            } catch (RemoteException | java.io.IOException e) {
                e.printStackTrace();
                result = -4;
            }
            // 0, 1, 2 and 8 mean the service has the request (queued, already queued, moved up, pending).
            if (result == 0 || result == 1 || result == 2 || result == 8) {
                synchronized (lock) {
                    runningRequests.put(info.contentId, info);
                    if (!downloadList.contains(info.contentId)) {
                        downloadList.add(info.contentId);
                    }
                    downloadNum = downloadList.size();
                    if (currentDownload == null) {
                        currentDownload = info.contentId;
                    }
                }
            } else {
                Log.w("PUBLIS", "MGDownloadServiceManager:flushPendingRequests() not queued " + info.contentId + " " + result);
                synchronized (lock) {
                    runningRequests.put(info.contentId, info);
                }
                onDownloadStatus(info.contentId, -4, null);
            }
        }
    }

    /**
     * サービスが取得中・待機中のコンテンツの一覧を読み直す
     */
    public void refreshDownloadList() {
        IMGDownloadService svc;
        synchronized (lock) {
            svc = service;
        }
        if (svc == null) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        try {
            svc.listDownloadingContents(callback, ids);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        synchronized (lock) {
            downloadList.clear();
            downloadList.addAll(ids);
            downloadNum = ids.size();
            currentDownload = ids.isEmpty() ? null : ids.get(0);
        }
    }

    /* ====  ====  ====  ====  ====  状態と取り消し  ====  ====  ====  ==== */

    public boolean isDownloading(String contentId) {
        synchronized (lock) {
            if (downloadList.contains(contentId)) {
                return true;
            }
            for (MGDownloadManager.DlReqInfo info : pendingRequests) {
                if (info.contentId.equals(contentId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * ストリーミング中のビューアーが読みたいファイル(target: コンテンツのディレクトリ以下の名前)が取得を待っているか。
     * request なら、サービスがそのコンテンツを取得中のとき target を次に取らせる(JarRequestParam.position)。
     * @return そのコンテンツのダウンロードを持っている(target がいずれ届く)なら true
     */
    public boolean isPendingDownload(String contentId, String target, boolean request) {
        IMGDownloadService svc;
        synchronized (lock) {
            svc = service;
        }
        try {
            if (request && svc != null) {
                svc.hasDownloadedContent(contentId, target);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isDownloading(contentId);
    }

    /** @param userAction false when the app stops it by itself: the service then shows no cancel notice */
    public void cancelDownload(String contentId, boolean userAction) {
        IMGDownloadService svc;
        synchronized (lock) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                if (pendingRequests.get(i).contentId.equals(contentId)) {
                    pendingRequests.remove(i);
                }
            }
            svc = service;
        }
        if (svc != null) {
            try {
                // The service takes the request out of its queues and reports -7 (startDownload).
                svc.updateDownloadState(contentId, userAction);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void cancelAll() {
        ArrayList<String> ids;
        synchronized (lock) {
            pendingRequests.clear();
            ids = new ArrayList<>(downloadList);
        }
        for (String id : ids) {
            cancelDownload(id, true);
        }
    }

    /* ====  ====  ====  ====  ====  通知  ====  ====  ====  ==== */

    /** コンテンツの取得が終わった(成功・失敗・取り消し) */
    public void onDownloadStatus(String productId, int status, String directory) {
        MGDownloadManager.DlReqInfo info;
        boolean idle;
        synchronized (lock) {
            info = status != -11 ? runningRequests.remove(productId) : null;
            if (status != -11) {
                downloadList.remove(productId);
            }
            downloadNum = downloadList.size();
            if (productId.equals(currentDownload)) {
                currentDownload = downloadList.isEmpty() ? null : downloadList.get(0);
            }
            idle = downloadList.isEmpty() && pendingRequests.isEmpty();
            if (idle && databaseManager != null) {
                databaseManager.savePreferenceString("IS_DOWNLOADING", null);
            }
        }
        if (status == 0 && purchaseContentsManager != null) {
            // the content's record and list status take the finished download first; the info file, read into the
            // record, leaves the disk, where the content's check counts it as not yet installed
            MGContentsManager.registerContentsInfo(productId, fileManager, databaseManager,
                    purchaseContentsManager.primaryKey, purchaseContentsManager.secondaryKey, true);
            purchaseContentsManager.onDownloadCompleted(productId);
        } else if (status != -11) {
            // a failed or canceled download takes its item back to purchased (or not), as the cancel's waiters expect
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(productId);
            if (item != null) {
                item.resetDownloadError();
            }
        }
        notifyDownloading(ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED,
                productId, status == 0 ? 100 : 0, directory, true, status);
        if (info != null) {
            if (info.listener != null) {
                info.listener.onConnectionNotify(1, status, productId, null, null);
            }
            MGDownloadManager manager = downloadManager;
            if (manager != null) {
                manager.startNextDownload(info);
            }
        }
    }

    public final void notifyDownloading(ObserverNotificationInfo.DownloadingInfo.NotifyType type, String productId,
                                        int progress, String fileName, boolean finished, int result) {
        ObserverNotificationInfo.DownloadingInfo downloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
        downloadingInfo.notifyType = type;
        downloadingInfo.contentsId = productId;
        downloadingInfo.progress = progress;
        downloadingInfo.fileName = fileName;
        downloadingInfo.finished = finished;
        downloadingInfo.result = result;
        // most of the observers read the outcome as fileIndex (0 done, -7 canceled, -11 requeued, else an error)
        downloadingInfo.fileIndex = result;
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.type = ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER;
        info.downloadingInfo = downloadingInfo;
        setChanged();
        notifyObservers(info);
        // the application's observer of the contents manager puts a downloaded content on the bookshelves
        MGPurchaseContentsManager contents = purchaseContentsManager;
        if (contents != null) {
            contents.notifyDownloadingInfo(info);
        }
    }

    /**
     * Resumes the download that was running when the app last stopped, once the contents list task
     * has run (the list must be loaded before the service can look up the content).
     */
    public static class ResumeDownloadRunnable implements Runnable {
        public final MGDownloadServiceManager manager;

        public ResumeDownloadRunnable(MGDownloadServiceManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            String contentId;
            synchronized (manager.lock) {
                contentId = manager.currentDownload;
            }
            manager.startDownloadService(3, contentId, false, false);
        }
    }
}
