/*
 * A ScrollView that reports every scroll change to an optional ScrollListener. It also reports to
 * an optional ScrollToBottomListener whenever the viewport's bottom edge is within
 * scrollBottomMargin pixels of the bottom of its first child. The listeners and the margin are
 * plain fields, and the check runs in onScrollChanged after the base class has handled the scroll.
 */
package com.talbeza.android.sh_hanadan.series;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    
    public ScrollToBottomListener scrollToBottomListener;
    public ScrollListener scrollListener;
    public int scrollBottomMargin = 0; //一番下までスクロールされたかの判定に使う。View上のピクセル数で指定する。
    
    public CustomScrollView(Context context) {
        super(context);
    }
    
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        View view = (View) getChildAt(0);
        // The plain listener is called before the checks below, so it gets every change even when
        // there is no child or no bottom listener.
        if (scrollListener != null) {
            scrollListener.onScrolled(left, top, oldLeft, oldTop);
        }
        if (scrollToBottomListener == null) {
            //リスナがセットされていないので監視不要
            return;
        }
        if (view == null) {
            //スクロール対象となる view が存在しない状況では判定不要
            return;
        }
        // For example, with a child height of 2000, a margin of 100 and a view height of 800, the
        // listener fires once top reaches 1100, since 2000 - 100 <= 1100 + 800. It fires again on
        // every later change that stays in range.
        if ((view.getHeight() - scrollBottomMargin) <= (top + getHeight())) {
            scrollToBottomListener.onScrolledToBottom(this);
        }
    }
    
    public interface ScrollToBottomListener {
        public void onScrolledToBottom(CustomScrollView scrollView);
    }
    
    public interface ScrollListener {
        public void onScrolled(int left, int top, int oldLeft, int oldTop);
    }
    
    /**
     * 表示内容が一番下までスクロールされたタイミングでとりたい処理がある場合、それを表現する ScrollToBottomListener を引数にして呼び出す
     */
    public void setScrollToBottomListener(ScrollToBottomListener listener) {
        this.scrollToBottomListener = listener;
    }
    
    /**
     * スクロールのイベントリスナーを設定する。スクロール完了を検出する必要がある場合はかわりに setScrollToBottomListener を使うこと。
     */
    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }
    
    /**
     * 引数で指定したピクセル数だけスクロール可能領域の下端までの範囲をはみ出しても、表示内容の底に到達したと判定するようにする。
     */
    public void setScrollBottomMargin(int margin) {
        this.scrollBottomMargin = margin;
    }

}
