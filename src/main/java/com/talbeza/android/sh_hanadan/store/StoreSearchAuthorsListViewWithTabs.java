/*
 * Shows authors grouped by kana row, with a pager of per-row author list views and a strip of ten
 * tappable row tabs above it. The constructor inflates the layout and collects the tab layouts and
 * labels into two parallel lists whose index i matches page i. VIEW_BUILDER then creates one list
 * view per entry of gyouRows, wires the pager adapter and the pager, and links them to each other.
 * Tapping a tab moves the pager. A page change reloads that page if it is showing an error and
 * then restyles the tabs through the adapter's listener.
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
import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;

public class StoreSearchAuthorsListViewWithTabs extends BaseSearchProgressView {

    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo info) {
            StoreSearchAuthorsListViewWithTabs view = new StoreSearchAuthorsListViewWithTabs(info.context, info);
            // 必要なManagerを設定
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
                    info.downloadServiceManager, info.taskManager,
                    info.networkConnection, info.accountManager, info.syncManager, info.coinManager);
            view.viewInfo = info;
            view.viewContext = view.getContext();
            view.pagerAdapter = new StoreSearchIndexAuthorFragmentPagerAdapter(view.viewInfo, view);

            // One list view is built per gyouRows entry and tagged with its index i, so the pager
            // adapter's findViewWithTag(position) can find it once it has been added to the pager.
            for (int i = 0; i < view.pagerAdapter.authorLists.length; ++i) {
                StoreSearchIndexAuthorListView listView = (StoreSearchIndexAuthorListView) StoreViewBuilder.instance
                        .createView(StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW, view.pagerAdapter.viewInfo);
                listView.setParent(view.pagerAdapter.parentView);
                // Entry i of gyouRows becomes the sort type this list later passes to loadAuthors.
                listView.setContenSortType(StoreSearchIndexAuthorListView.gyouRows[i]);
                listView.setTag(i);
                view.pagerAdapter.authorLists[i] = listView;
            }

            // Invoked from onPageSelected below. It resets every tab label to the white,
            // normal-size, unpressed style and then gives the one at index the red, selected-size,
            // white-text style, so exactly one tab looks selected.
            view.pagerAdapter.pageChangeListener = new StoreSearchIndexAuthorFragmentPagerAdapter.OnSelectedPageChangeListener() {
                @Override
                public void onSelectedPage(int index) {
                    //タブの選択時(ページめくる時)の処理
                    for(int i=0;i<view.indexLayouts.size();i++){
                        view.indexTextViews.get(i).setBackgroundResource(R.drawable.circle_background_white);
                        view.indexTextViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX,view.viewContext.getResources().getDimension(R.dimen.textsize_search_index_normal));
                        view.indexTextViews.get(i).setTextColor(view.getResources().getColor(R.color.color_index_search_none_pressed));
                    }
                    view.indexTextViews.get(index).setBackgroundResource(R.drawable.circle_background_red);
                    view.indexTextViews.get(index).setTextSize(TypedValue.COMPLEX_UNIT_PX, view.viewContext.getResources().getDimension(R.dimen.textsize_search_index_selected));
                    view.indexTextViews.get(index).setTextColor(view.getResources().getColor(R.color.white));
                }
            };

            view.pager = (OnLayoutCatchableLoopViewPager) view.findViewById(R.id.pager_search_index);
            // A limit of 10 lets the pager keep up to ten pages on each side of the current one,
            // so row lists are not torn down while swiping between them.
            view.pager.setOffscreenPageLimit(10);
            view.pager.setAdapter(view.pagerAdapter);
            view.pager.setOnPageChangeListener(new LoopViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    StoreSearchIndexAuthorFragmentPagerAdapter adapter = view.pagerAdapter;
                    // selectedPosition starts at -1 in the adapter, so the first selection always
                    // passes this check; reselecting the current position does nothing.
                    if (adapter.selectedPosition != position) {
                        adapter.selectedPosition = position;
                        // 選択された「行」に対応するListViewでエラーが表示されている場合
                        if (adapter.authorLists[position].showingError) {
                            // A page left showing an error gets its error cleared and its authors
                            // reloaded with its own sort type each time it becomes the selected
                            // page.
                            StoreSearchIndexAuthorListView listView = adapter.authorLists[position];
                            listView.showingError = false;
                            listView.hideErrorView();
                            adapter.authorLists[position].loadAuthors(adapter.authorLists[position].contentSortType.toString());
                        }
                        //値の連絡
                        if (adapter.pageChangeListener != null) {adapter.pageChangeListener.onSelectedPage(position);}

                    }
                }
            });

            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS;
        }
    };

    public StoreViewBuilder.BuildViewInfo viewInfo = null;
    public StoreSearchIndexAuthorFragmentPagerAdapter pagerAdapter;
    public OnLayoutCatchableLoopViewPager pager;
    public Context viewContext;

    /**
     * Tab labels in pager order; index i is the label for page i.
     */
    public ArrayList<TextView> indexTextViews;
    /**
     * Tab containers in the same order as indexTextViews; each one carries its index as a tag for
     * the click handler.
     */
    public ArrayList<LinearLayout> indexLayouts;

    public StoreSearchAuthorsListViewWithTabs(Context context, StoreViewBuilder.BuildViewInfo info) {
        super(context);

        viewInfo = info;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.store_search_author_with_tabs, null);

        // text4 is optional; without it the header keeps the layout's own text.
        final String title = info.text4;
        if (title != null) {
            TextView textView = (TextView) view.findViewById(R.id.headerTitle);
            textView.setText(title);
        }
        // The layout must be added before the findViewById calls below, since they search this
        // view's children.
        addView(view);


        // 五十音タブビュー
        LinearLayout layoutAGyou = (LinearLayout) findViewById(R.id.layout_index_a_gyou);
        LinearLayout layoutKaGyou = (LinearLayout) findViewById(R.id.layout_index_ka_gyou);
        LinearLayout layoutSaGyou = (LinearLayout) findViewById(R.id.layout_index_sa_gyou);
        LinearLayout layoutTaGyou = (LinearLayout) findViewById(R.id.layout_index_ta_gyou);
        LinearLayout layoutNaGyou = (LinearLayout) findViewById(R.id.layout_index_na_gyou);
        LinearLayout layoutHaGyou = (LinearLayout) findViewById(R.id.layout_index_ha_gyou);
        LinearLayout layoutMaGyou = (LinearLayout) findViewById(R.id.layout_index_ma_gyou);
        LinearLayout layoutYaGyou = (LinearLayout) findViewById(R.id.layout_index_ya_gyou);
        LinearLayout layoutRaGyou = (LinearLayout) findViewById(R.id.layout_index_ra_gyou);
        LinearLayout layoutWaGyou = (LinearLayout) findViewById(R.id.layout_index_wa_gyou);

        TextView indexAGyou = (TextView) findViewById(R.id.index_a_gyou);
        TextView indexKaGyou = (TextView) findViewById(R.id.index_ka_gyou);
        TextView indexSaGyou = (TextView) findViewById(R.id.index_sa_gyou);
        TextView indexTaGyou = (TextView) findViewById(R.id.index_ta_gyou);
        TextView indexNaGyou = (TextView) findViewById(R.id.index_na_gyou);
        TextView indexHaGyou = (TextView) findViewById(R.id.index_ha_gyou);
        TextView indexMaGyou = (TextView) findViewById(R.id.index_ma_gyou);
        TextView indexYaGyou = (TextView) findViewById(R.id.index_ya_gyou);
        TextView indexRaGyou = (TextView) findViewById(R.id.index_ra_gyou);
        TextView indexWaGyou = (TextView) findViewById(R.id.index_wa_gyou);

        // 五十音タブリスト
        indexTextViews = new ArrayList<>();
        // This order fixes the page each tab stands for: the ids index_a_gyou through
        // index_wa_gyou map to pages 0 through 9.
        indexTextViews.add(indexAGyou);
        indexTextViews.add(indexKaGyou);
        indexTextViews.add(indexSaGyou);
        indexTextViews.add(indexTaGyou);
        indexTextViews.add(indexNaGyou);
        indexTextViews.add(indexHaGyou);
        indexTextViews.add(indexMaGyou);
        indexTextViews.add(indexYaGyou);
        indexTextViews.add(indexRaGyou);
        indexTextViews.add(indexWaGyou);

        // 五十音タブレイアウトリスト
        indexLayouts = new ArrayList<>();
        indexLayouts.add(layoutAGyou);
        indexLayouts.add(layoutKaGyou);
        indexLayouts.add(layoutSaGyou);
        indexLayouts.add(layoutTaGyou);
        indexLayouts.add(layoutNaGyou);
        indexLayouts.add(layoutHaGyou);
        indexLayouts.add(layoutMaGyou);
        indexLayouts.add(layoutYaGyou);
        indexLayouts.add(layoutRaGyou);
        indexLayouts.add(layoutWaGyou);

        //五十音リストの初期化
        for (int i = 0; i < indexLayouts.size(); i++) {
            // The tag is the tab's index, which the click handler reads back as the pager page.
            indexLayouts.get(i).setTag(i);
            indexLayouts.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    // pager is assigned by VIEW_BUILDER after construction, and the field is read
                    // only when a click happens.
                    pager.setCurrentItem(position);
                }
            });
        }
    }
}
