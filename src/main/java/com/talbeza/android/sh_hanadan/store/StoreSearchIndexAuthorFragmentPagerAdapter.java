/*
 * Pager adapter that serves one prebuilt author list view per kana row and never discards them.
 * The parent's builder creates the pages once in authorLists; each page is added to the container
 * on first use and afterwards is only hidden or shown again. The parent view's page-change handler
 * reads and updates selectedPosition and pageChangeListener.
 */
package com.talbeza.android.sh_hanadan.store;

import android.view.View;
import android.view.ViewGroup;

import com.uphyca.android.loopviewpager.PagerAdapter;

public class StoreSearchIndexAuthorFragmentPagerAdapter extends PagerAdapter {

    // 各「行」のリストビュー生成に使用するビュー情報
    public final StoreViewBuilder.BuildViewInfo viewInfo;
    // 現在選択されている「行」の位置。初期値は-1
    public int selectedPosition = -1;
    // 各「行」の作者一覧ビュー
    public final StoreSearchIndexAuthorListView authorLists[] = new StoreSearchIndexAuthorListView[StoreSearchIndexAuthorListView.gyouRows.length];
    // 親ビュー
    public final StoreSearchAuthorsListViewWithTabs parentView;

    // ページ選択時に通知するリスナー
    public OnSelectedPageChangeListener pageChangeListener;
    // 選択状態切替時のリスナー
    public interface OnSelectedPageChangeListener {
        void onSelectedPage(int index);
    }

    public StoreSearchIndexAuthorFragmentPagerAdapter(StoreViewBuilder.BuildViewInfo viewInfo, StoreSearchAuthorsListViewWithTabs parentView) {
        this.viewInfo = viewInfo;
        this.parentView = parentView;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 実際に表示されていれば対応するViewがあるはず
        ViewGroup view = (StoreSearchIndexAuthorListView) container.findViewWithTag(position);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            // 対応して表示すべきViewに変更する
            view = authorLists[position];
            container.addView(view);
            // エラー表示フラグを解除
            authorLists[position].showingError = false;
            authorLists[position].hideErrorView();
            // エラーが表示されている時のリロードとほとんど同じ
            authorLists[position].loadAuthors(authorLists[position].contentSortType.toString());
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are only hidden, so instantiateItem finds them again by tag.
        ViewGroup viewGroup = (StoreSearchIndexAuthorListView) object;
        // 非表示にするだけ
        viewGroup.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        return StoreSearchIndexSeriesListView.gyouRows.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
