/*
 * Shows a paged list of a work's episodes and opens a chosen episode. Creating the view requests
 * page 1 from WorksInfoConnect, with 200 rows per page if a focus episode was passed and 50
 * otherwise. Each reply is sorted by episode number and either replaces or extends episodeList,
 * and the list view's height is then set to fit every row. With a focus episode, pages keep
 * loading until all are in, and then the parent SeriesScreenFragment scrolls next to that episode.
 * Starting an episode tries a canceled PPV purchase first, then a downloadable free copy, then
 * billing confirmation, all through SeriesScreenActivity.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeriesEpisodeFragment extends Fragment {

    public static final int defaultOffset = 0;

    public View rootView;

    public SeriesEpisodeAdapter adapter;

    /**
     * Read from the KEY_WORK_ID_TOKEN argument and sent with every episode-list request.
     */
    public String workId;
    public List<WorksInfo.EpisodeData> episodeList = new ArrayList();
    /**
     * True puts the highest episode number first; it is also sent to the server and handed to the
     * adapter.
     */
    public boolean descending = true;
    /**
     * Episode number to scroll to, or -1 when none was given; it also fixes the page size at 200
     * when set and 50 otherwise.
     */
    public int focusedEpisode;
    /**
     * Total pages as reported by the first row of the list; loadNextPage stops once getPageCount
     * reaches it.
     */
    public int maxPage;
    /**
     * Bumped before each request. A reply whose captured id differs from the current value stops
     * after caching volumes, so only the newest request changes the list.
     */
    public int requestCounter = 0;

    public MGDatabaseManager databaseManager;
    public MGPurchaseContentsManager purchaseManager;

    public SeriesEpisodeView listView;

    public GetItemFromServerTask loadingTask;

    /**
     * Non-null while a lookup started by start() runs; its callback resets it to null before
     * starting the viewer.
     */
    public GetItemFromServerTask startViewerTask;

    public Dialog dialog;

    /**
     * Downloadable content ids, loaded once in onActivityCreated and used for every
     * viewer-or-billing decision and by the adapter.
     */
    public List<String> contentIds;

    public FrameLayout whiteFrame;

    public ProgressBar progressBar;

    /**
     * Set when the host activity is not yet created at attach time; the fragment then removes
     * itself and the later lifecycle methods skip their work.
     */
    public boolean invalid = false;

    public SeriesEpisodeFragment() {
        super();
    }

    ///// Activity / Fragment のライフサイクルメソッドのオーバーライド /////

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!((SeriesScreenActivity) getActivity()).isCreated) {
            getFragmentManager().beginTransaction().remove(this).commit();
            invalid = true;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(invalid) {
            return null;
        }
        Bundle param = getArguments();
        workId = param.getString("KEY_WORK_ID_TOKEN");
        focusedEpisode = param.getInt("KEY_FOCUSED_EPISODE", -1);

        rootView = inflater.inflate(R.layout.series_episode_list, container, false);
        whiteFrame = (FrameLayout) rootView.findViewById(R.id.series_episode_white);
        progressBar = (ProgressBar) rootView.findViewById(R.id.series_episode_progressbar);

        // A list still held from an earlier view is shown again without a request; otherwise the
        // first page is fetched.
        if (episodeList.size() > 0) {
            setupAdapter();
        } else {
            if (focusedEpisode != -1) {
                requestCounter++;
                fetchEpisodeList(false, 1, 200);
            } else {
                requestCounter++;
                fetchEpisodeList(false, 1, 50);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(invalid) {
            return;
        }
        // setupAdapter and start() depend on these managers, so any code that uses them must run
        // after this point.
        databaseManager = ((SeriesScreenActivity)getActivity()).databaseManager;
        purchaseManager = ((SeriesScreenActivity)getActivity()).purchaseContentsManager;
        contentIds = databaseManager.getCurrentDownloadableContentIds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read state is reloaded on each resume so that the rows reflect episodes read since the
        // last display.
        if (adapter != null) {
            adapter.readEpisodeIds = databaseManager.getAlreadyReadContentIds();
            adapter.notifyDataSetChanged();
        }
    }

    ///// UIイベント処理 /////

    public void loadNextPage() {
        // Nothing can be extended until setupAdapter has built the adapter and found the list
        // view.
        if (this.adapter == null || this.listView == null) {
            return;
        }

        // Pages held are derived from the row count; for example, 120 rows at 50 per page gives
        // ceil(2.4) = 3, so page 4 is requested next.
        int pageCount = this.getPageCount();
        if(pageCount >= this.maxPage) {
            return;
        }

        requestCounter++;
        if (this.focusedEpisode != -1) {
            fetchEpisodeList(true, pageCount + 1, 200);
        } else {
            fetchEpisodeList(true, pageCount + 1, 50);
        }
    }

    ///// マンガデータの取得 /////

    /**
     * ネットワークに接続して最新のマンガ情報を取得し、一覧の表示を更新する
     */
    public final void fetchEpisodeList(boolean append, int page, int pageSize) {
        // The white frame and spinner cover the list until a reply arrives. Success hides both at
        // the end, and failure hides the spinner and replaces the frame with the no-item message.
        this.whiteFrame.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.error_message)).setVisibility(View.GONE);
        // The order is captured for the request, but the sort below reads the field again when the
        // reply arrives.
        boolean desc = this.descending;
        WorksInfoConnect.GetWorksEpisodeListListener listener = new WorksInfoConnect.GetWorksEpisodeListListener() {
            // Snapshot of the counter when this listener is built, compared with the live counter
            // once the reply arrives.
            public final int requestId = requestCounter;

            @Override
            public void onSuccess(int errorCodeFromServer, List<WorksInfo.EpisodeData> episodeDataList) {
                // A detached fragment is treated like an empty reply, which also applies to
                // appended pages.
                if (episodeDataList == null || episodeDataList.size() <= 0 || getActivity() == null) {
                    Log.e("PUBLIS", "SeriesEpisodeFragment::updateLayout() episodeDataList is null.");
                    progressBar.setVisibility(View.GONE);
                    showNoItemFound(SeriesEpisodeFragment.this);
                    return;
                }

                // Volumes are cached for every reply, stale ones included, because this runs
                // before the staleness check.
                updateVolumes(episodeDataList);
                if (requestId != requestCounter) {
                    return;
                }
                // Sorts this reply only, not the merged list. In descending order, comparing
                // episode 3 with episode 7 returns 7 - 3 = 4, so 7 comes first.
                Collections.sort(episodeDataList, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        WorksInfo.EpisodeData lhsData = (WorksInfo.EpisodeData) lhs;
                        WorksInfo.EpisodeData rhsData = (WorksInfo.EpisodeData) rhs;
                        if(descending) {
                            return rhsData.episodeNumber - lhsData.episodeNumber;
                        } else {
                            return lhsData.episodeNumber - rhsData.episodeNumber;
                        }
                    }
                });
                // Appending keeps the adapter built on episodeList and only recomputes the height.
                // A first page replaces the list object, so a new adapter is built.
                if (append) {
                    episodeList.addAll(episodeDataList);
                    updateListHeight();
                } else {
                    episodeList = episodeDataList;
                    setupAdapter();
                }

                // totalPages comes from the first row of the whole list, not of this reply.
                maxPage = episodeList.get(0).totalPages;
                // With a focus episode, every page is loaded before scrolling so that the target
                // row exists. Returning early keeps the white frame and spinner up until the last
                // page arrives.
                if (focusedEpisode != -1) {
                    if (getPageCount() < maxPage) {
                        requestCounter++;
                        loadNextPage();
                        return;
                    } else {
                        final int n = focusedEpisode;
                        // The parent fragment, found by its class's simple name, does the
                        // scrolling; if it is absent, no scroll happens.
                        Fragment parent = getFragmentManager().findFragmentByTag(SeriesScreenFragment.class.getSimpleName());
                        if (parent != null) {
                            final SeriesScreenFragment scrollCallback = (SeriesScreenFragment) parent;

                            int position = -1;
                            boolean matchKept = false;
                            for (int i = 0; i < adapter.getCount(); i++) {
                                WorksInfo.EpisodeData data = adapter.getItem(i);
                                if (data == null) {
                                    break;
                                }
                                // The scroll target is a neighbour of the match: the previous row
                                // when descending, the next row when ascending. With no such
                                // neighbour (first row descending, last row ascending), the match
                                // itself is kept and matchKept is set.
                                if (n == data.episodeNumber) {
                                    position = i;
                                    if (descending && position != 0) {
                                        position = i - 1;
                                    } else {
                                        if (descending || position == adapter.getCount() - 1) {
                                            matchKept = true;
                                        } else {
                                            position = i + 1;
                                        }
                                    }
                                    break;
                                }
                            }

                            final int targetEpisode = position;
                            // For example, in descending order with the match on row 0, the match
                            // itself is the target and the top gets the margin adjustment. In
                            // ascending order with the match on the last row, the target is
                            // aligned directly to its top.
                            final boolean isTabbarNeeded = matchKept && descending;
                            final boolean isBottomEdge = matchKept && !descending;

                            if (targetEpisode == -1) {
                                Log.e("PUBLIS", "SeriesEpisodeFragment::couldn't find episode that the target of scroll.");
                            } else {
                                // The scroll waits for the next global layout so that row
                                // positions are measured, and the listener removes itself after
                                // one run.
                                listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // The target is used as a child index; the list is sized
                                        // to hold every row, so that index refers to the intended
                                        // row.
                                        View view = listView.getChildAt(targetEpisode);
                                        int alignTop = view.getTop() + listView.getDividerHeight();
                                        if (isTabbarNeeded) {
                                            // Moves the target up by the vertical margin dimension
                                            // before scrolling.
                                            alignTop -= getActivity().getResources().getDimensionPixelSize(R.dimen.series_episode_margin_vertical);
                                            scrollCallback.scrollToContent(0, alignTop);
                                        } else if (descending || isBottomEdge) {
                                            scrollCallback.scrollToContent(0, alignTop);
                                        } else {
                                            int frameHeight = getActivity().findViewById(android.R.id.content).getHeight();
                                            int itemHeight = view.getHeight() + listView.getDividerHeight();
                                            // Places the target row's top at the start of the last
                                            // whole row slot on screen. For example, with a 1000
                                            // px frame and 300 px rows, 1000 % 300 + 300 * (3 - 1)
                                            // = 700, so the row sits at 700 to 1000 px.
                                            alignTop -= frameHeight % itemHeight + itemHeight * (frameHeight / itemHeight - 1);
                                            scrollCallback.scrollToContent(0, alignTop);
                                        }
                                        if (listView.getViewTreeObserver().isAlive()) {
                                            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                // Also reached when there is no focus episode, after a normal page load.
                whiteFrame.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(int errorCodeFromServer) {
                progressBar.setVisibility(View.GONE);
                showNoItemFound(SeriesEpisodeFragment.this);
            }
        };
        // Pages are numbered from 1, as the first fetch and loadNextPage's pageCount + 1 show.
        WorksInfoConnect.ourInstance.requestGetWorksEpisodeList(desc, this.workId, page, pageSize, false, listener);
    }
    ///// その他のヘルパーメソッド /////

    public final void setupAdapter() {
        // Without an activity there is no context for the adapter, so nothing is built.
        if (getActivity() == null) {
            return;
        }

        this.adapter = new SeriesEpisodeAdapter(getActivity(), R.layout.series_episode_item, this.episodeList, this.contentIds);
        // Receives the focused episode number (or -1), not a row index.
        this.adapter.anchorPosition = this.focusedEpisode;
        this.adapter.reverseOrder = this.descending;
        this.listView = (SeriesEpisodeView) rootView.findViewById(R.id.episode_list_view);
        this.listView.setAdapter(this.adapter);
        // Reads databaseManager, which is set in onActivityCreated.
        this.adapter.readEpisodeIds = this.databaseManager.getAlreadyReadContentIds();
        this.updateListHeight();
    }

    /**
     * リストに表示されているアイテムの高さの合計から、リスト全体の高さを算出する。
     */
    public final void updateListHeight() {
        int height = 0;
        int tmpHeight = 0;
        // Measures one freshly inflated row with unspecified specs and treats that height as every
        // row's height.
        View view = (SeriesEpisodeListItemView) this.adapter.layoutInflater.inflate(this.adapter.itemLayoutResId, null);
        view.measure(0, 0);
        tmpHeight = view.getMeasuredHeight();
        for (int i = 0; i < this.adapter.getCount(); i++) {
            height += tmpHeight;
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than the number of rows; for example, 10 rows of 120 px with
        // 2 px dividers give 1200 + 9 * 2 = 1218 px.
        int itemDivider = (adapter.getCount() - 1) * listView.getDividerHeight();
        params.height = height + itemDivider;
        listView.setLayoutParams(params);
    }

    /**
     * Opens an item picked from the list. With a canceled PPV purchase stored, its episode is
     * looked up in episodeList and resumed in the background, and the method returns whether or
     * not the episode was found. Otherwise an item with authors is fetched again from the server
     * before startViewerIfNecessary runs, and an item without authors goes straight there.
     */
    public void start(MGOnlineContentsListItem item) {
        String seriesId;
        String canceledId = ViewerUtil.getCanceledPpvContentId(databaseManager);
        if (canceledId != null) {
            int canceledRid = Integer.valueOf(ViewerUtil.getCanceledPpvRights(databaseManager));
            // The first authors entry, normalized against the downloadable ids, serves as the
            // series id; with no authors, the item's own content id is used.
            if (item.getAuthors().length > 0) {
                seriesId = SeriesUtils.normalizeSeriesId(databaseManager.getCurrentDownloadableContentIds(), item.getAuthors()[0]);
            } else {
                seriesId = item.contentsId;
            }
            WorksInfo.EpisodeData episodeData = null;
            for(WorksInfo.EpisodeData e : episodeList) {
                if(e.contentId.equals(seriesId)) {
                    episodeData = e;
                    break;
                }
            }
            if(episodeData == null) {
                Log.e("PUBLIS", "SeriesEpisodeFragment::EpisodeData not exists.");
            } else {
                ((SeriesScreenActivity)getActivity()).openEpisodeInBackground(canceledId, seriesId, null, canceledRid, episodeData, null, -2);
            }
            return;
        }

        if(item.getAuthors().length > 0) {
            // Only one lookup may run at a time; a second request while one is pending is logged
            // and ignored.
            if (this.startViewerTask != null) {
                Log.e("PUBLIS", "SeriesEpisodeFragment::prepareToStartViewer() mDoTask is exist.");
                return;
            }
            seriesId = SeriesUtils.normalizeSeriesId(databaseManager.getCurrentDownloadableContentIds(), item.getAuthors()[0]);
            this.startViewerTask = new GetItemFromServerTask(getActivity(), seriesId, this.purchaseManager, new GetItemFromServerListener() {
                public void onItemFetched(MGOnlineContentsListItem fetchedItem) {
                    // The fragment may have detached while the lookup ran.
                    if (getActivity() == null) {
                        startViewerTask = null;
                        return;
                    }
                    // If the lookup returns nothing, the original item is started instead.
                    if (fetchedItem == null) {
                        startViewerTask = null;
                        startViewerIfNecessary(item, -2);
                        return;
                    }
                    startViewerTask = null;
                    startViewerIfNecessary(fetchedItem, -2);
                }
            });
            startViewerTask.execute();
        } else {
            startViewerIfNecessary(item, -2);
        }
    }

    /**
     * A downloadable free copy opens the viewer with the given read direction; otherwise billing
     * confirmation is requested by content id.
     */
    public final void startViewerIfNecessary(MGOnlineContentsListItem item, int readDirection) {
        if (item == null) {
            Log.e("PUBLIS", "SeriesEpisodeFragment::startViewerIfNecessary() item is null.");
            return;
        }
        String itemId = item.getContentsId();
        String volume = item.getVolume();
        if (volume != null) {
            // 巻数が数値でなければ例外となる
            Integer.parseInt(volume);
        }
        // Only the viewer path uses the normalized free id; billing receives the raw id.
        String normalizedId = SeriesUtils.toFreeId(itemId);

        if (SeriesUtils.containsFreeId(this.contentIds, itemId)) {
            ((SeriesScreenActivity)getActivity()).prepareToStartViewer2(normalizedId, readDirection);
        } else {
            ((SeriesScreenActivity)getActivity()).prepareBillingConfirmMessage(itemId, null, null);
        }
    }

    /**
     * Copies each episode's volume onto the cached online item with the same content id and caches
     * it again; episodes with no cached item are skipped.
     */
    private void updateVolumes(List<WorksInfo.EpisodeData> tableOfContents) {
        for (WorksInfo.EpisodeData episodeData : tableOfContents) {
            MGOnlineContentsListItem contentItem = MGContentsManager.getOnlineItem(episodeData.contentId);
            if(contentItem == null) {
                continue;
            }
            contentItem.setVolume(String.valueOf(episodeData.volume));
            MGContentsManager.cacheItemById(contentItem);
        }
    }

    /**
     * Static so that listeners holding only a fragment reference can call it; clearing the field
     * makes a repeated call do nothing.
     */
    public static void dismissDialog(SeriesEpisodeFragment fragment) {
        if (fragment.dialog != null) {
            fragment.dialog.dismiss();
            fragment.dialog = null;
        }
    }

    /**
     * Must use the same page sizes as the fetches, 200 with a focus episode and 50 without; 0 rows
     * gives 0 pages. Requires the adapter to exist.
     */
    public final int getPageCount() {
        if (focusedEpisode != -1) {
            return (int) Math.ceil(adapter.getCount()/200.0);
        } else {
            return (int) Math.ceil(adapter.getCount()/50.0);
        }
    }

    /**
     * Shows an alert with a single OK button whose confirm callback does nothing.
     */
    public static void showConnectError(SeriesEpisodeFragment fragment) {
        MGDialogManager.showSingleBtnAlertDialog(fragment.getActivity(), fragment.getResources().getString(R.string.connect_error_msg), fragment.getResources().getString(R.string.dialog_ok), new MGDialogManager.SingleBtnAlertDlgListener() {

            @Override
            public void onConfirm() {
                //何もしない
            }
        });
    }

    /**
     * Leaves the spinner to the caller; both callers hide it first.
     */
    public static void showNoItemFound(SeriesEpisodeFragment fragment) {
        TextView noItemFound = (TextView) fragment.rootView.findViewById(R.id.error_message);
        noItemFound.setText(R.string.no_item_found);
        noItemFound.setVisibility(View.VISIBLE);
        fragment.whiteFrame.setVisibility(View.GONE);
    }

    /**
     * Passes a fetched item to start(); a null result is logged and dropped.
     */
    public static class ContinuationItemListener implements GetItemFromServerListener {
        public final SeriesEpisodeFragment fragment;

        public ContinuationItemListener(SeriesEpisodeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemFetched(MGOnlineContentsListItem fetchedItem) {
            if (fetchedItem == null) {
                Log.e("PUBLIS", "SeriesEpisodeFragment::startViewerFromContinuation() item is null.");
                return;
            }

            this.fragment.start(fetchedItem);
        }
    }
}
