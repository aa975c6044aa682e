/*
 * A RelativeLayout groups the parts of an end page: a ViewPager subclass, a PagerAdapter whose
 * pages are RelativeLayouts, a WebViewClient for link loading, and listeners that carry a URL
 * through ExtensionSchemeUtils checks and actions. A URL confirmed in a two-button dialog goes to
 * doUriAction with a UriActionListener. That listener sends ordinary schemes to canHandleUri and
 * packs extension-scheme URLs into an Intent extra for ContentToDummyActivity. The view also keeps
 * a GL surface handler set through setHandler.
 */
package com.talbeza.android.sh_hanadan.store.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ContentToDummyActivity;
import com.talbeza.android.sh_hanadan.viewer.magazine.MgvGLSurfaceView;

import java.util.Objects;

public class EndPageWebView extends RelativeLayout {

    public enum PageLayout {
        LEFT,
        CENTER,
        RIGHT
    }

    public static final int PAGE_NONE;

    static {
        PAGE_NONE = 0;
    }

    public MgvGLSurfaceView.GLHandler glHandler;

    /**
     * Stores the handler as given, replacing any earlier one.
     */
    public void setHandler(MgvGLSurfaceView.GLHandler glHandler) {
        this.glHandler = glHandler;
    }

    protected EndPageWebView() {
        super(null);
    }

    /**
     * Checks the current page index in both touch interception and touch handling. Pages other
     * than index 1 get ordinary ViewPager behaviour.
     */
    public class CusViewPage extends ViewPager {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(null);
            throw null;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // ACTION_DOWNかつ2ページ目の場合
            if ((ev.getAction() & 0xff) == 0 && getCurrentItem() == 1) {
                int pageNone = EndPageWebView.PAGE_NONE;
                Objects.requireNonNull(null);
                throw null;
            }
            // Any other action, or any event on another page, gets ViewPager's normal
            // interception.
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Unlike interception, every action on page index 1 takes this branch, not only
            // ACTION_DOWN.
            if (getCurrentItem() == 1) {
                int pageNone = EndPageWebView.PAGE_NONE;
                Objects.requireNonNull(null);
                throw null;
            }
            return super.onTouchEvent(ev);
        }

        protected CusViewPage() {
            super(null);
        }
    }

    public class CustomPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            throw null;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // An identity check. obj must be a RelativeLayout, or the cast throws
            // ClassCastException.
            return view == (RelativeLayout) obj;
        }

        // 　ページ作成
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            throw null;
        }

        // 　ページ破棄
        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // obj is the page object for position. Removing it from container drops that page.
            container.removeView((RelativeLayout) obj);
        }
    }

    public static class LinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri.parse(url);
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(null);
            throw null;
        }
    }

    public static class LinkCheckUriActionListener implements ExtensionSchemeUtils.CheckUriActionListener {

        public LinkWebViewClient client;
        public Uri uri;

        @Override
        public void onCheckResult(boolean isModuleUri, boolean isValid){
            // Branches on whether uri is a module URI and, for those, whether it is valid. Other
            // URIs build an ACTION_VIEW intent for uri. client must be non-null on each path,
            // because requireNonNull throws NullPointerException otherwise.
            if (isModuleUri) {
                if (!isValid) {
                    Objects.requireNonNull(client);
                    int pageNone = EndPageWebView.PAGE_NONE;
                    Objects.requireNonNull(null);
                    throw null;
                }
                Objects.requireNonNull(client);
                int pageNone = EndPageWebView.PAGE_NONE;
                Objects.requireNonNull(null);
                throw null;
            }
            new Intent(Intent.ACTION_VIEW, uri);
            Objects.requireNonNull(client);
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(null);
            throw null;
        }
    }

    public static class PagerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only SCROLL_STATE_SETTLING (2) is acted on. Idle and dragging states do nothing.
            if (state == ViewPager.SCROLL_STATE_SETTLING) {
                int pageNone = EndPageWebView.PAGE_NONE;
                Objects.requireNonNull(null);
                throw null;
            }
        }

        @Override
        public void onPageSelected(int position) {
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(null);
            throw null;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    }

    public static class OpenUrlDialogListener implements MGDialogManager.TwinBtnAlertDlgListener {

        /**
         * Both fields must be set before onResult. A null view makes requireNonNull throw
         * NullPointerException on a positive answer.
         */
        public String url;
        public EndPageWebView view;

        @Override
        public void onResult(boolean positiveBtnSelected) {
            // A negative choice does nothing. A positive one passes url to doUriAction with a
            // UriActionListener bound to the same view and url.
            if (positiveBtnSelected) {
                // Copies the fields into locals so the UriActionListener keeps these values even
                // if the fields are reassigned later.
                final EndPageWebView endPageView = view;
                final String urlCpy = url;
                int pageNone = EndPageWebView.PAGE_NONE;
                Objects.requireNonNull(endPageView);
                ExtensionSchemeUtils.doUriAction(null, urlCpy, new UriActionListener(endPageView, urlCpy));
            }
        }
    }

    public static class NullThrowingRunnable implements Runnable {

        public EndPageWebView view;

        @Override
        public void run() {
            EndPageWebView endPageView = view;
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(endPageView);
            throw null;
        }
    }

    public static class UriActionListener implements ExtensionSchemeUtils.DoUriActionListener {

        /**
         * Fixed at construction, so the result is handled for the same view and url that were
         * passed to doUriAction.
         */
        public final EndPageWebView endPageView;
        public final String url;

        public UriActionListener(EndPageWebView endPageView, String url) {
            this.endPageView = endPageView;
            this.url = url;
        }

        @Override
        public void onUriResult(boolean isExtensionScheme, boolean isValid, boolean hasExtensionApp) {
            // A URL with an ordinary scheme is passed to canHandleUri and handling ends. isValid
            // and hasExtensionApp are not read on either path.
            if (!isExtensionScheme) {
                EndPageWebView view = this.endPageView;
                int pageNone = EndPageWebView.PAGE_NONE;
                Objects.requireNonNull(view);
                ExtensionSchemeUtils.canHandleUri(null, url);
                return;
            }
            // An extension-scheme URL travels as the "url" string extra of an Intent aimed at
            // ContentToDummyActivity.
            Bundle args = new Bundle();
            args.putString("url", url);
            EndPageWebView view = this.endPageView;
            int pageNone = EndPageWebView.PAGE_NONE;
            Objects.requireNonNull(view);
            new Intent(null, ContentToDummyActivity.class).putExtras(args);
            Objects.requireNonNull(this.endPageView);
            throw null;
        }
    }

}
