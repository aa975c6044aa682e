/*
 * Lets the user pick the episode a series' daily delivery starts from, then sends that choice to
 * the server. onCreateView reads the series from the fragment arguments and binds an adapter over
 * episodeItems. It then fetches the first page of episodes on a background thread through
 * loadSeriesContents, which posts the new rows back to the UI thread. Scrolling to the bottom and
 * stopping loads the next page the same way; pageNumber, totalPages, loading and reachedBottom are
 * shared by the UI thread and these worker threads. Tapping a row records selectedEpisodeNo, and
 * the complete button sends it with setDailyEpisodeSettingListener. On success the listener
 * rewrites the local daily-episode table and finishes the activity; on failure it shows a dialog
 * chosen by the error code.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.animation.Animator;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_hanadan.common.connect.GetLightContentsListOfDeliveryIdExecutor;
import com.talbeza.android.sh_hanadan.series.LoadImageTask;
import com.talbeza.android.sh_hanadan.store.topscreen.TopUtils;
import com.talbeza.android.sh_hanadan.util.AnimationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class EpisodeSelectFragment extends Fragment {

    /** 作品ID */
    public String seriesId;
    /** 作品WorkIDトークン */
    public String seriesWorkIdToken;
    /** 作品タイトル */
    public String seriesTitle;
    /** 作品巻数 */
    public String totalEpisodeText;

    /**
     * The adapter is built on this same list. Background loads hand new rows to the UI thread,
     * which appends them and refreshes the adapter.
     */
    public List<EpisodeListItem> episodeItems = new ArrayList<EpisodeListItem>();

    /**
     * Built in onCreateView over episodeItems; the click handler reads and updates its
     * selectedPosition and selectedView to track the highlighted row.
     */
    public EpisodeSelectAdapter episodeAdapter;

    /**
     * Stays -1 until a row is tapped, then holds that row's limitsForSecondaryItems value, which
     * the complete button sends as the start episode.
     */
    public int selectedEpisodeNo = -1;

    public TextView selectedLabel;
    public ImageView episodeImage;
    public TextView completeButton;

    public TextView totalEpisodeView;
    public TextView episodeTitle;
    public TextView errorMessageView;

    public MGDatabaseManager databaseManager;
    public MGAccountManager accountManager;
    /**
     * Set in onCreate by casting getActivity(), so this fragment only works inside
     * DailyEpisodeSelectActivity; the databaseManager, accountManager and sessionToken fields are
     * copied from it.
     */
    public DailyEpisodeSelectActivity activity;

    /**
     * Copied from the activity's userIdentifier and passed to requestSetDailyEpisodeSetting.
     */
    public String sessionToken;

    /** スクロール時に次ページを読み込むためにページ番号を保持する */
    public int pageNumber = 1;

    /** シリーズに含まれる総ページ数 */
    public int totalPages = 1;

    /** スクロールの位置を監視するフラグ */
    public boolean reachedBottom = false;

    /** 読み込み中フラグ */
    public boolean loading = false;

    /**
     * Made visible and hidden by loadSeriesContents around each page fetch, always through
     * runOnUiThread.
     */
    public ProgressBar progressBar;
    /**
     * Non-null only while a setting request is pending; the complete button sends a request only
     * when no dialog is showing, and dismissProgressDialog resets it to null.
     */
    public Dialog progressDialog;

    /** 画面横幅（アニメーションで使用） */
    public int screenWidth;

    /** 日替り設定の結果を受け取るリスナー */
    public DailyEpisodeConnect.SetDailyEpisodeSettingListener setDailyEpisodeSettingListener = new DailyEpisodeConnect.SetDailyEpisodeSettingListener() {

        // Posts only the dialog dismissal to the UI thread; the broadcast, the preference write,
        // the table rewrite and finish() run on whichever thread calls the listener.
        @Override
        public void onSuccess(int resultCode, List<DailyEpisodeSettingInfo> settingList) {

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissProgressDialog(EpisodeSelectFragment.this);
                }

            });

            sendCloseMyPageBroadcast(EpisodeSelectFragment.this);

            TopUtils.isLocalMode = true;

            // Stores the string "true" under this preference key.
            databaseManager.savePreferenceString("ALREADY_SET_DAILY_EPISODE", Boolean.TRUE.toString());

            // The old rows are cleared first and one row is inserted per entry in settingList, so
            // after success the table holds exactly the server's list; an empty list leaves it
            // empty.
            databaseManager.clearDailyEpisodeTableData("DAILY_EPISODE_SETTING"); // 旧日替り情報削除
            Iterator<DailyEpisodeSettingInfo> itr = settingList.iterator();
            while (itr.hasNext()) {
                DailyEpisodeSettingInfo settingInfo = itr.next();
                databaseManager.insertDailyEpisodeSetting(settingInfo.workIdToken, settingInfo.startDate, settingInfo.startEpisode, settingInfo.deliveryState, settingInfo.currentDownloadableEpisode); // 新日替り情報挿入
            }

            // Finishing here closes the picker once the new setting is stored.
            activity.finish();
        }

        // Every branch first dismisses the loading dialog, then shows a single-button dialog. The
        // maintenance code (-24) and the default branch close My Page and finish the activity on
        // confirm; the other codes only re-enable the complete button so the user can retry.
        @Override
        public void onFailure(final int errorCode) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switch (errorCode) {
                    case -24:
                        dismissProgressDialog(EpisodeSelectFragment.this);
                        MGDialogManager.showMaintenanceDialog(activity, new MGDialogManager.SingleBtnAlertDlgListener() {

                            @Override
                            public void onConfirm() {
                                // The button was disabled when the request was sent; confirming
                                // re-enables it before leaving.
                                completeButton.setEnabled(true);
                                sendCloseMyPageBroadcast(EpisodeSelectFragment.this);
                                activity.finish();
                            }
                            
                        });
                        break;
                    case -4:
                    case -5:
                        dismissProgressDialog(EpisodeSelectFragment.this);
                        MGDialogManager.showSingleBtnAlertDialog(activity,
                                getString(R.string.connect_error_msg),//通信失敗
                                getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        completeButton.setEnabled(true);
                                    }
                                });
                        break;
                    case -19: // 変更制限回数超過
                        dismissProgressDialog(EpisodeSelectFragment.this);
                        MGDialogManager.showSingleBtnAlertDialog(activity,
                                getString(R.string.reached_limit_of_changing_series),
                                getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        completeButton.setEnabled(true);
                                    }
                                });
                        break;
                    case -39: // 無効な先頭話が指定された
                        dismissProgressDialog(EpisodeSelectFragment.this);
                        MGDialogManager.showSingleBtnAlertDialog(activity,
                                getString(R.string.invalid_episode_is_set),
                                getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        completeButton.setEnabled(true);
                                    }
                                });
                        break;
                    default: // その他の通信エラー
                        dismissProgressDialog(EpisodeSelectFragment.this);
                        // The detail text for the code is placed into the general-failure message
                        // through String.format.
                        String mgMsg = MGConnectionManager.getErrorDetail(errorCode);
                        MGDialogManager.showSingleBtnAlertDialog(activity,
                                String.format(getString(R.string.daily_episode_connection_general_failure), mgMsg),
                                getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        completeButton.setEnabled(true);
                                        sendCloseMyPageBroadcast(EpisodeSelectFragment.this);
                                        activity.finish();
                                    }
                                });
                        break;
                    }
                }
            });
        }

    };

    /**
     * Caches the host activity, its managers and the screen width. onCreate runs before
     * onCreateView, which relies on these fields already being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = (DailyEpisodeSelectActivity) getActivity();

        WindowManager windowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Only the width is kept, for the slide animator in onCreateAnimator.
        screenWidth = screenSize.x;

        databaseManager = activity.databaseManager;
        accountManager = activity.accountManager;
        sessionToken = activity.userIdentifier;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Uses a slide animator sized to the screen width; if AnimationUtils returns null, the
        // default fragment animation is used instead.
        Animator animator = AnimationUtils.createSlideAnimator(transit, enter,
                getView(), screenWidth);
        return animator != null ? animator : super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.episode_select_list, parent, false);

        // The arguments bundle must be set and must carry a work ID token, because equals is
        // called on seriesWorkIdToken further down.
        Bundle bundle = this.getArguments();
        seriesId = bundle.getString("KEY_SELECTED_SERIES_ID");
        seriesWorkIdToken = bundle.getString("KEY_SELECTED_SERIES_WORK_ID_TOKEN");
        seriesTitle = bundle.getString("KEY_SELECTED_SERIES_TITLE");
        totalEpisodeText = bundle.getString("KEY_TOTAL_EPISODE");

        episodeAdapter = new EpisodeSelectAdapter(activity, R.layout.episode_list_item, episodeItems);

        /* 設定済みの場合のみ選択済みとしてレーベル表示 */
        selectedLabel = (TextView) view.findViewById(R.id.selected_label);
        // The "selected" label is shown only when this series' work ID token matches the one
        // already stored as the daily-episode setting.
        if (seriesWorkIdToken.equals(databaseManager.getWorkIdToken())) {
            int episodeNo = ((Double) databaseManager.queryScalar("START_EPISODE", "DAILY_EPISODE_SETTING", null, null, false)).intValue();
            selectedLabel.setVisibility(View.VISIBLE);
        } else {
            selectedLabel.setVisibility(View.INVISIBLE);
        }

        /* 画像URLが存在する場合のみ画像読み込みを実行 */
        episodeImage = (ImageView) view.findViewById(R.id.episode_image);
        final String seriesImageUrl = bundle.getString("KEY_SERIES_IMAGE_URL");
        // The image is loaded asynchronously only when a URL was passed and the layout has the
        // image view.
        if (seriesImageUrl != null && episodeImage != null) {
            LoadImageTask mTask = new LoadImageTask(episodeImage, null, null);
            mTask.execute(seriesImageUrl);
        }

        EpisodeSelectView selectView = (EpisodeSelectView)view.findViewById(R.id.episode_list_view);
        completeButton = (TextView) view.findViewById(R.id.complete);
        Button backBtn = (Button) view.findViewById(R.id.back_btn);

        episodeTitle = (TextView) view.findViewById(R.id.episode_title);
        episodeTitle.setText(seriesTitle);

        totalEpisodeView = (TextView) view.findViewById(R.id.total_episode);
        totalEpisodeView.setText(totalEpisodeText);

        // エラーメッセージ欄の初期化
        errorMessageView = (TextView) view.findViewById(R.id.error_message_view);
        errorMessageView.setVisibility(View.GONE);

        selectView.setAdapter(episodeAdapter);
        // Moves the highlight to the tapped row and records its episode number; the complete
        // button is enabled on any tap.
        selectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                completeButton.setEnabled(true);

                // 選択行の切り替え（前の選択を解除し、新しい行を選択状態にする）
                EpisodeListAdapter adapter = episodeAdapter;
                // A tap on the row that is already selected leaves the highlight alone. Otherwise
                // the old view is unchecked and reset to the default background, and the new view
                // is checked and tinted.
                if (adapter.selectedPosition != position) {
                    adapter.selectedPosition = position;
                    EpisodeListItemView previousView = adapter.selectedView;
                    if (previousView != null) {
                        previousView.setChecked(false);
                        previousView.setBackgroundColor(previousView.getContext().getResources().getColor(R.color.default_background));
                    }
                    if (itemView != null) {
                        adapter.selectedView = (EpisodeListItemView) itemView;
                        adapter.selectedView.setChecked(true);
                        adapter.selectedView.setBackgroundColor(adapter.selectedView.getContext().getResources().getColor(R.color.list_selected));
                    }
                }

                EpisodeListItem item = episodeAdapter.getItem(position);
                // This is the value later sent as the start episode, not the row position.
                selectedEpisodeNo = item.contentsItem.limitsForSecondaryItems;
            }
        });
        selectView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // With an empty list, 0 + 0 == 0 would count as the bottom, so nothing is flagged
                // until rows exist.
                if (totalItemCount == 0) {
                    return;
                }
                // Example: first visible 40 plus 10 visible equals 50 total, so the last row is on
                // screen and the flag is set.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    reachedBottom = true;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A page is fetched only when the list has come to rest at the bottom and no fetch
                // is running. loading is set on the UI thread before the thread starts, so a
                // second idle event cannot start a parallel fetch.
                if (reachedBottom && scrollState == SCROLL_STATE_IDLE && !loading) {
                    loading = true;
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Cleared on the worker so the next fetch needs a fresh scroll to the
                            // bottom.
                            reachedBottom = false;
                            loadSeriesContents(EpisodeSelectFragment.this);
                        }

                    });
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
                }
            }

        });
        completeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabled at once to block repeat taps; the failure dialogs enable it again.
                completeButton.setEnabled(false);
                // WorkIDトークン、先頭話
                final String workIdToken = seriesWorkIdToken;
                final int volume = selectedEpisodeNo;

                // If a loading dialog is already showing, no second request is sent. The analytics
                // events below still fire on every tap.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = MGDialogManager.createLoadingDialog(activity);
                    progressDialog.show();
                    DailyEpisodeConnect dailyEpisodeConnect = DailyEpisodeConnect.getInstance();
                    dailyEpisodeConnect.requestSetDailyEpisodeSetting(accountManager, sessionToken, workIdToken, volume, setDailyEpisodeSettingListener);
                }

                // Looks up the tracked item through the adapter's selectedPosition rather than
                // selectedEpisodeNo.
                EpisodeListItem selectedItem = episodeAdapter.getItem(episodeAdapter.selectedPosition);
                String seriesId = selectedItem.contentsItem.getContentsId();
                AnalyticsConfig.action.trackEventDetailed("daily_episode_first_episode", "daily_episode", "complete_set_daily_episode", seriesId, selectedItem.contentsItem.getTitle(), null, null);
                MGAFInAppEventManager.getInstance(getActivity()).trackAppsFlyerEvent("change_comic", "content_id", seriesId);
            }

        });
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }

        });

        progressBar = (ProgressBar) view.findViewById(R.id.episode_select_progressbar);

        // Fetches the first page on a low-priority thread, because loadSeriesContents waits for
        // the network result.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                loadSeriesContents(EpisodeSelectFragment.this);
            }

        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        // The event label has the form "[token]title".
        String title = "[" + seriesWorkIdToken + "]" + seriesTitle;
        AnalyticsConfig.action.trackSimpleEvent("daily_episode_first_episode", title, null);

        return view;
    }

    /**
     * マイページを閉じるブロードキャストを送信する。
     */
    public static void sendCloseMyPageBroadcast(EpisodeSelectFragment fragment) {
        // setPackage limits delivery to receivers inside this app's own package.
        Intent intent = new Intent("ACTION_CLOSE_MY_PAGE_WITH_DAILY_EPISODE_CHANGE");
        intent.setPackage(fragment.activity.getPackageName());
        fragment.activity.sendBroadcast(intent);
    }

    /**
     * シリーズのコンテンツ一覧を取得する。
     */
    public static void loadSeriesContents(final EpisodeSelectFragment fragment) {

        // 総ページ数が全く不明で先頭ページにいるか、すでに取得した中の最終ページの場合のみ取得する
        if (fragment.pageNumber != 1 && (fragment.totalPages < fragment.pageNumber)) {
            // Example: with totalPages 3, loading page 3 moves pageNumber to 4, so the next call
            // stops here; loading is cleared so a later scroll can try again.
            fragment.loading = false;
            return;
        }

        // アクティビティが存在しない場合は次を実行しない
        if (fragment.activity == null || fragment.activity.isFinishing()) {
            return;
        }

        fragment.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                fragment.progressBar.setVisibility(View.VISIBLE);
            }

        });
        LinkedHashMap<String, String> tags = new LinkedHashMap<String, String>();
        // The executor is filled from the application-wide purchase-contents manager and its
        // account manager.
        MGPurchaseContentsManager manager = ((PBApplication)fragment.activity.getApplication()).getMGPurchaseContentsManager();

        GetLightContentsListOfDeliveryIdExecutor executor = new GetLightContentsListOfDeliveryIdExecutor(null);
        executor.contentsManager = manager;
        executor.accountManager = manager.accountManager;
        // Items are sorted by serial_volume ascending. offset receives the page number rather than
        // a row count, and limit sets the page size to 50.
        executor.order = "serial_volume asc";
        executor.offset = fragment.pageNumber;
        executor.limit = 50;
        executor.tags = tags;
        if (fragment.seriesId != null) {
            // The request is limited to this series only when a series ID was passed in.
            executor.individualDeliveryId = fragment.seriesId;
        }
        // Blocks this worker thread until the request returns; a null result is handled below as a
        // failed fetch.
        MGContentsManager.LightContentsList list2 = manager.acquiringExecutorThreadManager.getResultLightContentsList(executor);

        // API実行後にActivityが存在しない場合は次を実行しない
        if (fragment.activity == null || fragment.activity.isFinishing()) {
            return;
        }

        fragment.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The spinner is hidden whether or not the fetch produced a list.
                fragment.progressBar.setVisibility(View.GONE);
            }

        });
        if (list2 == null) {
            // A failed fetch shows the error message and disables completion, so no choice can be
            // sent while the list could not be loaded.
            Log.w("PUBLIS", "EpisodeSelectFragment::requestSeriesContents() list is null.");
            fragment.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    fragment.errorMessageView.setVisibility(View.VISIBLE);
                    fragment.completeButton.setEnabled(false); // 完了ボタンを無効化
                }

            });
            fragment.loading = false;
            return;
        }
        List<MGLightContentsListItem> items = new ArrayList<MGLightContentsListItem>();
        // The empty list built on the line before is discarded; items now refers to the response's
        // list.
        items = list2.items;
        if (items.size() > 0) {
            // 全ページ数を更新
            fragment.totalPages = list2.totalPages;
            // 初回の追加読み込みならリストを初期化しておく
            final boolean firstPage = fragment.pageNumber == 1;
            // Rows are built off the UI thread into this separate list, and only the finished
            // batch is handed to the adapter's list.
            final List<EpisodeListItem> newItems = new ArrayList<EpisodeListItem>();
            // Advanced on the worker right after a non-empty page, so the next scroll asks for the
            // following page.
            fragment.pageNumber++;

            for (MGLightContentsListItem contentsItem : items) {

                EpisodeListItem item = new EpisodeListItem();

                String title = contentsItem.getTitle();

                // タイトルを[]の内側と]の後ろに分割
                String[] divideTitle = new String[2];
                // Uses the first "[" and the first "]". For example "[3]Intro" gives volume "3"
                // and intro "Intro". If "]" comes before "[", substring throws, and the catch
                // leaves both parts null. A title without both brackets becomes the volume with an
                // empty intro.
                if (title.contains("[") && title.contains("]")) {
                    int fIndex = title.indexOf("[");
                    int tIndex = title.indexOf("]");
                    try {
                        divideTitle[0] = title.substring(fIndex + 1, tIndex);
                        divideTitle[1] = title.substring(tIndex + 1);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e("PUBLIS", "EpisodeSelectFragment::divideSubtitleIfNecessary() divide error.");
                    }
                } else {
                        // []が無い場合はそのまま
                        divideTitle[0] = title;
                        divideTitle[1] = "";
                }
                item.volume = divideTitle[0];
                item.intro = divideTitle[1];

                item.contentsItem = contentsItem;

                newItems.add(item);
            }

            // All list changes happen on the UI thread, so the adapter never sees its list change
            // from the worker.
            fragment.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // firstPage was taken before pageNumber was advanced, so only the first page's
                    // batch clears any earlier rows.
                    if (firstPage) {
                        fragment.episodeItems.clear();
                    }
                    fragment.episodeItems.addAll(newItems);
                    fragment.episodeAdapter.notifyDataSetChanged();
                    // Cleared only after the rows are shown, so a new page cannot be requested
                    // before this one is on screen.
                    fragment.loading = false;
                }

            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (episodeImage != null) {
            // The bitmap is read from the image view's tag, where it is expected to be stored.
            // Recycling it and clearing both tags frees the image memory as soon as the view is
            // gone.
            Bitmap imageBitmap = (Bitmap) episodeImage.getTag(R.id.hadanan_image_data);
            if (imageBitmap != null) {
                //不要になった画像データをすぐにメモリから解放できるようにする
                imageBitmap.recycle();
                //ImageViewにbitmapを関連づけ、またはURLと関連づけたのと同様に、
                //ImageViewからbitmapやURLとの関連づけを解除しておく
                episodeImage.setTag(R.id.hadanan_image_data, null);
                episodeImage.setTag(R.id.hadanan_image_url, null);
            }
            episodeImage.setImageDrawable(null);

            episodeImage = null;
        }
        if (episodeAdapter != null) {
            // The adapter is cleared so the list's rows do not outlive the view.
            episodeAdapter.clear();
        }
    }
    
    /**
     * Safe to call when no dialog exists. It resets the field to null so that the next complete
     * tap creates a new dialog and sends a new request.
     */
    public static void dismissProgressDialog(EpisodeSelectFragment fragment) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }
    }
    
}
