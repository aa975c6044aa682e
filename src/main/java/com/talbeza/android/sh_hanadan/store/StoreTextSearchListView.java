/*
 * Runs paged series searches through the shared SerialsConnect instance and appends each returned
 * page to the adapter. The `request` field allows only one call in flight. Callbacks are posted to
 * the main looper, where they clear `request`, drop results for a query that has since changed,
 * and update progress, error views and the itemCount/totalCount paging state. restartSearch resets
 * everything for a new word, requestAddItem fetches the next page for the current query, and
 * detaching clears the state. Row taps go to the OnTextSearchResultListener.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.common.connect.SerialsConnect;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

import java.util.LinkedHashMap;
import java.util.List;

/**
 *
 * 検索取得とその一覧を表示します。
 * setListAdapterで一覧のデータを定義します。
 * Serialsセクション
 */
public class StoreTextSearchListView extends BaseSearchProgressView {
    public interface OnTextSearchResultListener {
        void onSearchResultSelected(SerialsConnectTools.SerialsGetItemInfo item);
    }

    /**
     * Non-null while a search is outstanding; search returns early until a callback sets it back
     * to null.
     */
    public SerialsConnect request = null;
    /**
     * Callbacks are posted here so that adapter and view updates run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public StoreTextSearchListAdapter adapter;
    /**
     * Callbacks compare this with their own search word, so results from an older search are
     * dropped.
     */
    public String query;
    public OnTextSearchResultListener listener = null;
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (StoreTextSearchListView.this.listener == null) {
                PathUtils2.log("StoreTextSearchListView::onItemClick() not set listener position:", position, "PUBLIS");
                return;
            }
            // A position at or past the item count is ignored because getItem would return null
            // there.
            if (position >= adapter.getCount()) {
                PathUtils2.log("StoreTextSearchListView::onItemClick() out of position:", position, "PUBLIS");
                return;
            }
            SerialsConnectTools.SerialsGetItemInfo info = (SerialsConnectTools.SerialsGetItemInfo)StoreTextSearchListView.this.adapter.getItem(position);
            StoreTextSearchListView.this.listener.onSearchResultSelected(info);
        }
    };

    public StoreTextSearchListView(Context context) {
        super(context);
        addView(inflateView(context, R.layout.search_progress_list));
        adapter = new StoreTextSearchListAdapter(context);
        // The scroll listener is attached before the adapter builds any rows, so every cover view
        // receives it.
        adapter.scrollListener = this.scrollCheckListener;
        setListAdapter(adapter);
        setItemClickListener(itemClickListener);
    }

    public final void search(final String searchWord) {
        // Only one request at a time, so page requests arriving while one is pending are ignored.
        if (request != null) return;
        if (detached) return;

        query = searchWord;
        showProgress();
        final LinkedHashMap<String, String> searchWordReturn = new LinkedHashMap<String, String>();
        String[] slimConfig = SLIM_CONFIG.APP_IDS;
        request = SerialsConnect.getInstance();
        final String backUpKite = "SHXM07A";
        // itemCount counts successful responses, so itemCount + 1 asks for the next one: with two
        // loaded, 3 is passed.
        request.getSerialsList(backUpKite, searchWordReturn, searchWord, null, itemCount + 1, 50, null, new SerialsConnect.GetSerialsListener() {
            @Override
            public void onError(final int statusCode) {
                String errMsg = null;
                // Only status -24 gets a specific maintenance message; every other code falls back
                // to the generic error string.
                switch (statusCode) {
                    case -24: errMsg = getMaintenanceMessage(); break;
                }
                final String tmpErrMsg = errMsg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the detached check so that a later search is never
                        // blocked by a finished request.
                        request = null;
                        if (detached) return;
                        hideProgress();
                        completeAddListItem(false);
                        // The error view appears only when the list is empty, so a failed later
                        // page keeps the results already shown.
                        if (0 == adapter.getCount()) {
                            if (null != tmpErrMsg && (!tmpErrMsg.equals(""))) {
                                showErrorView(tmpErrMsg, -1);
                            } else {
                                showError(R.string.search_result_get_error, -1);
                            }
                        }
                    }
                });
            }

            @Override
            public void onSerialsLoaded(final int statusCode, final List<SerialsConnectTools.SerialsGetItemInfo> list, final int count) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        request = null;
                        if (detached) return;
                        // If restartSearch has cleared the query or a different word is now
                        // searched, these results are discarded.
                        if (null == query || (!query.equals(searchWord))) return;

                        hideProgress();
                        if (null == list) {
                            completeAddListItem(false);
                            if (0 == adapter.getCount()) {
                                showError(R.string.search_result_get_error, -1);
                            }
                        } else {
                            // Incremented only on success, so a failed page is requested again
                            // with the same index.
                            itemCount += 1;
                            totalCount = count;
                            adapter.items.addAll(list);
                            adapter.notifyDataSetChanged();
                            completeAddListItem(true);
                            // A successful but empty first response shows the no-results message.
                            if (0 == adapter.getCount()) {
                                showError(R.string.search_result_none, -1);
                            }
                        }
                    }
                });
            }
        });
    }

    public void restartSearch(String searchWord) {
        // Nulling the query makes any callback still pending for the old search discard its
        // results, and clearing request lets the new search start at once.
        query = null;
        request = null;
        itemCount = 0;
        totalCount = 0;
        adapter.items.clear();
        ListView listView = this.listView;
        // Setting the adapter again makes the list redraw from the now-empty item list.
        setListAdapter(adapter);
        listView.setEnabled(true);
        listView.setDividerHeight(1);
        hideErrorView();
        search(searchWord);
    }

    @Override
    public void requestAddItem(final ProgressListView.NotifyAddListItemResultListener resultListener) {
        // Kept on the base class so the completeAddListItem calls in the callbacks can report the
        // page result.
        this.addItemResultListener = resultListener;
        // Posted rather than called directly, so the search starts after the caller returns, on
        // the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                search(query);
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the query makes late callbacks drop their results, and the paging counters
        // restart from zero.
        query = null;
        itemCount = 0;
        totalCount = 0;
        adapter.items.clear();
    }

}
