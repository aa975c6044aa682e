/*
 * ListView subclass that acts as its own scroll listener and drives a BookBaseAdapter. During
 * touch scrolling or flinging, any pending refresh is cancelled. Once scrolling stops, a
 * notifyDataSetChanged is posted one second later. releaseResources (stop drawing, free images)
 * and resumeDrawing (re-enable drawing, cover loading, observers and drawing caches) work as a
 * pair. On detach the view releases resources, resets the adapter and records the scroll position.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbeza.android.util.ImageViewUtil;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * 本棚画面のスクロールイベントに使用する共通のクラスです。
 * 本棚画面のスクロールの状況の取得、変更などを内包します
 *
 */
public class BookBaseView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Set only when setAdapter receives a BookBaseAdapter; any other adapter leaves this field at
     * its previous value.
     */
    public BookBaseAdapter adapter;
    /**
     * スクロールの状態
     */
    public int scrollState;
    /**
     * ハンドラ
     */
    public final Handler handler = new Handler();
    /**
     * ロックオブジェクト
     */
    public final Object lock = new Object();
    /**
     * 保存されたカーソル位置
     */
    public int savedPosition;
    /**
     * リスト最初の要素の上端位置
     */
    public int savedOffset;

    public BookBaseView(Context context) {
        super(context);
        // Each constructor registers the view as its own scroll listener, so scroll state tracking
        // works however the view is inflated.
        super.setOnScrollListener(this);
    }

    public BookBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public BookBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Written under lock so that isScrolling, which reads under the same lock, sees the latest
        // state from any thread.
        synchronized (lock) {
            this.scrollState = scrollState;
        }
        if (adapter == null) return;
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            // removeMessages(0) drops pending messages with what 0, which includes Runnables
            // posted through this handler, so a refresh queued by an earlier idle state does not
            // fire mid-scroll.
            handler.removeMessages(0);
            break;

        case OnScrollListener.SCROLL_STATE_FLING:
            handler.removeMessages(0);
            break;

        case OnScrollListener.SCROLL_STATE_IDLE: // スクロール停止後に再描画する
            // Every transition to idle posts another delayed refresh; the one-second delay lets
            // short pauses between scrolls be cancelled by the next touch or fling.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }

            }, 1000);
            break;

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * 本棚画面がスクロール中か通知します。
     *
     * @return true：スクロール中 false：非スクロール中
     */
    public boolean isScrolling() {
        synchronized (lock) {
            // True for both touch scrolling and fling states.
            return scrollState != OnScrollListener.SCROLL_STATE_IDLE;
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BookBaseAdapter) {
            this.adapter = (BookBaseAdapter)adapter;
        }
    }

    /**
     * ListViewが持つView達について、メモリ解放に関する処理を行ないます
     */
    public void releaseResources() {
        if (adapter != null)
            adapter.recycle();
        // ヘッダー以外の子ViewGroupについて、Drawableを解放する
        int size = getChildCount();
        // Skips the header rows still on screen so header views keep their images.
        for (int i = Math.max(0, getHeaderViewsCount() - getFirstVisiblePosition()); i < size; i++) {
            View v = getChildAt(i);
            if (v instanceof ViewGroup) {
                ImageViewUtil.releaseImageViews((ViewGroup) v);
            }
        }
    }

    /**
     * 本棚画面が表示されている際に本棚動作に必要な処理を行ないます。
     */
    public void resumeDrawing() {
        // Counterpart of releaseResources: it undoes the stopped flags and disabled drawing caches
        // that recycle leaves behind.
        if (adapter != null) {
            // false here means drawing is allowed.
            adapter.drawingStopped = false;

            adapter.coverLoadManager.start();

            for (BookItemObserver itemObserver : adapter.itemObservers.values()) {
                itemObserver.stopped = false;
            }

            // View.setDrawingCacheEnabled(false) の発行に伴い、ドローイングキャッシュがクリアされるのでもう一度キャッシュの作成を行う。
            for (Iterator<WeakReference<View>> iter = adapter.viewRefs.iterator(); iter.hasNext();) {
                View v = (View) iter.next().get();
                if (v != null) v.setDrawingCacheEnabled(true);
                else iter.remove();
            }
        }
    }

    /**
     * 本棚のScroll位置を保存するためのメソッド
     */
    public void saveScrollPosition() {
        // Nothing is saved when the list has no children. savedOffset is the pixel top of the
        // first visible child and is negative when that row is partly scrolled off, e.g. -40 for a
        // row shifted 40 px above the top.
        if (getChildCount() > 0) {
            savedPosition = getFirstVisiblePosition();
            savedOffset = getChildAt(0).getTop();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Resources are released before the adapter is reset, and the scroll position is read
        // before the superclass detaches the view.
        releaseResources();
        if (adapter != null)
            adapter.reset();
        saveScrollPosition();
        super.onDetachedFromWindow();
    }

}
