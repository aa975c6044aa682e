/*
 * Shows the list of series in a ListView. The list comes from the fragment arguments or, when none
 * is given, from a fetch on a low-priority background thread. On success the fetch listener saves
 * the series to the database table, rebuilds items and refreshes the adapter, posting every view
 * change to the UI thread; on failure it shows the error message. Tapping a row opens
 * EpisodeSelectFragment with that series' fields as arguments, on the back stack. onCreate must
 * run before onCreateView, since the activity and screenWidth set there are used later.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.animation.Animator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect.DailyEpisodeSeriesFetchRunnable;
import com.talbeza.android.sh_hanadan.util.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class SeriesListFragment extends Fragment {
    /**
     * Used both as the tag and as the back-stack name when EpisodeSelectFragment replaces this
     * list.
     */
    public static final String FRAGMENT_TAG = EpisodeSelectFragment.class.getSimpleName();
    public DailyEpisodeSelectActivity activity;            // activity
    public List<SeriesListItem> items = new ArrayList<>(); // 一覧表に渡すリスト
    public SeriesListAdapter adapter;                      // アダプター
    public int screenWidth;
    public ProgressBar progressBar;
    public TextView errorMessageView;
    public MGDatabaseManager databaseManager;
    /**
     * Callbacks for the fetch started by fetchSeriesList; view work is posted with runOnUiThread,
     * while the database writes run directly on whichever thread calls onSuccess.
     */
    public DailyEpisodeConnect.GetDailyEpisodeSeriesListener seriesListListener = new DailyEpisodeConnect.GetDailyEpisodeSeriesListener() {
        @Override
        public void onSuccess(int code, final List<DailyEpisodeSeriesInfo> series) {
            if (SeriesListFragment.this.isRemoving()) {
                // 既にfragment本体が画面から取り除かれているので何もしない
                return;
            }
            // dismiss progress bar.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            // 連載をDBに保存する
            MGDatabaseManager manager = databaseManager;
            // The table is cleared before the inserts, so it ends up holding exactly the fetched
            // series; an empty list leaves it empty.
            manager.clearDailyEpisodeTableData("DAILY_EPISODE_SERIES");
            for (DailyEpisodeSeriesInfo seriesinfo : series) {
                manager.insertDailyEpisodeSeries(seriesinfo.seriesId, seriesinfo.workIdToken, seriesinfo.title, seriesinfo.totalEpisode, seriesinfo.imageUrl);
            }
            // items is rebuilt and notifyDataSetChanged is called in the same posted runnable, so
            // the list redraws with the new entries.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // リスト情報を更新
                    setSeriesItems(series);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(int code) {
            if (SeriesListFragment.this.isRemoving()) {
                // 既にfragment本体が画面から取り除かれているので何もしない
                return;
            }
            // Only the progress bar and the error view change here; items and the database keep
            // whatever they held before.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // dismiss progress bar.
                    progressBar.setVisibility(View.GONE);
                    // Show error message view.
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a DailyEpisodeSelectActivity, because its databaseManager
        // field is read in onCreateView.
        activity = (DailyEpisodeSelectActivity) getActivity();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        // Width of the default display in pixels, later passed to
        // AnimationUtils.createSlideAnimator for fragment transitions.
        screenWidth = point.x;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        Animator anim = AnimationUtils.createSlideAnimator(transit, enter, getView(), screenWidth);

        // When createSlideAnimator returns null, the default Fragment animator is used instead.
        if (anim == null)
            return super.onCreateAnimator(transit, enter, nextAnim);
        else
            return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        final View view = inflater.inflate(R.layout.series_list, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.series_list_progressbar);
        // Hidden first; fetchSeriesList below makes it visible again only when a fetch starts, so
        // it must be looked up before that call.
        progressBar.setVisibility(View.GONE);

        databaseManager = activity.databaseManager;

        // 番組情報を取得する
        List<DailyEpisodeSeriesInfo> series = (List<DailyEpisodeSeriesInfo>) getArguments().getSerializable("KEY_ARGUMENT_SERIES");
        // The fragment must have an arguments bundle; a list under KEY_ARGUMENT_SERIES is shown
        // straight away, while a missing one starts the fetch and the list begins empty.
        if(series == null){
            fetchSeriesList();
        }else{
            setSeriesItems(series);
        }

        // Receives the items list itself, which setSeriesItems later clears and refills in place
        // rather than replacing.
        adapter = new SeriesListAdapter(activity, databaseManager.getWorkIdToken(), R.layout.series_list_item, items);
        SeriesListView seriesListView = (SeriesListView) view.findViewById(R.id.series_list_view);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.back_btn);
        errorMessageView = (TextView) view.findViewById(R.id.series_list_error_message_view);
        errorMessageView.setVisibility(View.GONE);

        seriesListView.setAdapter(adapter);
        // タップ時のリスナーを登録する。
        seriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // 選択している連載
                String selectedSeriesId = items.get(i).seriesId;
                String selectedSeriesWorkIdToken = items.get(i).workIdToken;
                String selectedSeriesTitle = items.get(i).title;
                String selectedSeriesTotalEpisode = items.get(i).totalEpisode;
                String selectedSeriesImageUrl = items.get(i).imageUrl;
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                EpisodeSelectFragment fragment = new EpisodeSelectFragment();
                Bundle args = new Bundle();
                args.putString("KEY_SELECTED_SERIES_ID",selectedSeriesId);
                args.putString("KEY_SELECTED_SERIES_WORK_ID_TOKEN", selectedSeriesWorkIdToken);
                args.putString("KEY_SELECTED_SERIES_TITLE", selectedSeriesTitle);
                args.putString("KEY_TOTAL_EPISODE", selectedSeriesTotalEpisode);
                args.putString("KEY_SERIES_IMAGE_URL", selectedSeriesImageUrl);
                fragment.setArguments(args);
                // Replacing into fragment_container and adding to the back stack lets back
                // navigation return to this list.
                transaction.replace(R.id.fragment_container, fragment, FRAGMENT_TAG);
                transaction.addToBackStack(FRAGMENT_TAG);
                transaction.commit();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // adapter is still null if onCreateView never got as far as creating it.
        if(adapter != null){
            adapter.clear();
        }
    }

    public final void fetchSeriesList() {
        // Each call starts its own thread; the result arrives through seriesListListener, which
        // hides the progress bar again.
        progressBar.setVisibility(View.VISIBLE);
        DailyEpisodeConnect connect = DailyEpisodeConnect.getInstance();
        // 低優先度の別スレッドで取得処理を行う
        Thread thread = new Thread(new DailyEpisodeSeriesFetchRunnable(connect, seriesListListener));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public final void setSeriesItems(List<DailyEpisodeSeriesInfo> seriesinfo_list){
        // Clears and refills items in place, so once the list view shows items this must run on
        // the UI thread; onSuccess posts it there.
        items.clear();
        for(DailyEpisodeSeriesInfo seriesinfo : seriesinfo_list){
            SeriesListItem seriesListItem = new SeriesListItem();
            seriesListItem.seriesId = seriesinfo.seriesId;
            seriesListItem.workIdToken = seriesinfo.workIdToken;
            seriesListItem.title = seriesinfo.title;
            seriesListItem.imageUrl = seriesinfo.imageUrl;
            // The raw totalEpisode value is the single argument to the total_episode_label format
            // string, so each row holds ready-made text.
            seriesListItem.totalEpisode = String.format(activity.getString(R.string.total_episode_label), seriesinfo.totalEpisode);
            items.add(seriesListItem);
        }
    }

}
