/*
 * Builds a screen with a row of ten hiragana-row tabs above a looping pager of series-list pages.
 * The builder fills the pager adapter's page array with views made through StoreViewBuilder, and
 * gives each one a row sort type and its index as its tag. Tapping a tab moves the pager to that
 * tab's index. A page change goes first to ReloadingPageChangeListener, which records the selected
 * page in the adapter and reloads a page that is showing an error. It then passes the index on to
 * RowTabHighlightListener, which restyles the tabs. The tab lists, the adapter's page array and
 * the pager all use the same index for a given row.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.StoreConfig.StoreScreenType;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder.BuildViewInfo;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder.ViewBuilder;
import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;

/**
 * 文字検索(読み)のひらがな一覧を表示するView
 *
 */
public class StoreSearchSeriesListViewWithTabs extends BaseSearchProgressView {
    /** このViewをビルドするためのViewBuilderのインスタンス */
    public static final ViewBuilder VIEW_BUILDER =
            new ViewBuilder() {
                // Ties this builder to the screen type under which StoreViewBuilder creates this
                // view.
                @Override
                public StoreScreenType getScreenType() {
                    return StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS;
                }

                // The order of steps matters. The constructor inflates the layout, so the pager
                // can only be found after it runs. buildInfo is set before the adapter is created
                // because the adapter receives this view together with that build info. The pages
                // and the highlight listener are in place before the adapter is given to the
                // pager.
                @SuppressWarnings("deprecation")
                @Override
                public StoreScreenBaseView build(BuildViewInfo info) {
                    StoreSearchSeriesListViewWithTabs view = new StoreSearchSeriesListViewWithTabs(info.context, info);
                    view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager, info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager, info.syncManager, info.coinManager);

                    view.buildInfo = info;
                    view.tabsContext = view.getContext();
                    view.adapter = new StoreSearchIndexSerialsFragmentPagerAdapter(view.buildInfo, view);

                    // Every slot of the adapter's page array gets a new series-list view built
                    // from the adapter's build info. Slot i gets the sort type gyouRows[i] and tag
                    // i, so gyouRows needs at least as many entries as the array has slots.
                    for (int i = 0; i < view.adapter.pageViews.length; i++) {
                        StoreSearchIndexSeriesListView v = view.adapter.pageViews[i];
                        v = (StoreSearchIndexSeriesListView) StoreViewBuilder.instance.createView(StoreScreenType.STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW, view.adapter.buildInfo);
                        v.setParent(view.adapter.parentTabs);
                        v.setContenSortType(StoreSearchIndexSeriesListView.gyouRows[i]);
                        v.setTag(i);
                        view.adapter.pageViews[i] = v;
                    }

                    // ReloadingPageChangeListener calls this listener only when it is non-null, so
                    // the tabs are restyled only once it is set here.
                    view.adapter.pageListener = new RowTabHighlightListener(view);

                    view.viewPager = (OnLayoutCatchableLoopViewPager) view.findViewById(R.id.pager_search_index);
                    // Keeps pages up to ten positions away from the current one alive, so swiping
                    // between rows does not destroy pages and lose their loaded lists.
                    view.viewPager.setOffscreenPageLimit(10);
                    view.viewPager.setAdapter(view.adapter);
                    //LoopViewPager対応
                    view.viewPager.setOnPageChangeListener(new ReloadingPageChangeListener(view));

                    return view;
                }
            };

    /**
     * Set only by the builder. RowTabClickListener reads it, so a view made with the constructor
     * alone has no pager for a tab tap to move.
     */
    public OnLayoutCatchableLoopViewPager viewPager;
    /**
     * Holds the page views, the selected index and the highlight listener that both page listeners
     * use.
     */
    public StoreSearchIndexSerialsFragmentPagerAdapter adapter;
    public BuildViewInfo buildInfo = null;
    /**
     * Context used to read the tab text-size dimensions; the builder sets it to this view's own
     * context.
     */
    public Context tabsContext;

    /**
     * Index i in layouts and in titleViews is the same row, because both lists are filled in the
     * same order. The click and highlight listeners rely on that match.
     */
    public ArrayList<LinearLayout> layouts;
    public ArrayList<TextView> titleViews;

    /**
     * 文字検索(読み)のひらがな一覧用のビューを生成する
     * @param context
     */
    public StoreSearchSeriesListViewWithTabs(Context context, BuildViewInfo info) {
        super(context);

        this.buildInfo = info;

        LayoutInflater inflator = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        RelativeLayout seriesListContainer = (RelativeLayout)inflator.inflate(R.layout.store_search_serials_with_tabs, null);

        // The header title comes from text4 of the build info; when it is null, the header keeps
        // the text from the layout.
        String title = info.text4;
        if (title != null) {
            TextView textView = (TextView)seriesListContainer.findViewById(R.id.headerTitle);
            textView.setText(title);
        }

        // This must run before the findViewById calls below, because those search this view's
        // children rather than the inflated container.
        addView(seriesListContainer);

        LinearLayout layout_a_gyou = (LinearLayout) findViewById(R.id.layout_index_a_gyou);
        LinearLayout layout_ka_gyou = (LinearLayout)findViewById(R.id.layout_index_ka_gyou);
        LinearLayout layout_sa_gyou = (LinearLayout)findViewById(R.id.layout_index_sa_gyou);
        LinearLayout layout_ta_gyou = (LinearLayout)findViewById(R.id.layout_index_ta_gyou);
        LinearLayout layout_na_gyou = (LinearLayout)findViewById(R.id.layout_index_na_gyou);
        LinearLayout layout_ha_gyou = (LinearLayout)findViewById(R.id.layout_index_ha_gyou);
        LinearLayout layout_ma_gyou = (LinearLayout)findViewById(R.id.layout_index_ma_gyou);
        LinearLayout layout_ya_gyou = (LinearLayout)findViewById(R.id.layout_index_ya_gyou);
        LinearLayout layout_ra_gyou = (LinearLayout)findViewById(R.id.layout_index_ra_gyou);
        LinearLayout layout_wa_gyou = (LinearLayout)findViewById(R.id.layout_index_wa_gyou);

        TextView tv_a_gyou = (TextView) findViewById(R.id.index_a_gyou);
        TextView tv_ka_gyou = (TextView) findViewById(R.id.index_ka_gyou);
        TextView tv_sa_gyou = (TextView) findViewById(R.id.index_sa_gyou);
        TextView tv_ta_gyou = (TextView) findViewById(R.id.index_ta_gyou);
        TextView tv_na_gyou = (TextView) findViewById(R.id.index_na_gyou);
        TextView tv_ha_gyou = (TextView) findViewById(R.id.index_ha_gyou);
        TextView tv_ma_gyou = (TextView) findViewById(R.id.index_ma_gyou);
        TextView tv_ya_gyou = (TextView) findViewById(R.id.index_ya_gyou);
        TextView tv_ra_gyou = (TextView) findViewById(R.id.index_ra_gyou);
        TextView tv_wa_gyou = (TextView) findViewById(R.id.index_wa_gyou);

        // 背景変化のために各TextViewをListで定義
        titleViews = new ArrayList<>();
        titleViews.add(tv_a_gyou);
        titleViews.add(tv_ka_gyou);
        titleViews.add(tv_sa_gyou);
        titleViews.add(tv_ta_gyou);
        titleViews.add(tv_na_gyou);
        titleViews.add(tv_ha_gyou);
        titleViews.add(tv_ma_gyou);
        titleViews.add(tv_ya_gyou);
        titleViews.add(tv_ra_gyou);
        titleViews.add(tv_wa_gyou);

        layouts = new ArrayList<>();
        layouts.add(layout_a_gyou);
        layouts.add(layout_ka_gyou);
        layouts.add(layout_sa_gyou);
        layouts.add(layout_ta_gyou);
        layouts.add(layout_na_gyou);
        layouts.add(layout_ha_gyou);
        layouts.add(layout_ma_gyou);
        layouts.add(layout_ya_gyou);
        layouts.add(layout_ra_gyou);
        layouts.add(layout_wa_gyou);

        // Each tab's tag is its list index, which RowTabClickListener reads back as the pager
        // position. Each tab gets its own listener object, and all of them point at this view.
        for (int i = 0; i < layouts.size(); i++) {
            layouts.get(i).setTag(i);
            layouts.get(i).setOnClickListener(new RowTabClickListener(this));
        }

    }

    /**
     * Only moves the pager. The tab highlight changes afterwards through the pager's page-change
     * path, not here.
     */
    public static class RowTabClickListener implements View.OnClickListener {

        public final StoreSearchSeriesListViewWithTabs tabs;

        public RowTabClickListener(StoreSearchSeriesListViewWithTabs storeSearchSeriesListViewWithTabs) {
            this.tabs = storeSearchSeriesListViewWithTabs;
        }

        @Override
        public void onClick(View v) {
            // The tag must be the Integer set in the constructor; for example, tapping the third
            // tab gives tag 2, which selects pager item 2.
            int tag = ((Integer)v.getTag()).intValue();
            this.tabs.viewPager.setCurrentItem(tag);
        }
    }

    public static class RowTabHighlightListener implements StoreSearchIndexSerialsFragmentPagerAdapter.OnSelectedPageListener {

        public final StoreSearchSeriesListViewWithTabs tabs;

        public RowTabHighlightListener(StoreSearchSeriesListViewWithTabs storeSearchSeriesListViewWithTabs) {
            this.tabs = storeSearchSeriesListViewWithTabs;
        }

        @Override
        public void onPageSelected(int pos) {
            // First resets every tab to the white circle, the normal size and the unselected
            // colour. Then only the tab at pos gets the red circle, the selected size and white
            // text. For example, pos 3 leaves tabs 0 to 2 and 4 to 9 plain.
            for (int i = 0; i < this.tabs.layouts.size(); i++) {
                this.tabs.titleViews.get(i).setBackgroundResource(R.drawable.circle_background_white);
                // The unit is pixels, matching getDimension, which already returns pixels, so the
                // size is not scaled twice.
                this.tabs.titleViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.tabs.tabsContext.getResources().getDimension(R.dimen.textsize_search_index_normal));
                this.tabs.titleViews.get(i).setTextColor(this.tabs.getResources().getColor(R.color.color_index_search_none_pressed));
            }
            this.tabs.titleViews.get(pos).setBackgroundResource(R.drawable.circle_background_red);
            this.tabs.titleViews.get(pos).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.tabs.tabsContext.getResources().getDimension(R.dimen.textsize_search_index_selected));
            this.tabs.titleViews.get(pos).setTextColor(this.tabs.getResources().getColor(R.color.white));
        }
    }

    public static class ReloadingPageChangeListener extends LoopViewPager.SimpleOnPageChangeListener {

        public final StoreSearchSeriesListViewWithTabs tabs;

        public ReloadingPageChangeListener(StoreSearchSeriesListViewWithTabs storeSearchSeriesListViewWithTabs) {
            this.tabs = storeSearchSeriesListViewWithTabs;
        }

        @Override
        public void onPageSelected(int pos) {
            // Does nothing when pos equals the adapter's recorded page, so repeated callbacks for
            // the same page neither reload nor restyle it.
            if (this.tabs.adapter.selectedPage != pos) {
                this.tabs.adapter.selectedPage = pos;
                // A page that showed an error is reset and reloaded with its own sort type each
                // time it is selected; a page without an error keeps its content.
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

}
