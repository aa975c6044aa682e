package com.talbeza.android.sh_hanadan.store;

import com.uphyca.android.loopviewpager.LoopViewPager;

public class StoreSearchSeriesListViewWithTabs$4 extends LoopViewPager.SimpleOnPageChangeListener {

    public final StoreSearchSeriesListViewWithTabs tabs;

    public StoreSearchSeriesListViewWithTabs$4(StoreSearchSeriesListViewWithTabs storeSearchSeriesListViewWithTabs) {
        this.tabs = storeSearchSeriesListViewWithTabs;
    }

    @Override
    public void onPageSelected(int pos) {
        // Reselecting the current page does nothing. A page left showing an error is reloaded with
        // its own sort type when revisited, and the tab highlight is updated after that.
        if (this.tabs.adapter.selectedPage != pos) {
            this.tabs.adapter.selectedPage = pos;
            if (this.tabs.adapter.pageViews[pos].errorShown) {
                StoreSearchIndexSeriesListView v = this.tabs.adapter.pageViews[pos];
                v.errorShown = false;
                v.hideErrorView();
                v.loadSeries(v.contentSortType.toString());
            }
            if (this.tabs.adapter.pageListener != null) {
                this.tabs.adapter.pageListener.onPageSelected(pos);
            }
        }
    }
}
