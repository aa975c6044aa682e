/*
 * Adapter for the navigation drawer list, declaring two view types. getItemViewType, getView and
 * isEnabled each resolve their row through getItemInfo, which calls getItem and in turn getCount,
 * so every per-row lookup depends on the item count. getView keeps a passed-in view. When no view
 * is available, it falls back to a blank View built from the parent's context.
 */
package com.talbeza.android.sh_hanadan.main;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** ナビゲーションドロワーへのアイテムの表示を行う */
public class MainDrawerAdapter extends BaseAdapter {

    public enum ItemType {
        NONE,
        START_ACTIVITY,
        INITIALIZE_PREFERENCE,
        SHOW_VERSION,
        CATEGORY,
    }

    public static class ItemInfo {

    }

    @Override
    public int getCount() {
        // 項目リストが設定されていない
        throw new NullPointerException();
    }

    /**
     * The valid view types are 0 and 1, the two cases getView switches on; getView logs any other
     * value.
     */
    @Override
    public int getViewTypeCount() { return 2; }

    @Override
    public int getItemViewType(int position) {
        int viewTypeIndex = -1;
        ItemInfo itemInfo = getItemInfo(position);
        switch (viewTypeIndex) {
            default:
                Log.e("PUBLIS", "MainDrawerAdapter:convertItemInfoToViewType() invalid item info");
                break;
        }
        return viewTypeIndex;
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0 to getCount() minus one is logged and yields null, which
        // getItemInfo then turns into a null ItemInfo.
        if (position < 0 || position >= getCount()) {
            Log.e("PUBLIS", "MainDrawerAdapter:getItem() invalid position : " + position);
            return null;
        }
        throw new NullPointerException();
    }

    /**
     * The position itself serves as the row ID, so each row's ID equals its index.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // 再利用できない場合のみViewを生成する
        if (view == null) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    throw new NullPointerException();
                case 1:
                    throw new NullPointerException();
                default:
                    Log.e("PUBLIS", "MainDrawerAdapter:inflateView() non supported view type : " + viewType + " position : " + position);
                    break;
            }
        }

        // A failed inflation is logged and an empty view is returned to the list.
        if (view == null) {
            Log.e("PUBLIS", "MainDrawerAdapter:getView() fail to inflate view. position : " + position);
            return new View(parent.getContext());
        }

        ItemInfo itemInfo = getItemInfo(position);
        // A row whose item can't be resolved is logged, and the view is returned without any
        // further handling.
        if (itemInfo == null) {
            Log.e("PUBLIS", "MainDrawerAdapter:getView() fail to get item type. position : " + position);
            return view;
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row without ItemInfo is reported as disabled, so the list does not treat it as
        // clickable or selectable.
        ItemInfo itemInfo = getItemInfo(position);
        if (itemInfo == null) {
            Log.e("PUBLIS", "MainDrawerAdapter:isEnabled() fail to get item type. position : " + position);
            return false;
        }
        return false;
    }

    public ItemInfo getItemInfo(int position) {
        Object itemObject = getItem(position);
        // The instanceof check also rejects null, so any object that is not an ItemInfo, such as
        // the null from an out-of-range position, gives null and a log entry.
        if (itemObject != null && itemObject instanceof ItemInfo) {
            return (ItemInfo)itemObject;
        }
        Log.e("PUBLIS", "MainDrawerAdapter:getItemInfo() fail to get item info. position : " + position);
        return null;
    }

}
