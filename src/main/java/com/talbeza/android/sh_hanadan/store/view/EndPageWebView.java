package com.talbeza.android.sh_hanadan.store.view;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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

    public void setHandler(MgvGLSurfaceView.GLHandler glHandler) {
        this.glHandler = glHandler;
    }

    protected EndPageWebView() {
        super(null);
    }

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
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Item 1 is the second page. On other pages, normal paging touch handling applies.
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
            // Each page's object is its RelativeLayout view itself.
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
            // The cast requires the object to be the page's RelativeLayout.
            container.removeView((RelativeLayout) obj);
        }
    }

}
