/*
 * Renders a Menu as a vertical list of inflated rows and reports taps to a MenuActionListener.
 * populate rebuilds the rows from the menu's visible items and records each row in items, so the
 * shared onClick can map a tapped row back to its MenuItem. The item with id reader_rot_ctrl also
 * shows a checkbox; it is reported only through that checkbox, while taps on its row are ignored.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import java.util.HashMap;
import java.util.Map;

/**
 * オプションメニューをポップアップ形式で表示します。
 * モデルは通常のオプションメニューと同じクラスであるMenuです。
 */
public class PopupOptionMenu extends LinearLayout implements View.OnClickListener {
    /**
     * May be null; then taps on rows and on the checkbox are ignored, since both are read at click
     * time, so a listener set after populate still receives them.
     */
    public MenuActionListener listener = null;
    public final LayoutInflater inflater;
    /**
     * Keys are the row views created by the latest populate; it is cleared and refilled on each
     * call.
     */
    public final Map<View, MenuItem> items = new HashMap<View, MenuItem>();

    /**
     * メニューアイテムの選択を検知するためのリスナです。
     */
    public static interface MenuActionListener {
        /**
         * メニューアイテムが選択されたことを検知します。
         *
         * @param item クリックされたメニューアイテム。
         */
        boolean onMenuItemSelected(MenuItem item);
    }

    public PopupOptionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PopupOptionMenu(Context context) {
        super(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * @param menu      リスト化するメニュー
     * @param isChecked 回転制御の項目のチェックボックスをチェック状態にするか
     */
    public void populate(Menu menu, boolean isChecked) {
        // Clearing views and the map together keeps repeated populate calls from duplicating rows
        // or leaving stale entries.
        removeAllViews();
        setOrientation(VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        items.clear();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Hidden items get no row, so a row's position can differ from the item's index in the
            // menu.
            if (!item.isVisible()) {
                continue;
            }

            final View view = inflater.inflate(R.layout.popup_option_menu_item, null);
            final TextView textView = (TextView) view.findViewById(R.id.option_menu_title);
            textView.setText(item.getTitle());

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.option_menu_check_box);

            if (item.getItemId() == R.id.reader_rot_ctrl) {
                checkBox.setVisibility(VISIBLE);
                checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMenuItemSelected(item);
                        }
                    }
                });
                // A false isChecked leaves the box in the state the inflated layout gives it.
                if (isChecked) {
                    checkBox.setChecked(true);
                }
            } else {
                checkBox.setVisibility(GONE);
            }
            view.setOnClickListener(this);

            addView(view, params);
            items.put(view, item);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // Only rows built by populate are given this listener, so the lookup finds the item for
        // the tapped row.
        MenuItem item = items.get(v);
        // The rotation item is reported by its checkbox listener instead, so a tap on its row does
        // nothing.
        if (item.getItemId() != R.id.reader_rot_ctrl) {
            listener.onMenuItemSelected(item);
        }
    }

    /**
     * メニューアイテムのクリックを検出するリスナーを設定します。
     *
     * @param listener 設定するリスナー
     */
    public void setMenuActionListener(MenuActionListener listener) {
        this.listener = listener;
    }
}
