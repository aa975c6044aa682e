/*
 * Binds a list of MenuData entries to rows inflated from the given layout, showing each title and
 * description. A checkbox appears only on checked entries. The list is kept by reference, so
 * MenuView.addItem appending to items adds rows at the next redraw.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {
    public MenuData selectedItem;
    public int layoutResId;
    public ArrayList<MenuData> items;
    public LayoutInflater inflater;

    public MenuListAdapter(Context context, int resId, ArrayList<MenuData> items) {
        this.layoutResId = resId;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null; callers read entries from items directly, as MenuView.performAction does.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            // Inflated with no parent; recycled rows are reused as passed in.
            v = this.inflater.inflate(this.layoutResId, null);
        }
        TextView titleView = (TextView) v.findViewById(R.id.shelf_func_title);
        TextView descriptionView = (TextView) v.findViewById(R.id.shelf_func_desc);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.shelf_func_check_box);
        titleView.setText(this.items.get(position).title);
        descriptionView.setText(this.items.get(position).description);
        // Unchecked entries get a GONE checkbox rather than an unticked one, so the box is never
        // shown cleared.
        if (this.items.get(position).isChecked()) {
            checkBox.setVisibility(0);
            checkBox.setChecked(true);
        } else {
            checkBox.setVisibility(8);
        }
        return v;
    }
}
