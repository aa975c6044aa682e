package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * コンテンツのダウンロード要求を管理するクラス
 *
 * Requests are queued and handled one at a time: the order is checked with the server
 * (LicenseAcquirer on MGTaskManager's CHECK_ORDER thread), the license it returns is stored under
 * "<content id>/license", and the content files are then downloaded by MGDownloadService through
 * MGDownloadServiceManager. A canceled content id is remembered until it is requested again.
 */
public class MGDownloadManager {

    /** ダウンロード要求 */
    public static class DlReqInfo {
        public final String contentId;
        public final boolean autoDownload;
        public final MGTaskManager.ConnectionNotifyListener listener;
        public final DownloadPlan plan;
        /** 試し読みのダウンロードか */
        public final boolean isLookInside;
        /** 保存済みのバージョンで取得するか */
        public final boolean useSavedVersion;
        public final String savedVersion;
        /** ライセンスのファイルだけを取得する要求の場合のライセンス */
        public final MGContentsManager.MGLicense license;
        public final int licenseType;

        public DlReqInfo(String contentId, boolean autoDownload, MGTaskManager.ConnectionNotifyListener listener,
                         DownloadPlan plan, boolean isLookInside, boolean useSavedVersion, String savedVersion,
                         MGContentsManager.MGLicense license, int licenseType) {
            this.contentId = contentId;
            this.autoDownload = autoDownload;
            this.listener = listener;
            this.plan = plan;
            this.isLookInside = isLookInside;
            this.useSavedVersion = useSavedVersion;
            this.savedVersion = savedVersion;
            this.license = license;
            this.licenseType = licenseType;
        }
    }

    /** ダウンロードサービスで取得中のコンテンツ (サービスから Parcel で渡される) */
    public static class DownloadingContentsList implements java.io.Serializable {
        public final String contentsId;
        /** 進捗 (0..100) */
        public final int progress;
        /** 保存先のディレクトリ名 (コンテンツ名) */
        public final String path;
        public final int contentType;

        public DownloadingContentsList(String contentsId, int progress, String path, int contentType) {
            this.contentsId = contentsId;
            this.progress = progress;
            this.path = path;
            this.contentType = contentType;
        }
    }

    public final Context context;
    public final String did;
    public final String deviceId;

    public volatile MGFileManager fileManager;
    public volatile MGDatabaseManager databaseManager;
    public volatile MGPurchaseContentsManager purchaseContentsManager;
    public volatile MGTaskManager taskManager;
    public volatile MGAccountManager accountManager;
    public volatile MGDownloadServiceManager downloadServiceManager;
    public volatile NetworkConnection networkConnection;

    /** 待っている要求 */
    public final DlQueue queue = new DlQueue();
    /** 処理中の要求 (なければ null) */
    public DlReqInfo current = null;
    /** 取り消されたコンテンツID */
    public final Set<String> canceledIds = new HashSet<>();

    public MGDownloadManager(Context context, String did, String deviceId) {
        this.context = context;
        this.did = did;
        this.deviceId = deviceId;
    }

    /**
     * ダウンロードの要らない(端末にある)コンテンツなら true。
     * The shelf's and the purchase history's delete selection take only such contents.
     */
    public static boolean isContentsUnavailable(String contentId) {
        return MGContentsManager.isDownloadedContents(contentId);
    }

    /* ====  ====  ====  ====  ====  要求の受付  ====  ====  ====  ==== */

    /**
     * コンテンツのダウンロードを要求する。
     * @param isLookInside 試し読みとしてダウンロードするか
     * @param useSavedVersion savedVersion のバージョンで取得するか
     * @return 受け付けた場合 true (同じコンテンツの要求がすでにあれば false)
     */
    public boolean enqueueDownload(String contentId, boolean autoDownload, MGTaskManager.ConnectionNotifyListener listener,
                                   DownloadPlan plan, boolean isLookInside, boolean useSavedVersion, String savedVersion) {
        return enqueue(new DlReqInfo(contentId, autoDownload, listener, plan, isLookInside, useSavedVersion,
                savedVersion, null, 0));
    }

    public boolean enqueueDownloadSimple(String contentId, boolean autoDownload, MGTaskManager.ConnectionNotifyListener listener,
                                         DownloadPlan plan, boolean isLookInside) {
        return enqueueDownload(contentId, autoDownload, listener, plan, isLookInside, false, null);
    }

    /**
     * ライセンスのファイルだけを取得する要求
     * @param licenseType ライセンスの種類
     */
    public boolean enqueueLicenseDownload(MGContentsManager.MGLicense license, int licenseType, boolean autoDownload,
                                          MGTaskManager.ConnectionNotifyListener listener, DownloadPlan plan) {
        return enqueue(new DlReqInfo(license.contentId, autoDownload, listener, plan, false, false, null, license,
                licenseType));
    }

    public final boolean enqueue(DlReqInfo info) {
        synchronized (queue) {
            if (isQueued(info.contentId)) {
                return false;
            }
            canceledIds.remove(info.contentId);
            queue.add(info);
        }
        startNextDownload(null);
        return true;
    }

    public final boolean isQueued(String contentId) {
        synchronized (queue) {
            if (current != null && current.contentId.equals(contentId)) {
                return true;
            }
            for (DlReqInfo info : queue) {
                if (info.contentId.equals(contentId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /* ====  ====  ====  ====  ====  要求の処理  ====  ====  ====  ==== */

    /**
     * 処理中の要求を finished で終えて、次の要求を始める。
     * @param finished 終わった要求 (null: 処理中のものが無い時だけ次を始める)
     */
    public void startNextDownload(DlReqInfo finished) {
        DlReqInfo next;
        synchronized (queue) {
            if (finished != null && current == finished) {
                current = null;
            }
            if (current != null || queue.isEmpty()) {
                return;
            }
            next = queue.poll();
            current = next;
        }
        checkOrder(next);
    }

    /**
     * 注文を確かめてライセンスを受け取る。結果は onOrderChecked に来る。
     */
    public void checkOrder(final DlReqInfo info) {
        MGTaskManager.CheckOrderConnectionListener listener = new MGTaskManager.CheckOrderConnectionListener() {
            @Override
            public void onOrderChecked(int resultCode, byte[] responseBody, Date receivedDate, String contentId,
                                       DlReqInfo dlReqInfo) {
                MGDownloadManager.this.onOrderChecked(resultCode, responseBody, contentId, dlReqInfo);
            }
        };
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(info.contentId);
        String version = info.useSavedVersion ? info.savedVersion : (item != null ? item.getVersion() : null);
        // A content read by a right has its licence from the right: the PPV right the PPV manager holds for it
        // (SeriesScreenActivity fetches it before the viewer starts), or the rental stored for it (SeriesCommon).
        PpvRights right = purchaseContentsManager.ppvManager.getCurrentPpvRights();
        LicenseAcquirer acquirer = new LicenseAcquirer(context, this, new MGTaskManager$1(taskManager, listener), false,
                info.contentId, info, SLIM_CONFIG.APP_IDS[0], MGConnectionManager.VIEWER_VERSION, did,
                item != null ? item.renewableCount : MGContentsManager.contentFormatCode(null), version,
                right != null && info.contentId.equals(right.getContentId()) ? right.getRightId() : -1,
                databaseManager.getPpvRentalRightId(info.contentId));
        taskManager.getHandler(MGTaskManager.TaskType.CHECK_ORDER).post(acquirer);
    }

    /**
     * 注文確認の結果。成功ならライセンスを保存してダウンロードサービスに渡す。
     */
    public void onOrderChecked(int resultCode, byte[] responseBody, String contentId, DlReqInfo info) {
        boolean download = false;
        if (resultCode == 0 && responseBody != null
                && MGFileManager.writeFile(contentId + File.separatorChar + "license", responseBody)) {
            // A type-2 licence request fetches its files only when the check left some pending.
            download = info.license == null || info.licenseType != 2 || !info.license.pendingItems.isEmpty();
            // A free content's licence is its acquisition, which the store records: owned from now on, so a contents-list
            // update that read the owned list before it keeps the content once downloaded.
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
            if (item != null && item.isFree() && !item.isPurchasedFlag()) {
                purchaseContentsManager.setContentPurchasedDate(contentId, new Date());
            }
        }
        // The listener hears the result before the service starts, so a download observer it adds on 0 sees the end.
        if (info.listener != null) {
            info.listener.onConnectionNotify(0, resultCode, contentId, null, null);
        }
        if (download) {
            downloadServiceManager.downloadManager = this;
            downloadServiceManager.requestDownload(info);
        }
        if (resultCode != 0 || info.license != null) {
            // Failed and license-only requests end here; a content download ends when the service
            // reports it (MGDownloadServiceManager calls startNextDownload).
            startNextDownload(info);
        }
    }

    /**
     * ダウンロードの状態を読み直す(サービスの一覧を取り直し、止まっていれば次の要求を始める)
     */
    public void updateDownloadState() {
        if (downloadServiceManager != null) {
            downloadServiceManager.refreshDownloadList();
        }
        startNextDownload(null);
    }

    /**
     * ビューアーでコンテンツが開かれた。そのコンテンツの待っている要求を先頭に移す。
     */
    public void onViewerStarted(String contentId) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).contentId.equals(contentId)) {
                    queue.addFirst(queue.remove(i));
                    break;
                }
            }
        }
    }

    /** ストリーミング中の漫画ビューアーがワイド表示(見開き)で待っているページのファイル(path)を先に取らせる */
    public void notifyWidePane(String contentId, String path) {
        queue.prioritize(contentId, path, false);
    }

    /** 要求の待ち行列 */
    public class DlQueue extends LinkedList<DlReqInfo> {
        /**
         * ストリーミング中のビューアーが待っているファイル(path: MGFileManager からの相対パス)を先に取らせる:
         * contentId の待っている要求を先頭に移し、サービスが取得中ならそのファイルを次に取らせる。
         * flag はコードから意味が読めないので使わない(漫画ビューアーは false を渡す)。
         */
        public void prioritize(String contentId, String path, boolean flag) {
            onViewerStarted(contentId);
            if (path != null && downloadServiceManager != null) {
                downloadServiceManager.isPendingDownload(contentId, new File(path).getName(), true);
            }
        }
    }

    /**
     * 試し読みでダウンロードしたファイルと記録を消す(製品版のものは消さない)
     */
    public void deleteLookInsideFiles(String contentId) {
        ContentsInfo info = databaseManager.getContentsInfo(contentId);
        if (info == null || !info.isLookInside) {
            return;
        }
        cancelDownload(contentId);
        MGFileManager.delete(contentId);
        databaseManager.deleteDownloadList(contentId);
    }

    /* ====  ====  ====  ====  ====  取り消し  ====  ====  ====  ==== */

    /**
     * Returns true when a request still waiting in the queue was removed; a download already handed
     * to the service reports its end (-7) later.
     */
    public boolean cancelDownload(String contentId) {
        return cancelDownload(contentId, true);
    }

    /** Stops the download as the app's own step, not the user's: the service ends it without its cancel notice. */
    public boolean stopDownload(String contentId) {
        return cancelDownload(contentId, false);
    }

    public boolean cancelDownload(String contentId, boolean userAction) {
        boolean removed = false;
        synchronized (queue) {
            canceledIds.add(contentId);
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (queue.get(i).contentId.equals(contentId)) {
                    queue.remove(i);
                    removed = true;
                }
            }
        }
        if (downloadServiceManager != null) {
            downloadServiceManager.cancelDownload(contentId, userAction);
        }
        return removed;
    }

    public void cancelAllDownloads() {
        synchronized (queue) {
            for (DlReqInfo info : queue) {
                canceledIds.add(info.contentId);
            }
            queue.clear();
            if (current != null) {
                canceledIds.add(current.contentId);
            }
        }
        if (downloadServiceManager != null) {
            downloadServiceManager.cancelAll();
        }
    }

    /**
     * ダウンロードサービスでの取得を取り消す。
     * @param deleteFiles 取得済みのファイルも削除するか
     */
    public void cancelDownloadService(String contentId, boolean deleteFiles) {
        cancelDownload(contentId);
        if (deleteFiles) {
            MGFileManager.delete(contentId);
        }
    }

    public boolean isCanceled(String contentId) {
        synchronized (queue) {
            return canceledIds.contains(contentId);
        }
    }

    /* ====  ====  ====  ====  ====  状態  ====  ====  ====  ==== */

    /** 要求の受付からサービスでの取得までのどこかにあるか */
    public boolean isDownloading(String contentId) {
        return isQueued(contentId) || isDownloadingInService(contentId);
    }

    public boolean isDownloadingInService(String contentId) {
        return downloadServiceManager != null && downloadServiceManager.isDownloading(contentId);
    }

    /** 処理中か待っている要求があるか */
    public boolean isRunning() {
        synchronized (queue) {
            return current != null || !queue.isEmpty();
        }
    }

    /** ダウンロード済み(コンテンツ情報が保存されている)か */
    public boolean isDownloaded(String contentId) {
        return databaseManager.getContentsInfo(contentId) != null;
    }

    /**
     * The purchased sub contents listed in a purchase answer: "contents" holds objects with
     * content_id and content_name. Null for a missing or unreadable body or no such list.
     */
    public java.util.List<MGTaskManager.ConnectionNotifyListener.SubContent> parseSubContents(byte[] body) {
        if (body == null) {
            return null;
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject(new String(body, "UTF-8"));
            org.json.JSONArray contents = json.optJSONArray("contents");
            if (contents == null) {
                return null;
            }
            java.util.List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents = new java.util.ArrayList<>();
            for (int i = 0; i < contents.length(); i++) {
                org.json.JSONObject content = contents.getJSONObject(i);
                subContents.add(new MGTaskManager.ConnectionNotifyListener.SubContent(
                        content.getString("content_id"), content.optString("content_name", null)));
            }
            return subContents;
        } catch (java.io.UnsupportedEncodingException | org.json.JSONException e) {
            Log.e("PUBLIS", "MGDownloadManager:parseSubContents " + e);
            return null;
        }
    }
}
