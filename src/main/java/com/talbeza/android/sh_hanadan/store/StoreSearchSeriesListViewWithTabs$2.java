package com.talbeza.android.sh_hanadan.store;

import android.view.View;

public class StoreSearchSeriesListViewWithTabs$2 implements android.view.View.OnClickListener {

    public final com.talbeza.android.sh_hanadan.store.StoreSearchSeriesListViewWithTabs tabs;

    public StoreSearchSeriesListViewWithTabs$2(com.talbeza.android.sh_hanadan.store.StoreSearchSeriesListViewWithTabs storeSearchSeriesListViewWithTabs) {
        this.tabs = storeSearchSeriesListViewWithTabs;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer row index set by the tabs view, and the pager jumps straight to
        // that page.
        int tag = ((Integer)v.getTag()).intValue();
        this.tabs.viewPager.setCurrentItem(tag);
    }
}
