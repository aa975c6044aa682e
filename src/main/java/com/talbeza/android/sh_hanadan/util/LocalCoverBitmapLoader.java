/*
 * Loads cover bitmaps for list positions on one low-priority background thread, keeps a small
 * cache keyed by position, and reports each outcome to a listener on the handler's thread. Callers
 * start the worker with startThread, queue positions with requestLoad, read finished bitmaps with
 * getBitmap, and end everything with stopLoading. The worker takes the newest queued position and
 * asks the listener for its content item. It then either loads the tmp cover into the cache or,
 * when no tmp cover file exists yet, registers an Observer on the item's CoverRenderer that
 * requeues the position once that contents id is announced. Shared state is guarded by threadLock
 * for the thread field, cacheLock for bitmapCache, observerLock for coverObservers, and the thread
 * object's own monitor for its queue.
 */
package com.talbeza.android.sh_hanadan.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class LocalCoverBitmapLoader {

    /**
     * インデックスと紐付いたBitmapのキャッシュ
     */
    public final HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    /**
     * thread操作のシンクロナイザオブジェクト
     */
    public final Object threadLock = new Object();

    /**
     * bitmapCache操作のシンクロナイザオブジェクト
     */
    public final Object cacheLock = new Object();

    /**
     * 読み込み時コンテンツのオブザーバリスト
     */
    public final HashMap<String, Observer> coverObservers = new HashMap<String, Observer>();

    /**
     * coverObservers操作のシンクロナイザオブジェクト
     */
    public final Object observerLock = new Object();

    /**
     * Passed to each worker and used for the tmp cover existence check and for cover loads.
     */
    public final MGFileManager fileManager;

    public final NotifyHandler notifyHandler;

    /**
     * Current worker; read and written only under threadLock, and null before startThread and
     * after stopLoading.
     */
    public LocalCoverBitmapLoaderThread thread;

    /**
     * May be null; every use checks first, so without a listener each request ends as
     * COVER_UNLOADED and handleMessage delivers nothing.
     */
    public final LocalCoverBitmapLoaderInterface listener;

    /**
     * スケールタイプ
     */
    public CoverUtils.ScaleType scaleType = CoverUtils.ScaleType.NORMAL;

    public LocalCoverBitmapLoader(MGFileManager fileManager, LocalCoverBitmapLoaderInterface listener) {
        this.fileManager = fileManager;
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // results are delivered on that thread, which must have a Looper.
        this.notifyHandler = new NotifyHandler();
        this.listener = listener;
    }

    /**
     * 遅延時間後処理をUIスレッドに通知する.
     * @param loader 通知元のローダ
     * @param index インデックス
     * @param result 遅延後処理の種類
     */
    public static void postResultDelayed(LocalCoverBitmapLoader loader, int index, CoverLoadResult result) {

        // 未処理の通知は1つだけにまとめる
        NotifyHandler handler = loader.notifyHandler;
        // Any result still waiting is dropped, so only the latest reaches onCoverLoaded. Example:
        // positions 3, 4 and 5 finish less than 200 ms apart; the messages for 3 and 4 are removed
        // and only (5, COVER_LOADED) is delivered.
        if (handler.hasMessages(NotifyHandler.MESSAGE_WHAT)) {
            handler.removeMessages(NotifyHandler.MESSAGE_WHAT);
        }
        // 遅延を入れて通知する
        Message msg = Message.obtain(handler, NotifyHandler.MESSAGE_WHAT, new Pair(index, result));
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * コンテンツカバー登録の読み込みを停止する.
     * スレッドが動作中ならそのスレッドを破棄し、関連オブザーバ・キャッシュを破棄する.
     */
    public void stopLoading() {
        // 現在動作しているスレッドを破棄
        synchronized (this.threadLock) {
            // The field is cleared first under threadLock, so requestLoad and setLoadWindow see no
            // worker from here on and startThread can create a fresh one.
            LocalCoverBitmapLoaderThread localThread = this.thread;
            if (localThread != null) {
                this.thread = null;
                // 停止フラグを立てて待機中のスレッドを起こす
                synchronized (localThread) {
                    // The flag is set under the same monitor that run() waits on, so a worker
                    // blocked in wait() wakes up and sees it.
                    localThread.isStopped = true;
                    localThread.notifyAll();
                }
                // A worker calling stopLoading must not join its own thread, which would only
                // stall for the timeout.
                if (localThread != Thread.currentThread()) {
                    Thread.State state = localThread.getState();
                    if (state != Thread.State.NEW && state != Thread.State.TERMINATED) {
                        try {
                            // Waits at most 200 ms; the worker may still be finishing a load after
                            // this returns.
                            localThread.join(200); // タイムアウト付きで終了を待つ
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // オブザーバをすべて解除
        synchronized (this.observerLock) {
            // Each remembered observer is detached from its item's CoverRenderer. Ids unknown to
            // MGContentsManager, or items without a renderer, are skipped, and the map is cleared
            // regardless.
            for (String contentsId : this.coverObservers.keySet()) {
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                if (item == null) {
                    continue;
                }
                CoverRenderer coverRenderer = (CoverRenderer)item.getCoverRenderer();
                if (coverRenderer == null) {
                    Log.e("PUBLIS", "LocalCoverBitmapLoader:deleteCoverObserverAll CoverRenderer is null! " + "content id = " + contentsId);
                    continue;
                }
                if (coverRenderer.countObservers() == 0) {
                    continue;
                }
                coverRenderer.deleteObserver(this.getCoverObserver(contentsId));
            }
            this.coverObservers.clear();
        }

        // インデックスに紐付いたBitmapキャッシュをクリアする.
        synchronized (this.cacheLock) {
            this.bitmapCache.clear();
        }

        // ハンドラの通知をキャンセル
        NotifyHandler handler = this.notifyHandler;
        // Drops a result still inside its 200 ms delay, so no stale onCoverLoaded arrives after
        // stopping.
        handler.removeMessages(NotifyHandler.MESSAGE_WHAT);
    }

    /**
     * コンテンツカバー読み込みを管理するスレッド
     */
    public final class LocalCoverBitmapLoaderThread extends Thread {

        /**
         * Positions waiting to load, newest at index 0; guarded by the thread object's monitor,
         * which enqueueIndex and run() both hold.
         */
        public final ArrayList<Integer> pendingIndices = new ArrayList<Integer>();

        /**
         * コンテンツカバー画像読み込みキャンセルフラグ
         * stopLoading() で 現在動作しているスレッドを破棄する時に true にする.
         * true の時 {@link #run()} はタスクの終了を通知して終了する.
         */
        public volatile boolean isStopped = true;

        /** setLoadWindow の設定値 */
        public volatile int windowSize = 1;

        public final MGFileManager fileManager;

        public final LocalCoverBitmapLoaderInterface listener;

        public LocalCoverBitmapLoaderThread(MGFileManager fileManager, LocalCoverBitmapLoaderInterface listener) {
            this.fileManager = fileManager;
            this.listener = listener;
        }

        /**
         * Adds a position at the head, ignoring duplicates, and first drops the queued entry
         * farthest from the current position when the queue exceeds windowSize. Example:
         * windowSize 2, queue [7, 5, 1], current position 6, enqueue 8. The distances are 1, 1 and
         * 5, so 1 is removed and the queue becomes [8, 7, 5]. The queue can therefore hold
         * windowSize + 1 entries.
         */
        public static void enqueueIndex(LocalCoverBitmapLoaderThread thread, int index) {
            synchronized (thread) {
                // 同じindexのタスクが既にキューに入っている場合は何もしない
                for (Iterator<Integer> it = thread.pendingIndices.iterator(); it.hasNext(); ) {
                    if (it.next().intValue() == index) {
                        return;
                    }
                }

                // 上限を超える場合は、キューの要素のうち現在位置から最も遠いindexを削除し枠を空ける
                if (thread.windowSize < thread.pendingIndices.size()) {
                    int currentTabIndex = 0;
                    LocalCoverBitmapLoaderInterface listener = thread.listener;
                    if (listener != null) {
                        currentTabIndex = listener.getCurrentPosition();
                    }

                    // Only a strictly larger distance replaces the candidate, so among equal
                    // distances the earliest entry, the newest, is the one dropped.
                    int maxDistance = Math.abs(thread.pendingIndices.get(0).intValue() - currentTabIndex);
                    int targetIndex = thread.pendingIndices.get(0).intValue();
                    for (Integer i : thread.pendingIndices) {
                        int distance = Integer.valueOf(i) - currentTabIndex;
                        if (Math.abs(distance) > maxDistance) {
                            maxDistance = Math.abs(distance);
                            targetIndex = i;
                        }
                    }

                    // indexOf returns an int, so this calls the positional remove(int), not
                    // removal by value.
                    thread.pendingIndices.remove(thread.pendingIndices.indexOf(Integer.valueOf(targetIndex)));
                }

                // Inserting at the head makes the worker serve the most recent request first.
                thread.pendingIndices.add(0, Integer.valueOf(index)); // 先頭に入れる
                // イベント通知
                thread.notifyAll();
            }
        }

        @Override
        public void start() {
            // Cleared just before super.start(). isStopped starts true, so a thread that was never
            // started reads as stopped.
            this.isStopped = false;
            super.start();
        }

        @Override
        public void run() {
            // Each pass takes one position and then either exits with END_TASK, posts a result,
            // requeues the position, or registers an observer (at most one per contents id).
            while (true) {
                // キューからタスクを取得する
                int index = -1;
                synchronized (this) {
                    // Blocks in wait() until enqueueIndex or stopLoading calls notifyAll; an
                    // interrupt is only logged, and the loop waits again.
                    while (! this.isStopped) {
                        if (! this.pendingIndices.isEmpty()) {
                            index = this.pendingIndices.get(0).intValue();
                            this.pendingIndices.remove(0);
                            break;
                        }
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // タスクを実行する
                if (index == -1 || this.isStopped) {
                    // 停止フラグが立った場合はタスクを終了する
                    postResultDelayed(LocalCoverBitmapLoader.this, index, CoverLoadResult.END_TASK);
                    // タスクの終了を明示的に示す
                    break;
                }

                // indexのコンテンツが存在しない場合
                MGOnlineContentsListItem content = null;
                final LocalCoverBitmapLoaderInterface listener = this.listener;
                if (listener != null) {
                    content = listener.getContent(index);
                }
                // A position with no content, including when there is no listener, is reported as
                // COVER_UNLOADED.
                if (content == null) {
                    postResultDelayed(LocalCoverBitmapLoader.this, index, CoverLoadResult.COVER_UNLOADED);
                    continue;
                }
                // 読み込み中の場合は再度キューに入れて処理の完了を待つ.
                if (content.isCoverLoading()) {
                    // Puts the position back at the head of the queue, so it is picked again on
                    // the next pass while isCoverLoading() stays true.
                    requestLoad(index);
                    continue;
                }
                // まだtmpカバーが無い場合は、カバー読み込み完了のオブザーバを登録し
                // 「読み込み中」の状態にする.
                if (! CoverUtils.isTmpCoverExists(content.contentsId, this.fileManager)) {
                    // If an observer already exists for this contents id, the position is dropped
                    // here and that observer requeues it later.
                    if (LocalCoverBitmapLoader.this.getCoverObserver(content.contentsId) == null) {
                        final MGOnlineContentsListItem contentItem = content;
                        final int contentIndex = index;
                        Observer observer = new Observer() {
                            @Override
                            public void update(Observable observable, Object arg) {
                                // Other contents ids are ignored; a match detaches this observer,
                                // forgets it and requeues the position, so the next pass repeats
                                // the tmp cover check.
                                if (! ((String) arg).equals(contentItem.contentsId)) {
                                    return;
                                }
                                observable.deleteObserver(this);
                                synchronized (LocalCoverBitmapLoader.this.observerLock) {
                                    LocalCoverBitmapLoader.this.coverObservers.remove(contentItem.contentsId);
                                }
                                // コンテンツカバーが読み込めたのでリクエストを再キューイング
                                requestLoad(contentIndex);
                            }
                        };
                        CoverRenderer coverRenderer = (CoverRenderer)content.getCoverRenderer();
                        if (coverRenderer == null) {
                            Log.e("PUBLIS", "LocalCoverBitmapLoader:LocalCoverBitmapLoaderThread#run CoverRenderer is null! " + "content id = " + contentItem.contentsId);
                        } else {
                            coverRenderer.addObserver(observer);
                        }
                        // Recorded even when the renderer is missing, which also blocks further
                        // registration attempts for this id.
                        synchronized (LocalCoverBitmapLoader.this.observerLock) {
                            LocalCoverBitmapLoader.this.coverObservers.put(content.contentsId, observer);
                        }
                        content.getCoverBitmapOrDefault(true);
                    }
                    continue;
                }
                // tmpカバーを読み込む
                Bitmap cover = LocalCoverBitmapLoader.this.scaleType == CoverUtils.ScaleType.LARGE
                        ? CoverUtils.loadTmpCoverBitmap(content.contentsId, LocalCoverBitmapLoader.this.fileManager)
                        : CoverUtils.loadCoverBitmap(
                        content.contentsId, LocalCoverBitmapLoader.this.fileManager, "tmp", true, CoverUtils.ScaleType.NORMAL);
                // A failed decode is reported like missing content, and the position is not
                // retried.
                if (cover == null) {
                    postResultDelayed(LocalCoverBitmapLoader.this, index, CoverLoadResult.COVER_UNLOADED);
                    continue;
                }

                // キャッシュに追加する
                int windowSize = 0;
                int currentTabIndex = 0;
                // Both values are read fresh for each load. The cache capacity is the listener's
                // current getCacheSize(), not the thread's windowSize; without a listener both are
                // 0.
                final LocalCoverBitmapLoaderInterface loaderListener = LocalCoverBitmapLoader.this.listener;
                if (loaderListener != null) {
                    windowSize = loaderListener.getCacheSize();
                    currentTabIndex = loaderListener.getCurrentPosition();
                }
                synchronized (LocalCoverBitmapLoader.this.cacheLock) {
                    // Evicts the cached position farthest from the current one before inserting.
                    // Example: capacity 3, keys {2, 4, 9}, current 5; the distances are 3, 1 and
                    // 4, so 9 is removed. If every key is at distance 0, targetIndex stays -1 and
                    // nothing is removed.
                    if (bitmapCache.size() >= windowSize) {
                        int maxDistance = 0;
                        int targetIndex = -1;
                        for (Integer i : LocalCoverBitmapLoader.this.bitmapCache.keySet()) {
                            int distance = i- currentTabIndex;
                            if (Math.abs(distance) > maxDistance) {
                                maxDistance = Math.abs(distance);
                                targetIndex = i;
                            }
                        }
                        bitmapCache.remove(Integer.valueOf(targetIndex));
                    }
                    bitmapCache.put(index, cover);
                }

                postResultDelayed(LocalCoverBitmapLoader.this, index, CoverLoadResult.COVER_LOADED);
            }
        }
    }

    /**
     * Creates a worker only when none exists, so repeated calls leave the running one in place.
     * Its queue limit comes from getCacheSize(), or 0 without a listener, replacing any value set
     * earlier through setLoadWindow.
     */
    public void startThread() {
        synchronized (this.threadLock) {
            if (this.thread == null) {
                this.thread = new LocalCoverBitmapLoaderThread(this.fileManager, this.listener);
                this.thread.setPriority(Thread.MIN_PRIORITY);
                final LocalCoverBitmapLoaderInterface currentListener = this.listener;
                int cacheSize = currentListener != null ? currentListener.getCacheSize() : 0;
                this.thread.windowSize = cacheSize;
                this.thread.start();
            }
        }
    }

    /**
     * 画像を取得する.
     * @param index 取得するindex
     */
    public Bitmap getBitmap(int index) {
        // Returns null for positions not loaded yet or already evicted.
        synchronized (this.cacheLock) {
            return this.bitmapCache.get(index);
        }
    }

    /**
     * indexに対応する画像をローディング予約(キューイング)する
     *
     * @param index ローディング対象index
     */
    public void requestLoad(int index) {
        // Requests made while no worker exists are dropped, not kept for a later startThread.
        synchronized (this.threadLock) {
            LocalCoverBitmapLoaderThread localThread = this.thread;
            if (localThread == null) {
                return;
            }
            // LocalCoverBitmapLoaderThreadにローディングタスクの追加をリクエストする
            LocalCoverBitmapLoaderThread.enqueueIndex(localThread, index);
        }
    }

    /**
     * 有効なWindowサイズを指定。これ以上リクエストが来た場合、現在位置からもっとも遠いRequestが破棄されるようになります。
     * @param windowSize 設定するウィンドウサイズ
     */
    public void setLoadWindow(int windowSize) {
        synchronized (this.threadLock) {
            LocalCoverBitmapLoaderThread localThread = this.thread;
            if (localThread == null) {
                return;
            }
            // Limits only the request queue; the bitmap cache capacity comes from getCacheSize()
            // on each load.
            localThread.windowSize = windowSize;
        }
    }

    /**
     * Runs on the Looper bound at construction and hands each (index, result) Pair from
     * postResultDelayed to the listener.
     */
    public class NotifyHandler extends Handler {
        public static final int MESSAGE_WHAT = 1;

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MESSAGE_WHAT) {
                Pair indexAndResult = (Pair)msg.obj;
                final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface currentListener = listener;
                if (currentListener != null) {
                    // The Pair is raw, so first is unboxed from Integer. The index is -1 for an
                    // END_TASK posted while the queue was empty.
                    currentListener.onCoverLoaded((int) indexAndResult.first, (CoverLoadResult) indexAndResult.second);
                }
            }
        }
    }
    /**
     * Returns the observer for a contents id, or null; run() registers a new one only on null.
     */
    public final Observer getCoverObserver(String contentsId) {
        synchronized (this.observerLock) {
            return this.coverObservers.get(contentsId);
        }
    }
    /**
     * {@link LocalCoverBitmapLoaderInterface#onCoverLoaded}でUIスレッドに通知する遅延後処理の種類
     */
    public enum CoverLoadResult {
        /** カバー画像が読み込めなかった */
        COVER_UNLOADED,
        /** カバー画像が読み込めた */
        COVER_LOADED,
        /** 遅延後処理のキューイングが止まったことを通知 */
        END_TASK,
    }

    /**
     * The worker thread calls the three getters off the handler's thread, while onCoverLoaded
     * arrives on the handler's thread.
     */
    public interface LocalCoverBitmapLoaderInterface {
        /**
         * カバー画像ロード通知
         *
         * @param index {@link LocalCoverBitmapLoader#requestLoad(int)}で指定されたindex
         * @param result ロード結果
         */
        void onCoverLoaded(int index, CoverLoadResult result);

        /**
         * A null return ends the request as COVER_UNLOADED.
         */
        MGOnlineContentsListItem getContent(int index);

        /**
         * Read by startThread as the queue limit, and on every successful load as the bitmap cache
         * capacity.
         */
        int getCacheSize();

        /**
         * Distances from this position decide which queued request and which cached bitmap are
         * dropped.
         */
        int getCurrentPosition();
    }
}
