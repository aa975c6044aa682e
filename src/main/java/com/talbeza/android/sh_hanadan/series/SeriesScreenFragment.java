/*
 * Builds the series screen for one work. onCreateView inflates the layout, wires the buttons and
 * scroll listeners, and requests the work's data; onSuccess then fills header image, title,
 * description, sort order, color switch and footer, and adds the episode or volume child fragment
 * to the shared container. The current tab is kept only in button state: the button of the showing
 * tab is disabled, so episodeListButton.isEnabled() is true while volumes are showing, and the
 * handlers below branch on that. databaseManager is set only in onActivityCreated, and
 * getContinuationInfo needs it. When onAttach finds the activity not created, activityFinishing
 * makes the later callbacks do nothing.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.LastReadContentInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManagerBlockingKeyListener;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect.WorkDataListTask;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect.FirstWorkDataListListener;
import com.talbeza.android.sh_hanadan.episode.SeriesSelectFragment;
import com.talbeza.android.util.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * シリーズ画面表示用のFragment。
 */
public class SeriesScreenFragment extends Fragment {

    /**
     * 話選択画面Fragmentのfindタグ。
     */
    public static final String episodeTag = SeriesSelectFragment.class.getSimpleName();
    /**
     * 巻選択画面Fragmentのfindタグ。
     */
    public static final String volumeTag = SeriesVolumeFragment.class.getSimpleName();
    /**
     * 通常とは異なるシリーズ画面の作品IDトークン。
     */
    public static final String[] specialWorkTokens = {
            "MAINICHI_IBARANOKANMURI_COLOR",
            "MAINICHI_IBARANOKANMURI_MONO",
            "MAINICHI_TORATOOOKAMI_COLOR",
            "MAINICHI_TORATOOOKAMI_MONO",
            "MAINICHI_CATSTREET_COLOR",
            "MAINICHI_CATSTREET_MONO",
            "MAINICHI_MATSURISPECIAL_COLOR",
            "MAINICHI_MATSURISPECIAL_MONO",
            "MAINICHI_HANAYORIDANGO_COLOR",
            "MAINICHI_HANAYORIDANGO_MONO"
    };

    /**
     * Inflated in onCreateView; FooterScrollListener and the methods here look their views up
     * through it.
     */
    public View rootView = null;
    public CustomScrollView baseScrollView;
    public ImageView headerImage = null;
    public String workId;
    /**
     * Overlay that swallows touches until the work data loads; onSuccess hides it, while onError
     * leaves it shown.
     */
    public View whiteView = null;
    public MGDatabaseManager databaseManager;
    /**
     * Set when workId matches an entry of specialWorkTokens; such headers keep their layout size
     * instead of being scaled to the screen width.
     */
    public boolean isSpecialWork = false;
    /**
     * Both child fragments are created in onCreateView and set to null in onDestroyView.
     */
    public SeriesEpisodeFragment episodeFragment = null;
    public SeriesVolumeFragment volumeFragment = null;
    /**
     * The disabled one of these two buttons marks the tab that is showing; toggleTabs keeps them
     * opposite.
     */
    public Button episodeListButton;
    public Button volumeListButton;
    public LinearLayout continueLayout;
    public Button shareButton;
    /**
     * Set in onAttach when the activity was not created; onCreateView and onActivityCreated then
     * return early.
     */
    public boolean activityFinishing = false;
    /**
     * 直前にスクロール末尾に達した時のタブ状態を記録する。
     */
    public boolean lastEpisodeTabState = true;
    // 共有ボタンの文言。
    public String shareText;
    // 直前のスクロールY座標値を保持（差分が小さい時更新抑制用）。
    public int scrollY = 0;
    /**
     * Holds the inverse of workData.ascendingOrder and seeds the descending flag of both child
     * fragments.
     */
    public boolean isSortEnabled = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        SeriesScreenActivity parent = (SeriesScreenActivity) getActivity();
        // If the activity was not created, this fragment removes itself and finishes the activity,
        // and the flag makes the later lifecycle methods skip their setup.
        if (!parent.isCreated) {
            // Activityが正常に生成されていない
            getFragmentManager().beginTransaction().remove(this).commit();
            getActivity().finish();
            activityFinishing = true;
            // Fragment生成処理を抜ける
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment without a view.
        if (activityFinishing) {
            // Activityが生成されなかったので何もしない
            return null;
        }
        Bundle bundle = getArguments();
        workId = bundle.getString("KEY_WORK_ID_TOKEN");
        // The match is exact and case-sensitive, and the loop stops at the first hit; any other ID
        // leaves isSpecialWork false.
        for (String token : specialWorkTokens) {
            if (workId.equals(token)) {
                isSpecialWork = true;
                break;
            }
        }

        // 巻・話選択の初期Fragmentをセット
        episodeFragment = new SeriesEpisodeFragment();
        volumeFragment = new SeriesVolumeFragment();
        // Both child fragments receive the same Bundle object, including KEY_WORK_ID_TOKEN.
        episodeFragment.setArguments(bundle);
        volumeFragment.setArguments(bundle);

        rootView = inflater.inflate(R.layout.series_screen, container, false);
        headerImage = rootView.findViewById(R.id.image);
        baseScrollView = rootView.findViewById(R.id.base_scroll_view);
        whiteView = rootView.findViewById(R.id.series_screen_white);
        // Consuming every touch keeps the controls under the overlay unusable until it is hidden.
        whiteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        baseScrollView.setScrollToBottomListener(new CustomScrollView.ScrollToBottomListener() {
            @Override
            public void onScrolledToBottom(CustomScrollView scrollView) {
                // True means the volume list is showing.
                boolean currentEpisodeTabState = episodeListButton.isEnabled();
                // タブ切り替え直後は続きを読み込まない。
                if (lastEpisodeTabState != currentEpisodeTabState) {
                    lastEpisodeTabState = currentEpisodeTabState;
                    return;
                }
                if (currentEpisodeTabState) {
                    // 巻一覧表示中の場合、巻一覧の続きを読み込み。
                    SeriesVolumeFragment fragment = volumeFragment;
                    // 初期表示の巻一覧が表示されていない状態では巻一覧の続きを読み込みしない。
                    if (!(fragment.adapter == null || fragment.gridView == null)) {
                        // 読み込み済みのページ数。
                        int loadedPages = (int) Math.ceil(fragment.adapter.getCount() / 50.0);
                        // 該当データがすべて読み込み済みの場合は、次のリクエストをしない。
                        if (loadedPages < fragment.lowestVolumeNo) {
                            fragment.updateLayout(true, loadedPages + 1, 50);
                        }
                    }
                } else {
                    // 巻一覧表示中ではない場合、話一覧の続きを読み込み。
                    episodeFragment.loadNextPage();
                }
            }
        }
        );
        // Created after rootView is inflated, because its constructor finds the footer view
        // through it.
        baseScrollView.setScrollListener(new FooterScrollListener(this));
        // Chooses the initial tab in onSuccess: true adds the episode fragment, false the volume
        // fragment.
        final boolean isPushedEpisodeTab = bundle.getBoolean("KEY_IS_PUSHED_EPISODE_TAB");

        // シリーズ情報の取得
        WorksInfoConnect connect = new WorksInfoConnect();
        String workIdWrapper = workId;
        // Both callbacks use rootView, and onSuccess also uses episodeListButton, which is looked
        // up further down, so they must not run before onCreateView returns.
        WorksInfoConnect.GetWorkDataListener listener = new WorksInfoConnect.GetWorkDataListener() {
            @Override
            public void onError(WorksInfoConnect.WorksInfoConnectResult errorCode, int httpStatusCode) {
                // The error text replaces the spinner; the white overlay stays, so the screen
                // remains blocked.
                hideProgressBar(SeriesScreenFragment.this);
                TextView errorView = rootView.findViewById(R.id.series_screen_error);
                errorView.setText(R.string.connect_error_msg);
                errorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int httpStatusCode, WorksInfo.WorkData workData) {
                Activity activity = getActivity();
                // A reply that arrives after the activity has gone or is finishing is dropped
                // before any view is touched.
                if (activity == null || activity.isFinishing()) {
                    // シリーズ画面 Activityが終了した後にonSuccessが呼ばれた場合は何もせずに終了する
                    return;
                }
                if (workData == null) {
                    // workDataがnullの場合
                    hideProgressBar(SeriesScreenFragment.this);
                    TextView errorView = rootView.findViewById(R.id.series_screen_error);
                    errorView.setText(R.string.connect_error_msg);
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                // レイアウトに描画
                SeriesScreenFragment.this.setLayout(workData);

                // Analyticsイベント通知
                // カテゴリ"series", アクション"[作品id]作品名"で送信
                String category = "series";
                // Example: work ID ABC with title T gives the action [ABC]T.
                String action = "[" + workId + "]" + workData.title;
                AnalyticsConfig.action.trackSimpleEvent(category, action, null);

                // タブを作って追加
                FragmentManager fm = SeriesScreenFragment.this.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Disabling the episode button marks the episode tab as showing; toggleTabs in the
                // other branch flips the state so that volumes show.
                episodeListButton.setEnabled(false);
                if (isPushedEpisodeTab) {
                    // 話選択画面で表示
                    ft.add(R.id.episode_and_volume_container,
                            episodeFragment, episodeTag);
                } else {
                    toggleTabs(SeriesScreenFragment.this);
                    // 巻選択画面で表示
                    ft.add(R.id.episode_and_volume_container,
                            volumeFragment, volumeTag);
                }
                ft.commit();
                // Called after the tab state is set, because the continuation info depends on
                // which tab is showing.
                updateContinueButton();

                hideProgressBar(SeriesScreenFragment.this);
                // Removing the overlay lets touches reach the loaded screen.
                whiteView.setVisibility(View.GONE);
            }
        };
        // The single work ID is sent as a one-element list, and the reply reaches listener through
        // FirstWorkDataListListener.
        if (workIdWrapper != null) {
            ArrayList<String> workIds = new ArrayList<>();
            workIds.add(workIdWrapper);
            FirstWorkDataListListener listListener = new FirstWorkDataListListener(connect, listener);
            if (!workIds.isEmpty()) {
                new WorkDataListTask(connect, workIds, false, listListener).execute(new Void[]{null});
            } else {
                Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkDataList some parameters are invalid");
            }
        } else {
            Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkData some parameters are invalid");
        }

        // These buttons are looked up after the request starts; the callbacks above read them when
        // the reply arrives.
        episodeListButton = rootView.findViewById(R.id.episode_list);
        volumeListButton = rootView.findViewById(R.id.volume_list);
        shareButton = rootView.findViewById(R.id.series_share);
        episodeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tabs are toggled first so that updateContinueButton and updateSortIcon read the
                // new tab.
                toggleTabs(SeriesScreenFragment.this);
                updateContinueButton();
                updateSortIcon();
                // フォーカスする話をリセットする
                Bundle newBundle = episodeFragment.getArguments();
                newBundle.putInt("KEY_FOCUSED_EPISODE", -1);
                episodeFragment.setArguments(newBundle);

                SeriesEpisodeFragment fragment = episodeFragment;
                String tag = episodeTag;
                FragmentManager fm = SeriesScreenFragment.this.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // replace removes the volume fragment from the container before adding the episode
                // fragment under its tag.
                ft.replace(R.id.episode_and_volume_container, fragment, tag);
                ft.commit();
            }
        });
        volumeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTabs(SeriesScreenFragment.this);
                updateContinueButton();
                updateSortIcon();
                SeriesVolumeFragment fragment = volumeFragment;
                String tag = volumeTag;
                FragmentManager fm = SeriesScreenFragment.this.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.episode_and_volume_container, fragment, tag);
                ft.commit();
            }
        });

        ImageButton backButton = rootView.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        LinearLayout sortLayout = rootView.findViewById(R.id.sort_contents);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An enabled episode button means volumes are showing, so the volume order is
                // flipped.
                if (episodeListButton.isEnabled()) {
                    SeriesVolumeFragment fragment = volumeFragment;
                    if (fragment.descending) {
                        fragment.descending = false;
                    } else {
                        fragment.descending = true;
                    }
                    // Without a built list, only the flag and the icon change; the new order
                    // applies when the list first loads.
                    if (!(fragment.adapter == null || fragment.gridView == null)) {
                        fragment.adapter.clear();
                        // 一覧の高さをリセットして読み込み直す
                        ViewGroup.LayoutParams lp = fragment.gridView.getLayoutParams();
                        lp.height = 0;
                        fragment.gridView.setLayoutParams(lp);
                        // The counter is raised before the reload of page 1 with 50 items.
                        fragment.requestCounter++;
                        fragment.updateLayout(false, 1, 50);
                    }
                    updateSortIcon();
                } else {
                    SeriesEpisodeFragment fragment = episodeFragment;
                    if (fragment.descending) {
                        fragment.descending = false;
                    } else {
                        fragment.descending = true;
                    }
                    if (!(fragment.adapter == null || fragment.listView == null)) {
                        fragment.adapter.clear();
                        // 一覧の高さをリセットして読み込み直す
                        ViewGroup.LayoutParams lp = fragment.listView.getLayoutParams();
                        lp.height = 0;
                        fragment.listView.setLayoutParams(lp);
                        fragment.requestCounter++;
                        fragment.fetchEpisodeList(false, 1, 50);
                    }
                    updateSortIcon();
                }
            }
        });

        LinearLayout fromBeginningLayout = rootView.findViewById(R.id.from_beginning);
        fromBeginningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (episodeListButton.isEnabled()) {
                    SeriesVolumeFragment fragment = volumeFragment;
                    Dialog progressDialog = fragment.progressDialog;
                    // A dialog that is still showing means a start is in progress, so the tap is
                    // logged and ignored instead of sending a second request.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        Log.e("PUBLIS", "SeriesVolumeFragment::startViewerFromBeginning() progress dialog is showing.");
                    } else {
                        fragment.progressDialog = MGDialogManager.createProgressDialog(fragment.getActivity());
                        fragment.progressDialog.show();
                        fragment.fetchVolumes(false, 1, 1, new SeriesVolumeFragment$3(fragment));
                    }
                } else {
                    SeriesEpisodeFragment fragment = episodeFragment;
                    Dialog progressDialog = fragment.dialog;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        Log.e("PUBLIS", "SeriesEpisodeFragment::startViewerFromBeginning() progress dialog is showing.");
                    } else {
                        fragment.dialog = MGDialogManager.createProgressDialog(fragment.getActivity());
                        fragment.dialog.show();
                        SeriesEpisodeFragment$2 episodeListener = new SeriesEpisodeFragment$2(fragment);
                        WorksInfoConnect.ourInstance.requestGetWorksEpisodeList(false, fragment.workId, 1, 1, false,
                                episodeListener);
                    }
                }
            }
        });

        continueLayout = rootView.findViewById(R.id.from_continue);
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVolume = episodeListButton.isEnabled();
                // updateContinueButton enables this layout only when this info is non-null, and
                // the handler relies on that.
                LastReadContentInfo info = getContinuationInfo();
                if (isVolume) {
                    SeriesVolumeFragment fragment = volumeFragment;
                    String contentId = info.contentId;
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                    if (item == null) {
                        Log.e("PUBLIS", "SeriesVolumeFragment::startViewerFromContinuation() item is null.");
                    } else if (info.isLastPage) {
                        String[] relatedIds = item.getCategories();
                        // With no related content ID, the stored content opens directly. Otherwise
                        // the first related ID is fetched. A pending itemTask blocks starting
                        // another.
                        if ((relatedIds.length > 0 ? relatedIds[0] : null) == null) {
                            fragment.startViewerIfNecessary2(contentId, 0);
                        } else if (fragment.itemTask != null) {
                            Log.e("PUBLIS", "SeriesVolumeFragment::prepareToStartViewer() mDoTask is exist.");
                        } else {
                            MGPurchaseContentsManager purchaseManager =
                                    ((SeriesScreenActivity) fragment.getActivity()).purchaseContentsManager;
                            fragment.itemTask = new GetItemFromServerTask(fragment.getActivity(),
                                    item.getCategories()[0], purchaseManager,
                                    new SeriesVolumeFragment.StartViewerItemListener(fragment, item, 1));
                            fragment.itemTask.execute();
                        }
                    } else {
                        fragment.startViewerIfNecessary2(contentId, 0);
                    }
                } else {
                    SeriesEpisodeFragment fragment = episodeFragment;
                    String contentId = info.contentId;
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                    // An episode that MGContentsManager does not hold is fetched from the server
                    // first; otherwise the viewer starts at once.
                    if (item == null) {
                        fragment.startViewerTask = new GetItemFromServerTask(fragment.getActivity(), contentId,
                                fragment.purchaseManager, new SeriesEpisodeFragment.ContinuationItemListener(fragment));
                        fragment.startViewerTask.execute();
                    } else {
                        fragment.start(item);
                    }
                }
            }
        });
        // 共有ボタン
        shareButton.setOnClickListener(shareClickListener);

        return rootView;
    }

    /**
     * 読み込み中表示を非表示にする
     */
    public static void hideProgressBar(SeriesScreenFragment fragment) {
        // Needs rootView, so it only works after onCreateView has inflated the layout.
        ProgressBar progressBar = fragment.rootView.findViewById(R.id.series_screen_progressbar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * ヘッダー画像のBitmapを解放し、巻・話選択Fragmentへの参照を破棄する。
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (headerImage != null) {
            // LoadSeriesImageTask stored the bitmap in this tag; clearing the tag and the drawable
            // keeps the view from drawing the recycled bitmap.
            Bitmap oldBitmap = (Bitmap) headerImage.getTag(R.id.hadanan_image_data);
            if (oldBitmap != null) {
                oldBitmap.recycle();
                headerImage.setTag(R.id.hadanan_image_data, null);
            }
            headerImage.setImageDrawable(null);
        }
        // After this, updateSortIcon and the tab and sort handlers need onCreateView to create the
        // children again.
        episodeFragment = null;
        volumeFragment = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activityFinishing) {
            // インスタンス生成時にActivityが正常に生成されていない場合は何もしない
            return;
        }
        SeriesScreenActivity parent = (SeriesScreenActivity) getActivity();
        // getContinuationInfo reads this manager, so updateContinueButton depends on this step
        // having run.
        databaseManager = parent.databaseManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 前回読了ボタンの状態を更新する。
        updateContinueButton();
    }

    /**
     * シリーズ画面のヘッダーイメージを読み込む非同期タスク
     */
    public class LoadSeriesImageTask extends LoadImageTask {
        public ImageView headerImageView;
        public int headerWidth;

        public LoadSeriesImageTask(ImageView imageView, int width) {
            super(imageView, null, null);
            headerImageView = imageView;
            headerWidth = width;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // A failed load leaves the header empty and its size unchanged.
            if (result == null) {
                return;
            }
            if (!isSpecialWork) {
                // 特殊なシリーズ画面以外は画面幅に合わせる
                ViewGroup.LayoutParams lp = headerImageView.getLayoutParams();
                lp.width = headerWidth; // 画面の横幅一杯にする
                int resultHeight = result.getHeight();
                int resultWidth = result.getWidth();
                // Example: a 600x200 bitmap at width 1080 gives 200 * 1080 / 600 = 360;
                // multiplying first keeps the fraction from being lost.
                lp.height = resultHeight * lp.width / resultWidth; // 縦横比を維持したままの高さ
                headerImageView.setLayoutParams(lp);
            }
            headerImageView.setImageBitmap(result);
            // The tag lets onDestroyView recycle this bitmap.
            headerImageView.setTag(R.id.hadanan_image_data, result);
        }
    }

    /**
     * 話・巻選択の切り替え処理。
     */
    public static void toggleTabs(SeriesScreenFragment fragment) {
        // The enabled button gets pink text and the disabled, showing one gets white, so each call
        // swaps which tab is current.
        if (fragment.episodeListButton.isEnabled()) {
            fragment.episodeListButton.setTextColor(fragment.getResources().getColor(R.color.white));
            fragment.episodeListButton.setEnabled(false);
            fragment.volumeListButton.setTextColor(fragment.getResources().getColor(R.color.text_color_pink));
            fragment.volumeListButton.setEnabled(true);
        } else {
            fragment.episodeListButton.setTextColor(fragment.getResources().getColor(R.color.text_color_pink));
            fragment.episodeListButton.setEnabled(true);
            fragment.volumeListButton.setTextColor(fragment.getResources().getColor(R.color.white));
            fragment.volumeListButton.setEnabled(false);
        }
        // Resetting scrollY makes the next scroll of 30 pixels or more refresh the covers of the
        // new list.
        fragment.scrollY = 0;
    }

    /**
     * 前回読了ボタンの画像・テキストの有効・無効を切り替える。
     */
    public final void updateContinueButton() {
        LastReadContentInfo info = getContinuationInfo();
        // With no stored reading position, the layout is disabled and the image is drawn at alpha
        // 0x80 of 0xFF instead of fully opaque.
        boolean enabled = info != null;
        ImageView continueImage = rootView.findViewById(R.id.continuation_image);
        TextView continueText = rootView.findViewById(R.id.continuation_text);
        if (enabled) {
            continueImage.setImageAlpha(0xFF);
            continueText.setTextColor(getResources().getColor(R.color.light_gray));
        } else {
            continueImage.setImageAlpha(0x80);
            continueText.setTextColor(getResources().getColor(R.color.silver_gray));
        }
        continueLayout.setEnabled(enabled);
    }

    /**
     * データベース内に存在する前回読了コンテンツの情報を取得する。
     * @return 前回読了コンテンツ情報
     */
    public final LastReadContentInfo getContinuationInfo() {
        // Volume content is the default; an enabled volume button means episodes are showing, so
        // the episode kind is used instead.
        int continueType = SeriesScreenActivity.ContentKind.VOLUME.value;
        boolean episodeTabShowing = volumeListButton.isEnabled();
        if (episodeTabShowing) {
            continueType = SeriesScreenActivity.ContentKind.EPISODE.value;
        }
        // 継続情報を取得
        return databaseManager.getLastReadContents(workId, continueType);
    }

    /**
     * ヘッダー画像とヘッダー部の高さの分だけずらして、指定位置までスクロールする。
     */
    public void scrollToContent(final int x, final int y) {
        // Posting defers reading the view heights until the scroll view's queue runs, instead of
        // reading them on the caller's stack.
        baseScrollView.post(new Runnable() {
            @Override
            public void run() {
                int imageHeight = rootView.findViewById(R.id.image).getHeight();
                int headerHeight = rootView.findViewById(R.id.header_container).getHeight();
                // y counts from below the image and header: image 400, header 120 and y 50 scroll
                // to 570.
                baseScrollView.scrollTo(x, imageHeight + headerHeight + y);
            }
        });
    }

    /**
     * ソート昇降順のアイコンを表示する。
     */
    public final void updateSortIcon() {
        // True when the episode list is showing, since the volume button is enabled only then.
        boolean isEpisode = volumeListButton.isEnabled();
        boolean isDescending;

        if (isEpisode) {
            isDescending = this.episodeFragment.descending;
        }else {
            isDescending = this.volumeFragment.descending;
        }

        ImageView sortImage = rootView.findViewById(R.id.series_sort);
        // Descending order shows series_sort_new, and ascending shows series_sort_old.
        if (isDescending) {
            sortImage.setImageDrawable(this.getResources().getDrawable(R.drawable.series_sort_new));
        } else {
            sortImage.setImageDrawable(this.getResources().getDrawable(R.drawable.series_sort_old));
        }
    }

    /**
     * シリーズ画面の情報を描画する。
     * @param workData シリーズ情報
     */
    private void setLayout(WorksInfo.WorkData workData) {
        Activity parent = getActivity();
        // Without an attached activity, nothing is drawn.
        if (parent == null) {
            Log.e("PUBLIS", "SeriesScreenFragment::setLayout() workData is null.");
            return;
        }
        // シリーズ画像を読み込み
        if (workData.imageUrl != null) { //画像URLが取得できていない場合は画像を表示しない
            // The screen width becomes the header width in LoadSeriesImageTask.onPostExecute
            // unless the work is special.
            int screenWidth = ScreenUtils.getScreenWidth(getActivity());
            LoadSeriesImageTask loadSeriesImageTask = new LoadSeriesImageTask(headerImage, screenWidth);
            loadSeriesImageTask.execute(workData.imageUrl);
        }

        // タイトルを設定する
        if (workData.title != null) {
            TextView titleText = rootView.findViewById(R.id.episode_and_volume_top_title);
            titleText.setText(workData.title);
        }

        // タグを除去して作品説明文を設定する
        if (workData.description != null) {
            TextView descriptionText = rootView.findViewById(R.id.description);
            String html = workData.description;
            // Every tag found is removed. For example, "<b>Hi</b> there" becomes "Hi there".
            int startIndex = html.indexOf('<');
            int endIndex = html.indexOf('>', startIndex);
            // The loop stops when a '<' has no later '>': "a<b" stays as it is.
            while (startIndex >= 0 && endIndex >= 0) {
                // タグの開始位置から終了位置を除去する
                html = html.substring(0, startIndex) + html.substring(endIndex + 1, html.length());
                startIndex = html.indexOf('<');
                endIndex = html.indexOf('>', startIndex);
            }
            descriptionText.setText(html);
        }

        // 初期のソート順を設定する
        isSortEnabled = !workData.ascendingOrder;
        // Both tabs start with the same order; a work that is not ascending starts descending.
        this.episodeFragment.descending = isSortEnabled;
        this.volumeFragment.descending = isSortEnabled;
        // Needs the tab buttons, so setLayout runs only after onCreateView has found them.
        updateSortIcon();

        // 色の切り替えボタンを設定する
        ImageButton changeColorButton = rootView.findViewById(R.id.series_change_color);
        String nextKey = null;
        // colorWorkId wins when both are set; with neither, the button keeps its layout state and
        // gets no listener.
        if (workData.colorWorkId != null) {
            changeColorButton.setVisibility(View.VISIBLE);
            changeColorButton.setBackground(getResources().getDrawable(
                    R.drawable.series_change_color));
            nextKey = workData.colorWorkId;
        } else if (workData.monochromeWorkId != null) {
            changeColorButton.setVisibility(View.VISIBLE);
            changeColorButton.setBackground(getResources().getDrawable(
                    R.drawable.series_change_monochrome));
            nextKey = workData.monochromeWorkId;
        }
        if (nextKey != null) {
            changeColorButton.setOnClickListener(new ColorChangeClickListener(this, nextKey));
        }
        // シェアテキストの文言をセット
        shareText = workData.shareText;
        // フッターのバナーを表示する
        String offiicalBlogUrl = workData.footerUrl;
        // TextUtils.isEmpty covers both null and an empty string, and either one hides only the
        // WebView.
        if(TextUtils.isEmpty(offiicalBlogUrl)) { // 設定しない場合はnullか空文字
            WebView footerWebView = rootView.findViewById(R.id.footer_view);
            footerWebView.setVisibility(View.GONE);
        } else if (offiicalBlogUrl != null) {
            LinearLayout footerLayout = rootView.findViewById(R.id.footer);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            ViewGroup.LayoutParams lp = footerLayout.getLayoutParams();
            // The footer width follows the display width from Display.getSize, in pixels.
            lp.width = size.x;
            // Multiplies first, so the 360:60 ratio is kept. For example, width 1080 gives 180,
            // and width 1000 gives 166.
            lp.height = lp.width * 60 / 360;
            footerLayout.setLayoutParams(lp);

            // FooterScrollListener moves the footer only once it is VISIBLE here.
            footerLayout.setVisibility(View.VISIBLE);
            WebView footerWebView = rootView.findViewById(R.id.footer_view);
            // タップ処理
            footerWebView.setWebViewClient(new FooterWebViewClient(this, footerWebView));
            // フリック移動を禁止する
            footerWebView.setOnTouchListener(new MoveTouchListener(this));

            // Together these let the page lay out for a wide viewport and zoom out to fit the
            // footer width.
            footerWebView.getSettings().setUseWideViewPort(true); //Webviewの設定
            footerWebView.getSettings().setLoadWithOverviewMode(true);

            // Load errors and link taps on this page are handled by FooterWebViewClient.
            footerWebView.loadUrl(offiicalBlogUrl);
        }
    }

    /**
     * 共有ボタン押下時の処理。
     */
    public final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: share text Hello becomes Hello, a newline, then this store URL.
            String url = getString(R.string.share_app_store_url);
            // シェア用に「テキスト」＋改行＋「アプリリンクURL」にする。
            String fullText = shareText + "\n" + url;
            // 共有用にヘッダー画像を取得する。
            Drawable imageData = headerImage.getDrawable();
            Bitmap image;
            // Only a BitmapDrawable yields an image; anything else is shared without one.
            if (imageData == null || !(imageData instanceof BitmapDrawable)) {
                image = null;
            } else {
                image = ((BitmapDrawable) imageData).getBitmap();
            }

            // TextViewでtitleを作る。
            Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            TextView text = new TextView(activity);
            text.setText(getString(R.string.series_share_dialog_title_text));
            text.setTextColor(getResources().getColor(R.color.default_listview_divider));
            // Padding is in pixels: 50 on the left, and 30 above and below.
            text.setPadding(50, 30, 0, 30);
            builder.setCustomTitle(text);
            // The row order of this array must match the index switch in ShareDialogClickListener.
            builder.setItems(R.array.default_share_sns,
                    new ShareDialogClickListener(SeriesScreenFragment.this, activity, fullText, image, url));

            // タイトルの下線の色をCLEARに設定する
            AlertDialog dialog = builder.show();
            // The framework's title divider is looked up by name; where no such view exists, the
            // lookup finds nothing and the styling is skipped.
            int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(getResources().getColor(R.color.clear));
                // 下線の高さを1pxに変更
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleDivider.getLayoutParams();
                params.height = 1;
                titleDivider.setLayoutParams(params);
            }

            WeakReference<AlertDialog> dialogRef = MGDialogManager.alertDialogRef;
            // The dialog is then registered with MGDialogManager together with its activity.
            dialog.setOnKeyListener(new MGDialogManagerBlockingKeyListener());
            MGDialogManager.trackDialog(dialog, activity);
        }
    };
}
