// Stand-in for the uphyca LoopViewPager library's LoopViewPager (not on Maven Central): a ViewPager whose
// pages loop, so paging on from the last page shows the first one and back from the first shows the last.
package com.uphyca.android.loopviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With false, pages that leave the offscreen limit are kept instead of destroyed. */
    public void setIsDeleteCacheProperly(boolean deleteCacheProperly) {
        mDestroyOffscreenItems = deleteCacheProperly;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        if (count > 0 && (item < 0 || item >= count)) {
            // wraps round: the jump crosses every page between, so it is not animated
            super.setCurrentItem((item % count + count) % count, false);
        } else {
            super.setCurrentItem(item, smoothScroll);
        }
    }
}
