/*
 * Adapts a fixed list of search categories, given as string resource IDs, for display in a list
 * widget. The constructor builds one map per resource and counts the maps in sectionCount.
 * getCount, getItem and getView then read that same items list by position, and getView shows only
 * each entry's TITLE in a recycled search_list_item row.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 検索種類を表示するリストアダプター.
 */
public class SearchByListAdapter extends BaseAdapter {

    /** 検索種類の数 */
    public int sectionCount = 0;
    public int selectedPosition = 0;

    /**
     * One map per category, in resource order. Only TITLE is read here; the other keys start at
     * -1.
     */
    public final List<HashMap<String, Object>> items = new LinkedList<HashMap<String, Object>>();
    public final LayoutInflater inflater;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param resources アイテムタイトルIDリスト
     */
    public SearchByListAdapter(Context context, int[] resources) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < resources.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("TITLE", context.getText(resources[i]));
            item.put("DIGIT", -1);
            item.put("SORT_TYPE", "-1");
            item.put("SECTION", "-1");
            item.put("ORG", "-1");
            // Counts up from 0, so after construction it equals resources.length, for example 2
            // for two IDs.
            sectionCount++;
            items.add(item);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the title text, not the whole map.
        return items.get(position).get("TITLE");
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled row is reused as is; only a null convertView causes a new row to be
            // inflated.
            view = inflater.inflate(R.layout.search_list_item, null);
        }
        HashMap<String, Object> item = items.get(position);
        TextView itemTitle = (TextView) view.findViewById(R.id.search_category);
        itemTitle.setText((String) item.get("TITLE"));

        return view;
    }
}
