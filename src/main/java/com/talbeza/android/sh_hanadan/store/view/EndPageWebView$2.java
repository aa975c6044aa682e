package com.talbeza.android.sh_hanadan.store.view;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

public class EndPageWebView$2 implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrollStateChanged(int state) {
        // Reacts only when the pager starts settling, not to dragging or idle.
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

    /**
     * Scroll progress is ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
}
