/*
 * Shows every listable content item as a sorted list split by one-character index headers, and
 * slides a detail view over the list when a row is tapped. loadContentsList reads the catalogue on
 * a low-priority thread inside the purchase manager's runWithReadLock, then filters, sorts and
 * groups the IDs. It posts the result through handler5 to fill ProductListAdapter. A
 * purchase-manager observer reloads the list or redraws it when the contents list changes. The
 * adapter and StoreListView share the items list under the adapter's monitor, batch redraws
 * through a 400 ms delayed runnable, and load covers through LocalCoverBitmapLoader; a non-null
 * detailView marks the detail screen as open, and the lifecycle and back-key handlers pause, reset
 * and refresh this pipeline around it.
 */
package com.talbeza.android.sh_hanadan.productlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.store.ContentsDetailView;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreListView;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.util.WeakSaveImageView;
import com.talbeza.android.sh_hanadan.widget.TextViewMultilineEllipse;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 全ラインナップ画面のActivity<br>
 */
public class ProductListActivity extends CustomActivity {

    /** 全ラインナップ画面のルートで、詳細画面を重ねて表示するコンテナ */
    public FrameLayout detailContainer;
    /** 全ラインナップ画面のリスト部分を囲う外枠 */
    public LinearLayout listContainer;
    /** 一覧の先頭の文字を表示するテキスト */
    public TextView indexText;
    /** 全ラインナップ画面上のリストビュー部分 */
    public StoreListView listView;
    /** データ取得中の画面処理待ちマーク */
    public ProgressBar progressBar;

    /** 作品一覧のアダプタ */
    public ProductListAdapter adapter = null;
    /** MGPurchaseContentsManagerのイベント通知監視インスタンス */
    public Observer           purchaseObserver = null;
    /** 一覧から開いた詳細画面のインスタンス */
    public ContentsDetailView detailView;
    /** Runnableを発行するハンドラ */
    public final Handler handler5 = new Handler();

    /** 一覧の項目をタップした時に、詳細画面のビューを作成して表示する */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // Taps are handled only while the list is showing: a non-null detailView means a detail
        // screen is already over the list, and without this check a second tap during the slide
        // would stack another detail view.
        public void onItemClick(AdapterView< ? > adapterView, View view, int position, long rowIndex) {
            // 詳細画面が開いている場合は、無効
            if (adapter == null || detailView != null) {
                return;
            }

            // Rows hold either a content ID or a one-character header; header rows carry no
            // content and open nothing.
            String item = (String) adapter.getItem(position);
            if (item == null || isIndexHeader(ProductListActivity.this, item)) {
                return;
            }

            // Only a found and locked item is rejected; an ID the online list does not resolve
            // still opens a detail view.
            MGOnlineContentsListItem itemOnline = MGContentsManager.getOnlineItem(item);
            if (itemOnline != null && StoreConfig.isLocked(itemOnline)) {
                // ロックされたアイテムをタップしても何もしない
                return;
            }
            // The detail view is built with the application-wide managers so it shares download,
            // purchase and account state with the rest of the app; the tapped content ID is passed
            // in text2.
            StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(
                    ProductListActivity.this,
                    ((PBApplication)getApplication()).getMGDownloadManager(),
                    ((PBApplication)getApplication()).getMGFileManager(),
                    ((PBApplication)getApplication()).getMGDatabaseManager(),
                    getPurchaseManager(),
                    ((PBApplication)getApplication()).getMGDownloadServiceManager(),
                    ((PBApplication)getApplication()).getMGTaskManager(),
                    ((PBApplication)getApplication()).getNetworkConnection(),
                    ((PBApplication)getApplication()).getMGAccountManager(),
                    ((PBApplication)getApplication()).getSyncManager(),
                    ((PBApplication)getApplication()).getCoinManager()
            );
            info.text2 = item;
            // Assigning detailView before the animation starts is what blocks further taps and
            // lets the back key close the screen mid-animation.
            detailView = (ContentsDetailView)StoreViewBuilder.instance.createView(
                    StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
            detailContainer.addView(detailView);
            AnimationUtils.slideViews(
                    listContainer,
                    detailView,
                    -1,
                    new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {}
                        // Back may have closed the detail before the slide ends; detailView is
                        // then null and the list must stay visible, so nothing is hidden or
                        // paused.
                        public void onAnimationEnd(Animation animation) {
                            // アニメーション終了時にdetailViewが存在しない場合は何もしない
                            if (detailView == null) {
                                return;
                            }
                            if (listContainer != null) {
                                listContainer.setVisibility(View.GONE);
                            }

                            // 一覧が隠れるため、listView, adapterの処理を止める
                            if (listView != null) {
                                listView.pauseUpdate();
                            }
                            if (adapter != null) {
                                // reset recycles cached cover bitmaps and stops cover loading
                                // while the list is hidden; refreshListViews restarts both when
                                // the list returns.
                                adapter.reset();
                            }
                        }
                        public void onAnimationRepeat(Animation animation) {}
                    }
            );
        }
    };

    /** 一覧のスクロールに連動して一覧の先頭の文字を変更する、StoreListViewに対するリスナ */
    public final StoreListView.StoreListOnScrollListener scrollListener = new StoreListView.StoreListOnScrollListener() {
        @Override
        public void onScroll(final AbsListView view,
                final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            // Scroll events can arrive before the first load has created the adapter.
            if (adapter == null) {
                return;
            }

            // The badge follows the top visible row: a header row shows itself, a content row
            // shows its computed letter, and an ID unknown to the online list clears the text.
            // Example: with rows [a, A1, A2, b, B1] and first visible position 2, A2's letter a is
            // shown.
            String item = (String) adapter.getItem(firstVisibleItem);

            if (!isIndexHeader(ProductListActivity.this, item)) {
                MGOnlineContentsListItem itemOnline = MGContentsManager.getOnlineItem(item);
                if (itemOnline != null) {
                    item = getIndexLetter(ProductListActivity.this, itemOnline);
                }
                else {
                    item = "";
                }
            }
            indexText.setText(item);
        }

        public void onScrollStateChanged(final AbsListView view, final int scrollState) {};
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated FrameLayout is both the content view and detailContainer, so detail views
        // added to it later sit on top of the list layout.
        detailContainer = (FrameLayout)inflater.inflate(R.layout.product_list, null);
        setContentView(detailContainer);

        listContainer = (LinearLayout) findViewById(R.id.product_list_linear_layout);
        indexText = (TextView)findViewById(R.id.product_list_index_text);
        // Only the badge's background is made partly transparent, using a resource integer in the
        // 0–255 range Drawable.setAlpha takes.
        indexText.getBackground().setAlpha(getResources().getInteger(R.integer.product_list_index_string_alpha));
        listView = (StoreListView)findViewById(R.id.product_list_list_view);
        // The views must be found here because loadContentsList below shows progressBar at once
        // and its posted result uses listView and indexText.
        progressBar = (ProgressBar)findViewById(R.id.product_list_progress_widget);

        // The observer is registered once per activity instance and removed in onDestroy;
        // notifications of any other type are ignored.
        if (purchaseObserver == null) {
            purchaseObserver = new Observer() {
                public void update(final Observable observable, final Object data) {
                    ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo)data;
                    // 届いているinfoがコンテンツ一覧に関する情報か判定します。
                    if (observerNotificationInfo.type
                            != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    ObserverNotificationInfo.ContentsListReceivedInfo receivedInfo =
                            observerNotificationInfo.contentsListReceivedInfo;
                    // A list that neither changed nor came from the network needs no screen work.
                    if (receivedInfo.updated || receivedInfo.fromNetwork) {
                        // リクエスト種別3の場合、アダプタに内容が存在すればアダプタに対して変更されたことを通知するだけにします。
                        if (receivedInfo.requestType == 3) {
                            // For request type 3 with rows already shown a debounced redraw is
                            // enough; with an empty or absent adapter it falls through to the
                            // handling below.
                            if (ProductListActivity.this.adapter != null
                                    && ProductListActivity.this.adapter.getCount() != 0) {
                                ProductListActivity.this.adapter.notifyDataSetChanged();
                                return;
                            }
                        }

                        // Type 0 triggers a full reload and regroup; other types only hide the
                        // spinner once the manager reports no update still running, so it stays up
                        // while a network refresh continues.
                        if (observerNotificationInfo.contentsListReceivedInfo.requestType == 0) {
                            // コンテンツ一覧を読み込み直して画面を更新します。
                            loadContentsList();
                        } else {
                            // ネットワークに対してのリクエストが終了したのでProgressBarは消す。
                            if (!ProductListActivity.this.getPurchaseManager().isContentsListUpdating()) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            };
            getPurchaseManager().addObserver(this.purchaseObserver);
        }

        // 作品一覧の情報を読み込む
        loadContentsList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The observer is detached first so no later notification starts a reload into views being
        // torn down.
        if (this.purchaseObserver != null) {
            getPurchaseManager().deleteObserver(this.purchaseObserver);
            this.purchaseObserver = null;
        }

        // The list view drops its listener and adapter and releases its own resources before the
        // adapter is dismantled.
        if (this.listView != null) {
            listView.setStoreListViewOnScrollListener(null);
            listView.setAdapter(null);
            listView.release();
            listView = null;
        }

        if (this.adapter != null) {
            adapter.reset();
            // items and statusListener are cleared under the adapter's monitor, the same lock
            // getCount, getItem and notifyRunnable hold while reading them.
            synchronized (adapter) {
                adapter.statusListener = null;
                adapter.items.clear();
            }
            // Dropping the pending debounced redraw keeps notifyRunnable from running against a
            // dismantled adapter.
            handler5.removeCallbacks(adapter.notifyRunnable);
            adapter = null;
        }
        if (this.detailContainer != null) {
            // Views are cleaned up and their ImageView bitmaps recycled before the container
            // reference is dropped.
            ViewUtil.cleanupViews(detailContainer);
            ImageViewUtil.recycleImageViews(detailContainer);
            this.detailContainer = null;
        }
        indexText = null;
        this.progressBar = null;
        this.detailView = null;
        this.listContainer = null;

        // Clears any messages with what 0 still queued on handler5.
        handler5.removeMessages(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes only the detail screen while one is open; otherwise the default key handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.detailView != null) {
            // Nested screens inside the detail view are popped one at a time, and popChildView's
            // result becomes the key result.
            if (this.detailView.hasBackTarget()) {
                return this.detailView.popChildView();
            }

            // Running slide animations are reset and cleared so the removed detail view and the
            // re-shown list are not left mid-animation.
            Animation animation = this.detailView.getAnimation();
            if (animation != null) {
                animation.reset();
                this.detailView.clearAnimation();
            }

            animation = this.listContainer.getAnimation();
            if (animation != null) {
                animation.reset();
                this.listContainer.clearAnimation();
            }
            this.detailContainer.removeView(this.detailView);
            // Nulling detailView re-enables taps and makes onAnimationEnd return early if it still
            // runs.
            this.detailView = null;
            this.listContainer.setVisibility(View.VISIBLE);
            // The list was paused and its covers recycled when the detail opened, so updates and
            // cover loading restart here.
            refreshListViews();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the detail view, the list updater and cover loading, and recycles cached
        // covers.
        if (this.detailView != null) {
            this.detailView.onPause();
        }

        if (this.listView != null){
            this.listView.pauseUpdate();
        }

        if (this.adapter != null){
            this.adapter.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With the detail screen open the list stays paused; only the detail view resumes.
        if (this.detailView != null) {
            this.detailView.onResume();
        }
        else {
            refreshListViews();
        }
    }

    /**
     * Resumes the list updater, then restarts the cover loader with an immediate redraw; each step
     * is skipped when its object is null, as after onDestroy.
     */
    public final void refreshListViews() {
        if (this.listView != null && listView.updater != null) {
            this.listView.updater.resumeUpdate();
        }

        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * 購入コンテンツ管理から作品一覧をサブスレッドで取得し、
     * 先頭の文字の見出しを挟んだ一覧をUIスレッドで画面に反映します。<br>
     */
    public final void loadContentsList() {
        // The spinner shows at once; it is hidden on the UI thread only after results arrive and
        // no contents-list update is still running.
        progressBar.setVisibility(View.VISIBLE);

        // The catalogue is read off the UI thread; filtering, sorting and grouping all run in the
        // runner that runWithReadLock executes on this worker thread.
        Thread thread = new Thread(new Runnable(){
            public void run(){
                MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {

                    // 保存している情報で取得できる内容のリストを渡されるメソッド
                    @Override
                    public int run(List<MGOnlineContentsListItem> careerResultList) {
                        // An absent or empty list goes straight to the empty-result handling with
                        // null.
                        if ((careerResultList == null) || careerResultList.isEmpty()) {
                            // 作品一覧を取得できなかった場合
                            return updateListWithBookList(null);
                        }
                        ArrayList<String> bookList = new ArrayList<String>();
                        for (MGOnlineContentsListItem item : careerResultList) {
                            // Items must be available (hiddenContent holds the contents list's "available" flag) and
                            // carry no hidden tag to be listed.
                            if (!item.hiddenContent || item.hasHiddenTag) {
                                // 表示対象でないコンテンツは一覧に表示しない
                                continue;
                            }
                            bookList.add(item.contentsId);
                        }
                        // Sorting by title reading or title, with unknown IDs last, keeps items
                        // that share a first letter next to each other so the pass below mostly
                        // inserts one header per letter.
                        Collections.sort(bookList, ProductListConfig.contentsComparator);

                        // 先頭の文字が変わる位置に見出しを挿入する
                        String firstKana = null;
                        // A header goes before each item whose letter differs from the previous
                        // item's; i skips the inserted header and the loop's ++i moves on to the
                        // next item. Example: sorted [A1, A2, B1] with letters a, a, b gives [a,
                        // A1, A2, b, B1]. IDs the online list lacks get "" as their letter.
                        for (int i = 0; i < bookList.size(); ++i) {
                            MGOnlineContentsListItem itemOnline = MGContentsManager.getOnlineItem(bookList.get(i));
                            String indexKana;
                            if (itemOnline != null) {
                                indexKana = ProductListActivity.getIndexLetter(ProductListActivity.this, itemOnline);
                            } else {
                                indexKana = "";
                            }
                            if (firstKana == null || !indexKana.equals(firstKana)) {
                                bookList.add(i, indexKana);
                                i += 1;
                                firstKana = indexKana;
                            }
                        }
                        return updateListWithBookList(bookList);
                    }
                };

                // The runner, including the post to the UI thread, runs inside runWithReadLock on
                // this worker thread.
                ProductListActivity.this.getPurchaseManager().runWithReadLock(runner);
                }

                // 新しく取得したデータをUIスレッドでリストに表示します
                private int updateListWithBookList(final List<String> contentsIds) {
                    // Views are touched only in the posted runnable, which runs on the thread that
                    // created handler5 with the activity; the returned 0 is the same for every
                    // outcome.
                    ProductListActivity.this.handler5.post(new Runnable() {
                        public void run() {
                            // Results for a finishing activity are dropped.
                            if (isFinishing()) {
                                return;
                            }

                            if (contentsIds != null && !contentsIds.isEmpty()) {

                                indexText.setVisibility(View.VISIBLE);
                                indexText.bringToFront();

                                // The adapter is created once and reused across reloads, while
                                // setAdapter is called on every load.
                                if (adapter == null) {
                                    adapter = new ProductListAdapter(ProductListActivity.this, ((PBApplication) getApplication()).getMGFileManager());
                                }
                                listView.setAdapter(adapter);

                                // adapterに読み込んだ値を設定し、キャッシュはリセット
                                ProductListAdapter listAdapter = adapter;
                                // New rows replace the old ones under the adapter's monitor;
                                // cached covers are then dropped and loading restarts, since
                                // positions now refer to different items.
                                synchronized (listAdapter) {
                                    listAdapter.items.clear();
                                    listAdapter.items.addAll(contentsIds);
                                }
                                listAdapter.reset();
                                listAdapter.refresh();

                                // Listeners are attached only once data exists, so an empty list
                                // gets no tap or scroll handling.
                                listView.setOnItemClickListener(itemClickListener);
                                listView.setStoreListViewOnScrollListener(scrollListener);

                                listView.setEnabled(true);
                                listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_listview_divider_height));

                                if (!ProductListActivity.this.getPurchaseManager().isContentsListUpdating()) {
                                    // ネットワークに対してのリクエストが終了したのでProgressBarは消す。
                                    progressBar.setVisibility(View.GONE);
                                }
                                return;
                            }

                            // For an empty result the badge is hidden; while an update is still
                            // running the spinner stays and no message is shown yet, leaving a
                            // later observer notification to fill the list.
                            indexText.setVisibility(View.GONE);

                            if (!ProductListActivity.this.getPurchaseManager().isContentsListUpdating()) {

                                // The message separates a failed network update (download error)
                                // from a successful one that returned nothing listable.
                                final int nTextId = (!((PBApplication)getApplication()).getNetworkConnection().updateSucceeded) ?
                                        R.string.CONTENTS_DOWNLOAD_ERROR :R.string.no_item_found;

                                StoreUtils.showMessageList(
                                        ProductListActivity.this,
                                        ProductListActivity.this.listView, getString(nTextId));
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    return 0;
                }
        });
        // Minimum priority keeps the catalogue work from competing with the UI thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** 一覧の見出し(1文字)かどうか */
    public static boolean isIndexHeader(final ProductListActivity activity, final String item) {
        // Headers are told apart from content IDs purely by length: any one-character string
        // counts as a header.
        return (item.length() == 1);
    }

    /** タイトル読み(無ければタイトル)の先頭の文字を見出し用に変換して返す */
    public static String getIndexLetter(final ProductListActivity activity, final MGOnlineContentsListItem itemOnline) {
        String letter;
        // The reading is preferred, the same key the comparator prefers; an absent or empty
        // reading falls back to the title's first character.
        if (itemOnline.getTitleReading() != null && !itemOnline.getTitleReading().isEmpty()) {
            letter = itemOnline.getTitleReading().substring(0, 1);
        } else {
            letter = itemOnline.getTitle().substring(0, 1);
        }

        // Header insertion and the scroll badge both use this normalised letter, so the badge
        // always names a header that exists in the list.
        letter = StringUtils.normalizeKana(letter);

        return letter;
    }

    /** 全ラインナップ画面でListViewに表示するデータ構造を持つクラス */
    public class ProductListAdapter extends StoreListView.StoreListViewBaseAdapter {

        // 一覧に表示するコンテンツIDと見出しのリスト
        public final ArrayList<String> items = new ArrayList<String>();
        // adapterが保持するリスナ
        public StoreListView.ListViewStatusListener statusListener = null;
        /**
         * Largest position getView has bound since the last reset; volatile so writes made on one
         * thread are visible on others.
         */
        public volatile int highestPosition = 0;
        /**
         * Cover cache size reported to the loader; getView sets it to three screens of rows, and 0
         * makes getCacheSize report the whole list.
         */
        public volatile int pageSize = 10;
        // 画面表示情報
        public final Context               context;
        public final LayoutInflater        inflater;

        // 画像ローダ
        public final LocalCoverBitmapLoader coverLoader;
        /**
         * Holds the cover ImageViews bound to each position; reset recycles it.
         */
        public final WeakSaveImageView coverImageCache;

        // 通知を遅延させて画面更新をまとめるためのRunnable
        public final Runnable notifyRunnable = new Runnable() {
            // Debounced redraw: skipped when no list is attached or the list reports busy, and not
            // rescheduled then, so the next notifyDataSetChanged performs the redraw. It calls the
            // base implementation directly so it does not re-post itself.
            public void run() {
                synchronized(ProductListAdapter.this) {
                    if (ProductListAdapter.this.statusListener == null || ProductListAdapter.this.statusListener.isBusy()) {
                        return;
                    }
                }

                ProductListAdapter.super.notifyDataSetChanged();
            }
        };

        /**
         * Callbacks the cover loader uses to find content by position, report finished loads and
         * size its cache around the visible rows.
         */
        public final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface coverLoaderCallback = new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {
            @Override
            public MGOnlineContentsListItem getContent(int position) {
                // 見出しの項目にはコンテンツが無い
                final String item = (String) ProductListAdapter.this.getItem(position);
                // Header rows and missing positions have no content, so the loader gets null for
                // them.
                if (item != null && !isIndexHeader(ProductListActivity.this, item)) {
                    return MGContentsManager.getOnlineItem(item);
                }
                else {
                    return null;
                }
            }

            @Override
            public void onCoverLoaded(int position, LocalCoverBitmapLoader.CoverLoadResult result) {
                // Each result except END_TASK schedules a debounced redraw so getView picks up the
                // bitmap from the loader's cache.
                if (result != LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                    ProductListAdapter.this.notifyDataSetChanged();
                }
            }

            @Override
            public int getCacheSize() {
                // ページサイズが未設定の場合は全件を対象にする
                if (pageSize == 0) {
                    return getCount();
                }
                else{
                    return pageSize;
                }
            }

            @Override
            public int getCurrentPosition() {
                // The loader centres on the middle visible row: first position 20 with 8 visible
                // gives 24; with no list attached it uses 0.
                synchronized (ProductListAdapter.this) {
                    return  (ProductListAdapter.this.statusListener == null) ?
                            0 : ProductListAdapter.this.statusListener.getFirstPosition() + ProductListAdapter.this.statusListener.getVisibleCount()/2;
                }
            }
        };

        public ProductListAdapter(final Context context, final MGFileManager fileManager) {
            this.context = context;
            // The loader thread starts as soon as the adapter exists; reset stops loading and
            // refresh starts it again.
            this.coverLoader = new LocalCoverBitmapLoader(fileManager, this.coverLoaderCallback);
            this.coverLoader.startThread();
            this.coverImageCache = new WeakSaveImageView();
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void setStatusListener(final StoreListView.ListViewStatusListener l) {
            // Set under the monitor that notifyRunnable, getView and getCurrentPosition take when
            // reading the listener.
            synchronized (this) {
                this.statusListener = l;
            }
        }

        @Override
        public void refresh() {
            // Unlike this class's notifyDataSetChanged, refresh redraws at once through the base
            // class.
            this.coverLoader.startThread();
            super.notifyDataSetChanged();
        }

        @Override
        public void reset() {
            // Recycling cached covers frees bitmaps while the list is hidden or its rows are being
            // replaced.
            this.coverImageCache.recycle();
            this.coverLoader.stopLoading();
            this.highestPosition = 0;
        }

        @Override
        public int getCount() {
            synchronized (this) {
                return this.items.size();
            }
        }

        @Override
        public Object getItem(final int position) {
            final Object result;
            synchronized (this) {
                // An empty list yields null, which the click and cover callbacks treat as nothing
                // to show.
                if (this.items.isEmpty())
                    result = null;
                else
                    result = this.items.get(position);
            }

            return result;
        }

        // 全ラインナップ画面の各項目ビューを生成します。
        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            final String item = (String) this.getItem(position);

            // Header and item rows use different layouts, so a recycled view is reused only when
            // its root id matches the row kind.
            if (isIndexHeader(ProductListActivity.this, item)) {
                if (view == null || view.getId() != R.id.search_index_text) {
                    view = this.inflater.inflate(R.layout.search_index_text, null);
                }

                TextView text = (TextView)view.findViewById(R.id.search_index_text);
                text.setText(item);

                // Header views are disabled and get the category background colour.
                view.setEnabled(false);

                view.setBackgroundColor(this.context.getResources().getColor(R.color.search_category_area_background));

                return view;
            }
            if (view == null || view.getId() != R.id.store_list_item) {
                view = this.inflater.inflate(R.layout.store_listitem, null);
            }

            int listAreaSize;
            synchronized (this) {
                if (this.statusListener != null) {
                    // Three screens of rows: 6 visible rows gives 18, which becomes both pageSize
                    // and the loader's load window; with no list attached it is 0 and both stay
                    // unchanged.
                    listAreaSize = this.statusListener.getVisibleCount() * 3;
                } else {
                    listAreaSize = 0;
                }
            }

            if (listAreaSize != 0) {
                // 表示件数の約3画面分をキャッシュ数として保持しておく。
                pageSize = listAreaSize;
                // 画像ローダには必要なロードの最大幅を通知しておく。
                this.coverLoader.setLoadWindow(listAreaSize);
            }

            // An ID the online list cannot resolve is logged and the view is returned without
            // binding any content.
            MGOnlineContentsListItem contentsListItem = MGContentsManager.getOnlineItem(item);

            if (contentsListItem == null) {
                PathUtils2.log("ProductListActivity:getView() skip because can not get MGOnlineContentsListItem cid=", item,
                        "PUBLIS");
                return view;
            }

            // タイトル・作者・あらすじを表示する場所のインスタンスを取得
            final TextViewMultilineEllipse titleText = (TextViewMultilineEllipse) view.findViewById(R.id.store_top_title);
            final TextView authorText = (TextView) view.findViewById(R.id.store_contents_author);
            final TextViewMultilineEllipse detailText = (TextViewMultilineEllipse) view.findViewById(R.id.store_contents_description);
            final ImageView bookCover = (ImageView) view.findViewById(R.id.BookCover);
            // The cover view is recorded for this position before loading so reset can recycle
            // what it shows.
            this.coverImageCache.imageViews.put(position, bookCover);

            ImageView categoryItemIcon = (ImageView) view.findViewById(R.id.store_top_category_icon);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.store_progree_bar);
            Button priceBar = (Button) view.findViewById(R.id.store_price_button);
            Button chapterlistButton = (Button) view.findViewById(R.id.store_lookinside_button);

            // インジケータは表示しない
            if (progressBar != null) {progressBar.setVisibility(View.GONE);}
            // 値段ボタンは表示しない
            if (priceBar != null) {priceBar.setVisibility(View.GONE);}
            // 試し読みボタンは表示しない
            if (chapterlistButton != null) {chapterlistButton.setVisibility(View.GONE);}

            // 取得したitemのタイトルを画面に設定
            if (titleText != null) {
                titleText.setText(contentsListItem.getTitle());
            }
            // 取得したitemの作者を画面に設定
            if (authorText != null) {
                authorText.setText(contentsListItem.getSortSubtitle());
            }
            // 取得したitemのあらすじを画面に設定
            if (detailText != null) {
                detailText.setText(contentsListItem.getLeadingTitle());
            }

            // カテゴリアイコンを設定
            if (categoryItemIcon != null) {
                StoreUtils.setDetailIcon(categoryItemIcon, contentsListItem);
            }

            // キャッシュに表紙画像が無ければ読み込みを要求し、読み込み中の画像を表示する
            if (bookCover != null) {
                // A cached bitmap is shown directly; otherwise a load is requested and a
                // placeholder shown until onCoverLoaded triggers a redraw.
                final Bitmap cachedBmp = this.coverLoader.getBitmap(position);
                if (cachedBmp == null) {
                    this.coverLoader.requestLoad(position);
                    bookCover.setImageBitmap(CoverUtils.getLoadingCover(this.context));
                } else {
                    bookCover.setImageBitmap(cachedBmp);
                }
            }

            // ロックアイテムの場合は、半透明のViewを重ねる
            final View itemAlphaView = view.findViewById(R.id.store_listitem_alpha_view);
            if (itemAlphaView != null) {
                // Locked items get an overlay and a disabled row, and the click listener also
                // ignores them.
                if(StoreConfig.isLocked(contentsListItem)) {
                    itemAlphaView.setVisibility(View.VISIBLE);
                    itemAlphaView.bringToFront();
                    view.setEnabled(false);
                } else {
                    itemAlphaView.setVisibility(View.GONE);
                    view.setEnabled(true);
                }
            }

            view.setBackgroundDrawable(this.context.getResources().getDrawable (R.drawable.default_list_selector));

            if (this.highestPosition < position) {
                this.highestPosition = position;
            }

            return view;
        }

        @Override
        public synchronized void notifyDataSetChanged() {
            // Each call cancels the pending redraw and reposts it 400 ms later, so a burst of
            // cover loads within that window produces a single redraw.
            ProductListActivity.this.handler5.removeCallbacks(this.notifyRunnable);
            ProductListActivity.this.handler5.postDelayed(this.notifyRunnable, 400);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are positions, so they change whenever the items list is rebuilt.
            return position;
        }
    }

    /**
     * Looked up from the application on each call.
     */
    public final MGPurchaseContentsManager getPurchaseManager() {
        return ((PBApplication)getApplication()).getMGPurchaseContentsManager();
    }
}
