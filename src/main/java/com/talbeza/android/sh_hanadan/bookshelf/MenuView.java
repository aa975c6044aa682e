/*
 * Hosts a ListView of MenuData entries. setupList must run first, because it builds the adapter
 * that addItem and performAction use. addItem appends an entry to the adapter's list and records
 * it under a caller key in itemActions. performAction runs the entry at a row position.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuView extends LinearLayout {
    /**
     * A duplicate key replaces the map entry, but the list keeps both entries.
     */
    public final HashMap<Object, MenuData> itemActions = new HashMap<>();
    public MenuListAdapter adapter;
    public ListView listView;
    public Toast toast;

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addItem(Object key, MenuData data) {
        // The list is not refreshed here; the new row appears at the next redraw.
        this.adapter.items.add(data);
        this.itemActions.put(key, data);
    }

    /**
     * Out-of-range positions and entries without a listener both return true, so position -1
     * reports success.
     */
    public boolean performAction(int position) {
        if (position >= 0 && position < this.adapter.items.size()) {
            MenuData item = this.adapter.items.get(position);
            if (item.actionListener != null) {
                return item.actionListener.execute();
            }
        }
        return true;
    }

    public void setupList(ArrayList<MenuData> items, AdapterView.OnItemClickListener clickListener) {
        // The list view must exist in the already inflated children, or this stays null.
        this.listView = (ListView) findViewById(R.id.shelf_menu_list);
        this.adapter = new MenuListAdapter(getContext(), R.layout.shelf_menu_listitem, items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(clickListener);
    }

    public void showToast(int resId) {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(getContext(), resId, 0);
        this.toast.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.listView != null) {
            this.listView.requestLayout();
        }
    }
}
