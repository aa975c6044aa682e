/*
 * An ad view built on WebViewWithFooter. Its web view swallows long presses and reports overscroll
 * touches along the creative's scroll direction as unhandled, and the outer view consumes no
 * touches of its own. The client keeps the shared pageLoading flag: onPageStarted sets it and
 * onPageFinished clears it. While it is set, URL loads stay in the WebView instead of reaching the
 * parent client's override logic. Scroll direction is static, so one setScrollDirection call
 * applies to every AdvertisementWebView.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.WebViewWithFooter;

/**
 * 広告表示に使用するAdvertisementViewクラス.
 * WebViewWithFooterクラスを継承したクラス.
 */
public class AdvertisementView extends WebViewWithFooter{

    /** ページのローディング中を示すフラグ */
    public boolean pageLoading;

    /**
     * 内部クラスWebViewClientを継承したクラス
     * 　ページ遷移をキャッチし、pageLoading(ページのローディング中を示すフラグ)の状態に応じて
     * 　ページ遷移の許可/不許可を行う
     */
    public class AdsExtendWebViewClient extends ExtendWebViewClient{

        /**
         * コンストラクタ
         * @param context ContextView
         */
        public AdsExtendWebViewClient(final Context context) {
            super(context);
        }

        /**
         * ページのローディング完了を通知するメソッド
         */
        @Override
        public void onPageFinished(final WebView view, final String url){
            super.onPageFinished(view, url);
            // From here on, navigations go through the parent client's shouldOverrideUrlLoading.
            pageLoading = false;
        }

        /**
         * ページのローディング開始を通知するメソッド
         */
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Set before super runs, so any override check during this load returns false.
            pageLoading = true;
            super.onPageStarted(view, url, favicon);
        }

        /**
         * URL読み込みをキャッチするメソッド
         * @param view WebView
         * @param url 読み込むURL
         * @return 結果
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url){
            boolean result = false;
            // Returning false lets the WebView load the URL itself; the parent client decides only
            // once no page is loading.
            if (pageLoading){
                // ローディング中はWebView自身に読み込ませる
                result = false;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }
    }

    /**
     * コンストラクタ
     * @param context ContextView
     * @param attrs AttributeSet
     */
    public AdvertisementView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starts as loading, so any URL load before the first onPageStarted is also kept in the
        // WebView.
        pageLoading = true;
        this.webView.setWebViewClient(new AdsExtendWebViewClient(context));
    }

    @Override
    public WebView addWebView(final View scrollableContents){
        // Overrides the parent's web view creation so the ad uses AdvertisementWebView, filling
        // the layout both ways; context is the field inherited from WebViewWithFooter.
        final AdvertisementWebView advertisementWebview = new AdvertisementWebView(context, null);
        this.addView(advertisementWebview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return advertisementWebview;
    }

    /**
     * AdvertisementWebViewクラス.
     * ページ左右スクロールをトレースするWebViewクラス
     * 内部クラスとしてOnLongClickListenerを実装する
     */
    public static class AdvertisementWebView extends WebView implements View.OnLongClickListener{

       /**
        * ペンディング中のスクロールを示すフラグ
        */
        public boolean pendingScroll;
        /** カレントイベント時刻 */
        public long scrollEventTime;

        /** スクロール方向   true:左から右  false:上から下 */
        public static boolean scrollDirection;

        /**
         * スクロール方向を設定するメソッド
         * @param direction クリエイティブのスクロール方向 true:左から右  false:上から下
         */
        public static void setScrollDirection(boolean direction) {
            // Static, so one call changes the direction for all instances, including ones already
            // on screen.
            scrollDirection = direction;
        }

        /**
         * コンストラクタ
         * @param context ContextView
         */
        public AdvertisementWebView(Context context) {
            super(context);
            // Each constructor starts with no pending scroll and a zero stamp, and registers the
            // view as its own long-click listener.
            pendingScroll = false;
            scrollEventTime = 0;
            setOnLongClickListener(this);
        }

        /**
         * コンストラクタ
         * @param context ContextView
         * @param attrs AttributeSet
         */
        public AdvertisementWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
            pendingScroll = false;
            scrollEventTime = 0;
            setOnLongClickListener(this);
        }

        /**
         * コンストラクタ
         * @param context ContextView
         * @param attrs AttributeSet
         * @param defStyle スタイル定義
         */
        public AdvertisementWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            pendingScroll = false;
            scrollEventTime = 0;
            setOnLongClickListener(this);
        }

        /**
         * オーバースクロールをスクロール方向に応じて判定する
         */
        @Override
        public void onOverScrolled(int scrollX, int scrollY,
                boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

            // Only an overscroll clamped on the axis matching scrollDirection counts: clampedX
            // when true, clampedY when false. A match flags a pending scroll and zeroes the stamp
            // so the next touch records its time; any other overscroll clears the flag.
            if((scrollDirection && clampedX) || // 左から右のときは横スクロールを拾う
                    (!scrollDirection && clampedY)) {  // 上から下のときは縦スクロールを拾う
                // スクロールと判定
                pendingScroll = true;
                scrollEventTime = 0;
            } else {
                pendingScroll = false;
            }
        }

        /**
         * 長押し時のリスナー.
         * リスナーの設定はコンストラクタにより設定する
         * 　ここでは処理しない(イベントのキャッチのみ)
         * @return true
         */
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no further long-press handling runs.
            return true;
        }

        /**
         * タッチイベントの運用によりスクロールの判定を行う
         * @param event タッチイベント
         * @return タッチイベントキャッチの結果
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Events within 10 ms of the stamp are dropped. While the stamp is 0, only event times
            // below 10 would match.
            if (Math.abs(event.getEventTime() - scrollEventTime) < 10) {
                // 同一時刻のイベントは予期せぬ動作になるためフィルタする
                return false;
            }
            // The first event after an overscroll stamps its time, and later events within 10 ms
            // of it are filtered above.
            if (pendingScroll && scrollEventTime == 0) {
                scrollEventTime = event.getEventTime();
            }
            // A new finger-down ends the pending scroll, as does multi-touch below, so those
            // gestures are reported handled.
            if(pendingScroll && event.getAction() == MotionEvent.ACTION_DOWN) {
                pendingScroll = false;
            }
            if(event.getPointerCount() >= 2) {
                pendingScroll = false;
            }
            // super always gets the event so the WebView keeps scrolling. While a scroll is
            // pending the caller is told false; otherwise the stamp resets and the event counts as
            // consumed.
            super.onTouchEvent(event);
            if(pendingScroll) {
                // スクロールと判定されたものは無視する
                return false;
            } else {
                scrollEventTime = 0;
                return true;
            }
        }
    }

    /**
     * タッチイベントを処理しない
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches not handled by the children to the parent views.
        return false;
    }
}
