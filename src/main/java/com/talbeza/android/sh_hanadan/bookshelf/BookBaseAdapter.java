/*
 * Abstract list adapter base that keeps three kinds of bookkeeping: a BookItemObserver for each
 * cell view, a weakly held Observer for each contents id, and weak references to the row views it
 * created. Cover loading goes through coverLoadManager, which only keeps queued requests for rows
 * the subclass reports as visible. recycle tears everything down: it stops drawing and loading,
 * detaches key observers from their cover renderers, detaches item observers from their managers,
 * and releases drawing caches and images of tracked views. reset is the lighter form that only
 * stops loading and drops item observers. Access to keyObservers is guarded by lock, while
 * itemObservers and viewRefs are used without it.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.util.ImageViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

public abstract class BookBaseAdapter extends BaseAdapter {

    /**
     * Keyed by the cell view object, so getItemObserver(view) finds the observer bound to that
     * cell.
     */
    public final Map<Object, BookItemObserver> itemObservers = new HashMap<>();
    /**
     * Values are weak references, so an entry can outlive its observer; readers must treat a
     * cleared or enqueued reference as absent.
     */
    public final Map<String, WeakReference<Observer>> keyObservers = new HashMap<>(); // ContentsId -> Observer
    public final Object lock = new Object();
    /**
     * メモリ管理を行なうViewのリスト
     */
    public final ArrayList<WeakReference<View>> viewRefs = new ArrayList<>();
    public volatile boolean drawingStopped = true; // trueの間は描画を停止する
    /**
     * カバー読み込み管理オブジェクト
     */
    public final ShelfUtils.CoverLoadManager coverLoadManager = new ShelfUtils.CoverLoadManager() {

        @Override
        public boolean isLoadable(int shelfIndex) {
            // Delegating to isPositionVisible lets requestCover prune queued requests whose rows
            // have scrolled off screen.
            return isPositionVisible(shelfIndex);
        }

    };

    public void reset() {
        coverLoadManager.stop();
        clearObservers();
    }

    public Observer findObserver(String key) {
        synchronized (lock) {
            WeakReference<Observer> ref = keyObservers.get(key);
            // Returns null when the key is missing, when the referent has been collected, or when
            // the reference is already enqueued.
            Observer observer = ref != null ? ref.get() : null;
            return observer != null && !ref.isEnqueued() ? observer : null; // 通知できない死亡オブザーバーを除外
        }
    }

    /**
     * 指定のViewのBookItemObserverを返します
     * @param view 取得するViewオブジェクト
     * @return BookItemObserverオブジェクト。取得できない場合は、nullを戻り値とします
     */
    public BookItemObserver getItemObserver(Object view) {
        return itemObservers.get(view);
    }

    /**
     * 指定のIndex値の位置がView上で表示されているかチェックします
     *
     * @param position Index値
     * @return true：表示中の場合 false：表示されていない場合
     */
    public abstract boolean isPositionVisible(int position);

    /**
     * キャッシュをクリアする
     */
    public abstract void clearCache();

    /**
     * このAdapterが持つ各種内部管理情報オブジェクトをクリアします
     */
    public final void clearObservers() {
        // Each observer is marked stopped, has its bitmap dropped and is detached from both
        // managers before the map is cleared, so no manager keeps notifying a discarded observer.
        for (BookItemObserver itemObserver : itemObservers.values()) {
            itemObserver.stopped = true;
            itemObserver.coverBitmap = null;
            itemObserver.purchaseContentsManager.deleteObserver(itemObserver);
            itemObserver.mDmsManager.deleteObserver(itemObserver);
        }
        itemObservers.clear();
    }

    /**
     * 解放処理を行ないます
     */
    public void recycle() {
        drawingStopped = true;
        clearCache();
        coverLoadManager.stop();
        for (BookItemObserver itemObserver : itemObservers.values()) {
            itemObserver.stopped = true;
        }
        synchronized(lock) {
            // Observers that are collected, or whose contents id no longer maps to an online item,
            // are skipped, but the whole map is still cleared afterwards.
            for (String key : keyObservers.keySet()) {
                WeakReference<Observer> ref = keyObservers.get(key);
                Observer observer = ref != null ? ref.get() : null;
                if (observer == null || ref.isEnqueued())
                    continue;
                MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(key);
                if (contentsItem == null)
                    continue;
                if (contentsItem.coverRenderer != null)
                    contentsItem.coverRenderer.deleteObserver(observer);
            }
            keyObservers.clear();
        }
        clearObservers();
        // Live views lose their drawing cache, focus and images; references whose views were
        // collected are removed from the list. resumeDrawing turns the drawing cache back on.
        for (Iterator<WeakReference<View>> iter = viewRefs.iterator(); iter.hasNext();) {
            View v = (View) iter.next().get();
            if (v != null) {
                v.setDrawingCacheEnabled(false);
                v.destroyDrawingCache();
                v.clearFocus();
                if (v instanceof ViewGroup)
                    ImageViewUtil.releaseImageViews((ViewGroup) v);
            } else iter.remove();
        }
    }

    public void registerObserver(String key, Observer observer) {
        synchronized(lock) {
            // 注意：nullを保存する可能性あり
            keyObservers.put(key, new WeakReference<Observer>(observer));
        }
    }

    public void unregisterObserver(String key) {
        synchronized(lock) {
            keyObservers.remove(key);
        }
    }

    public void requestCover(ShelfUtils.CoverLoadRequest request) {
        ShelfUtils.CoverLoadManager manager = this.coverLoadManager;
        // Requests are ignored while the manager is stopped. The duplicate check below only runs
        // when the queue is full: with maxRequests 4, a full queue holding rows 3, 9, 10 and 11
        // first loses any row that is no longer visible. If an entry for the same shelf and column
        // remains, the new request is dropped.
        if (!manager.stopped) {
            boolean found;
            if (manager.requests.size() == manager.maxRequests) {
                // キューが満杯の場合は表示されていない要求を取り除く
                Iterator<ShelfUtils.CoverLoadRequest> iterator = manager.requests.iterator();
                found = false;
                while (iterator.hasNext()) {
                    ShelfUtils.CoverLoadRequest queued = iterator.next();
                    if (!manager.isLoadable(queued.shelfIndex)) {
                        iterator.remove();
                        continue;
                    }
                    if (queued.shelfIndex == request.shelfIndex && queued.columnIndex == request.columnIndex) {
                        found = true;
                    }
                }
            } else {
                found = false;
            }
            if (!found) {
                // If pruning freed nothing, the first queued entry is removed to make room, so the
                // newest request always gets in.
                if (manager.requests.size() == manager.maxRequests) {
                    manager.requests.remove(0);
                }
                manager.requests.add(request);
                // Dispatch follows every successful add, so a request never waits in the queue
                // without a dispatch attempt.
                manager.dispatchNextRequest();
            }
        }
    }

}
