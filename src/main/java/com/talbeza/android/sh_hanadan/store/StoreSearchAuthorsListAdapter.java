/*
 * Adapts a list of SearchIndexContentsItem to two row layouts. Entries whose selected flag is set
 * become disabled header rows that show contentsId2 on a shaded background. The rest become author
 * rows that show searchWord, with the thumbnail, type icon and two-line title hidden. The adapter
 * keeps the list reference it is given, so the owner of that list can refill it and call
 * notifyDataSetChanged to update the rows.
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
import com.talbeza.android.sh_hanadan.widget.TextViewMultilineEllipse;

import java.util.List;

/**
 * 検索の「作者」タブ
 */
public class StoreSearchAuthorsListAdapter extends BaseAdapter {

    public enum ViewType {
        VIEW_TYPE_INDEX,
        VIEW_TYPE_ITEM;
        /**
         * Returns the constant's position in values(), so VIEW_TYPE_INDEX gives 0 and
         * VIEW_TYPE_ITEM gives 1. Both fall within the range 0 to getViewTypeCount() - 1 that the
         * list requires; the fallback 0 is reached only if no constant matches.
         */
        public static int indexOf(ViewType viewType) {
            ViewType[] sentinel = ViewType.values();
            for (int i = 0; i < sentinel.length; i++) {
                if (viewType.equals(sentinel[i])) {
                    return i;
                }
            }
            return 0;
        }
    }

    public final LayoutInflater inflater;
    public final List<SearchIndexContentsItem> items;

    public StoreSearchAuthorsListAdapter(Context context, List<SearchIndexContentsItem> items) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id does not follow its item when the list is
        // refilled in a different order.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        SearchIndexContentsItem data = items.get(position);
        if (data.selected) {
            return ViewType.indexOf(ViewType.VIEW_TYPE_INDEX);
        } else {
            return ViewType.indexOf(ViewType.VIEW_TYPE_ITEM);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchIndexContentsItem data = items.get(position);
        View view = convertView;
        if (data.selected) {
            // A recycled view is reused only when its root id matches the header layout's id;
            // otherwise a new header layout is inflated.
            if (view == null || view.getId() != R.id.search_index_text) {
                view = inflater.inflate(R.layout.search_index_text, null);
            }
            TextView title = (TextView)view.findViewById(R.id.search_index_text);
            title.setText(data.contentsId2);
            view.setEnabled(false);
            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.search_category_area_background));

        } else {
            if (view == null || view.getId() != R.id.search_category_list_item) {
                view = inflater.inflate(R.layout.search_category_list_item, null);
            }

            // タイトルが2行分取れるタイトルを非表示
            TextViewMultilineEllipse title = (TextViewMultilineEllipse) view.findViewById(R.id.category_list_title_two_lines);
            title.setVisibility(View.GONE);

            // タイトルを表示
            TextView autor = (TextView) view.findViewById(R.id.category_list_title_autor);
            autor.setText(data.searchWord);

            // サムネイルを非表示
            ImageView icon = (ImageView) view.findViewById(R.id.category_list_icon);
            icon.setImageBitmap(null);
            icon.setVisibility(View.GONE);

            // 図書の種類のアイコンを非表示
            ImageView typeIcon = (ImageView) view.findViewById(R.id.category_list_type_icon);
            typeIcon.setImageBitmap(null);
            typeIcon.setVisibility(View.GONE);

            // Header rows are disabled above, while author rows are enabled so the list treats
            // them as clickable.
            view.setEnabled(true);
        }
        // フォーカスを無効に
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        return view;
    }

}
