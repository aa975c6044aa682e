/*
 * Shows the volumes of one work in a three-column grid. onCreateView reads the work id and either
 * rebinds volumes already held or requests the first 50 from offset 1 through updateLayout. While
 * that fetch runs, a white overlay and a progress bar are shown. Results are sorted by volume
 * number in the direction set by descending. They are then either appended to the list (upDown
 * true) or replace it with a rebuilt adapter. The grid height is set to fit every row. Each
 * listener keeps the value of requestCounter from when it was made and drops its result if the
 * counter has moved on. Tapping a cell caches its price under its contents id and opens the store.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect.VolumeListTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeriesVolumeFragment extends Fragment {

    public View rootView;
    public SeriesVolumeAdapter adapter;
    public SeriesVolumeView gridView;
    public String workId;
    /**
     * Set to null by StartViewerItemListener when its fetch completes.
     */
    public GetItemFromServerTask itemTask;
    public List<WorksInfo.VolumeData> volumes = new ArrayList<WorksInfo.VolumeData>();
    public boolean descending = true;
    public Dialog progressDialog;
    /**
     * The volumeNo of the list's first element after sorting, which is the largest number when
     * descending is true.
     */
    public int lowestVolumeNo;
    /**
     * Incremented before the initial load in onCreateView; listeners compare against it to drop
     * stale results.
     */
    public int requestCounter = 0;
    public FrameLayout whiteOverlay;
    public ProgressBar progressBar;

    /**
     * The dialog's confirm callback does nothing, so confirming only closes it.
     */
    public static void showConnectError(SeriesVolumeFragment fragment) {
        MGDialogManager.showSingleBtnAlertDialog(fragment.getActivity(),
                fragment.getResources().getString(R.string.connect_error_msg),
                fragment.getResources().getString(R.string.dialog_ok),
                new ConnectErrorDialogListener(fragment));
    }

    /**
     * Hides the overlay but not the progress bar; callers hide the bar beforehand.
     */
    public static void showNoItemMessage(SeriesVolumeFragment fragment) {

        TextView zTextView = (TextView) fragment.rootView.findViewById(R.id.error_message);

        zTextView.setText(R.string.no_item_found);

        zTextView.setVisibility(View.VISIBLE);
        fragment.whiteOverlay.setVisibility(View.GONE);
    }

    /**
     * Nulling the field makes repeated calls no-ops.
     */
    public static void dismissDialog(SeriesVolumeFragment fragment) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }
    }

    public final void updateGridHeight() {
        // Three columns per row; for example, 50 volumes give ceil(16.67) = 17 rows, and an empty
        // list gives height 0.
        int lineCount = (int)Math.ceil(adapter.getCount() / 3.0);
        int lineHeight = getResources().getDimensionPixelSize(R.dimen.series_volume_grid_view_item_height);
        ViewGroup.LayoutParams gridLayoutParams = gridView.getLayoutParams();
        // The grid is given an explicit height covering all rows instead of scrolling within a
        // fixed height.
        gridLayoutParams.height = lineHeight * lineCount;
        gridView.setLayoutParams(gridLayoutParams);
    }

    public final void fetchVolumes(boolean descending, int offset, int count, WorksInfoConnect.GetWorksVolumeListListener listener) {
        // The flag maps to the "desc" or "asc" sort parameter, while offset and count are passed
        // through unchanged.
        new VolumeListTask(WorksInfoConnect.ourInstance, workId, descending ? "desc" : "asc", offset, count, listener).execute(new Void[0]);
    }

    public final void setupGridView() {
        // Returns when detached, because the adapter constructor needs an Activity.
        if (getActivity() == null) {
            return;
        }

        // The adapter wraps the volumes list itself, so volumes.addAll in updateLayout is visible
        // to it after notifyDataSetChanged.
        adapter = new SeriesVolumeAdapter(getActivity(),
                R.layout.series_volume_item,
                volumes);

        gridView = (SeriesVolumeView)rootView.findViewById(R.id.volume_grid_view);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                WorksInfo.VolumeData item = (WorksInfo.VolumeData) adapterView.getItemAtPosition(position);

                // The price is cached as a string under the contents id before the store opens.
                SeriesInfoTemporaryCache.getInstance().cache.put(item.contentsId, String.valueOf(item.price));

                ((SeriesScreenActivity)getActivity()).openStore(item.contentsId);
            }
        });

        updateGridHeight();
    }

    public final void startViewerIfNecessary2(String contentsId, int startPage) {

        MGOnlineContentsListItem listItem = MGContentsManager.getOnlineItem(contentsId);
        // With no online item the call only logs and opens nothing.
        if (listItem == null) {
            Log.e("PUBLIS", "SeriesVolumeFragment::startViewerIfNecessary() item is null. ");
            return;
        }

        // A purchased or free item opens the viewer at startPage; any other item opens the store.
        if (listItem.isPurchasedFlag() || listItem.isFree()) {
            ((SeriesScreenActivity) getActivity()).prepareToStartViewer2(contentsId, startPage);
        }
        else {
            ((SeriesScreenActivity) getActivity()).openStore(contentsId);
        }
    }

    // 巻一覧を取得する間、プログレスを表示する
    // 呼び出し元スレッドはメインスレッドであること
    public final void updateLayout(final boolean upDown, int offset, int count) {
        // While the overlay and bar are both showing, further append requests are ignored; full
        // loads (upDown false) are never blocked here.
        if (whiteOverlay.getVisibility() == View.VISIBLE && progressBar.getVisibility() == View.VISIBLE && upDown) {
            return;
        }

        whiteOverlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.error_message)).setVisibility(View.GONE);
        fetchVolumes(descending, offset, count, new WorksInfoConnect.GetWorksVolumeListListener() {
            // The counter value when this listener is created; onSuccess compares it to the
            // current one.
            public final int myRequestId = requestCounter;

            @Override
            public void onError(int errorCode) {
                // The bar is hidden here because showNoItemMessage hides only the overlay.
                progressBar.setVisibility(View.GONE);
                showNoItemMessage(SeriesVolumeFragment.this);
            }

            @Override
            public void onSuccess(int status, List<WorksInfo.VolumeData> volumeDataList) {
                if (volumeDataList != null && volumeDataList.size() > 0 && getActivity() != null) {
                    // 古いリクエストの結果は捨てる
                    if (myRequestId != requestCounter) {
                        return;
                    }
                    // The comparator reads descending when sorting runs; for example, volume
                    // numbers 3, 1, 2 become 3, 2, 1 when descending and 1, 2, 3 otherwise.
                    Collections.sort(volumeDataList, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            WorksInfo.VolumeData left = (WorksInfo.VolumeData) lhs;
                            WorksInfo.VolumeData right = (WorksInfo.VolumeData) rhs;

                            return descending ? right.volumeNo - left.volumeNo : left.volumeNo - right.volumeNo;
                        }
                    });

                    // Appending grows the list the adapter wraps, notifies it, and the height is
                    // recomputed. A full load replaces the list and rebuilds the adapter.
                    if (upDown) {
                        volumes.addAll(volumeDataList);
                        adapter.notifyDataSetChanged();

                        updateGridHeight();
                    }
                    else {
                        // A full load swaps in the returned list and builds a new adapter on it;
                        // if the fragment has detached, setupGridView returns early and only the
                        // list changes.
                        volumes = volumeDataList;
                        setupGridView();
                    }
                    // The list is non-empty at this point, so get(0) is in range; on an append
                    // this is still the first element of the whole list, not of the new page.
                    lowestVolumeNo = volumes.get(0).volumeNo;

                    progressBar.setVisibility(View.GONE);
                    whiteOverlay.setVisibility(View.GONE);
                }
                else {
                    // This branch also runs when the fragment has no activity, even if the list is
                    // non-empty.
                    Log.e("PUBLIS", "SeriesVolumeFragment::updateLayout() volumeDataList is null.");
                    progressBar.setVisibility(View.GONE);
                    showNoItemMessage(SeriesVolumeFragment.this);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get arguments
        Bundle arguments = getArguments();

        // getArguments must be non-null, or this line throws.
        workId = arguments.getString("KEY_WORK_ID_TOKEN");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.series_volume, container, false);

        whiteOverlay = (FrameLayout) rootView.findViewById(R.id.series_volume_white);

        progressBar = (ProgressBar) rootView.findViewById(R.id.series_volume_progressbar);

        // Volumes already held are rebound without a fetch.
        if (volumes.size() > 0) {
            setupGridView();
        }
        else {
            ++requestCounter;
            updateLayout(false, 1, 50);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (adapter != null) {
            // ArrayAdapter.clear empties the list the adapter wraps, which is volumes, so the next
            // onCreateView finds it empty and fetches again.
            adapter.clear();
        }
    }

    /**
     * Carries the original item and start page for when an item fetch finishes.
     */
    public static class StartViewerItemListener implements GetItemFromServerListener {
        public final SeriesVolumeFragment fragment;
        public final MGOnlineContentsListItem item;
        public final int startPage;

        public StartViewerItemListener(SeriesVolumeFragment fragment, MGOnlineContentsListItem item, int startPage) {
            this.fragment = fragment;
            this.item = item;
            this.startPage = startPage;
        }

        @Override
        public void onItemFetched(MGOnlineContentsListItem fetchedItem) {
            SeriesVolumeFragment fragment = this.fragment;
            // Cleared first, marking that no fetch task is pending.
            fragment.itemTask = null;
            // Without a fetched item, the viewer starts on the original item at page 0.
            if (fetchedItem == null) {
                ((SeriesScreenActivity) fragment.getActivity()).startViewer(item, 0);
                return;
            }

            fragment.startViewerIfNecessary2(fetchedItem.getContentsId(), startPage);
        }
    }

    public static class ConnectErrorDialogListener implements MGDialogManager.SingleBtnAlertDlgListener {
        public ConnectErrorDialogListener(SeriesVolumeFragment fragment) {
        }

        @Override
        public void onConfirm() {
        }
    }
}
