// Stand-in for the uphyca LoopViewPager library's PagerAdapter (not on Maven Central): the pager adapter the
// LoopViewPager stand-in pages through, with the members this app calls.
package com.uphyca.android.loopviewpager;

public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    /** The number of real pages (the loop adds none here). */
    public int getRealCount() {
        return getCount();
    }
}
