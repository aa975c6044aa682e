package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.R;

public class StoreSearchSeriesListViewWithTabs$3 implements StoreSearchIndexSerialsFragmentPagerAdapter.OnSelectedPageListener {

    public final StoreSearchSeriesListViewWithTabs tabs;

    public StoreSearchSeriesListViewWithTabs$3(StoreSearchSeriesListViewWithTabs storeSearchSeriesListViewWithTabs) {
        this.tabs = storeSearchSeriesListViewWithTabs;
    }

    @Override
    public void onPageSelected(int pos) {
        // Every row tab is reset to the unselected look, then pos is highlighted. pos must be a
        // valid row index or get throws.
        for (int i = 0; i < this.tabs.layouts.size(); i++) {
            this.tabs.titleViews.get(i).setBackgroundResource(R.drawable.circle_background_white);
            // Unit 0 is pixels, matching getDimension, which already returns pixels, so the size
            // is not scaled twice.
            this.tabs.titleViews.get(i).setTextSize(0, this.tabs.tabsContext.getResources().getDimension(R.dimen.textsize_search_index_normal));
            this.tabs.titleViews.get(i).setTextColor(this.tabs.getResources().getColor(R.color.color_index_search_none_pressed));
        }
        this.tabs.titleViews.get(pos).setBackgroundResource(R.drawable.circle_background_red);
        this.tabs.titleViews.get(pos).setTextSize(0, this.tabs.tabsContext.getResources().getDimension(R.dimen.textsize_search_index_selected));
        this.tabs.titleViews.get(pos).setTextColor(this.tabs.getResources().getColor(R.color.white));
    }
}
