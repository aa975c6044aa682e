/*
 * Supplies rows for a list of series search results, taking SearchIndexContentsItem entries from
 * the public items list, which the owner fills and then notifies. Each item becomes one of two row
 * kinds: a disabled text row that shows contentsId2 when selected is true, or a series row filled
 * from the SerialsGetItemInfo held in extra. For a series row, the cover image is given the shared
 * scroll listener and then loads its cover.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * シリーズ検索結果のListView用Adapter
 */
public class StoreSearchSeriesListAdapter extends BaseAdapter {

    /**
     * Obtained from the Context in the constructor and used in getView to create both row kinds;
     * rows are inflated without a parent.
     */
    public final LayoutInflater inflater;

    /**
     * 表示する項目の一覧
     */
    public final List<SearchIndexContentsItem> items = new ArrayList<>();

    /**
     * 表紙画像に渡すリストのスクロールリスナー
     */
    public CoverImageView.ListViewScrollListener listViewScrollListener = null;

    /**
     * 指定された番号の項目を返します。
     * 該当する項目が一覧にない場合、nullが返ります。
     * @param position 一覧の表示順番号
     * @return 指定された番号の項目。nullの可能性があります。
     */
    public SearchIndexContentsItem getSearchItem(int position) {
        // Checks both ends of the range: with three items, positions 0 to 2 return an item, and -1
        // or 3 return null.
        return (position < 0 || getCount() <= position) ? null : items.get(position);
    }

    public StoreSearchSeriesListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getSearchItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they change whenever the owner replaces the items
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchIndexContentsItem item = getSearchItem(position);

        if(item.selected) {
            // A recycled view is reused only when its root id matches this row kind; otherwise a
            // view of the other kind would be bound, and its findViewById lookups would return
            // null.
            if (convertView == null
                    || convertView.getId() != R.id.search_index_text) {
                convertView = inflater.inflate(R.layout.search_index_text, null);
            }
            TextView categorylabel = (TextView) convertView.findViewById(R.id.search_index_text);
            categorylabel.setText(item.contentsId2);
            // Text rows are disabled and given the search category area's background color, so
            // they do not look like selectable series rows.
            convertView.setEnabled(false);
            //背景色は検索カテゴリエリアに合わせる
            int color = convertView.getContext().getResources().getColor(R.color.search_category_area_background);
            convertView.setBackgroundColor(color);
        }
        else {
            if (convertView == null
                    || convertView.getId() != R.id.store_list_item) {
                convertView = inflater.inflate(R.layout.store_search_series_item, null);
            }

            Object o = item.extra;
            // Rows whose extra is not a SerialsGetItemInfo are left as inflated or as a recycled
            // view last showed them.
            if (o != null && o instanceof SerialsConnectTools.SerialsGetItemInfo) {
                SerialsConnectTools.SerialsGetItemInfo serialsItem = (SerialsConnectTools.SerialsGetItemInfo)o;

                ImageView icon = (ImageView) convertView.findViewById(R.id.category_icon);
                StoreUtils.setDetailIcon(icon, serialsItem.latestContent);

                TextView title = (TextView) convertView.findViewById(R.id.title);
                title.setText(serialsItem.seriesTitle);

                TextView summary = (TextView) convertView.findViewById(R.id.author);
                // The TextView with the author id shows the abbreviated series title.
                summary.setText(serialsItem.seriesTitleAbbr);

                CoverImageView coverImage = (CoverImageView) convertView.findViewById(R.id.coverImage);
                // The listener and contentsItem are set before loadCover, which runs on every
                // bind, including for recycled views.
                coverImage.setListViewScrollListener(this.listViewScrollListener);
                coverImage.contentsItem = serialsItem.latestContent;
                coverImage.loadCover();
            }
        }

        return convertView;
    }
}
