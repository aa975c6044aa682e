/*
 * Turns series search results into list rows, each with a category icon and a lazily loaded cover
 * taken from the latest content, plus the series title and abbreviated title. The owning view
 * fills `items` directly and then calls notifyDataSetChanged. Every row lookup goes through the
 * bounds-checked getItemInfo, and the scroll listener the owner assigns is handed to each row's
 * cover view.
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

public class StoreTextSearchListAdapter extends BaseAdapter {
    /**
     * The owner adds to and clears this list in place; being final, the adapter always holds the
     * same list instance.
     */
    public final List<SerialsConnectTools.SerialsGetItemInfo> items = new ArrayList<SerialsConnectTools.SerialsGetItemInfo>();
    public final LayoutInflater inflater;
    public CoverImageView.ListViewScrollListener scrollListener = null;

    /**
     * Returns null for any position outside 0 to size minus one (for example position 3 with 3
     * items), so callers get null instead of an IndexOutOfBoundsException.
     */
    public SerialsConnectTools.SerialsGetItemInfo getItemInfo(int position) {
        if (position < 0 || getCount() <= position) {
            return null;
        }
        return items.get(position);
    }

    public StoreTextSearchListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemInfo(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is, so every field below must be overwritten for the new
        // position.
        if (null == view) {
            view = inflater.inflate(R.layout.store_search_series_item, null);
        }
        SerialsConnectTools.SerialsGetItemInfo info = getItemInfo(position);
        // With no item at this position, the row is returned without being filled.
        if (info == null) return view;
        
        ImageView categoryIconImg = (ImageView)view.findViewById(R.id.category_icon);
        StoreUtils.setDetailIcon(categoryIconImg, info.latestContent);
        
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(info.seriesTitle);
        TextView author = (TextView)view.findViewById(R.id.author);
        // The author field is filled from seriesTitleAbbr.
        author.setText(info.seriesTitleAbbr);

        // カバーの遅延読み込み
        CoverImageView coverImage = (CoverImageView)view.findViewById(R.id.coverImage);
        // The listener and content item are set before loadCover so that a recycled cover view
        // loads this row's cover.
        coverImage.setListViewScrollListener(this.scrollListener);
        coverImage.contentsItem = info.latestContent;
        coverImage.loadCover();

        return view;
    }
}
