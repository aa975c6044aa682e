/*
 * Binds a public list of series entries to rows of a list view. A row layout is inflated only when
 * no view is recycled, and its cover, title and author views are cached in a ViewHolder tag. Each
 * bind starts an asynchronous Glide load of the entry's thumbnail URL into the cover image and
 * sets the title and author text.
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
import com.talbeza.android.sh_hanadan.store.model.SeriesItem;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * 作品閲覧ページのためのandroid.widget.Adapterです。
 */
public class SeriesBrowseAdapter extends BaseAdapter {

    public Context context;
    public final List<SeriesItem> items = new ArrayList<SeriesItem>(200);

    public SeriesBrowseAdapter(Context context) {
        this.context = context;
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
        // The row position doubles as the id, so ids do not stay stable across changes to items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        // A null convertView means there is no row to recycle. Otherwise the holder stored in its
        // tag is reused, which avoids findViewById on every scroll.
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.list_item_browse_series, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cover = view.findViewById(R.id.browse_series_cover);
            viewHolder.title = view.findViewById(R.id.browse_series_title);
            viewHolder.author = view.findViewById(R.id.browse_series_author);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SeriesItem item = items.get(position);

        //表紙画像をWebサーバーから非同期に取得して表示する．
        DrawableTypeRequest<String> build = Glide.with(context).load(item.thumbnailUrl);
        // SOURCE keeps the downloaded original on disk. Loading into a recycled ImageView replaces
        // any request Glide still has pending for it, so a fast-scrolled row does not show an
        // earlier entry's cover.
        build.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        build.into(viewHolder.cover);

        //タイトル
        viewHolder.title.setText(item.title);
        //著者（作家）
        viewHolder.author.setText(item.author);

        return view;
    }

    public class ViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView author;
    }
}
