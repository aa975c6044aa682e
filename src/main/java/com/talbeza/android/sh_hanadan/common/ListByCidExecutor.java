/*
 * Runs one content-list fetch for a set of content IDs as a task that blocks until its result has
 * been delivered. run() filters the IDs under the purchase manager's read lock. It then either
 * posts an immediate empty result or starts a low-priority thread running
 * ContentsListFetchRunnable. The JSON reply is handled on the handler's thread, where the
 * subclass's updateDb writes it and a DbUpdatedListener turns the outcome into a code for the
 * caller's listener. notifyResult and the empty-list branch both post a runnable that calls the
 * listener, removes this task from purchaseManager.listByCidExecutors and releases doneLatch,
 * which run() waits on.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.connect.ContentsListByCid;
import com.talbeza.android.sh_hanadan.common.connect.ContentsListByCid.ContentsListFetchRunnable;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

/**
 * Extends FutureTask so that an outside cancel() is visible through isCancelled(), which run()
 * checks before filtering and again when the reply arrives.
 */
public abstract class ListByCidExecutor extends FutureTask<Void> {

    public final List<String> contentIds;
    public final MGTaskManager.GetContentsListConnectionListener listener;
    public final boolean skipAvailabilityCheck;
    public final boolean refreshAfterUpdate;
    public final String threadPrefix;

    /**
     * Bound to the looper of the thread that constructs the task, so every listener call, registry
     * removal and latch release happens there; run() must therefore execute on a different thread,
     * or its await would block the very runnables that release it.
     */
    public final Handler handler = new Handler();
    /**
     * Starts at one, so the first posted result releases the waiting run(); any later countDown on
     * a latch already at zero has no effect.
     */
    public final CountDownLatch doneLatch = new CountDownLatch(1);
    /**
     * Both flags are read and written under this task's monitor in run(); if stopRequested is
     * already true, run() returns without notifying the listener and without touching the latch.
     */
    public boolean started = false;
    public boolean stopRequested = false;

    public ListByCidExecutor(Void result, Context context, List<String> contentIds, MGTaskManager.GetContentsListConnectionListener listener, boolean skipAvailabilityCheck, boolean refreshAfterUpdate, String threadPrefix) {
        // The empty Runnable given to FutureTask never runs because run() is overridden; it exists
        // only to satisfy the constructor.
        super(new Runnable() {
            @Override
            public void run() {
            }
        }, result);
        this.context = context;
        this.contentIds = contentIds;
        this.listener = listener;
        this.skipAvailabilityCheck = skipAvailabilityCheck;
        this.refreshAfterUpdate = refreshAfterUpdate;
        this.threadPrefix = threadPrefix;
    }

    /**
     * The listener is called first, then the task leaves purchaseManager's executor list, and only
     * then is doneLatch released, so a waiting run() resumes after the caller has seen the result.
     */
    public final void notifyResult(final MGTaskManager.GetContentsListConnectionListener listener, final int errCode, final String resultContent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onContentsListReceived(errCode, resultContent);
                }
                ListByCidExecutor.this.purchaseManager.listByCidExecutors.remove(ListByCidExecutor.this);
                doneLatch.countDown();
            }
        });
    }

    /**
     * A false return means the update did not start and is reported as -7 with "L04"; when it
     * returns true, the passed listener is what produces the final notification.
     */
    public abstract boolean updateDb(String json, MGPurchaseContentsManager.DbUpdatedListener listener);

    /**
     * These fields are assigned from outside after construction; run() aborts with -7 and "L04"
     * when purchaseManager or contentIds is null, and the other two are handed to
     * ContentsListByCid.
     */
    public MGAccountManager accountManager;
    public MGFileManager fileManager;
    public final Context context;
    public MGPurchaseContentsManager purchaseManager;

    @Override
    public void run() {
        synchronized (this) {
            if (stopRequested) {
                DebugWindow.setIdAppointFetching(false);
                return;
            }
            started = true;
        }

        // The early cancellation check below returns without awaiting the latch, because
        // notifyResult alone completes the hand-off.
        if (null != purchaseManager && null != contentIds) {
            if (isCancelled()) {
                notifyResult(listener, -7, "L04");
                DebugWindow.setIdAppointFetching(false);
                return;
            }

            final List<String> ids = contentIds;
            final MGTaskManager.GetContentsListConnectionListener connectionListener = listener;
            /** 情報取得リクエスト結果通知用コールバック */
            final MGTaskManager.GetContentsListJsonListener jsonListener = new MGTaskManager.GetContentsListJsonListener() {
                @Override
                public void onContentsListJson(final int code, final String json, final String message) {
                    // The reply arrives on the fetch thread; posting moves all handling to the
                    // handler's thread, and cancellation is checked again since cancel() may have
                    // been called while the request was in flight.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCancelled()) {
                                notifyResult(connectionListener, -7, "L04");
                                DebugWindow.setIdAppointFetching(false);
                                return;
                            }
                            // A non-zero server code is passed to the listener together with the
                            // server's message, and the database is left untouched.
                            if (code != 0) {

                                Log.e("PUBLIS", "ListByCidExecuter:requestContentsListByCid#OnGetContentsListConnection receive error response : " + code);

                                notifyResult(connectionListener, code, message);
                                DebugWindow.setIdAppointFetching(false);
                                return;
                            }

                            // ダウンロードによるDB更新
                            MGPurchaseContentsManager.DbUpdatedListener dbListener = new MGPurchaseContentsManager.DbUpdatedListener() {
                                @Override
                                public void onDbUpdated(MGContentsManager.UpdateDbResult result, ArrayList<String> updatedContentIds) {
                                    switch (result) {
                                        case RESULT_OK:
                                            // The refresh walks every originally requested ID, not
                                            // only the filtered ones, and refreshes each one that
                                            // has an online item while the read lock is held; the
                                            // finally block releases the lock even if a refresh
                                            // throws.
                                            if (refreshAfterUpdate) {
                                                // 再度DBを読みだし最新の状態に更新
                                                MGContentsManager contentsManager = ListByCidExecutor.this.purchaseManager;
                                                MGContentsManager.DownloadedListOperationRunner refresher = new MGContentsManager.DownloadedListOperationRunner() {
                                                    @Override
                                                    public int processDownloadedList(List<MGDownloadedContentsListItem> downloadedList) {
                                                        for (String id : ids) {
                                                            MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.getOnlineItem(id);
                                                            if (null != onlineContentsListItem) {
                                                                purchaseManager.refreshItemStatus( onlineContentsListItem, false, true);
                                                            }
                                                        }
                                                        return 0;
                                                    }
                                                };
                                                contentsManager.readLock.lock();
                                                try {
                                                    refresher.processDownloadedList(Collections.unmodifiableList(new ArrayList<MGDownloadedContentsListItem>(contentsManager.downloadedContents.values())));
                                                } finally {
                                                    contentsManager.readLock.unlock();
                                                }
                                            }
                                            // On success the caller receives the server's own code
                                            // and message, not a fixed value.
                                            notifyResult(connectionListener, code, message);
                                            break;
                                        // Placing default before RESULT_CANCEL does not change
                                        // matching: RESULT_CANCEL still goes to its own case, and
                                        // only other results become -1 with "L08".
                                        default:
                                            notifyResult(connectionListener, -1, "L08");
                                            break;
                                        case RESULT_CANCEL:
                                            notifyResult(connectionListener, -7, "L04");
                                            break;
                                    }
                                }
                            };
                            if (!updateDb(json, dbListener)) {
                                notifyResult(connectionListener, -7, "L04");
                            }
                            // This is cleared as soon as updateDb has been started, whether or not
                            // onDbUpdated has already been called.
                            DebugWindow.setIdAppointFetching(false);
                        }
                    });
                }
            };

            // リクエスト対象のIDを抽出する
            final List<String> result = new ArrayList<String>();
            // Filters the IDs: with skipAvailabilityCheck every ID is kept; otherwise an ID with
            // no online item is kept, and a known one only if isBulkBuyable(). For example, IDs a
            // (unknown), b (bulk-buyable) and c (not bulk-buyable) give [a, b].
            MGContentsManager.ContentsListOperationRunner reader = new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> onlineList) {
                    for (String innerBoundId : ids) {
                        if (skipAvailabilityCheck) {
                            // 状態を確認せずに全て対象とする
                            result.add(innerBoundId);
                            continue;
                        }
                        MGOnlineContentsListItem innerBoundItem = MGContentsManager.getOnlineItem(innerBoundId);
                        if (null == innerBoundItem) {
                            result.add(innerBoundId);
                            continue;
                        }
                        if (innerBoundItem.isBulkBuyable()) {
                            result.add(innerBoundId);
                        }
                    }
                    return 0;
                }
            };

            // Any non-zero result from the locked run discards the filtered list.
            int executeHas = purchaseManager.runWithReadLock(reader);
            List<String> requestIds = result;
            if (executeHas != 0) {
                requestIds = null;
            }

            // With nothing to request, the same completion steps as notifyResult run directly with
            // code 0 and "000", and no thread is started.
            if( requestIds.isEmpty() ){
                // データ無ければ完了通知
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != connectionListener) {
                            connectionListener.onContentsListReceived(0, "000");
                        }
                        ListByCidExecutor.this.purchaseManager.listByCidExecutors.remove(ListByCidExecutor.this);
                        doneLatch.countDown();
                    }
                });
                DebugWindow.setIdAppointFetching(false);
            }else{
                // 対象IDがある場合のみリクエストを実行
                ContentsListByCid worker = new ContentsListByCid(context, accountManager, fileManager);
                // The random UUID gives each fetch thread a distinct name under the caller's
                // prefix; the thread runs at minimum priority.
                String taskName = threadPrefix + UUID.randomUUID().toString();
                Thread thread = new Thread(new ContentsListFetchRunnable(worker, requestIds, taskName, jsonListener));
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }

            // Blocks run() until a posted result counts the latch down; on interruption the stack
            // trace is printed and run() returns.
            try {
                doneLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            // リクエスト中断
            Log.e("PUBLIS","ListByCidExecuter: ListByCidExecutor#run() end. can not run without necessary data");
            // This branch does not wait on the latch; the result is only posted.
            notifyResult(listener, -7, "L04");
            DebugWindow.setIdAppointFetching(false);
        }
    }
}
