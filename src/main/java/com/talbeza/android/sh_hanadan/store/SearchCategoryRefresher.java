/*
 * A Runnable that makes the adapter's list redraw by calling notifyDataSetChanged when run.
 */
package com.talbeza.android.sh_hanadan.store;

// アダプタへデータ変更を通知します。
public class SearchCategoryRefresher implements Runnable {

    public SearchView.SearchCategoryListAdapter adapter;

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
