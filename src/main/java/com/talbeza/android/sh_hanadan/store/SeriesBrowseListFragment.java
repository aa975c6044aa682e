/*
 * Shows one page of the series browser by initial. When its view is created it requests the first
 * page of 50 series for the row chosen by the "index" argument. ProgressListView then asks for
 * further pages through requestAddItem while hasMoreItems returns true. The fields page, loading
 * and hasMore are shared between the list callbacks and the network listener: loading blocks
 * overlapping requests, and page advances only on success. Tapping a row opens SeriesActivity for
 * that series.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_hanadan.store.model.SeriesItem;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

import java.util.List;

/**
 * 作品一覧(頭文字別)の1ページ。引数 "index" の行の頭文字で作品を検索し、ページ送りで表示する。
 */
public class SeriesBrowseListFragment extends Fragment
        implements AdapterView.OnItemClickListener, ProgressListView.AddListItemListener {

    /**
     * Read from the "index_title" argument; while it is null, no request is ever sent.
     */
    public String indexTitle;
    public SeriesBrowseAdapter adapter;
    public ProgressListView listView;
    public View progressBar;
    public TextView errorText;
    /** 読み込み済みのページ数 */
    public int page = 0;
    /**
     * Set while a request is in flight, so a second call to requestAddSeriesList returns without
     * sending anything.
     */
    public boolean loading = false;
    /**
     * Turns false once a page returns fewer than 50 items or the server reports no work data;
     * ProgressListView then stops asking for more.
     */
    public boolean hasMore = true;
    /**
     * Kept from the latest requestAddItem call and told the outcome of each later response; it is
     * null for the first page, which onCreateView requests.
     */
    public ProgressListView.NotifyAddListItemResultListener addListItemResultListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            indexTitle = getArguments().getString("index_title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_browse_list, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        errorText = view.findViewById(R.id.error_text);
        listView = view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // Reset here because the fragment instance can outlive its view; a recreated view starts
        // again from page 1 with a new adapter.
        page = 0;
        hasMore = true;
        adapter = new SeriesBrowseAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setAddListItemListener(this);
        // The footer spinner is off for the first load, which uses the full-screen progressBar,
        // and is switched on after the first success.
        listView.setUseFooterProgressBar(false);
        listView.setErrorMessageForFailToAddItem(getString(R.string.search_result_get_error));
        // page is 0 here, so this asks for page 1.
        requestAddSeriesList(page + 1);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SeriesItem item = adapter.items.get(position);
        Intent intent = new Intent(getContext(), SeriesActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", item.workIdToken);
        startActivity(intent);
    }

    @Override
    public boolean hasMoreItems() {
        return hasMore;
    }

    @Override
    public void requestAddItem(ProgressListView.NotifyAddListItemResultListener listener) {
        addListItemResultListener = listener;
        // Asks for the page after the last one loaded. If a request is already running, the call
        // is dropped, but the listener has still been replaced.
        requestAddSeriesList(page + 1);
    }

    /**
     * 頭文字で作品一覧の指定ページを取得して一覧に追加する。
     */
    public final void requestAddSeriesList(final int nextPage) {
        // Returns quietly while a request is running or when no index title was given; no listener
        // is notified in that case.
        if (loading || indexTitle == null) {
            return;
        }
        loading = true;
        // the row is sent by its name, as the other index screens send it (ta_gyou)
        String row = StoreSearchIndexSeriesListView.gyouRows[getArguments().getInt("index")].toString();
        // Requests page nextPage with 50 items per page. The same 50 is the threshold below which
        // the list counts as finished: 120 series arrive as pages of 50, 50 and 20, and the third
        // page sets hasMore to false.
        WorksInfoConnect.ourInstance.requestGetSeriesListForSearch(null, row, nextPage, 50,
                new WorksInfoConnect.GetSeriesListForSearchListener() {
                    @Override
                    public void onSuccess(int httpResultCode, List<SeriesItem> seriesItems) {
                        // The response can arrive after the fragment is detached; it is then
                        // dropped, and no views are touched.
                        if (getActivity() == null) {
                            return;
                        }
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        // page advances only here, so after a failed request the next attempt asks
                        // for the same page number again.
                        page = nextPage;
                        adapter.items.addAll(seriesItems);
                        adapter.notifyDataSetChanged();
                        // 要求した件数に満たないページで終わり
                        if (seriesItems.size() < 50) {
                            hasMore = false;
                        }
                        if (addListItemResultListener != null) {
                            addListItemResultListener.onAddItemResult(true);
                        }
                        // From now on, further pages show the footer spinner instead of the
                        // full-screen progress bar.
                        listView.setUseFooterProgressBar(true);
                    }

                    @Override
                    public void onError(WorksInfoConnect.WorksInfoConnectResult result, int status) {
                        if (getActivity() == null) {
                            return;
                        }
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        // No work data means the list has ended: paging stops and the footer error
                        // message is cleared. Any other error leaves hasMore unchanged, so the
                        // list can ask again.
                        if (result == WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA) {
                            hasMore = false;
                            listView.setErrorMessageForFailToAddItem(null);
                        } else {
                            Log.w("PUBLIS", "SeriesBrowseListFragment:requestAddSeriesList error : " + result);
                        }
                        // The errorText message appears only when nothing has loaded yet: "no item
                        // found" for empty data, and the fetch error otherwise.
                        if (page == 0) {
                            errorText.setText(result == WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA
                                    ? R.string.no_item_found : R.string.search_result_get_error);
                            errorText.setVisibility(View.VISIBLE);
                        }
                        if (addListItemResultListener != null) {
                            addListItemResultListener.onAddItemResult(false);
                        }
                    }
                });
    }
}
