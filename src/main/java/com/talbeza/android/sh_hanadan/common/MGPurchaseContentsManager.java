/*
 * Ties purchases, the online contents list and per-item downloads together. Billing results are
 * matched to purchases in flight, which buyContentsInfoMap holds by content id from registration
 * until a reply removes them. The contents list is refreshed by a staged, paged update that runs
 * as a chain of handler messages on the main looper, while list pages are written to the database
 * on a separate handler thread. checkContentsAndDownload decides per item whether it can open now
 * or must first fetch a license or files. initHandlerThreads must run before database updates or
 * by-cid requests, which otherwise fail at once; shared item state is guarded by the base class's
 * global read/write locks.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.collection.LruCache;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.connect.AcquiringExecutorThreadManager;
import com.talbeza.android.sh_hanadan.common.connect.GetLightContentsListExecutor;
import com.talbeza.android.sh_hanadan.common.connect.UserContentsListConnect;
import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;
import com.talbeza.android.sh_hanadan.inapp_billing.BillingManager;
import com.talbeza.android.sh_hanadan.inapp_billing.BillingPurchaseResult;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.store.StoreSubscriptionItem;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.viewer.ViewerStarter;
import com.talbeza.android.sh_hanadan.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MGPurchaseContentsManager extends MGContentsManager {

    public static final int DEFAULT_CODE = 0;
    /**
     * The constructor sets none of these collaborators. Each method assumes the ones it touches
     * are assigned; isIdle, for example, dereferences networkConnection, downloadManager and
     * syncManager without a null check.
     */
    public MGDownloadManager downloadManager;
    public MGAccountManager accountManager;
    public MGDatabaseManager databaseManager2;
    public BillingManager billingManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    public NetworkConnection networkConnection;
    /**
     * Created by initHandlerThreads on its own background thread. While it is null,
     * requestUpdateDb returns false, and the list update then ends with -7 and RESULT_OK_NOUPDATE.
     */
    public UpdateDbSubHandler updateDbHandler;
    /**
     * The single list update in progress, guarded by updateLock. updateContentsList sets it, and
     * the executor's finish or release clears it; while it is set, another updateContentsList call
     * only logs.
     */
    public UpdateContentsListExecutor updateContentsListExecutor;
    /**
     * Runs queued ListByCidExecutor runnables in turn on one background looper. While it is null,
     * every by-cid request answers -7 with "L04" synchronously.
     */
    public ListByCidSubHandler listByCidHandler;
    public volatile ContentsManagerContentsSyncResultListener contentsSyncResultListener;
    /**
     * Scratch folders for downloaded list JSON. initHandlerThreads and enqueueListByCidExecutor
     * delete them only when no list update or by-cid request could still be reading them.
     */
    public final String contentListJsonPath = SLIM.dataDir + "json_temp/content_list/";
    public final String listByCidJsonPath = SLIM.dataDir + "json_temp/list_by_cid/";
    /**
     * Guards updateContentsListExecutor and contentsListTasks. updateContentsList also hands this
     * object to each executor as its lock, so executor.lock and updateLock are one monitor, and
     * nesting the two never blocks against itself.
     */
    public final Object updateLock = new Object();
    /**
     * hasPendingWork counts the manager busy while either cover task is set, and cancelAllTasks
     * cancels both without interrupting them.
     */
    public AsyncTask<Void, Void, Void> coverLoadTask = null;
    public CoverRetreiveRegister coverRetrieveRegister = null;
    public volatile AsyncTask<Void, Void, Void> coverRetrieveTask = null;
    /**
     * Every method here that touches coverRetrieveRegister takes this lock before the register's
     * own monitor. Keep that order in new code so the two monitors are never taken the other way
     * round.
     */
    public final Object coverLock = new Object();
    /**
     * One entry per purchase in flight, keyed by content id. registerBuyContentsInfo keeps the
     * first entry for an id, and the billing observer removes entries on most results. The map's
     * size also decides whether a billing reply without a content id can be matched: only a size
     * of exactly one.
     */
    public final Map<String, BuyContentsInfo> buyContentsInfoMap = new ConcurrentHashMap<>();
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * created the manager. Sync results, alerts, waiting list tasks and the synchronous lookups
     * all go through it.
     */
    public final Handler mainHandler = new Handler();
    /**
     * The monitor of delayEvaluationMap also guards delayEvaluationPreDataMap. An id present in
     * delayEvaluationMap makes a PRE-mode check return false at once.
     */
    public final Map<String, String> delayEvaluationMap = new HashMap<>();
    public final Map<String, ContentCheckDelayEvaluationPreData> delayEvaluationPreDataMap = new HashMap<>();
    public final NotifySubscriptionInfoUpdatedHandler subscriptionInfoUpdatedHandler = new NotifySubscriptionInfoUpdatedHandler();
    public AcquiringExecutorThreadManager acquiringExecutorThreadManager = new AcquiringExecutorThreadManager();
    /**
     * Queued or running by-cid executors. When this list is empty, the by-cid JSON folder is free
     * to delete.
     */
    public final ArrayList<ListByCidExecutor> listByCidExecutors = new ArrayList<>();
    /**
     * getCurrentActivity and getRunningActivity pick from this list, skipping activities that are
     * finishing.
     */
    public final ArrayList<Activity> runningActivities = new ArrayList<>();
    public MainActivity mainActivity = null;
    public MGTaskManager.ConnectionNotifyListener connectionNotifyListener = null;
    /**
     * Set when a restore wants a contents-list sync while the list is updating.
     * runPendingRestoreTransactions later issues the sync and clears the flag, and
     * clearReceiveState also clears it.
     */
    public volatile boolean mRestoreTransactionsPending = false;
    /**
     * Ids whose subscription state is tracked, guarded by the list's own monitor.
     * registerItemObservers adds to it, and NotifySubscriptionInfoUpdatedHandler rebuilds it from
     * the store's subscription items.
     */
    public final List<String> subscriptionContentIds = new ArrayList<>();
    /**
     * startDownloadWithPurchase resets this to null each time a purchase download starts.
     */
    public List<String> pendingContentIds = null;
    public final List<Activity> activityList = new ArrayList<>();
    public volatile boolean isLocking = false;
    /** コンテンツを開く画面(ContentToDummyActivity)が前面にあるか */
    public volatile boolean contentIsVisible = false;
    public EndFunctionUtils endFunctionUtils = null;
    public CoinConsumptionDialog coinConsumptionDialog = null;
    public final ContentsManagerToolsForSync toolsForSync = new MGPurchaseContentsManager$20(this);

    public final Observer billingObserver = new Observer() {
        // Applies one billing result to the item it concerns and tells that purchase's listener.
        // The item is skipped with a log line when it is not cached, or when it already had its
        // reply, except for a refund, which is applied even then.
        public final void handleBillingResult(BILLING_RESULT resultCode,
                                              BillingPurchaseResult result,
                                              String contentsId,
                                              String purchaseToken) {
            String targetId;
            // A reply without a content id, other than a restore result, can only be matched when
            // exactly one purchase is registered. With zero or several purchases there is no way
            // to tell which one it belongs to, so the reply is dropped after the log line.
            if (contentsId == null && resultCode != BILLING_RESULT.RESULT_OK_RESTORE_TRANSACTION
                    && resultCode != BILLING_RESULT.RESULT_NG_RESTORE_TRANSACTION) {
                if (buyContentsInfoMap.size() != 1) {
                    Log.e("PUBLIS", "MGPurchaseContentsManager:## checkBillingResultAndDoCheckOrder size != 1 size=" + buyContentsInfoMap.size());
                    return;
                }
                targetId = buyContentsInfoMap.keySet().iterator().next();
            } else {
                targetId = contentsId;
            }
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(targetId);
            if (item != null) {
                boolean billingAlreadyReplyed;
                // The replied flag is read under the item's read lock. It is written through
                // setBillingAlreadyReplyed in the RESULT_OK branch.
                item.readLock.lock();
                try {
                    billingAlreadyReplyed = item.billingAlreadyReplyed;
                } finally {
                    item.readLock.unlock();
                }
                if (!billingAlreadyReplyed || resultCode == BILLING_RESULT.RESULT_REFUNDED) {
                    // The buy info is fetched before the entry is removed below, so its listener
                    // and options stay usable in every branch of the switch.
                    BuyContentsInfo buyContentsInfo = getBuyContentsInfo(MGPurchaseContentsManager.this, item.contentsId);
                    MGTaskManager.ConnectionNotifyListener listener = null;
                    if (buyContentsInfo != null) {
                        listener = buyContentsInfo.listener;
                    }
                    // DO_RESTORE, REFUNDED and IGNORE leave the entry in place; every other result
                    // ends the purchase and removes it. For example, an NG_RESTORE result removes
                    // the entry and then only logs in the default branch.
                    if (resultCode != BILLING_RESULT.RESULT_DO_RESTORE_TRANSACTION &&
                            resultCode != BILLING_RESULT.RESULT_REFUNDED &&
                            resultCode != BILLING_RESULT.RESULT_IGNORE) {
                        buyContentsInfoMap.remove(item.contentsId);
                    }
                    switch (resultCode) {
                        case RESULT_OK: {
                            // The item is marked as replied only when this device registered the
                            // purchase. A purchase seen without buy info just records the current
                            // date and the purchased status, and only if the item was not
                            // purchased yet.
                            if (buyContentsInfo != null) {
                                item.setBillingAlreadyReplyed(true);
                                OnCheckOrderNotifyListener checkOrderNotifyListener = buyContentsInfo.checkOrderNotifyListener;
                                // The check-order listener gets the first say. The download starts
                                // only when there is no listener or it returns false, so a
                                // listener that returns true takes over the next step itself.
                                if (checkOrderNotifyListener == null ||
                                        !checkOrderNotifyListener.onCheckOrder(0, OnCheckOrderNotifyListener.CheckOrderType.BILLING, null)) {
                                    downloadManager.enqueueDownloadSimple(item.contentsId, false, listener,
                                            new DownloadPlan(buyContentsInfo.downloadAfterPurchase, item.isFreeSubscription(),
                                                    buyContentsInfo.checkOrderRequired, false), true);
                                }
                            } else if (!item.isPurchasedFlag()) {
                                Date purchasedDate = new Date();
                                setContentPurchasedDate(item.contentsId, purchasedDate);
                                item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                            }

                            // The sub code is read as a price. A null or non-numeric code leaves
                            // 0.0: for example "480" gives 480.0, while "abc" gives 0.0 and prints
                            // a stack trace.
                            double price = 0.0;
                            if (item.getSubCode() != null) {
                                try {
                                    price = Double.parseDouble(item.getSubCode());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            // NORMAL is used unless the buy info carries a process other than
                            // NONE. A purchase without buy info is therefore tracked as NORMAL.
                            PurchaseProcess purchaseProcess = PurchaseProcess.NORMAL;
                            if (buyContentsInfo != null) {
                                PurchaseProcess process = buyContentsInfo.purchaseProcess;
                                if (process != null && process != PurchaseProcess.NONE) {
                                    purchaseProcess = process;
                                }
                            }
                            String currencyCode = null;
                            // A pages value of 0 sends "JPY" and a value of 1 sends "USD"; any
                            // other value sends a null currency. The parsed price goes into two
                            // argument slots with a quantity of 1.
                            if (item.getPages() == 0) {
                                currencyCode = "JPY";
                            } else if (item.getPages() == 1) {
                                currencyCode = "USD";
                            }
                            // 購買トランザクションのトラッキング
                            AnalyticsConfig.action.trackTransaction(
                                    item.contentsId,
                                    item.getTitle(),
                                    item.getContentsType().toString(),
                                    price,
                                    1,
                                    purchaseProcess.label,
                                    null,
                                    price,
                                    currencyCode
                            );
                            break;
                        }

                        case RESULT_OK_RESTORE_TRANSACTION:
                            // A restored purchase takes the item's last date as its purchase date,
                            // not the current time. The listener then hears -101, the same code a
                            // cancel gets.
                            if (!item.isPurchasedFlag()) {
                                setContentPurchasedDate(item.contentsId, item.getLastDate());
                                item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                            }
                            postCheckResult(MGPurchaseContentsManager.this, -101, item, null, listener);
                            break;

                        case RESULT_NG:
                        case RESULT_NG_WITH_MESSAGE:
                        case RESULT_CANCEL: {
                            // NG and NG_WITH_MESSAGE report -100, and CANCEL reports -101.
                            // postCheckResult also unmarks the item and clears its download error
                            // before telling the listener.
                            int errorCode = resultCode != BILLING_RESULT.RESULT_CANCEL ? -100 : -101;
                            postCheckResult(MGPurchaseContentsManager.this, errorCode, item, null, listener);
                            break;
                        }

                        case RESULT_REFUNDED:
                            // A purchased item for which hasStatusFlags(67) holds has its download
                            // cancelled first, and the REFUND action runs once nothing is left to
                            // wait for. Other purchased items go to refundItem at once. An item
                            // that is not purchased only has its download error reset.
                            if (item.isPurchasedFlag()) {
                                if (item.hasStatusFlags(67)) {
                                    runCancelDownloadingAction(ACTION_TYPE.REFUND,
                                            null,
                                            item,
                                            false,
                                            listener,
                                            false,
                                            false,
                                            false,
                                            PurchaseProcess.NONE
                                    );
                                } else {
                                    refundItem(item, listener);
                                }
                            } else {
                                item.resetDownloadError();
                            }
                            break;

                        // RESULT_IGNORE, which update() below sends, and
                        // RESULT_NG_RESTORE_TRANSACTION and RESULT_DO_RESTORE_TRANSACTION all end
                        // here with only a log line.
                        default:
                            Log.e("PUBLIS", "MGPurchaseContentsManager:checkBillingResultAndDoCheckOrder default checkedResult=" + resultCode);
                            break;
                    }
                    return;
                }
            }
            Log.e("PUBLIS", "MGPurchaseContentsManager:checkBillingResultAndDoCheckOrder item == null or isBillingAlreadyReplyed == true, cid="
                    + (item != null ? item.contentsId : null));
        }

        // Ends every purchase that was waiting on a restore and, once a restore has been recorded
        // as run, asks for a contents-list sync. Error codes 6 and 12 record that run the first
        // time either is seen, storing the string "true" in the preference.
        public final void handleRestoreTransactions(final int errorCode) {
            if ((errorCode == 6 || errorCode == 12)
                    && databaseManager2.getPreferences().getString("APPDATA_KEY_ALREADY_RUN_RESTORE_TRANSACTIONS", null) == null) {
                databaseManager2.savePreferenceString("APPDATA_KEY_ALREADY_RUN_RESTORE_TRANSACTIONS",
                        Boolean.TRUE.toString());
            }
            // Runs under the write lock that runWithWriteLock takes. Each marked item is unmarked
            // and its download error reset. Items with buy info tell their listener -100 for error
            // codes 107 and 113, or -101 for any other code, and lose their buy info; unmarked
            // items are left as they are.
            MGContentsManager.ContentsListOperationRunner contentsListOperationRunner = new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> list) {
                    for (MGOnlineContentsListItem item : list) {
                        boolean isLocked;
                        item.readLock.lock();
                        try {
                            isLocked = item.marked;
                        } finally {
                            item.readLock.unlock();
                        }
                        if (!isLocked) {
                            continue;
                        }
                        item.setMarked(false);
                        item.resetDownloadError();

                        BuyContentsInfo buyContentsInfo = getBuyContentsInfo(MGPurchaseContentsManager.this, item.contentsId);
                        if (buyContentsInfo == null) {
                            continue;
                        }
                        MGTaskManager.ConnectionNotifyListener listener = buyContentsInfo.listener;
                        if (listener != null) {
                            int error = -101;
                            if (errorCode == 107 || errorCode == 113) {
                                error = -100;
                            }
                            listener.onConnectionNotify(0, error, item.contentsId, null, null);
                        }
                        buyContentsInfoMap.remove(item.contentsId);
                    }
                    return 0;
                }
            };
            runWithWriteLock(contentsListOperationRunner);

            // Boolean.valueOf of a missing preference is false, so no sync is requested until a
            // restore has been recorded as run.
            if (!Boolean.valueOf(databaseManager2.getPreferences()
                    .getString("APPDATA_KEY_ALREADY_RUN_RESTORE_TRANSACTIONS", null))) {
                return;
            }
            // While a list update runs, the sync is deferred through mRestoreTransactionsPending.
            // The update's runPendingRestoreTransactions issues it later and clears the flag.
            if (!isContentsListUpdating()) {
                syncManager.requestSync(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM, true);
            } else {
                mRestoreTransactionsPending = true;
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            BillingPurchaseResult result = (BillingPurchaseResult) data;
            if (buyContentsInfoMap.size() == 1) {
                // Only the single purchase in progress can be the target of this reply
                String contentsId = buyContentsInfoMap.keySet().iterator().next();
                handleBillingResult(BILLING_RESULT.RESULT_IGNORE, result, contentsId, null);
            }
        }
    };

    public final MGTaskManager.ConnectionNotifyListener downloadNotifyListener = new MGPurchaseContentsManager$23(this);

    /**
     * True from the request of a contents-list table move (NetworkConnection) until the move
     * (MGPurchaseContentsManagerContentsTablesMoveTask) has finished; MainActivity lets purchases
     * through meanwhile.
     */
    public volatile boolean syncInProgress = false;
    /** The device id; PBApplication passes it as the first key. */
    public final String deviceId;

    /**
     * Only the device id is set here. Collaborator fields stay null until something assigns them,
     * and the handler threads do not exist until initHandlerThreads runs.
     */
    public MGPurchaseContentsManager(Context context, String defaultTagGroup, String acquisitionTypeStr) {
        super(context, defaultTagGroup, acquisitionTypeStr);
        this.deviceId = defaultTagGroup;
    }

    /**
     * License format 6 and later can be read while the rest of its files download (progressive
     * download); earlier formats wait for the whole download.
     */
    public static boolean isVersion6OrLater(int version) {
        return version >= 6;
    }

    /**
     * A full list update is needed while no list update has been recorded.
     */
    public boolean needsFullUpdate() {
        return !hasLastListUpdate();
    }

    /**
     * The online list is empty when no item is cached.
     */
    public boolean isOnlineListEmpty() {
        return getOnlineContentsCount() == 0;
    }

    /**
     * Starts a contents-list update for the given request type, unless one is running. The
     * network connection gets the reply.
     */
    public void updateContentsList(int requestType) {
        // The check and the creation happen in one hold of updateLock, so two callers cannot both
        // start an update. run() is then called outside the lock on the caller's thread, and it
        // only prepares state and sends stage 1 to the main looper.
        synchronized (updateLock) {
            if (updateContentsListExecutor != null) {
                Log.w("PUBLIS", "MGPurchaseContentsManager:updateContentsList already running. type=" + requestType);
                return;
            }
            // The network connection is the reply that gets the final result, and updateLock
            // becomes the executor's lock. requestType is only logged.
            updateContentsListExecutor = new UpdateContentsListExecutor(null, networkConnection, updateLock);
            updateContentsListExecutor.init(this, databaseManager2, fileManager, networkConnection, accountManager);
        }
        updateContentsListExecutor.run();
    }

    public void restartContentsListUpdate(int requestType) {
        // Goes through the same guard as updateContentsList, so a call while an update is running
        // only logs and does not restart anything.
        updateContentsList(requestType);
    }

    /**
     * A finished update keeps the new list: the saved copy is dropped and the snapshot rebuilt.
     */
    public void rebuildOnlineItemCache() {
        // Both maps and the cached list are cleared in one hold of the write lock. Readers under
        // the read lock therefore never see the saved copy gone while the filtered view is still
        // present.
        globalWriteLock.lock();
        try {
            itemCache.savedItems = null;
            itemCache.filteredItems = null;
            cachedItemList = null;
        } finally {
            globalWriteLock.unlock();
        }
    }

    public void onUpdateFinished() {
        rebuildOnlineItemCache();
    }

    /**
     * Tells observers how a contents-list update goes. Only an ended update counts as received:
     * updated when it succeeded, hasError when it failed, with its result code.
     */
    public void notifyUpdateState(boolean started, boolean restarted, boolean ended, boolean succeeded, int resultCode) {
        // The first flag passed on is ended && !succeeded and the second is ended && succeeded.
        // For example, a failed end sends true and false, while a start or a retry report sends
        // false for both. started and restarted are not forwarded.
        notifyContentsListReceived(ended && !succeeded, ended && succeeded, true, false, resultCode);
    }

    /**
     * Tells observers that the contents list changed.
     */
    public void notifyContentsChanged() {
        // The cached list is dropped first, so observers that read the list after this notice
        // build it from the current items.
        cachedItemList = null;
        notifyContentsListReceived(false, true, false, true, 0);
    }

    /**
     * Locks the given items until their list request has been answered.
     */
    public void markItemsLocked(List<String> contentIds) {
        // Ids without a cached item are skipped. The mark is later cleared by postCheckResult or
        // by a restore in handleRestoreTransactions.
        for (String contentId : contentIds) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
            if (item != null) {
                item.setMarked(true);
            }
        }
    }

    /**
     * Screens built from the contents list hold their updates while the list itself is being
     * updated.
     */
    public boolean isUpdateSuspended() {
        return isContentsListUpdating();
    }

    /**
     * Forgets what the last contents-list reception left pending (a deferred restore sync and a
     * table move in progress), for a list received afresh, e.g. after a sign-in.
     */
    public void clearReceiveState() {
        mRestoreTransactionsPending = false;
        syncInProgress = false;
    }

    /**
     * Brings the status of every cached item up to date with its license and files.
     */
    public void updateContentsState() {
        refreshLicenseStatus(true);
    }

    /**
     * Runnables that wait for the first load of the contents list; null once it has loaded.
     */
    public List<Runnable> contentsListTasks = new ArrayList<>();

    /**
     * Loads the downloaded contents and the stored contents list into the item cache on a
     * background thread, then posts the tasks that waited for it.
     */
    public void loadContentsList() {
        // Runs on a new minimum-priority thread. The order matters: downloaded contents are
        // reloaded and the items saved under the write lock before the stored list is refreshed,
        // then the saved copy is dropped, and only then are waiting tasks released.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                reloadDownloadedContents();
                globalWriteLock.lock();
                try {
                    itemCache.saveItems();
                } finally {
                    globalWriteLock.unlock();
                }
                refreshOnlineContentsList(true, false);
                rebuildOnlineItemCache();
                List<Runnable> tasks;
                // Swapping contentsListTasks to null under updateLock is the switch that
                // postContentsListTask reads. A task added before the swap is posted here, and a
                // task added after it is posted directly, so none is lost or posted twice.
                synchronized (updateLock) {
                    tasks = contentsListTasks;
                    contentsListTasks = null;
                }
                // Tasks are posted to mainHandler rather than run here, so they execute on its
                // looper after this thread has handed them over.
                for (Runnable task : tasks) {
                    mainHandler.post(task);
                }
                notifyContentsChanged();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Runs the task on the main thread once the contents list has been loaded.
     */
    public void postContentsListTask(Runnable task) {
        synchronized (updateLock) {
            if (contentsListTasks != null) {
                contentsListTasks.add(task);
                return;
            }
        }
        mainHandler.post(task);
    }

    /**
     * Starts a contents-list update when the manager is idle; the reply, if any, gets its result.
     */
    public void requestUpdate(GetConnectionReply reply) {
        // Each call starts a new minimum-priority thread. The runnable gets false and the reply,
        // and whether it starts an update is decided inside it.
        Thread thread = new Thread(new MGPurchaseContentsManagerContentsListRebuildRunnable(this, false, reply));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Deletes the content's stored license file ({cid}/license).
     */
    public void deleteLicenseFile(String contentId) {
        MGFileManager.delete(contentId + File.separatorChar + "license");
    }

    /**
     * Registers the contents info of a content whose info json has just been downloaded, then
     * refreshes the item's status from its files. The info json is kept for the caller to read.
     */
    public void updatePurchasedContents(String contentId) {
        // The contents info is registered from the downloaded info JSON before the item status is
        // refreshed, so the refresh sees the new info. An id that has no cached item is only
        // registered.
        MGContentsManager.registerContentsInfo(contentId, fileManager, databaseManager2, primaryKey, secondaryKey, false);
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item != null) {
            refreshItemStatus(item, false, true);
        }
    }

    /**
     * Re-reads the status of every cached item from its license and files.
     */
    public void refreshLicenseStatus(boolean isBackground) {
        // Each item in the list that getOnlineContentsList returns is refreshed independently,
        // with the same background flag.
        for (MGOnlineContentsListItem item : getOnlineContentsList()) {
            refreshItemStatus(item, false, isBackground);
        }
    }

    /**
     * Queues one database update on the UpdateDbSubHandler thread and returns true, or returns
     * false without queuing when initHandlerThreads has not created the handler yet. The request
     * is added to pendingRequests under the handler's monitor before the message is sent, so
     * handleMessage, which removes it under the same monitor, finds it there.
     */
    public static boolean requestUpdateDb(MGPurchaseContentsManager manager, String jsonPath, DbUpdatedListener listener,
                                          boolean isFullUpdate, FutureTask task, int page,
                                          MGContentsManager.ContentsItemType type, List contentIds) {
        UpdateDbSubHandler handler = manager.updateDbHandler;
        boolean requested;
        if (handler == null) {
            requested = false;
        } else {
            int defaultState = UpdateDbSubHandler.DEFAULT_STATE;
            UpdateDbSubHandler.RequestUpdateDbInfo info = handler.new RequestUpdateDbInfo(jsonPath, listener, isFullUpdate,
                    task, page, type, contentIds);
            synchronized (handler) {
                handler.pendingRequests.add(info);
            }
            requested = true;
            handler.sendMessage(Message.obtain(handler, 1, info));
        }
        return requested;
    }

    public static void notifyGetImageTask(MGPurchaseContentsManager manager,
                                          ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType type) {
        ObserverNotificationInfo.ObserverType observerType = ObserverNotificationInfo.ObserverType.GET_IMAGE_TASK_OBSERVER;
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.type = observerType;
        int ordinal = type.ordinal();
        // Only the first two notification types get a GetImageTaskInfo. Any other type logs an
        // error, and observers are still notified with the observer type set but no image info.
        if (ordinal != 0 && ordinal != 1) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:createInfo notification type invalid");
        } else {
            info.getImageTaskInfo = new ObserverNotificationInfo.GetImageTaskInfo(type);
        }
        // java.util.Observable ignores notifyObservers unless setChanged was called first, so the
        // two calls must stay together and in this order.
        manager.setChanged();
        manager.notifyObservers(info);
    }

    /**
     * Returns the head of the cover queue without removing it, or null when the queue is empty.
     * coverRetrieveRegister must already exist, because it is dereferenced under coverLock without
     * a null check.
     */
    public static MGOnlineContentsListItem peekCoverRetrieveItem(MGPurchaseContentsManager manager) {
        MGOnlineContentsListItem item;
        synchronized (manager.coverLock) {
            CoverRetreiveRegister register = manager.coverRetrieveRegister;
            synchronized (register) {
                if (register.items.isEmpty()) {
                    item = null;
                } else {
                    item = register.items.get(0);
                }
            }
        }
        return item;
    }

    /**
     * Pairs with peekCoverRetrieveItem: the item peeked earlier is removed by equality under the
     * same two monitors, in the same order.
     */
    public static void removeCoverRetrieveItem(MGPurchaseContentsManager manager, MGOnlineContentsListItem item) {
        synchronized (manager.coverLock) {
            CoverRetreiveRegister register = manager.coverRetrieveRegister;
            synchronized (register) {
                register.items.remove(item);
            }
        }
    }

    /**
     * Unmarks the item and clears its download error, then tells the listener synchronously on the
     * calling thread. With no item, the listener gets -1 and a null content id.
     */
    public static void postCheckResult(MGPurchaseContentsManager manager, int errorCode, MGOnlineContentsListItem item,
                                       MGLightContentsListItem lightItem, MGTaskManager.ConnectionNotifyListener listener) {
        if (item != null) {
            item.setMarked(false);
            item.resetDownloadError();
        }
        if (listener != null) {
            if (item == null) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:postProcessCheckResult item is null");
                listener.onConnectionNotify(0, -1, null, null, null);
            } else {
                listener.onConnectionNotify(0, errorCode, item.contentsId, lightItem, null);
            }
        }
    }

    /**
     * Prefers mainActivity, even if it is finishing. Only when it is null does the method fall
     * back to the first running activity that is not finishing, and it returns null when none is
     * left.
     */
    public static Activity getCurrentActivity(MGPurchaseContentsManager manager) {
        Activity activity = manager.mainActivity;
        if (activity == null) {
            Iterator<Activity> iterator = manager.runningActivities.iterator();
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                activity = iterator.next();
            } while (activity.isFinishing());
        }
        return activity;
    }

    /**
     * The manager is idle only when no connection is busy, no authentication runs, no list update
     * or executor exists, no purchase is in flight, no download runs, and neither the
     * user-depended nor the contents-list-item sync is running. Any one of these makes the result
     * false.
     */
    public static boolean isIdle(MGPurchaseContentsManager manager) {
        if (!MGConnectionManager.isBusy() && !manager.networkConnection.authInProgress
                && !manager.isContentsListUpdating() && !manager.hasBuyingContents() && !manager.downloadManager.isRunning()) {
            SyncManager syncManager = manager.syncManager;
            SyncConfig.SyncType type = SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND;
            if (!syncManager.isSyncing(type) && manager.updateContentsListExecutor == null && !manager.syncManager.isSyncing(type)
                    && !manager.syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null date counts as expired. A date equal to the current time or later is not expired: one
     * second ahead gives false, and one second past gives true.
     */
    public static boolean isExpired(MGPurchaseContentsManager manager, Date date) {
        boolean expired = true;
        if (date != null) {
            long currentTimeMillis = System.currentTimeMillis();
            if (new Date(currentTimeMillis).compareTo(date) <= 0) {
                expired = false;
            }
        }
        return expired;
    }

    /**
     * The result is delivered on mainHandler's looper, never on the calling thread.
     */
    public static void postSyncResult(MGPurchaseContentsManager manager, ContentsManagerContentsSyncResultListener.Result result,
                                      MGConnectionManager.MGResponse response) {
        manager.mainHandler.post(new MGPurchaseContentsManagerSyncResultDelivery(manager, result, response));
    }

    public static BuyContentsInfo getBuyContentsInfo(MGPurchaseContentsManager manager, String contentsId) {
        return manager.buyContentsInfoMap.get(contentsId);
    }

    /**
     * Uses the reverse preference of getCurrentActivity: the first running activity that is not
     * finishing wins, and mainActivity, which may be null, is the fallback.
     */
    public static Activity getRunningActivity(MGPurchaseContentsManager manager) {
        Iterator<Activity> iterator = manager.runningActivities.iterator();
        Activity activity;
        while (iterator.hasNext()) {
            activity = iterator.next();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        activity = manager.mainActivity;
        if (activity == null) {
            activity = null;
        }
        return activity;
    }

    /**
     * Each call starts a new minimum-priority thread that carries the retry count, the tag and the
     * listener to the checkout request.
     */
    public static void runCoinCheckoutsThread(MGPurchaseContentsManager publisManager, int retryCount, String contentsId,
                                              String tag, ConnectCoinCheckoutsListener connectCoinCheckoutsListener) {
        Thread thread = new Thread(new MGPurchaseContentsManagerCoinCheckoutRequest(publisManager, contentsId, tag,
                connectCoinCheckoutsListener, retryCount));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * True only when the item is not already purchased and downloaded, has no stored contents
     * info, enabled is set and the download service is not fetching it. Any one condition failing
     * blocks the start.
     */
    public final boolean canStartDownload(MGOnlineContentsListItem item, boolean enabled) {
        return !item.isPurchasedAndDownloaded() && databaseManager2.getContentsInfo(item.contentsId) == null && enabled
                && !downloadManager.isDownloadingInService(item.contentsId);
    }

    /**
     * Empties the stored contents list and resets the last-update stamp so that the next update is
     * a full one. In memory, only items that are purchased and downloaded and have a last date
     * survive.
     */
    public final boolean clearContentsList() {
        MGContentListDatabaseManager listDatabaseManager = databaseManager2.contentListDatabaseManager;
        // Both tables are emptied in one transaction under the list database's write lock, so no
        // reader sees one table cleared and the other still full. If a delete throws,
        // endTransaction rolls both back and the exception propagates past the unlock.
        listDatabaseManager.lockWrite();
        try {
            SQLiteDatabase database = listDatabaseManager.getWritableDatabase();
            database.beginTransaction();
            try {
                database.delete(listDatabaseManager.getReadableTableName(), null, null);
                database.delete(listDatabaseManager.getWritableTableName(), null, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            listDatabaseManager.unlockWrite();
        }
        MGConnectionManager.clearEtagStore();
        // This zero stamp makes hasLastListUpdate false, so needsFullUpdate is true for the next
        // update.
        databaseManager2.savePreferenceString("LIST_LASTUP", "00000000000000");
        OnlineContentsItemCache cache = MGContentsManager.itemCache;
        cache.totalItems.clear();
        cache.recentItems.evictAll();
        cache.latestContents.clear();
        // Items kept across the clear must have a last date and be purchased and downloaded. For
        // example, a downloaded purchase stays, while an item that was never bought is dropped.
        HashMap<String, MGOnlineContentsListItem> localItems = new HashMap<>();
        for (MGOnlineContentsListItem item : cache.firstContents.values()) {
            if (item.getLastDate() != null && item.isPurchasedAndDownloaded()) {
                localItems.put(item.contentsId, item);
            }
        }
        cache.firstContents.clear();
        cache.firstContents.putAll(localItems);
        return true;
    }

    /**
     * Empties DOWNLOAD_LIST under the base class writeLock and the acquired database, then clears
     * the in-memory downloaded set. The transaction is committed only when at least one row was
     * deleted; with an empty table or an SQLException it just ends, and a caught exception is
     * printed, not thrown. The method returns true in every case.
     */
    public final boolean clearDownloadList() {
        writeLock.lock();
        try {
            MGDatabaseManager manager = databaseManager2;
            manager.acquireDatabase();
            try {
                SQLiteDatabase database = manager.getWritableDatabase();
                database.beginTransaction();
                try {
                    if (database.delete("DOWNLOAD_LIST", null, null) > 0) {
                        database.setTransactionSuccessful();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
            } finally {
                manager.releaseDatabase();
            }
            downloadedContents.clear();
        } finally {
            writeLock.unlock();
        }
        return true;
    }

    public boolean isDelayEvaluationPending(String contentsId) {
        synchronized (delayEvaluationMap) {
            if (delayEvaluationMap.containsKey(contentsId)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns true at once for an unknown id. Otherwise it either deletes the contents now and
     * returns true, or defers to the listener and returns false.
     */
    public boolean deleteContents(final String contentsId, final DeleteDownloadContentsListener listener) {
        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (item == null) {
            return true;
        }

        // While hasStatusFlags(31) holds, nothing is deleted here. The download service is
        // cancelled, an observer waits for a status change of this id that clears those flags,
        // removes itself and posts onDeleted to mainHandler, and false tells the caller that the
        // answer comes through the listener.
        if (item.hasStatusFlags(31)) {
            // Wait until the running download has been released, then notify the deletion
            addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                    // Other notification types and other ids are ignored. A status change that
                    // still carries the flags keeps the observer registered for the next one.
                    if (!info.type.equals(ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER)) {
                        return;
                    }
                    if (!info.contentsStatusInfo.contentsId.equals(contentsId)) {
                        return;
                    }
                    if (item.hasStatusFlags(31)) {
                        return;
                    }
                    MGPurchaseContentsManager.this.deleteObserver(this);
                    MGPurchaseContentsManager.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDeleted();
                        }
                    });
                }
            });
            downloadManager.cancelDownloadService(contentsId, true);
            return false;
        }

        // pendingDelete is set for the span of the status reset and the file deletion, and cleared
        // after both.
        item.setPendingDelete(true);
        ReentrantReadWriteLock.WriteLock writeLock = MGContentsManager.globalWriteLock;
        writeLock.lock();
        try {
            // An item that is purchased, not free and without purchase info becomes
            // PURCHASED_AND_NODOWNLOADED; any other item becomes NOPURCHASED_NODOWNLOADED. A free
            // item therefore always ends up not purchased.
            item.setContentsStatus(item.isPurchasedFlag() && !item.isFree() && !MGContentsManager.hasPurchaseInfo(item.contentsId)
                    ? ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED
                    : ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
            // An item with purchase info is removed from the online list and the database, and
            // loses its purchase record, while the write lock is still held.
            if (MGContentsManager.hasPurchaseInfo(contentsId)) {
                removeOnlineContentsListItem(contentsId);
                databaseManager2.deleteContentsListItem(contentsId);
                item.setPurchaseRecord(null);
            }
        } finally {
            writeLock.unlock();
        }
        // Files are removed after the write lock is released. The listener is not called on this
        // path; the true return is the answer.
        deleteContents(contentsId, MGContentsManager.DeletionTarget.DELETE_ALL);
        item.setPendingDelete(false);

        return true;
    }

    /**
     * Runs the action that runCancelDownloadingAction chose, once nothing is left of the item's
     * download.
     */
    public final void executeActionType(ACTION_TYPE actionType, Context context,
                                        MGOnlineContentsListItem item, boolean isWifiOnly, MGTaskManager.ConnectionNotifyListener listener,
                                        boolean checkOrderEnabled, boolean showProgressDialog, boolean isDownloadAfterPurchase,
                                        PurchaseProcess purchaseProcess) {
        switch (actionType) {
            case SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING:
                // Progress, retry count and rank are reset and the old license file is deleted, so
                // the switch from the look-inside download starts the full contents from a clean
                // state.
                item.setProgress(0);
                item.setRetryCount(0);
                item.setRank(0);

                MGFileManager.delete(new StringBuilder(item.contentsId)
                        .append(File.separatorChar)
                        .append("license")
                        .toString());

                // Without a purchase, the item goes straight to CONTENTS_DOWNLOADING and a plain
                // download. With one, it waits in DOWNLOAD_NOTIFY_WAITING and goes through
                // startDownloadWithPurchase, which registers the buy info first.
                if (!isDownloadAfterPurchase) {
                    item.setContentsStatus(ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING);
                    downloadManager.enqueueDownloadSimple(item.contentsId, isWifiOnly, listener,
                            new DownloadPlan(checkOrderEnabled, item.isFreeSubscription(), showProgressDialog, true), false);
                } else {
                    item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
                    startDownloadWithPurchase(context, item, listener,
                            checkOrderEnabled, showProgressDialog, true, null,
                            purchaseProcess);
                }
                break;

            case DELETE_NON_PURCHASED_CONTENTS:
                // Only unpurchased items are deleted; a purchased item is left untouched.
                if (!item.isPurchasedFlag()) {
                    deleteContentsAsync(item.contentsId, true);
                }
                break;

            case REFUND:
                refundItem(item, listener);
                break;
        }
    }

    /**
     * Deletes the files asynchronously, clears the purchase date, marks the item not purchased,
     * and posts an alert with the title formatted into the refund message and -101 for the
     * listener. The alert runnable runs on mainHandler's thread.
     */
    public final void refundItem(MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener) {
        deleteContentsAsync(item.contentsId, true);

        setContentPurchasedDate(item.contentsId, null);
        item.setContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);

        String refundMsg = String.format(context.getString(com.talbeza.android.sh_hanadan.R.string.billing_message_refunded),
                item.getTitle());
        postNotification(refundMsg, -101, item, listener);
    }

    public final boolean isTempFileExisting(String cid) {
        // Checks tmp/{cid} through fileManager, using the platform's separator character.
        StringBuilder tarPath = new StringBuilder("tmp").append(File.separatorChar).append(cid);
        return fileManager.exists(tarPath.toString());
    }

    /**
     * Returns a cached item at once. Otherwise it posts a by-cid request to mainHandler and blocks
     * until the request's listener counts the latch down, then reads the cache again. It must not
     * be called on mainHandler's thread, where the posted request could never start and await
     * would block forever. The result is null when the reply brought no item or the wait was
     * interrupted.
     */
    public MGOnlineContentsListItem getOnlineItemSync(final String contentsId) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (item != null) {
            return item;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MGPurchaseContentsManager.this.requestContentsListByCid(contentsId, new MGTaskManager.GetContentsListConnectionListener() {
                    @Override
                    public void onContentsListReceived(int errorCode, String errorMessageKey) {
                        latch.countDown();
                    }
                }, false);
            }
        });
        try {
            latch.await();
            item = MGContentsManager.getOnlineItem(contentsId);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Uses the same blocking pattern as getOnlineItemSync, but always asks the server, even for
     * cached ids. The result keeps the order of contentIds, skips ids that still have no item, and
     * is empty after an interruption. The same rule about mainHandler's thread applies.
     */
    public ArrayList<MGOnlineContentsListItem> getOnlineItemsSync(final List<String> contentIds) {
        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MGPurchaseContentsManager.this.requestContentsListByCidList(contentIds, new MGTaskManager.GetContentsListConnectionListener() {
                    @Override
                    public void onContentsListReceived(int errorCode, String errorMessageKey) {
                        latch.countDown();
                    }
                }, false, true, true);
            }
        });
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<>();
        try {
            latch.await();
            for (String contentsId : contentIds) {
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return items;
    }

    public MGContentsManager.LightContentsList getLightContentsList(String category, List<String> contentIdList,
                                                                   String contentIdsParam, String sort, String tagGroup,
                                                                   int offset, int limit) {
        return getLightContentsList(category, contentIdList, contentIdsParam, sort, tagGroup, offset, limit, null, null, null);
    }

    /**
     * Fills a GetLightContentsListExecutor and lets acquiringExecutorThreadManager run it and
     * return its result. When contentIdsParam is set, contentIdList is not passed on.
     */
    public MGContentsManager.LightContentsList getLightContentsList(String category, List<String> contentIdList,
                                                                   String contentIdsParam, String sort, String tagGroup,
                                                                   int offset, int limit,
                                                                   LinkedHashMap<String, String> queryParams,
                                                                   Integer minValue, Integer maxValue) {
        GetLightContentsListExecutor executor = new GetLightContentsListExecutor(null);
        executor.contentsManager = this;
        executor.accountManager = accountManager;
        executor.order = tagGroup;
        executor.offset = offset;
        executor.limit = limit;
        executor.tags = category;
        if (contentIdsParam != null) {
            executor.serialName = contentIdsParam;
        } else if (contentIdList != null) {
            executor.authors = contentIdList;
        }
        executor.issueName = sort;
        executor.parameters = queryParams;
        executor.countLimit = minValue;
        executor.pageCount = maxValue;
        return acquiringExecutorThreadManager.getResultLightContentsList(executor);
    }

    /**
     * Delay evaluation applies only to an image-based item that waits for its download notice, is
     * not downloading and has no purchase in flight. checkContentsWithDelayEvaluation uses this to
     * choose PRE mode.
     */
    public boolean needsDelayEvaluation(MGOnlineContentsListItem item) {
        return item.isDownloadNotifyWaiting()
                && MGContentsManager.isImageBasedContent(item.contentsId)
                && !downloadManager.isDownloading(item.contentsId)
                && !buyContentsInfoMap.containsKey(item.contentsId);
    }

    /**
     * True while the executor runs, while its page is anything but -2, or while the item cache
     * holds a saved copy. The locks are taken in this order: global read lock, then updateLock,
     * then executor.lock, which for executors created by updateContentsList is the same monitor as
     * updateLock.
     */
    public boolean isContentsListUpdating() {
        ReentrantReadWriteLock.ReadLock readLock = MGContentsManager.globalReadLock;
        readLock.lock();
        try {
            synchronized (updateLock) {
                UpdateContentsListExecutor executor = this.updateContentsListExecutor;
                if (executor != null) {
                    boolean running;
                    synchronized (executor.lock) {
                        running = executor.isRunning;
                    }
                    // currentPage goes back to -2 only through resetState, so an update that has
                    // started a page counts as updating until it is finished or aborted, even
                    // between pages when isRunning is false.
                    if (running || this.updateContentsListExecutor.getCurrentPage() != -2) {
                        return true;
                    }
                }
                return MGContentsManager.itemCache.hasSavedItems();
            }
        } finally {
            readLock.unlock();
        }
    }

    public boolean hasLastListUpdate() {
        // A null stamp and the zero stamp written by clearContentsList count as no update, as does
        // an empty value.
        String lastUpdate = getLastListUpdate();
        return lastUpdate != null && !lastUpdate.equals("") && !lastUpdate.equals("00000000000000");
    }

    public boolean hasBuyingContents() {
        Map<String, BuyContentsInfo> map = buyContentsInfoMap;
        return map != null && !map.isEmpty();
    }

    /**
     * Busy when a list update runs, a by-cid request is queued, a delayed evaluation is pending or
     * a cover task is set. The checks run in that order, and the first hit returns true.
     */
    public boolean hasPendingWork() {
        if (isContentsListUpdating()) {
            return true;
        }
        if (!listByCidExecutors.isEmpty()) {
            return true;
        }
        if (hasDelayEvaluationData()) {
            return true;
        }
        return coverRetrieveTask != null || coverLoadTask != null;
    }

    public boolean hasDelayEvaluationData() {
        synchronized (delayEvaluationMap) {
            if (!delayEvaluationMap.isEmpty()) {
                return true;
            }
            return false;
        }
    }

    public void setContentIsVisible(boolean visible) {
        contentIsVisible = visible;
    }

    public boolean isSyncInProgress() {
        // Only a first or full sync counts. Once a last update is recorded, this stays false even
        // while an update runs.
        return needsFullUpdate() && (networkConnection.authInProgress || isContentsListUpdating());
    }

    /**
     * contentsId を含む list-by-cid 要求が待ち行列にあるか
     */
    public final boolean isRequestRunning(String contentsId) {
        // Iterates a snapshot of the queue, so adds and removals made during the scan do not
        // disturb it.
        for (ListByCidExecutor executor : new ArrayList<>(listByCidExecutors)) {
            if (executor.contentIds != null && executor.contentIds.contains(contentsId)) {
                return true;
            }
        }
        return false;
    }

    public final void enqueueListByCidExecutor(ListByCidExecutor executor) {
        // When the queue is empty, no request can be reading the by-cid JSON folder, so it is
        // deleted before the first new request. The executor is recorded before it is posted, so
        // isRequestRunning and hasPendingWork see it at once.
        if (listByCidExecutors.isEmpty()) {
            MGFileManager.delete(listByCidJsonPath);
        }
        listByCidExecutors.add(executor);
        listByCidHandler.post(executor);
    }

    /**
     * Gives up the running update. The saved item cache is merged back, a pending restart request
     * is taken and cleared, and the executor is reset to idle. Observers then hear of a failed end
     * with errorCode, and the executor's reply, if any, gets a response whose resultCode is the
     * string form of errorCode, with finished set to true.
     */
    public final void abortContentsListUpdate(int errorCode) {
        restoreSavedCache();
        boolean restartRequested;
        synchronized (updateLock) {
            UpdateContentsListExecutor executor = this.updateContentsListExecutor;
            restartRequested = false;
            if (executor != null) {
                boolean requested;
                synchronized (executor.lock) {
                    requested = executor.restartRequested;
                }
                if (requested) {
                    this.updateContentsListExecutor.setRestartRequested(false);
                    restartRequested = true;
                }
                this.updateContentsListExecutor.resetState();
            }
        }
        // The restart flag is passed in, but notifyUpdateState does not forward it to observers.
        notifyUpdateState(false, restartRequested, true, false, errorCode);
        synchronized (updateLock) {
            UpdateContentsListExecutor executor = this.updateContentsListExecutor;
            if (executor != null) {
                GetConnectionReply reply = executor.reply;
                if (reply != null) {
                    MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
                    response.resultCode = MGConnectionManager.errorCodeToString(errorCode);
                    reply.onReply(response, true);
                }
            }
        }
    }

    /**
     * Keeps the license's pending list in step with the item. Each info-JSON file of the license
     * is put at the head of pendingItems unless a pending item already has its name. The scan
     * stops at the first info-JSON file that is already pending. For example, an info-JSON file
     * missing from pending [p1, p2] turns the list into [info, p1, p2].
     */
    public final void syncLicenseFiles(MGOnlineContentsListItem item, MGContentsManager.MGLicense license) {
        if (license != null) {
            outer:
            for (int i = 0; i < license.fileItems.size(); i++) {
                MGContentsManager.MGDLFileItem fileItem = license.fileItems.get(i);
                new StringBuilder(license.contentId).append(File.separatorChar).append(fileItem.fileName);
                if (MGContentsManager.isInfoJson(fileItem.fileName)) {
                    // Put a required file at the head of the pending list unless it is already there
                    Iterator<MGContentsManager.MGDLFileItem> iterator = license.pendingItems.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            license.pendingItems.add(0, fileItem);
                            continue outer;
                        }
                    } while (!iterator.next().fileName.equals(fileItem.fileName));
                    break;
                }
            }
        }
        // Without a license, an item whose contents info is stored loses its download-list entry.
        if (databaseManager2.getContentsInfo(item.contentsId) != null && license == null) {
            databaseManager2.deleteDownloadList(item.contentsId);
        }
        // When hasStatusFlags(24) holds, every cached item's status is refreshed, not only this
        // item's.
        if (item.hasStatusFlags(24)) {
            refreshLicenseStatus(true);
        }
    }

    /**
     * Returns the cache to the copy saved before the update. The filtered view is rebuilt from
     * savedItems, each saved item is copied back onto its current item and put into that view, and
     * at the end both maps and the cached list are cleared. currentItems is totalItems and
     * savedItems is the saved copy, whose entries are removed as they are merged.
     */
    public void restoreSavedCache() {
        OnlineContentsItemCache cache = MGContentsManager.itemCache;
        new OnlineContentsItemCache.CacheOperator() {
            public void apply(Map<String, MGOnlineContentsListItem> currentItems, Map<String, MGOnlineContentsListItem> savedItems) {
                ReentrantReadWriteLock.WriteLock writeLock = MGContentsManager.globalWriteLock;
                writeLock.lock();
                try {
                    OnlineContentsItemCache cache = MGContentsManager.itemCache;
                    if (cache.savedItems == null) {
                        Log.e("PUBLIS",
                                "OnlineContentsItemCache:prepareTempCacheFromSavedList mSavedOnlineContentsItemList is null");
                    } else {
                        // The filtered view starts as a copy of the saved map, and its entries are
                        // replaced by the current items below. Without a saved copy, the view
                        // keeps its old value and only a log line is written.
                        cache.filteredItems = new HashMap<>(cache.savedItems);
                    }
                } finally {
                    writeLock.unlock();
                }
                // Merge the saved items back in batches of 60 so the write lock is released in between
                while (true) {
                    ReentrantReadWriteLock.WriteLock batchLock = MGContentsManager.globalWriteLock;
                    batchLock.lock();
                    try {
                        // With 150 saved items, the lock is taken three times to merge 60, 60 and
                        // 30 items, and released between batches. A fourth hold finds the map
                        // empty, clears the state and returns. continue releases the lock through
                        // finally before the next pass.
                        if (savedItems != null && !savedItems.isEmpty()) {
                            Iterator<MGOnlineContentsListItem> iterator = savedItems.values().iterator();
                            int count = 0;
                            while (iterator.hasNext()) {
                                int next = count + 1;
                                if (count >= 60) {
                                    break;
                                }
                                MGOnlineContentsListItem savedItem = iterator.next();
                                iterator.remove();
                                MGOnlineContentsListItem currentItem = currentItems.get(savedItem.contentsId);
                                if (currentItem != null) {
                                    OnlineContentsItemCache cache = MGContentsManager.itemCache;
                                    String contentsId = currentItem.contentsId;
                                    if (cache.filteredItems == null) {
                                        Log.e("PUBLIS",
                                                "OnlineContentsItemCache:putTempCacheItem mTempOnlineContentsItemList is null");
                                    } else {
                                        cache.filteredItems.put(contentsId, currentItem);
                                    }
                                    // A current item that is no longer purchased, while its saved
                                    // copy has hasStatusFlags(3), loses its files through the
                                    // delete action, unless a purchase is in flight for it. In
                                    // every branch, the saved state is then copied onto the
                                    // current item.
                                    if (!currentItem.purchased && savedItem.hasStatusFlags(3)) {
                                        if (buyContentsInfoMap.get(savedItem.contentsId) == null) {
                                            runCancelDownloadingAction(ACTION_TYPE.DELETE_NON_PURCHASED_CONTENTS,
                                                    null, savedItem, false, null, false, false, false,
                                                    PurchaseProcess.NONE);
                                            currentItem.copyFrom(savedItem);
                                        } else {
                                            currentItem.copyFrom(savedItem);
                                        }
                                    } else {
                                        currentItem.copyFrom(savedItem);
                                    }
                                }
                                count = next;
                            }
                            continue;
                        }
                        OnlineContentsItemCache cache = MGContentsManager.itemCache;
                        cache.filteredItems = null;
                        cache.savedItems = null;
                        MGContentsManager.cachedItemList = null;
                        return;
                    } finally {
                        batchLock.unlock();
                    }
                }
            }
        }.apply(cache.totalItems, cache.savedItems);
    }

    /**
     * Works like requestContentsListByCid for one id, but queues an AdvanceGetItemCIDExecutor with
     * its two request flags fixed to true, and can mark the item locked first. A null id answers
     * -2 with "400", and a missing handler answers -7 with "L04", both synchronously.
     */
    public void requestAdvanceGetContentsListByCid(String contentsId, MGTaskManager.GetContentsListConnectionListener listener,
                                                   boolean enableDeleteContent, boolean lockItems) {
        if (contentsId == null) {
            Log.e("PUBLIS",
                    "MGPurchaseContentsManager:requestAdvanceGetContentsListByCid error end. contentsId is null!!");
            listener.onContentsListReceived(-2, "400");
            return;
        }
        ArrayList<String> cidList = new ArrayList<>();
        List<String> requestList = cidList;
        cidList.add(contentsId);
        if (listByCidHandler == null) {
            Log.w("PUBLIS",
                    "MGPurchaseContentsManager:requestAdvanceGetContentsListByCid cancelled. application may be finished");
            listener.onContentsListReceived(-7, "L04");
        } else {
            if (cidList.size() > 200) {
                Log.w("PUBLIS",
                        "MGPurchaseContentsManager:requestAdvanceGetContentsListByCid size of content id list is too large. : "
                                + cidList.size() + ". So request only first " + 200 + " content");
                requestList = cidList.subList(0, 200);
            }
            if (lockItems) {
                markItemsLocked(requestList);
            }
            // The executor is given the manager, the account manager and the file manager before
            // it is queued, because it runs later on the by-cid handler thread.
            ListByCidExecutor executor = new AdvanceGetItemCIDExecutor(null, context, requestList, listener,
                    enableDeleteContent, true, true, listByCidJsonPath);
            executor.purchaseManager = this;
            executor.accountManager = accountManager;
            executor.fileManager = fileManager;
            enqueueListByCidExecutor(executor);
        }
    }

    public void requestContentsListByCid(String contentsId, MGTaskManager.GetContentsListConnectionListener listener,
                                         boolean enableDeleteContent) {
        // A null id answers -2 with "400" and returns before the debug window's id-fetch indicator
        // is set.
        if (contentsId == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:requestContentsListByCid error end. contentsId is null!!");
            listener.onContentsListReceived(-2, "400");
            return;
        }
        // The indicator is turned on here; the list method below turns it off again on its early
        // failures.
        DebugWindow.setIdAppointFetching(true);
        ArrayList<String> cidList = new ArrayList<>();
        cidList.add(contentsId);
        requestContentsListByCidList(cidList, listener, enableDeleteContent, true, true);
    }

    /**
     * A null list or a missing handler answers at once, with -2 and "400" or with -7 and "L04",
     * and turns the debug indicator off. Otherwise a TempItemCIDExecutor is queued. Unlike the
     * single-id methods, the listener may be null here.
     */
    public final void requestContentsListByCidList(List<String> contentIds, MGTaskManager.GetContentsListConnectionListener listener,
                                                   boolean enableDeleteContent, boolean isWifiOnly, boolean isForcedRequest) {
        if (contentIds == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:requestContentsListByCid error end. contentsIdList is null!!");
            if (listener != null) {
                listener.onContentsListReceived(-2, "400");
            }
            DebugWindow.setIdAppointFetching(false);
            return;
        }
        if (listByCidHandler == null) {
            Log.w("PUBLIS", "MGPurchaseContentsManager:requestContentsListByCid cancelled. application may be finished");
            if (listener != null) {
                listener.onContentsListReceived(-7, "L04");
            }
            DebugWindow.setIdAppointFetching(false);
            return;
        }
        ListByCidExecutor executor = new TempItemCIDExecutor(null, context, contentIds, listener, enableDeleteContent,
                isWifiOnly, isForcedRequest, listByCidJsonPath);
        executor.purchaseManager = this;
        executor.accountManager = accountManager;
        executor.fileManager = fileManager;
        enqueueListByCidExecutor(executor);
    }

    public final void postNotification(String message, int error,
                                       MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener) {
        // The alert runnable carries the message, the error code, the item and the listener, and
        // runs on mainHandler's thread.
        mainHandler.post(new MGPurchaseContentsManagerNotificationAlertRunnable(this, error, item, listener, message));
    }

    /**
     * Adds the observer, then removes from the caller's list every item whose id is already
     * tracked and tracks the rest. The passed list ends up holding only newly tracked items, and
     * an id repeated in it is kept once. A subscription refresh follows.
     */
    public void registerItemObservers(List<MGOnlineContentsListItem> items, Observer observer) {
        addObserver(observer);
        synchronized (subscriptionContentIds) {
            for (Iterator<MGOnlineContentsListItem> it = items.iterator(); it.hasNext(); ) {
                MGOnlineContentsListItem item = it.next();
                if (subscriptionContentIds.contains(item.contentsId)) {
                    it.remove();
                    continue;
                }
                subscriptionContentIds.add(item.contentsId);
            }
        }
        billingManager.refreshSubscriptions();
    }

    /**
     * Decides whether an item can be opened now. Returns true when its license and files are
     * complete, or when its contents info has expired and a fresh license download has been
     * queued. Returns false after starting whatever download is missing, or with no action at all
     * in PRE mode. The checks run in a fixed order, and each early return skips the later ones.
     */
    public final boolean checkContentsAndDownload(MGOnlineContentsListItem item,
                                                  boolean doNotDownload, boolean autoDownload,
                                                  MGTaskManager.ConnectionNotifyListener listener,
                                                  DownloadPlan downloadPlan,
                                                  boolean checkPub, MGContentsManager.MGLicense license,
                                                  DelayEvaluationMode delayEvaluationMode,
                                                  boolean allowNewLicense) {
        DelayEvaluationMode preMode;
        synchronized (delayEvaluationMap) {
            preMode = DelayEvaluationMode.DELAY_EVALUATION_PRE;
            // In PRE mode, an id that already waits in delayEvaluationMap is not checked a second
            // time.
            if (delayEvaluationMode == preMode && delayEvaluationMap.containsKey(item.contentsId)) {
                return false;
            }
        }
        if (checkPub && item.isDownloadingLookinside()) {
            // Trying to read contents that's downloading as lookinside.
            boolean isWifiOnly = downloadPlan.startDownload;
            boolean checkOrderEnabled = downloadPlan.liMode;
            PurchaseProcess process = PurchaseProcess.NONE;
            // The look-inside download is cancelled, and the switch action then continues the item
            // as a full download. The check itself returns false.
            runCancelDownloadingAction(ACTION_TYPE.SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING,
                    null,
                    item,
                    autoDownload,
                    listener,
                    isWifiOnly,
                    checkOrderEnabled,
                    false,
                    process
            );
            return false;
        }

        ContentsInfo info = databaseManager2.getContentsInfo(item.contentsId);
        boolean useSavedVersion = true;
        MGContentsManager.MGLicense loadedLicense;
        if (license != null) {
            loadedLicense = license;
        } else {
            // Without flags 280, the license loads with SORT_MINIMAL; with them, it loads with
            // SORT_FULL. A license passed in by the caller is used as it is.
            boolean needAuthLicense = !item.hasStatusFlags(280);
            loadedLicense = loadLicense(item.contentsId, needAuthLicense ?
                    MGContentsManager.LoadLicenseSortMode.SORT_MINIMAL :
                    MGContentsManager.LoadLicenseSortMode.SORT_FULL);
        }
        if (loadedLicense == null) {
            Semaphore semaphore = MGFileManager.storageSemaphore;
            // The external storage state is read under the file manager's storage semaphore, which
            // is acquired without interruption and released in finally.
            semaphore.acquireUninterruptibly();
            boolean externalStorageAccessible;
            try {
                externalStorageAccessible = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            } finally {
                semaphore.release();
            }
            // A missing license starts a download only when storage is mounted, downloading is
            // allowed and no download of the item is running. In every case the method returns
            // false.
            if (externalStorageAccessible && !doNotDownload && !downloadManager.isDownloading(item.contentsId)) {
                if (item.isAvailable()) {
                    item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
                }
                syncLicenseFiles(item, null);
                // The stored version is passed on only when contents info exists and is not a
                // look-inside whose version differs from the item's. For example, look-inside info
                // at version 2 for an item at version 3 downloads without a saved version.
                if (info == null || info.isLookInside && !info.version.equals(item.getVersion())) {
                    useSavedVersion = false;
                }
                downloadManager.enqueueDownload(item.contentsId, autoDownload, listener, downloadPlan,
                        false, useSavedVersion, useSavedVersion ? info.version : null);
            }
            return false;
        }
        if (downloadManager.isDownloadingInService(item.contentsId) && item.hasStatusFlags(27)) {
            // Do not update contents files as it conflicts with service download task.
            loadedLicense.pendingItems.clear();
            downloadManager.enqueueLicenseDownload(loadedLicense, 2, false, listener,
                    new DownloadPlan(downloadPlan.startDownload, downloadPlan.freeSubscription, downloadPlan.liMode, true));
            return false;
        }
        if (downloadManager.isDownloading(item.contentsId)) {
            return false;
        }
        // PRE and FULL modes without stored info fall back to the contents info files on disk and
        // take their first entry.
        if (info == null && (preMode == delayEvaluationMode || DelayEvaluationMode.DELAY_EVALUATION_FULL == delayEvaluationMode)) {
            ArrayList<ContentsInfo> datas = MGContentsManager.readContentsInfo(item.contentsId, fileManager);
            if (datas != null && !datas.isEmpty()) {
                info = datas.get(0);
            }
        }
        if (info == null) {
            syncLicenseFiles(item, null);
            downloadManager.enqueueDownloadSimple(item.contentsId, autoDownload, listener, downloadPlan, false);
            return false;
        }
        // Look-inside info on an item whose status is none of the three look-inside states leads
        // to a plain download of the whole item.
        if (info.isLookInside && item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean matches(MGOnlineContentsListItem item) {
                return item.getStatus() != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                        && item.getStatus() != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED
                        && item.getStatus() != ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
            }
        })) {
            syncLicenseFiles(item, null);
            downloadManager.enqueueDownloadSimple(item.contentsId, autoDownload, listener, downloadPlan, false);
            return false;
        }
        // This check is skipped when downloading is off or new licenses are not allowed; in that
        // case an older license still passes.
        if (!doNotDownload && allowNewLicense
                && MGContentsManager.isOlderVersion(MGContentsManager.formatVersion(loadedLicense.version, null), item.getVersion())) {
            // The saved license is older than the online version
            syncLicenseFiles(item, null);
            downloadManager.enqueueDownloadSimple(item.contentsId, autoDownload, listener, downloadPlan, false);
            return false;
        }
        // How completeness is judged depends on the input. A license passed in by the caller is
        // complete when it has no pending items. Wi-Fi-only in PRE mode checks every license file.
        // Other Wi-Fi-only calls check files and count them. All other calls verify through
        // fileManager.
        boolean licenseFullyDownloaded;
        if (license != null) {
            licenseFullyDownloaded = loadedLicense.pendingItems.size() == 0;
        } else {
            boolean isWifiOnly = downloadPlan.startDownload;
            if (isWifiOnly && preMode == delayEvaluationMode) {
                licenseFullyDownloaded = MGContentsManager.verifyAllLicenseFiles(loadedLicense, info, fileManager, false, true);
            } else if (isWifiOnly) {
                licenseFullyDownloaded = MGContentsManager.isDownloadComplete(loadedLicense, info, fileManager, false);
            } else {
                licenseFullyDownloaded = verifyDownloadedFiles(loadedLicense, fileManager);
            }
        }
        // In PRE mode, an incomplete download returns false with no status change and no download,
        // so the check can be made again later.
        if (!licenseFullyDownloaded && preMode == delayEvaluationMode) {
            return false;
        }
        // Otherwise the branches below move the item into a waiting or progressive downloading
        // state, the pending list is synced, and the license's remaining files are queued with
        // type 2. With doNotDownload set, the method only returns false.
        if (!licenseFullyDownloaded) {
            if (!doNotDownload) {
                int missingCount;
                synchronized (loadedLicense) {
                    int count = loadedLicense.missingCount;
                    missingCount = count == -1 ? 0 : count;
                }
                if (isVersion6OrLater(missingCount)) {
                    if (item.isLookinsideDownloaded()) {
                        item.setContentsStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
                    } else if (!item.isAvailable()) {
                        item.setContentsStatus(ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING);
                    }
                } else if (item.isLookinsideDownloaded()) {
                    item.setContentsStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING);
                } else if (item.isAvailable()) {
                    item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
                }
                syncLicenseFiles(item, loadedLicense);
                downloadManager.enqueueLicenseDownload(loadedLicense, 2, false, listener, downloadPlan);
            }
            return false;
        }
        // Expired contents info is relicensed with type 4. The listener shows the download-failed
        // alert for any error other than 0, 3 and -7, and returns true in every case. The method
        // returns true, the same as for complete contents.
        if (info.isExpired) {
            syncLicenseFiles(item, loadedLicense);
            downloadManager.enqueueLicenseDownload(loadedLicense, 4, true, new MGTaskManager.ConnectionNotifyListener() {
                @Override
                public boolean onConnectionNotify(int action, int errorCode, String contentsId, MGLightContentsListItem lightItem,
                                                  List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
                    if (errorCode != 0 && 3 != errorCode && -7 != errorCode) {
                        Context context = MGPurchaseContentsManager.this.context;
                        MGDialogManager.showSingleBtnAlertDialog(context,
                                context.getString(com.talbeza.android.sh_hanadan.R.string.MGV_DLG_MSG_DOWNLOADFAILED_DAILYCONTENT),
                                MGPurchaseContentsManager.this.context.getString(com.talbeza.android.sh_hanadan.R.string.MGV_DLG_LABEL_OK),
                                null);
                    }
                    return true;
                }
            }, downloadPlan);
            return true;
        }
        int ordinal = item.getStatus().ordinal();
        // For statuses outside ordinals 5, 6, 7 and 11, the stored info loses its look-inside
        // marks, with the start and end pages set to -1, so the isLookInside checks above no
        // longer apply to it.
        if (!(ordinal == 5 || ordinal == 6 || ordinal == 7 || ordinal == 11)) {
            ContentsInfo newInfo = databaseManager2.getContentsInfo(item.contentsId);
            if (newInfo != null) {
                newInfo.isLookInside = false;
                newInfo.lookInsideStartPage = -1;
                newInfo.lookInsideEndPage = -1;
                databaseManager2.saveContentsInfo(newInfo);
            }
        }
        return true;
    }

    public boolean checkContentsWithDelayEvaluation(MGOnlineContentsListItem item,
                                                    boolean doNotDownload, boolean autoDownload,
                                                    MGTaskManager.ConnectionNotifyListener listener,
                                                    DownloadPlan downloadPlan,
                                                    boolean checkPub, MGContentsManager.MGLicense loadedLicense,
                                                    boolean allowNewLicense) {
        DelayEvaluationMode delayEvaluationMode = DelayEvaluationMode.NONE;
        // PRE mode is chosen when needsDelayEvaluation holds, and NONE otherwise; FULL is never
        // chosen here.
        if (needsDelayEvaluation(item)) {
            delayEvaluationMode = DelayEvaluationMode.DELAY_EVALUATION_PRE;
        }
        boolean res = checkContentsAndDownload(
                item,
                doNotDownload,
                autoDownload,
                listener,
                downloadPlan,
                checkPub,
                loadedLicense,
                delayEvaluationMode,
                allowNewLicense);
        return res;
    }

    public void updatePurchaseDate(MGOnlineContentsListItem item, Date purchasedDate) {
        setContentPurchasedDate(item.contentsId, purchasedDate);
        // 呼び出し元はどれもレンタルで読むコンテンツ: その開始日時を購入記録とする
        item.setPurchaseRecord(purchasedDate);
        // Only items waiting for a download notice or not purchased change status. A finished
        // download moves to CONTENTS_PROGRESSIVE_DOWNLOADING, anything else moves to
        // PURCHASED_AND_NODOWNLOADED, and all other statuses keep their value.
        if (item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean matches(MGOnlineContentsListItem item) {
                ContentsListStatus.ContentsStatus status = item.getStatus();
                return status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
                        status == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED;
            }
        })) {
            LruCache<String, ViewerConfig.ViewerType> viewerTypeCache = ViewerStarter.viewerTypeCache;
            if (downloadManager.isDownloaded(item.contentsId)) {
                item.setContentsStatus(ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING);
            } else {
                item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
            }
        }
    }

    public void initHandlerThreads() {
        // Each handler thread is created only when its field is null, at background priority, so
        // calling this again reuses the threads that already exist.
        if (updateDbHandler == null) {
            HandlerThread handlerThread = new HandlerThread("UpdateDbSubHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.setPriority(Thread.MIN_PRIORITY);
            handlerThread.start();
            updateDbHandler = new UpdateDbSubHandler(handlerThread.getLooper());
        }
        if (listByCidHandler == null) {
            HandlerThread handlerThread = new HandlerThread("ListByCidSubHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.setPriority(Thread.MIN_PRIORITY);
            handlerThread.start();
            listByCidHandler = new ListByCidSubHandler(handlerThread.getLooper());
        }

        // Temp JSON folders are deleted only when no list update or by-cid request is in progress,
        // so leftovers from an earlier run go away without removing files that are in use.
        if (!isContentsListUpdating()) {
            MGFileManager.delete(contentListJsonPath);
        }

        if (listByCidExecutors.isEmpty()) {
            MGFileManager.delete(listByCidJsonPath);
        }
    }

    public final void startDownloadWithPurchase(Context context, MGOnlineContentsListItem item,
                                                MGTaskManager.ConnectionNotifyListener listener,
                                                boolean downloadOnPurchase, boolean checkOrderEnabled,
                                                boolean showProgressDialog,
                                                OnCheckOrderNotifyListener onCheckOrderNotifyListener,
                                                PurchaseProcess purchaseProcess) {
        // Clears pendingContentIds, then registers the purchase; an earlier registration for the
        // same id wins.
        pendingContentIds = null;
        registerBuyContentsInfo(context, item.contentsId, listener, downloadOnPurchase, checkOrderEnabled,
                showProgressDialog, onCheckOrderNotifyListener, purchaseProcess);
        // An item that is already purchased and downloaded reports to the caller's listener; any
        // other item reports to downloadNotifyListener. Both downloads use a plan built from the
        // same flags.
        if (item.isPurchasedAndDownloaded()) {
            downloadManager.enqueueDownloadSimple(item.contentsId, false, listener,
                    new DownloadPlan(downloadOnPurchase, item.isFreeSubscription(), checkOrderEnabled, false), true);
        } else {
            downloadManager.enqueueDownloadSimple(item.contentsId, false, downloadNotifyListener,
                    new DownloadPlan(downloadOnPurchase, item.isFreeSubscription(), checkOrderEnabled, false), true);
        }
    }

    public void startCoverRetrieval(boolean tempLoad) {
        ArrayList<MGOnlineContentsListItem> contentsList = new ArrayList<>();
        List<MGOnlineContentsListItem> items = contentsList;
        runWithReadLock(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> itemList) {
                return 0;
            }
        });
        // Items that need a cover are added to the register under coverLock and the register's own
        // monitor. The register is created on first need, with the list size as its capacity.
        synchronized (coverLock) {
            boolean startCoverLoad = false;
            for (MGOnlineContentsListItem item : contentsList) {
                Map<String, MGDatabaseManager.TimeStamps> coverTimeStamps = CoverUtils.getTimeStamps(databaseManager2);
                // Skip items whose cover already exists and is not older than the database entry
                if (isTempFileExisting(item.contentsId) && !CoverUtils.isCoverStale(item.contentsId, coverTimeStamps)) {
                    continue;
                }
                if (coverRetrieveRegister == null) {
                    coverRetrieveRegister = new CoverRetreiveRegister(contentsList.size());
                }
                synchronized (coverLock) {
                    CoverRetreiveRegister register = coverRetrieveRegister;
                    synchronized (register) {
                        register.items.add(item);
                    }
                    startCoverLoad = true;
                }
            }
            if (startCoverLoad) {
                // With tempLoad, the register gets a listener that starts the preview render task
                // and stores it in coverLoadTask once covers are loaded.
                if (tempLoad) {
                    CoverRetreiveRegister register = coverRetrieveRegister;
                    coverLoadedListener loadedListener = new coverLoadedListener() {
                        @Override
                        public void onCoverLoaded() {
                            MGPurchaseContentsManager manager = MGPurchaseContentsManager.this;
                            int defaultCode = MGPurchaseContentsManager.DEFAULT_CODE;
                            (manager.coverLoadTask = new MGPurchaseContentsManagerPreviewRenderTask(manager)).execute();
                        }
                    };
                    synchronized (register) {
                        register.loadedListener = loadedListener;
                    }
                }
                // The retrieve task is created on mainHandler's thread and only when none is set,
                // so repeated calls share one running task.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MGPurchaseContentsManager.this.coverRetrieveTask == null) {
                            MGPurchaseContentsManager manager = MGPurchaseContentsManager.this;
                            manager.coverRetrieveTask = new MGPurchaseContentsManagerCoverRetrieveTask(manager);
                            manager.coverRetrieveTask.execute();
                        }
                    }
                });
            }
        }
    }

    public final void registerBuyContentsInfo(Context context, String contentsId, MGTaskManager.ConnectionNotifyListener listener,
                                              boolean downloadAfterPurchase, boolean checkOrderRequired, boolean forceDownload,
                                              OnCheckOrderNotifyListener checkOrderNotifyListener, PurchaseProcess purchaseProcess) {
        // A second registration for the same id is ignored, keeping the first listener and options
        // until the billing reply removes the entry.
        if (buyContentsInfoMap.containsKey(contentsId)) {
            return;
        }
        buyContentsInfoMap.put(contentsId, new BuyContentsInfo(context, listener, downloadAfterPurchase, checkOrderRequired,
                forceDownload, checkOrderNotifyListener, purchaseProcess));
    }

    public void startPurchaseDownload(Context context, MGOnlineContentsListItem item,
                                      MGTaskManager.ConnectionNotifyListener listener,
                                      boolean downloadOnPurchase, boolean checkOrderEnabled,
                                      boolean showProgressDialog,
                                      OnCheckOrderNotifyListener onCheckOrderNotifyListener,
                                      PurchaseProcess purchaseProcess) {
        // Status ordinals 5 and 6 first cancel the running download through the switch action,
        // with isDownloadAfterPurchase set to true so that the purchase follows. Ordinal 7 is
        // moved to DOWNLOAD_NOTIFY_WAITING before the purchase, and every other status goes
        // straight to startDownloadWithPurchase.
        int ordinal = item.getStatus().ordinal();
        if (ordinal != 5 && ordinal != 6) {
            if (ordinal == 7) {
                item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
            }
            startDownloadWithPurchase(context, item, listener, downloadOnPurchase,
                    checkOrderEnabled, showProgressDialog, onCheckOrderNotifyListener,
                    purchaseProcess);
            return;
        }
        runCancelDownloadingAction(ACTION_TYPE.SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING,
                context,
                item,
                false,
                listener,
                downloadOnPurchase,
                checkOrderEnabled,
                true,
                purchaseProcess
        );
    }

    /**
     * Clears deferred check data but leaves delayEvaluationMap itself as it is, cancels both cover
     * tasks without interrupting, cancels the list update with its request task interrupted, and
     * cancels queued by-cid executors. Nothing is waited for.
     */
    public void cancelAllTasks() {
        synchronized (delayEvaluationMap) {
            delayEvaluationPreDataMap.clear();
        }
        AsyncTask<Void, Void, Void> task = coverLoadTask;
        if (task != null) {
            task.cancel(false);
        }
        if (coverRetrieveTask != null) {
            coverRetrieveTask.cancel(false);
        }
        synchronized (updateLock) {
            UpdateContentsListExecutor executor = this.updateContentsListExecutor;
            if (executor != null) {
                UpdateContentsListExecutor.cancelAll(executor);
            }
        }
        ListByCidSubHandler handler = this.listByCidHandler;
        if (handler != null) {
            handler.cancelExecutors();
        }
    }

    /**
     * Cancels the item's download and runs actionType once nothing is left of it, all while
     * holding the manager's monitor. The helper's observer is registered before the cancel, so a
     * status change reported during the cancel reaches it. If the observer is not removed below,
     * it stays registered and the item stays pending.
     */
    public final void runCancelDownloadingAction(ACTION_TYPE actionType, Context context, MGOnlineContentsListItem item,
                                                 boolean isWifiOnly, MGTaskManager.ConnectionNotifyListener listener,
                                                 boolean checkOrderEnabled, boolean showProgressDialog,
                                                 boolean isDownloadAfterPurchase, PurchaseProcess purchaseProcess) {
        synchronized (this) {
            MGPurchaseContentsManagerCancelDownloading downloading = new MGPurchaseContentsManagerCancelDownloading(this,
                    item, actionType, context, isWifiOnly, listener, checkOrderEnabled, showProgressDialog,
                    isDownloadAfterPurchase, purchaseProcess);
            addObserver(downloading.observer);
            item.setPending(true);
            boolean cancelled = downloadManager.cancelDownload(item.contentsId);
            if (cancelled) {
                // A successful cancel resets progress, retry count, rank and download error, as
                // the switch action would.
                item.setProgress(0);
                item.setRetryCount(0);
                item.setRank(0);
                item.resetDownloadError();
            }
            // Either a successful cancel or hasStatusFlags(800) lets executeActionType run right
            // here on the calling thread, after the helper is marked cancelled and its observer
            // removed.
            if (cancelled || item.hasStatusFlags(800)) {
                // Nothing left to wait for, so run the action right away
                downloading.cancelled = true;
                deleteObserver(downloading.observer);
                executeActionType(actionType, context, item, isWifiOnly, listener, checkOrderEnabled, showProgressDialog,
                        isDownloadAfterPurchase, purchaseProcess);
            }
        }
    }

    /**
     * An unknown item is not ready. An item under delay evaluation gets the full file check while
     * the license's monitor is held, and any other item gets isLicenseFilesReady.
     */
    public boolean checkLicenseDelayEvaluation(MGContentsManager.MGLicense mgLicense, ContentsInfo info, MGFileManager fileManager) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(mgLicense.contentId);
        if (item == null) {
            return false;
        }
        if (needsDelayEvaluation(item)) {
            synchronized (mgLicense) {
                return MGContentsManager.verifyAllLicenseFiles(mgLicense, null, fileManager, false, false);
            }
        }
        return MGContentsManager.isLicenseFilesReady(mgLicense, null, fileManager);
    }

    public static class CheckLatestSubContentsResult {}

    public interface OnCheckLatestSubContentsListener {}

    public class ListByCidSubHandler extends Handler {

        public ListByCidSubHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each queued runnable is removed from the looper and cancelled. Executors that had not
         * started and were not already stopping are flagged and their listener gets -7 with "L04";
         * started ones are only cancelled. The list itself is not emptied here.
         */
        public void cancelExecutors() {
            for (ListByCidExecutor executor : MGPurchaseContentsManager.this.listByCidExecutors) {
                removeCallbacks(executor);
                executor.cancel(true);
                synchronized (executor) {
                    if (executor.started || executor.stopRequested) {
                        continue;
                    }
                    executor.stopRequested = true;
                }
                executor.notifyResult(executor.listener, -7, "L04");
            }
        }
    }

    /**
     * One contents-list update. It extends FutureTask only for its cancel state: the wrapped
     * runnable does nothing and run() is overridden to start the first stage, so isCancelled is
     * the flag every stage checks. The page, the total pages, the running flag and the restart
     * flag are read and written under lock.
     */
    public class UpdateContentsListExecutor extends FutureTask<Void> {
        public static final int INITIAL_STATE = 0;
        public MGPurchaseContentsManager contentsManager;
        public MGDatabaseManager databaseManager;
        public MGFileManager fileManager;
        public NetworkConnection networkConnection;
        public MGAccountManager accountManager;
        /**
         * -2 means idle. run() and the stage-2 completion set the page to 1, requestNextPage
         * advances it, and resetState puts it back to -2.
         */
        public int currentPage = -2;
        /**
         * The stamp sent with this update; run() sets it before stage 1.
         */
        public volatile String lastUpdate = "00000000000000";
        public AsyncTask<Void, Void, MGConnectionManager.MGResponse> requestTask = null;
        public boolean restartRequested = false;
        /**
         * -1 means unknown. getUserDependedIds returns an empty list until totalPages is at least
         * the page asked for.
         */
        public int totalPages = -1;
        public boolean isRunning = false;
        /**
         * Set to 1000 at each start. handleError then walks it up to 2000 and then between 3000
         * and 2000: 1000, 2000, 3000, 2000, 3000.
         */
        public volatile int retryDelay = 1000;
        /**
         * -1 once finished and 0 after run() starts. handleError retries while the count is below
         * 5, so a step is repeated at most five times.
         */
        public volatile int retryCount = -1;
        /**
         * True from run() until the stage-2 completion clears it. finishUpdate reads it to tell
         * the two list stages apart.
         */
        public volatile boolean userDependedUpdating = false;
        /** When the owned list of this update was asked for (System.currentTimeMillis). */
        public volatile long userDependedRequestedAt = Long.MAX_VALUE;
        /**
         * Bound to the main looper, so every stage message, every state post and the final reply
         * run on the main thread.
         */
        public final UpdateContentsListExecutorHandler executorHandler = new UpdateContentsListExecutorHandler(Looper.getMainLooper());
        /**
         * Etags in insertion order. Stage 4 saves them to preferences after the table switch and
         * then clears the map.
         */
        public final Map<String, String> etagMap = new LinkedHashMap<>();
        public volatile boolean finished = false;
        /**
         * Database updates requested but not yet reported back, guarded by lock. updateDb raises
         * the count and decrementUpdateDbCount lowers it, throwing below zero. A failing
         * finishWithResult waits while the count is not zero.
         */
        public int pendingDbUpdateCount = 0;
        /**
         * Keeps insertion order, which decides the ids each page of getUserDependedIds takes.
         */
        public final Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> userDependedItems = new LinkedHashMap<>();
        public final Map<String, MGOnlineContentsListItem> pendingItems = new HashMap<>();
        public final Object userDependedLock = new Object();
        public final Object pendingItemsLock = new Object();
        /**
         * Set when stage 5 starts the bookshelf sync. While it is set, a later stage-5 message
         * only logs.
         */
        public Thread bookShelfThread = null;
        public final List<String> addedIds = new ArrayList<>();
        public final List<String> removedIds = new ArrayList<>();
        public final GetConnectionReply reply;
        public final Object lock;

        /**
         * The FutureTask is given a runnable that does nothing. reply may be null, and lock is the
         * monitor shared with the manager.
         */
        public UpdateContentsListExecutor(Void unused, GetConnectionReply reply, Object lock) {
            super(new Runnable() {
                @Override
                public void run() {}
            }, null);
            this.reply = reply;
            this.lock = lock;
        }

        /**
         * Hands a parsed page to the manager's database thread. The count is raised before the
         * request, so a failing finishWithResult waits for the request's report. When the request
         * cannot be queued, because there is no handler or the type is neither user-depended nor
         * keep-metadata, the count is lowered again and the update ends with -7, reported as
         * RESULT_OK_NOUPDATE.
         */
        public static void updateDb(UpdateContentsListExecutor executor, String jsonPath, MGConnectionManager.MGResponse response,
                                    boolean isFullUpdate, boolean isLastPage, int page, int pageCount,
                                    MGContentsManager.ContentsItemType type, Runnable onComplete) {
            MGPurchaseContentsManagerDbUpdatedBatchListener listener = new MGPurchaseContentsManagerDbUpdatedBatchListener(executor,
                    response, type, isLastPage, onComplete, page, pageCount);
            synchronized (executor.lock) {
                executor.pendingDbUpdateCount++;
            }
            boolean requested = false;
            if (type == MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED) {
                // Only the user-depended type sends the ids of this page; keep-metadata sends
                // none.
                List<String> contentIds = executor.getUserDependedIds(page);
                requested = MGPurchaseContentsManager.requestUpdateDb(executor.contentsManager, jsonPath, listener, isFullUpdate,
                        executor, page, type, contentIds);
            } else if (type == MGContentsManager.ContentsItemType.TYPE_KEEP_METADATA) {
                requested = MGPurchaseContentsManager.requestUpdateDb(executor.contentsManager, jsonPath, listener, isFullUpdate,
                        executor, page, type, null);
            }
            if (!requested) {
                executor.decrementUpdateDbCount();
                executor.finishWithResult(-7, executor.reply, null);
                ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
            }
        }

        /**
         * Runs one consistency runner for the item type: ordinals 1 and 2 under the read lock, and
         * ordinal 3 under the write lock. Returns whether the runner returned more than 0; any
         * other type logs and returns false.
         */
        public static boolean adjustConsistency(UpdateContentsListExecutor executor, MGContentsManager.ContentsItemType type) {
            boolean adjusted;
            switch (type.ordinal()) {
                case 1:
                    adjusted = executor.contentsManager.runWithReadLock(
                            new MGPurchaseContentsManager$UpdateContentsListExecutor$10(executor)) > 0;
                    break;
                case 2:
                    adjusted = executor.contentsManager.runWithReadLock(
                            new MGPurchaseContentsManagerAvailableCountResetRunner(executor)) > 0;
                    break;
                case 3:
                    adjusted = executor.contentsManager.runWithWriteLock(
                            new MGPurchaseContentsManager$UpdateContentsListExecutor$16(executor)) > 0;
                    break;
                default:
                    Log.w("PUBLIS",
                            "MGPurchaseContentsManager:consistencyAdjustmentContents unknown type = " + type);
                    return false;
            }
            return adjusted;
        }

        /**
         * Interrupts the running request task, then marks the executor cancelled through the
         * FutureTask's own cancel, without interrupting. Returns whether this call changed the
         * state to cancelled.
         */
        public static boolean cancelAll(UpdateContentsListExecutor executor) {
            AsyncTask<Void, Void, MGConnectionManager.MGResponse> task = executor.requestTask;
            if (task != null) {
                task.cancel(true);
            }
            return executor.superCancel(false);
        }

        /**
         * Never interrupts, whatever the argument; cancelAll is the path that also interrupts the
         * request task.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return super.cancel(false);
        }

        /**
         * Returns the executor to idle: not running, page -2 and total pages unknown. After this,
         * isContentsListUpdating depends on the saved cache alone.
         */
        public final void resetState() {
            setRunning(false);
            setCurrentPage(-2);
            synchronized (lock) {
                totalPages = -1;
            }
        }

        public final void decrementUpdateDbCount() {
            synchronized (lock) {
                // The count is lowered before the check, so a call with no update outstanding
                // leaves it at -1 as it throws.
                if (--pendingDbUpdateCount < 0) {
                    throw new IllegalStateException("MGPurchaseContentsManager:decrementUpdateDbCount is under 0!!!");
                }
            }
        }

        /**
         * Drops queued stage-3 messages, clears the restart flag and the state, rebuilds the item
         * cache, and clears the manager's executor field under updateLock. After that,
         * updateContentsList can start a new update.
         */
        public final void finish() {
            executorHandler.removeMessages(3);
            setRestartRequested(false);
            resetState();
            this.contentsManager.onUpdateFinished();
            MGPurchaseContentsManager manager = this.contentsManager;
            synchronized (manager.updateLock) {
                manager.updateContentsListExecutor = null;
            }
        }

        /**
         * The last page of a stage has been read: its list is kept (the stage's callback announces it).
         * The keep-metadata stage, the last, ends the update; after the user-depended stage the update
         * goes on with the keep-metadata stage.
         */
        public final void finishUpdate() {
            if (userDependedUpdating) {
                this.contentsManager.onUpdateFinished();
            } else {
                finish();
            }
        }

        /**
         * Ends the update with resultCode, where 0 and 3 count as success. A failure waits for
         * outstanding database updates by reposting itself every 100 ms on the main looper until
         * the count is zero; a success finishes at once. Then retries reset, the executor is
         * released, observers get the end state, and the reply gets the response with finished set
         * to true.
         */
        public final void finishWithResult(final int resultCode, final GetConnectionReply connectionReply,
                                           final MGConnectionManager.MGResponse response) {
            boolean succeeded = resultCode == 0 || resultCode == 3;
            // finished is set even while a failing end is still waiting for database updates.
            finished = true;
            if (!succeeded) {
                boolean dbUpdatePending;
                synchronized (lock) {
                    dbUpdatePending = pendingDbUpdateCount != 0;
                }
                if (dbUpdatePending) {
                    // Wait until all database updates have finished
                    executorHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UpdateContentsListExecutor executor = UpdateContentsListExecutor.this;
                            int initialState = UpdateContentsListExecutor.INITIAL_STATE;
                            executor.finishWithResult(resultCode, connectionReply, response);
                        }
                    }, 100L);
                    return;
                }
            }
            retryCount = -1;
            finish();
            postUpdateState(false, false, true, succeeded, resultCode);
            if (connectionReply == null) {
                return;
            }
            final boolean notifySucceeded = succeeded;
            executorHandler.post(new Runnable() {
                @Override
                public void run() {
                    // When no response was given, the reply gets a new one with "L04".
                    MGConnectionManager.MGResponse result = response;
                    if (result == null) {
                        result = new MGConnectionManager.MGResponse();
                        result.resultCode = "L04";
                    }
                    UpdateContentsListExecutor.this.reply.onReply(result, true);
                    // A failed update also clears the network connection's updateSucceeded flag,
                    // after the reply.
                    if (!notifySucceeded) {
                        UpdateContentsListExecutor.this.networkConnection.updateSucceeded = false;
                    }
                }
            });
        }

        /**
         * Reports a failed step and either repeats it or ends the update. Result 3 ends it, and
         * finishWithResult counts it as a success. -17 and -24 end it at once. Any other code is
         * retried while fewer than five retries have been made, no connection is busy and the
         * update is not cancelled.
         */
        public final void handleError(int resultCode, MGConnectionManager.MGResponse response) {
            boolean restart;
            synchronized (lock) {
                if (this.restartRequested) {
                    setRestartRequested(false);
                    restart = true;
                } else {
                    restart = false;
                }
            }
            // The failure is reported without marking an end, so observers see an error while a
            // retry may follow.
            contentsManager.notifyUpdateState(false, restart, false, false, resultCode);
            if (resultCode == 3) {
                finishWithResult(resultCode, this.reply, response);
                return;
            }
            if (resultCode != -17 && resultCode != -24) {
                if (retryCount < 5 && !MGConnectionManager.isBusy() && !isCancelled()) {
                    // Repeat the last request
                    retryCount++;
                    if (retryDelay != 0 && retryDelay >= 3000) {
                        retryDelay -= 1000;
                    } else {
                        retryDelay += 1000;
                    }
                    // The last handled message decides which stage to repeat: what 1 and 4 are
                    // resent bare, while 2 and 3 keep their first-page flag from arg1.
                    UpdateContentsListExecutorHandler handler = this.executorHandler;
                    Message lastMessage = handler.lastMessage;
                    switch (lastMessage.what) {
                        case 1:
                            handler.sendMessage(handler.obtainMessage(1));
                            break;
                        case 2:
                            handler.sendUserDependedUpdate(lastMessage.arg1 == 1);
                            break;
                        case 3:
                            handler.sendSplitRequest(lastMessage.arg1 == 1);
                            break;
                        case 4:
                            handler.sendMessage(handler.obtainMessage(4));
                            break;
                        default:
                            Log.e("PUBLIS", "MGPurchaseContentsManager:repeatLastRequest unknown message: " + lastMessage.what);
                            break;
                    }
                    // The caller's response is relabelled "L01", and the reply hears it with
                    // finished set to false, meaning the update goes on.
                    response.resultCode = "L01";
                    GetConnectionReply connectionReply = this.reply;
                    if (connectionReply != null) {
                        connectionReply.onReply(response, false);
                    }
                    return;
                }
                finishWithResult(resultCode, this.reply, response);
                return;
            }
            finishWithResult(resultCode, this.reply, response);
        }

        public final int getCurrentPage() {
            synchronized (lock) {
                return currentPage;
            }
        }

        public final int getTotalPages() {
            synchronized (lock) {
                return totalPages;
            }
        }

        /**
         * Pages start at 1 and must not exceed totalPages; otherwise the list is empty. Page n ≥ 2
         * starts at (n − 2)·200 + 50. With 300 ids, page 1 is ids 0–49, page 2 ids 50–249 and page
         * 3 ids 250–299. The sublist is copied into a new list.
         */
        public final List<String> getUserDependedIds(int page) {
            int pages = getTotalPages();
            if (page > 0 && pages >= page) {
                synchronized (userDependedLock) {
                    // The first page holds 50 ids, every following page up to 200
                    int size = userDependedItems.size();
                    int start;
                    int count;
                    if (page == 1) {
                        start = 0;
                        count = Math.min(50, size);
                    } else {
                        start = (page - 2) * 200 + 50;
                        count = size - start;
                        if (count > 200) {
                            count = 200;
                        }
                    }
                    ArrayList<String> keys = new ArrayList<>(userDependedItems.keySet());
                    return new ArrayList<>(keys.subList(start, count + start));
                }
            }
            return new ArrayList<>();
        }

        /**
         * Posts to the main looper, so observers always hear update states on the main thread and
         * in posting order.
         */
        public final void postUpdateState(final boolean started, final boolean restarted, final boolean ended,
                                          final boolean succeeded, final int resultCode) {
            executorHandler.post(new Runnable() {
                @Override
                public void run() {
                    UpdateContentsListExecutor.this.contentsManager.notifyUpdateState(started, restarted, ended, succeeded, resultCode);
                }
            });
        }

        /**
         * Nothing happens after the last page. Otherwise the page advances by one and stage 3 is
         * sent with isFirst set to false.
         */
        public final void requestNextPage(boolean lastPage) {
            if (lastPage) {
                return;
            }
            setCurrentPage(getCurrentPage() + 1);
            executorHandler.sendSplitRequest(false);
        }

        /**
         * Issues the sync that a restore deferred during the update and clears the flag. Returns
         * whether there was one.
         */
        public final boolean runPendingRestoreTransactions() {
            if (!contentsManager.mRestoreTransactionsPending) {
                return false;
            }
            contentsManager.syncManager.requestSync(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM, true);
            contentsManager.mRestoreTransactionsPending = false;
            return true;
        }

        /**
         * Like finish, but without clearing messages, the restart flag or the state. run() uses it
         * when the executor was cancelled before it started.
         */
        public final void release() {
            this.contentsManager.onUpdateFinished();
            MGPurchaseContentsManager manager = this.contentsManager;
            synchronized (manager.updateLock) {
                manager.updateContentsListExecutor = null;
            }
        }

        public final void setCurrentPage(int currentPage) {
            synchronized (lock) {
                this.currentPage = currentPage;
            }
        }

        public final void setRestartRequested(boolean restartRequested) {
            synchronized (lock) {
                this.restartRequested = restartRequested;
            }
        }

        /**
         * Must be called before run(); without a contents manager, run() logs and returns.
         */
        public final void init(MGPurchaseContentsManager contentsManager, MGDatabaseManager databaseManager,
                               MGFileManager fileManager, NetworkConnection networkConnection,
                               MGAccountManager accountManager) {
            this.accountManager = accountManager;
            this.contentsManager = contentsManager;
            this.databaseManager = databaseManager;
            this.fileManager = fileManager;
            this.networkConnection = networkConnection;
        }

        /**
         * Runs on the caller's thread but only prepares state. A cancelled executor releases
         * itself and reports RESULT_OK_NOUPDATE. Otherwise retries reset, the added and removed id
         * lists are emptied, the stamp is chosen, page 1 and the running flag are set, the start
         * is posted, and stage 1 is sent to the main looper.
         */
        @Override
        public void run() {
            if (contentsManager == null) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:UpdateContentsListExecutor run() end. parameter error");
                return;
            }
            if (isCancelled()) {
                release();
                ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                MGPurchaseContentsManager.postSyncResult(contentsManager, result, null);
                return;
            }
            retryCount = 0;
            String savedLastUpdate = contentsManager.getLastListUpdate();
            // With no saved stamp, or when a full update is needed, the zero stamp is sent instead
            // of the saved one.
            String requestLastUpdate = savedLastUpdate == null || contentsManager.needsFullUpdate()
                    ? new String("00000000000000") : savedLastUpdate;
            addedIds.clear();
            removedIds.clear();
            lastUpdate = requestLastUpdate;
            setCurrentPage(1);
            retryDelay = 1000;
            userDependedUpdating = true;
            setRunning(true);
            postUpdateState(true, false, false, false, 0);
            // Any restart request left over from before is cleared, so this run starts without
            // one.
            setRestartRequested(false);
            Handler handler = this.executorHandler;
            handler.sendMessage(handler.obtainMessage(1));
        }

        public void setRunning(boolean isRunning) {
            synchronized (lock) {
                this.isRunning = isRunning;
            }
        }

        private boolean superCancel(boolean mayInterruptIfRunning) {
            return super.cancel(mayInterruptIfRunning);
        }

        public class UpdateContentsListExecutorHandler extends Handler {
            /**
             * A private copy of the last handled message, which handleError reads to repeat a
             * stage. The looper recycles the handled message after dispatch, so the original
             * cannot be kept.
             */
            public final Message lastMessage = new Message();

            public UpdateContentsListExecutorHandler(Looper looper) {
                super(looper);
            }

            public void sendSplitRequest(boolean isFirst) {
                Message message = obtainMessage(3);
                message.arg1 = isFirst ? 1 : 0;
                sendMessage(message);
            }

            public void sendUserDependedUpdate(boolean isFirst) {
                Message message = obtainMessage(2);
                message.arg1 = isFirst ? 1 : 0;
                sendMessage(message);
            }

            @Override
            public void handleMessage(Message message) {
                // Copied before dispatch, so a failure reported during this stage repeats this
                // same message.
                lastMessage.copyFrom(message);
                switch (message.what) {
                    // Stage 1 fetches the user-depended ids. A cancelled update ends with -7 and
                    // RESULT_OK_NOUPDATE, and a request task that is still running ends it with -7
                    // and RESULT_NG. Otherwise a new request task starts and is stored in
                    // requestTask.
                    case 1: {
                        DebugWindow.setUserDependedFetching(true);
                        UpdateContentsListExecutor executor = UpdateContentsListExecutor.this;
                        int initialState = UpdateContentsListExecutor.INITIAL_STATE;
                        if (executor.isCancelled()) {
                            executor.finishWithResult(-7, executor.reply, null);
                            ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                            MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                            DebugWindow.setUserDependedFetching(false);
                        } else {
                            AsyncTask<Void, Void, MGConnectionManager.MGResponse> task = executor.requestTask;
                            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                                Log.e("PUBLIS",
                                        "MGPurchaseContentsManager:startGetUserDependedContentsIdList end because AsyncTask is running");
                                executor.finishWithResult(-7, executor.reply, null);
                                ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG;
                                MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                                DebugWindow.setUserDependedFetching(false);
                            } else {
                                (executor.requestTask = new MGPurchaseContentsManager$UpdateContentsListExecutor$8(executor))
                                        .execute();
                            }
                        }
                        break;
                    }
                    case 2: {
                        UpdateContentsListExecutor executor = UpdateContentsListExecutor.this;
                        boolean isFirst = message.arg1 == 1;
                        // Runs once the user-depended items are written. It ends the user-depended
                        // phase, rebuilds the list from the items when there is no saved copy,
                        // empties pendingItems, and sets up stage 3 at page 1 with a fresh retry
                        // delay and a posted start state.
                        Runnable onUpdated = new Runnable() {
                            @Override
                            public void run() {
                                UpdateContentsListExecutor.this.userDependedUpdating = false;
                                UpdateContentsListExecutor.this.contentsManager.runWithWriteLock(new MGContentsManager.ContentsListOperationRunner() {
                                    @Override
                                    public int run(List<MGOnlineContentsListItem> list) {
                                        if (!MGContentsManager.itemCache.hasSavedItems()) {
                                            UpdateContentsListExecutor.this.contentsManager.notifyContentsChanged();
                                            // The keep-metadata stage builds its list in the updating
                                            // state again, from the items as they stand.
                                            UpdateContentsListExecutor.this.contentsManager.clearCache();
                                            UpdateContentsListExecutor.this.contentsManager.refreshOnlineContentsList(false, false);
                                        }
                                        return 0;
                                    }
                                });
                                synchronized (UpdateContentsListExecutor.this.pendingItemsLock) {
                                    UpdateContentsListExecutor.this.pendingItems.clear();
                                }
                                UpdateContentsListExecutor executor1 = UpdateContentsListExecutor.this;
                                int empty;
                                synchronized (executor1.userDependedLock) {
                                    empty = executor1.userDependedItems.isEmpty() ? 1 : 0;
                                }
                                UpdateContentsListExecutor executor2 = UpdateContentsListExecutor.this;
                                executor2.setCurrentPage(1);
                                executor2.retryDelay = 1000;
                                executor2.setRunning(true);
                                executor2.postUpdateState(true, false, false, false, 0);
                                // With no user contents path, this update is left with a restart
                                // requested.
                                if (UserContentsListConnect.userContentsPath != null) {
                                    executor2.setRestartRequested(false);
                                } else {
                                    executor2.setRestartRequested(true);
                                }
                                Handler handler = executor2.executorHandler;
                                // arg1 is 1 when no user-depended items were found, so the first
                                // keep-metadata page is treated as isFirst.
                                Message splitMessage = handler.obtainMessage(3);
                                splitMessage.arg1 = empty;
                                handler.sendMessage(splitMessage);
                            }
                        };
                        int initialState = UpdateContentsListExecutor.INITIAL_STATE;
                        // The same guards as in stage 1: a cancel ends the update with no-update,
                        // and a busy request task ends it with RESULT_NG.
                        if (executor.isCancelled()) {
                            executor.finishWithResult(-7, executor.reply, null);
                            ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                            MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                            DebugWindow.setUserDependedFetching(false);
                        } else {
                            AsyncTask<Void, Void, MGConnectionManager.MGResponse> task = executor.requestTask;
                            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                                Log.e("PUBLIS",
                                        "MGPurchaseContentsManager:startUpdateUserDependedContentsList end because AsyncTask is running");
                                executor.finishWithResult(-7, executor.reply, null);
                                ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG;
                                MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                                DebugWindow.setUserDependedFetching(false);
                            } else {
                                (executor.requestTask = new ContentsListFetchTask(executor, onUpdated, isFirst))
                                        .execute();
                            }
                        }
                        break;
                    }
                    // Stage 3 requests one keep-metadata page of 200 items, whose number comes
                    // from currentPage. The URL is formatted with Locale.US so the numbers stay
                    // ASCII digits. onFinished sends stage 4.
                    case 3: {
                        DebugWindow.setKeepMetaFetching(true);
                        UpdateContentsListExecutor executor = UpdateContentsListExecutor.this;
                        boolean isFirst = message.arg1 == 1;
                        Runnable onFinished = new Runnable() {
                            @Override
                            public void run() {
                                Handler handler = UpdateContentsListExecutorHandler.this;
                                handler.sendMessage(handler.obtainMessage(4));
                            }
                        };
                        int initialState = UpdateContentsListExecutor.INITIAL_STATE;
                        int page = executor.getCurrentPage();
                        String url = String.format(Locale.US, MGConnectionManager.CONTENTS_LIST_URL_FORMAT, Integer.valueOf(page),
                                Integer.valueOf(200));
                        if (executor.isCancelled()) {
                            executor.finishWithResult(-7, executor.reply, null);
                            ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                            MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                            DebugWindow.setKeepMetaFetching(false);
                        } else {
                            AsyncTask<Void, Void, MGConnectionManager.MGResponse> task = executor.requestTask;
                            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                                Log.e("PUBLIS",
                                        "MGPurchaseContentsManager:updateSplitContentsList end because AsyncTask is running");
                                executor.finishWithResult(-7, executor.reply, null);
                                ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG;
                                MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                                DebugWindow.setKeepMetaFetching(false);
                            } else {
                                (executor.requestTask = new MGPurchaseContentsManagerContentsListPageRequestTask(executor,
                                        url, isFirst, onFinished)).execute();
                            }
                        }
                        break;
                    }
                    // Stage 4 runs on a new minimum-priority thread, off the main looper. Leftover
                    // items are adjusted, the working maps are emptied, the read table is switched
                    // and the etags are saved; then stage 5 is sent back to this handler.
                    case 4: {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateContentsListExecutor.adjustConsistency(UpdateContentsListExecutor.this,
                                        MGContentsManager.ContentsItemType.TYPE_UNNECESSARY);
                                synchronized (UpdateContentsListExecutor.this.userDependedLock) {
                                    UpdateContentsListExecutor.this.userDependedItems.clear();
                                }
                                synchronized (UpdateContentsListExecutor.this.pendingItemsLock) {
                                    UpdateContentsListExecutor.this.pendingItems.clear();
                                }
                                // Switch the table that the contents list is read from
                                MGContentListDatabaseManager listDatabaseManager = UpdateContentsListExecutor.this.databaseManager.contentListDatabaseManager;
                                // The read table flips between CONTENTS_LIST and CONTENTS_LIST2
                                // under targetLock. A current target of CONTENTS_LIST switches to
                                // CONTENTS_LIST2, and any other value switches to CONTENTS_LIST.
                                // The choice is committed to preferences before the in-memory
                                // target changes.
                                String readTarget = "CONTENTS_LIST";
                                listDatabaseManager.targetLock.lock();
                                try {
                                    if (listDatabaseManager.readTarget.equals("CONTENTS_LIST")) {
                                        readTarget = "CONTENTS_LIST2";
                                    }
                                    SharedPreferences.Editor editor = listDatabaseManager.context
                                            .getSharedPreferences(listDatabaseManager.preferenceName, 0).edit();
                                    editor.putString("CONTENT_LIST_READ_TARGET", readTarget);
                                    editor.commit();
                                    listDatabaseManager.readTarget = readTarget;
                                } finally {
                                    listDatabaseManager.targetLock.unlock();
                                }
                                for (Map.Entry<String, String> entry : UpdateContentsListExecutor.this.etagMap.entrySet()) {
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    String baseUrl = MGConnectionManager.baseUrl;
                                    // Entries with a null key are skipped, and every other etag is
                                    // stored under "etag_store" followed by its key.
                                    if (key == null) {
                                        continue;
                                    }
                                    MGConnectionManager.databaseManager.savePreferenceString("etag_store" + key, value);
                                }
                                UpdateContentsListExecutor.this.etagMap.clear();
                                Handler handler = UpdateContentsListExecutorHandler.this;
                                handler.sendMessage(handler.obtainMessage(5));
                            }
                        });
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                        break;
                    }
                    // Stage 5 is the bookshelf sync. Without a saved account, the end is reported
                    // as RESULT_OK_NOUPDATE and bookshelf UPDATE_END, and a deferred restore sync
                    // runs. A cancelled update reports RESULT_OK_NOUPDATE, and a sync thread that
                    // is already set only logs. Otherwise UPDATE_START is sent and the bookshelf
                    // runnable starts on a minimum-priority thread.
                    case 5: {
                        DebugWindow.setBookshelfSyncing(true);
                        UpdateContentsListExecutor executor = UpdateContentsListExecutor.this;
                        if (executor.accountManager.getSavedAccount() == null) {
                            ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                            MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                            executor.contentsManager.notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_END,
                                    ContentsManagerContentsSyncResultListener.Result.RESULT_OK);
                            DebugWindow.setBookshelfSyncing(false);
                            executor.runPendingRestoreTransactions();
                        } else if (executor.isCancelled()) {
                            ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                            MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                            DebugWindow.setBookshelfSyncing(false);
                        } else if (executor.bookShelfThread != null) {
                            Log.e("PUBLIS",
                                    "MGPurchaseContentsManager:updateBookShelf end because AsyncTask is running");
                        } else {
                            executor.contentsManager.notifyBookShelfUpdate(MGContentsManager.UpdateBookShelfNotificationType.UPDATE_START,
                                    ContentsManagerContentsSyncResultListener.Result.RESULT_OK);
                            (executor.bookShelfThread = new Thread(new MGPurchaseContentsManagerBookshelfSyncRunnable(executor)))
                                    .setPriority(Thread.MIN_PRIORITY);
                            executor.bookShelfThread.start();
                        }
                        break;
                    }
                    // An unknown message ends in RESULT_NG for the sync listener.
                    default: {
                        lastMessage.copyFrom(null);
                        UpdateContentsListExecutor executor = UpdateContentsListExecutor.this;
                        ContentsManagerContentsSyncResultListener.Result result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG;
                        MGPurchaseContentsManager.postSyncResult(executor.contentsManager, result, null);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Message 1 replaces subscriptionContentIds with the keys of the store's subscription items
     * under the list's monitor, then notifies outside that monitor with the live list. Other
     * messages only log. The no-argument constructor binds it to the looper of the thread that
     * builds the manager.
     */
    public class NotifySubscriptionInfoUpdatedHandler extends Handler {

        private NotifySubscriptionInfoUpdatedHandler() {}

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:NotifySubscriptionInfoUpdatedHandler#handleMessage invalid message :" + msg.what);
            } else {
                synchronized (MGPurchaseContentsManager.this.subscriptionContentIds) {
                    MGPurchaseContentsManager.this.subscriptionContentIds.clear();
                    List<String> contentIds = MGPurchaseContentsManager.this.subscriptionContentIds;
                    Handler storeHandler = StoreUtils.mainHandler;
                    ArrayList<String> subscriptionIds = new ArrayList<>();
                    for (Map.Entry<String, StoreSubscriptionItem> entry : StoreUtils.subscriptionItems.entrySet()) {
                        subscriptionIds.add(entry.getKey());
                    }
                    contentIds.addAll(subscriptionIds);
                }
                MGPurchaseContentsManager manager = MGPurchaseContentsManager.this;
                manager.notifySubscriptionUpdate(manager.subscriptionContentIds);
            }
        }
    }

    /**
     * finished is false for the progress reply sent while a step is retried, and true for the last
     * reply of an update.
     */
    public interface GetConnectionReply {
        void onReply(MGConnectionManager.MGResponse response, boolean finished);
    }

    public interface ContentsManagerAssessmentsSyncResultListener {
        enum Result {
            RESULT_OK,
            RESULT_OK_NOUPDATE,
            RESULT_NG_WITH_NETWORK,
            RESULT_NG_WITH_DATABASE,
            RESULT_NG,
            RESULT_ALREADY_LIKES,
            RESULT_NOT_YET_LIKES
        }
    }

    public interface ContentsManagerContentsSyncResultListener {
        void onSyncResult(Result result, MGConnectionManager.MGResponse response);

        enum Result {
            RESULT_OK,
            RESULT_OK_NOUPDATE,
            RESULT_NG_WITH_NETWORK,
            RESULT_NG_WITH_DATABASE,
            RESULT_NG
        }
    }

    public interface ContentsManagerToolsForSync {
        boolean isBusy();

        boolean startSync(ContentsManagerContentsSyncResultListener listener);

        boolean startForcedSync(ContentsManagerContentsSyncResultListener listener);

        boolean isCancelling();
    }

    /**
     * Holds the arguments of a check that is held back for later evaluation.
     * delayEvaluationPreDataMap stores these, and cancelAllTasks clears them.
     */
    public static class ContentCheckDelayEvaluationPreData {
        public final boolean isWifiOnly;
        public final MGTaskManager.ConnectionNotifyListener listener;
        public final DownloadPlan downloadPlan;
        public final boolean checkPub;
        public final boolean doNotDownload;
        public final boolean allowNewLicense;

        public ContentCheckDelayEvaluationPreData(boolean isWifiOnly,
                                                  MGTaskManager.ConnectionNotifyListener listener,
                                                  DownloadPlan downloadPlan,
                                                  boolean checkPub,
                                                  boolean doNotDownload,
                                                  boolean allowNewLicense) {
            this.isWifiOnly = isWifiOnly;
            this.listener = listener;
            this.downloadPlan = downloadPlan;
            this.checkPub = checkPub;
            this.doNotDownload = doNotDownload;
            this.allowNewLicense = allowNewLicense;
        }
    }

    /**
     * Runs database updates one at a time on its background looper. pendingRequests lists requests
     * that were sent but not yet handled; both it and cancelled are guarded by this handler's
     * monitor. Once cancelled is set, every later message reports RESULT_CANCEL.
     */
    public class UpdateDbSubHandler extends Handler {
        public static final int DEFAULT_STATE = 0;
        public final ArrayList<RequestUpdateDbInfo> pendingRequests = new ArrayList<>();
        public boolean cancelled = false;

        public UpdateDbSubHandler(Looper looper) {
            super(looper);
        }

        /**
         * Maps an UpdateDbResult ordinal to a sync result posted on mainHandler: 0 to OK, 1 and 3
         * to no update, 2 to a database error, and any other ordinal to NG.
         */
        public final void notifyResult(MGContentsManager.UpdateDbResult result) {
            switch (result.ordinal()) {
                case 0:
                    MGPurchaseContentsManager.postSyncResult(MGPurchaseContentsManager.this,
                            ContentsManagerContentsSyncResultListener.Result.RESULT_OK, null);
                    break;
                case 1:
                case 3:
                    MGPurchaseContentsManager.postSyncResult(MGPurchaseContentsManager.this,
                            ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
                    break;
                case 2:
                    MGPurchaseContentsManager.postSyncResult(MGPurchaseContentsManager.this,
                            ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_DATABASE, null);
                    break;
                default:
                    MGPurchaseContentsManager.postSyncResult(MGPurchaseContentsManager.this,
                            ContentsManagerContentsSyncResultListener.Result.RESULT_NG, null);
                    break;
            }
        }

        @Override
        public void handleMessage(Message message) {
            RequestUpdateDbInfo info = (RequestUpdateDbInfo) message.obj;
            synchronized (this) {
                // A cancelled handler answers through notifyResult rather than the listener, and
                // leaves the request in pendingRequests.
                if (this.cancelled) {
                    notifyResult(MGContentsManager.UpdateDbResult.RESULT_CANCEL);
                    return;
                }
                pendingRequests.remove(info);
            }
            // A cancelled update task gets RESULT_CANCEL through its listener, or through
            // notifyResult when it has none.
            if (info.task.isCancelled()) {
                DbUpdatedListener listener = info.listener;
                if (listener != null) {
                    listener.onDbUpdated(MGContentsManager.UpdateDbResult.RESULT_CANCEL, null);
                } else {
                    notifyResult(MGContentsManager.UpdateDbResult.RESULT_CANCEL);
                }
                return;
            }
            // The result starts as RESULT_NG, so a message or type this handler cannot process
            // reports NG.
            MGContentsManager.UpdateDbResult result = MGContentsManager.UpdateDbResult.RESULT_NG;
            ArrayList<String> contentIds = new ArrayList<>();
            switch (message.what) {
                // Message 1 carries a page of the list update. The user-depended type adds the
                // listed ids, and keep-metadata goes through the page copy process; contentIds
                // collects the ids the tool reports.
                case 1: {
                    MGContentsManager.ContentsItemType type = info.type;
                    if (type == MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED) {
                        MGContentsManager manager = MGPurchaseContentsManager.this;
                        MGPurchaseContentsManagerUpdateDbCancelChecker cancelChecker = new MGPurchaseContentsManagerUpdateDbCancelChecker(this,
                                info.task);
                        result = manager.contentsV1Tool.addV1Contents(info.jsonPath, false, cancelChecker,
                                info.isFullUpdate, info.contentIds, contentIds);
                    } else if (type == MGContentsManager.ContentsItemType.TYPE_KEEP_METADATA) {
                        MGContentsManager manager = MGPurchaseContentsManager.this;
                        MGPurchaseContentsManagerUpdateDbCancelChecker cancelChecker = new MGPurchaseContentsManagerUpdateDbCancelChecker(this,
                                info.task);
                        ContentsV1Tool tool = manager.contentsV1Tool;
                        result = tool.addV1ContentsListAndDeleteDbIfNecessary(info.jsonPath, false, cancelChecker, info.isFullUpdate, info.page,
                                new ContentsV1ToolPageCopyProcess(tool, contentIds), contentIds);
                    } else {
                        Log.w("PUBLIS",
                                "MGPurchaseContentsManager:UpdateDbSubHandler handleMessage() Can not handle contents type("
                                        + info.type + ")");
                    }
                    DbUpdatedListener listener = info.listener;
                    if (listener != null) {
                        listener.onDbUpdated(result, contentIds);
                    } else {
                        notifyResult(result);
                    }
                    break;
                }
                // Messages 2, 3 and 4 add temporary, downloading and advance-get items, never as a
                // full update and always with page 0. Without a listener, their result is dropped.
                case 2: {
                    MGContentsManager manager = MGPurchaseContentsManager.this;
                    MGPurchaseContentsManagerUpdateDbCancelChecker cancelChecker = new MGPurchaseContentsManagerUpdateDbCancelChecker(this,
                            info.task);
                    ContentsV1Tool tool = manager.contentsV1Tool;
                    MGContentsManager.UpdateDbResult updateResult = tool.addV1ContentsListAndDeleteDbIfNecessary(info.jsonPath, false, cancelChecker, false, 0,
                            tool.new TempContentsAdditionProcess(), null);
                    DbUpdatedListener listener = info.listener;
                    if (listener != null) {
                        listener.onDbUpdated(updateResult, contentIds);
                    }
                    break;
                }
                case 3: {
                    MGContentsManager manager = MGPurchaseContentsManager.this;
                    MGPurchaseContentsManagerUpdateDbCancelChecker cancelChecker = new MGPurchaseContentsManagerUpdateDbCancelChecker(this,
                            info.task);
                    ContentsV1Tool tool = manager.contentsV1Tool;
                    MGContentsManager.UpdateDbResult updateResult = tool.addV1ContentsListAndDeleteDbIfNecessary(info.jsonPath, false, cancelChecker, false, 0,
                            tool.new DownloadingContentsAdditionProcess(), null);
                    DbUpdatedListener listener = info.listener;
                    if (listener != null) {
                        listener.onDbUpdated(updateResult, contentIds);
                    }
                    break;
                }
                case 4: {
                    MGContentsManager manager = MGPurchaseContentsManager.this;
                    MGPurchaseContentsManagerUpdateDbCancelChecker cancelChecker = new MGPurchaseContentsManagerUpdateDbCancelChecker(this,
                            info.task);
                    ContentsV1Tool tool = manager.contentsV1Tool;
                    MGContentsManager.UpdateDbResult updateResult = tool.addV1ContentsListAndDeleteDbIfNecessary(info.jsonPath, false, cancelChecker, false, 0,
                            tool.new AdvanceGetContentsAdditionProcess(), null);
                    DbUpdatedListener listener = info.listener;
                    if (listener != null) {
                        listener.onDbUpdated(updateResult, contentIds);
                    }
                    break;
                }
                default:
                    notifyResult(result);
                    break;
            }
        }

        public class RequestUpdateDbInfo {
            public final String jsonPath;
            public final DbUpdatedListener listener;
            public final boolean isFullUpdate;
            public final FutureTask<Void> task;
            public final int page;
            public final MGContentsManager.ContentsItemType type;
            public final List<String> contentIds;

            /**
             * The five-argument form sets TYPE_UNSPECIFIED and no ids, which message 1 logs as a
             * type it cannot handle and answers with RESULT_NG.
             */
            public RequestUpdateDbInfo(String jsonPath, DbUpdatedListener listener, boolean isFullUpdate,
                                       FutureTask<Void> task, int page) {
                this.jsonPath = jsonPath;
                this.listener = listener;
                this.isFullUpdate = isFullUpdate;
                this.task = task;
                this.page = page;
                this.type = MGContentsManager.ContentsItemType.TYPE_UNSPECIFIED;
                this.contentIds = null;
            }

            public RequestUpdateDbInfo(String jsonPath, DbUpdatedListener listener, boolean isFullUpdate,
                                       FutureTask<Void> task, int page,
                                       MGContentsManager.ContentsItemType type, List<String> contentIds) {
                this.jsonPath = jsonPath;
                this.listener = listener;
                this.isFullUpdate = isFullUpdate;
                this.task = task;
                this.page = page;
                this.type = type;
                this.contentIds = contentIds;
            }
        }
    }

    public interface DbUpdatedListener {
        void onDbUpdated(MGContentsManager.UpdateDbResult result, ArrayList<String> contentIds);
    }

    /**
     * Options of one purchase in flight, kept in buyContentsInfoMap from registration until the
     * billing reply. The billing observer reads downloadAfterPurchase and checkOrderRequired when
     * it starts the download after RESULT_OK.
     */
    public static class BuyContentsInfo {
        public final Context context;
        public final MGTaskManager.ConnectionNotifyListener listener;
        public final boolean downloadAfterPurchase;
        public final boolean checkOrderRequired;
        public final boolean forceDownload;
        public final OnCheckOrderNotifyListener checkOrderNotifyListener;
        public final PurchaseProcess purchaseProcess;

        public BuyContentsInfo(Context context,
                               MGTaskManager.ConnectionNotifyListener listener,
                               boolean downloadAfterPurchase,
                               boolean checkOrderRequired,
                               boolean forceDownload,
                               OnCheckOrderNotifyListener checkOrderNotifyListener,
                               PurchaseProcess purchaseProcess) {
            this.context = context;
            this.listener = listener;
            this.downloadAfterPurchase = downloadAfterPurchase;
            this.checkOrderRequired = checkOrderRequired;
            this.forceDownload = forceDownload;
            this.checkOrderNotifyListener = checkOrderNotifyListener;
            this.purchaseProcess = purchaseProcess;
        }
    }

    /**
     * Returning true means the listener took over. The billing observer then starts no download
     * itself.
     */
    public interface OnCheckOrderNotifyListener {
        boolean onCheckOrder(int errorCode, CheckOrderType checkType,
                             List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents);

        enum CheckOrderType {
            PUBLIS_CHECK_ORDER,
            BILLING
        }
    }

    public interface DeleteDownloadContentsListener {
        void onDeleted();
    }

    public interface ConnectCoinCheckoutsListener {
        void onCoinCheckouts(MGConnectionManager.MGResponse response, List<MGLightContentsListItem> items);
    }

    public interface coverLoadedListener {
        void onCoverLoaded();
    }

    /**
     * The queue of items waiting for a cover. It is guarded by its own monitor, which this class
     * always enters under coverLock.
     */
    public static class CoverRetreiveRegister {
        public coverLoadedListener loadedListener = null;
        public final ArrayList<MGOnlineContentsListItem> items;

        public CoverRetreiveRegister(int capacity) {
            items = new ArrayList<>(capacity);
        }
    }

    /**
     * The actions that executeActionType runs once an item's download has been cancelled.
     */
    public enum ACTION_TYPE {
        SWITCH_ACTION_FROM_LOOKINSIDE_DOWNLOADING,
        DELETE_NON_PURCHASED_CONTENTS,
        REFUND
    }

    /**
     * label goes to the transaction tracking. PURCHASE_CONTINUATIONS_FROM_VIEWER shares the label
     * "normal" with NORMAL but has isNormal false, so only isNormal tells those two apart.
     */
    public enum PurchaseProcess {
        NORMAL("normal", true),
        FROM_LOOKINSIDE_VIEWER("lookinside", false),
        NONE("none", false),
        PURCHASE_CONTINUATIONS_FROM_VIEWER("normal", false);

        public final String label;
        public final boolean isNormal;

        PurchaseProcess(String label, boolean isNormal) {
            this.label = label;
            this.isNormal = isNormal;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * NONE checks at once. PRE skips ids that are already pending and returns false without side
     * effects while files are incomplete. FULL, like PRE, may read contents info from the files on
     * disk.
     */
    public enum DelayEvaluationMode {
        NONE,
        DELAY_EVALUATION_PRE,
        DELAY_EVALUATION_FULL
    }

    /**
     * handleBillingResult has its own branch only for OK, OK_RESTORE_TRANSACTION, NG,
     * NG_WITH_MESSAGE, CANCEL and REFUNDED; every other result only logs there.
     */
    public enum BILLING_RESULT {
        RESULT_OK,
        RESULT_OK_RESTORE_TRANSACTION,
        RESULT_NG,
        RESULT_NG_WITH_MESSAGE,
        RESULT_NG_RESTORE_TRANSACTION,
        RESULT_CANCEL,
        RESULT_IGNORE,
        RESULT_DO_RESTORE_TRANSACTION,
        RESULT_REFUNDED
    }
}
