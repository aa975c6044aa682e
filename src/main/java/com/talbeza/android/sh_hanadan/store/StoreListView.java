/*
 * Holds back adapter refreshes while the list scrolls or is paused, and refreshes once scrolling
 * has been idle for 200 ms. onScroll records the visible range, and onScrollStateChanged schedules
 * a ScrollTask on the main looper. The adapter reads the range and the busy state through
 * statusListener, which setAdapter installs on any StoreListViewBaseAdapter. pauseUpdate and
 * release stop refreshes; resumeUpdate tries one right away.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ストアの一覧表示用ListView<br>
 * スクロール中はアダプタの表示更新を止め、スクロールが止まってから更新する。
 */
public class StoreListView extends ListView implements AbsListView.OnScrollListener {

    /** StoreListViewのスクロール通知を受けるリスナ */
    public interface StoreListOnScrollListener {
        void onScrollStateChanged(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /** アダプタがリスト表示の状態を問い合わせるためのリスナ */
    public interface ListViewStatusListener {
        /** 表示中の先頭の位置 */
        int getFirstPosition();

        /** 表示中の項目数 */
        int getVisibleCount();

        /** 表示の更新を控えるべき状態(スクロール中、更新停止中)かどうか */
        boolean isBusy();
    }

    /** StoreListViewに設定するアダプタのベースクラス */
    public static abstract class StoreListViewBaseAdapter extends BaseAdapter {
        /** リスト表示の状態リスナを設定する */
        public abstract void setStatusListener(ListViewStatusListener listener);

        /** キャッシュを解放し、読み込みを止める */
        public abstract void reset();

        /** 表示を初期化する */
        public abstract void refresh();
    }

    /** アダプタの表示更新の一時停止と再開を行う */
    public class Updater {
        /**
         * volatile, so writes here are visible to any thread that calls isBusy.
         */
        public volatile boolean paused = false;

        public void pauseUpdate() {
            paused = true;
        }

        public void resumeUpdate() {
            // Tries a refresh right away, but notifyAdapter still skips it during a scroll; the
            // idle ScrollTask then does it.
            paused = false;
            notifyAdapter();
        }
    }

    /** スクロール停止後に遅延してアダプタに更新を通知するタスク */
    public class ScrollTask implements Runnable {
        @Override
        public void run() {
            // Clears the field only if it still refers to this task, so a newer task scheduled
            // since then is not lost.
            if (scrollTask == this) {
                scrollTask = null;
            }
            notifyAdapter();
        }

        public void cancel() {
            // Removes the pending post, so a cancelled task never refreshes the adapter.
            handler.removeCallbacks(this);
            if (scrollTask == this) {
                scrollTask = null;
            }
        }
    }

    /** スクロール停止から更新通知までの時間(ms) */
    public static final long SCROLL_END_DELAY = 200L;

    /**
     * Bound to the main looper, so the delayed refresh and notifyDataSetChanged run on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Updater updater = new Updater();
    public ScrollTask scrollTask = null;
    public StoreListOnScrollListener storeListOnScrollListener = null;
    public StoreListViewBaseAdapter baseAdapter = null;
    /**
     * Last state reported to onScrollStateChanged; any state other than idle makes isBusy true.
     */
    public volatile int scrollState = SCROLL_STATE_IDLE;
    public volatile int firstPosition = 0;
    public volatile int visibleCount = 0;

    public final ListViewStatusListener statusListener = new ListViewStatusListener() {
        @Override
        public int getFirstPosition() {
            return firstPosition;
        }

        @Override
        public int getVisibleCount() {
            return visibleCount;
        }

        @Override
        public boolean isBusy() {
            // Busy while paused, or while the list is being touched or is flinging.
            return updater.paused || scrollState != SCROLL_STATE_IDLE;
        }
    };

    public StoreListView(Context context) {
        super(context);
        // Registered through super because the list is its own scroll listener; other code sets
        // its listener through setStoreListViewOnScrollListener.
        super.setOnScrollListener(this);
    }

    public StoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public StoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The previous adapter is detached from statusListener, so it no longer reads state from
        // this list.
        if (baseAdapter != null && baseAdapter != adapter) {
            baseAdapter.setStatusListener(null);
        }
        super.setAdapter(adapter);
        if (adapter instanceof StoreListViewBaseAdapter) {
            baseAdapter = (StoreListViewBaseAdapter) adapter;
            baseAdapter.setStatusListener(statusListener);
            // A new adapter starts unpaused, even if pauseUpdate was called while the previous one
            // was set.
            updater.paused = false;
        } else {
            // Any other adapter gets no status listener, and notifyAdapter does nothing for it.
            baseAdapter = null;
        }
    }

    public void setStoreListViewOnScrollListener(StoreListOnScrollListener listener) {
        storeListOnScrollListener = listener;
    }

    /** アダプタの表示更新を止める */
    public void pauseUpdate() {
        updater.pauseUpdate();
        if (scrollTask != null) {
            scrollTask.cancel();
        }
    }

    /** アダプタとの関連を解放する */
    public void release() {
        // Pausing first also cancels any pending ScrollTask, so no refresh reaches the adapter
        // after release.
        pauseUpdate();
        if (baseAdapter != null) {
            baseAdapter.setStatusListener(null);
            baseAdapter = null;
        }
    }

    public final void notifyAdapter() {
        // Skipped silently while busy; the next idle ScrollTask or resumeUpdate catches up.
        if (baseAdapter != null && !statusListener.isBusy()) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Any state change cancels the pending refresh, so scrolling again within 200 ms of
        // stopping postpones it. For example: idle, then a touch 150 ms later, removes the first
        // task, and no refresh comes until 200 ms after the next idle.
        if (scrollTask != null) {
            scrollTask.cancel();
        }
        if (scrollState == SCROLL_STATE_IDLE) {
            scrollTask = new ScrollTask();
            handler.postDelayed(scrollTask, SCROLL_END_DELAY);
        }
        if (storeListOnScrollListener != null) {
            storeListOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstPosition = firstVisibleItem;
        visibleCount = visibleItemCount;
        // The outer listener is not called while the list is empty, but the visible range is still
        // recorded.
        if (storeListOnScrollListener != null && totalItemCount > 0) {
            storeListOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
