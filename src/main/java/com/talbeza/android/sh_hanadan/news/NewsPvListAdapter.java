/*
 * Binds RSSTextView.RssItem rows for a ListView, with firstText as the title and secondText as the
 * description, and marks a row as read when its guid is in readItemUrls. The caller owns both
 * lists: NewsPvListView adds guids to readItemUrls and calls notifyDataSetChanged so that the row
 * is redrawn as read.
 */
package com.talbeza.android.sh_hanadan.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import java.util.ArrayList;

public class NewsPvListAdapter extends BaseAdapter {
    public ArrayList<RSSTextView.RssItem> items;
    public Context context;

    public final LayoutInflater inflater;
    public final int layoutResId;
    /**
     * These view fields are overwritten on every getView call, so they only hold the row bound
     * most recently.
     */
    public ImageView iconView;
    public TextView titleView;
    public TextView descriptionView;
    /**
     * When null, for example in PV_LIST mode, every row is drawn as unread.
     */
    public ArrayList<String> readItemUrls;
    public ImageView readTagView;

    public NewsPvListAdapter(Context context, int layoutResId, ArrayList<RSSTextView.RssItem> items, ArrayList<String> readItemUrls) {
        this.context = context;
        this.items = items;
        this.readItemUrls = readItemUrls;
        this.layoutResId = layoutResId;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null item list gives an empty list rather than an exception.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is; every field is set again below, so nothing carries
        // over from its previous item.
        if (view == null) {
            view = inflater.inflate(layoutResId, null);
        }

        RSSTextView.RssItem item = items.get(position);
        if (item != null) {
            iconView = (ImageView) view.findViewById(R.id.news_pv_list_item_Icon);
            titleView = (TextView) view.findViewById(R.id.news_pv_title);
            descriptionView = (TextView) view.findViewById(R.id.news_pv_list_item_description);
            readTagView = (ImageView) view.findViewById(R.id.read_tag_view);
            iconView.setVisibility(View.GONE);
            titleView.setText(item.firstText);
            descriptionView.setText(item.secondText);
            boolean read = false;
            // This is a linear scan comparing each stored guid with the item's guid, so cost grows
            // with the number of read items.
            if (readItemUrls != null) {
                for (String url : readItemUrls) {
                    if (url.equals(item.guid)) {
                        read = true;
                        break;
                    }
                }
            }
            if (read) {
                //既読ならば背景を白にし、既読タグを隠す
                view.setBackgroundColor(context.getResources().getColor(R.color.white));
                readTagView.setVisibility(View.INVISIBLE);
            } else {
                // Unread rows get the list_selected background and a visible read tag.
                view.setBackgroundColor(context.getResources().getColor(R.color.list_selected));
                readTagView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }
}
