/*
 * Pages through one StoreSearchIndexSeriesListView per index row. The page count is the length of
 * that class's gyouRows. pageViews must be filled before a page is instantiated. Pages are hidden
 * rather than removed: a page found in the container by its position tag is only made visible
 * again, while otherwise the stored view is added and starts loading its row.
 */
package com.talbeza.android.sh_hanadan.store;

import android.view.View;
import android.view.ViewGroup;

import com.uphyca.android.loopviewpager.PagerAdapter;

public class StoreSearchIndexSerialsFragmentPagerAdapter extends PagerAdapter {
    public final StoreViewBuilder.BuildViewInfo buildInfo;
    public final StoreSearchSeriesListViewWithTabs parentTabs;

    /**
     * Indexed by page position, with one slot per row in gyouRows.
     */
    public final StoreSearchIndexSeriesListView[] pageViews = new StoreSearchIndexSeriesListView[StoreSearchIndexSeriesListView.gyouRows.length];

    public int selectedPage = -1;

    /** ページ選択のリスナー */
    public OnSelectedPageListener pageListener;

    public interface OnSelectedPageListener {
        public void onPageSelected(int page);
    }

    public StoreSearchIndexSerialsFragmentPagerAdapter(StoreViewBuilder.BuildViewInfo buildViewInfo, StoreSearchSeriesListViewWithTabs parent) {
        this.buildInfo = buildViewInfo;
        parentTabs = parent;
    }

    @Override
    public int getCount() { return pageViews.length; }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        StoreSearchIndexSeriesListView view;
        view = (StoreSearchIndexSeriesListView)container.findViewWithTag(position);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            view = pageViews[position];
            container.addView(view);

            // A newly added page clears any earlier error state before loading its row.
            view.errorShown = false;
            view.hideErrorView();
            view.loadSeries(view.contentSortType.toString());
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        StoreSearchIndexSeriesListView view = (StoreSearchIndexSeriesListView)object;
        // Only hides the view; it stays in the container with the rows it already loaded.
        view.setVisibility(View.GONE);
    }
}
