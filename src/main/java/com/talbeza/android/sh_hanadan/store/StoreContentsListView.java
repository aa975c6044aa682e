/*
 * Builds and runs one store list screen that shows a scrolling list of content items for a tag,
 * tag group, filter and sort order. A static builder makes the view, gives it the shared managers,
 * and stores the list parameters; storing them starts a load. The list creator works on its own
 * thread, and its listener posts the result back to the UI thread. There, under the purchase
 * manager's read lock, the list view is rebuilt from the returned content ids. Observers on the
 * purchase manager and on storeCommon reload or redraw the list when contents change. Picking a
 * row opens a detail or series child screen.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.database.DataSetObservable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.util.ImageViewUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StoreContentsListView extends StoreScreenBaseUseDownloadView {

    public LayoutInflater inflater;
    public ViewGroup rootLayout;               /** 画面全体のレイアウト(store_screen.xml) */
    public BackGroundDecoratedFrameLayout titleBackground; /** タイトルに設定する背景画像 */
    public TextView titleText;                 /** タイトル表示部分 */
    public ProgressBar progressBar;            /** プログレスバー */
    public TextView indexText;                 /** 商品リストのインデックス文字列を表示する領域 */
    public FrameLayout listBackground;         /** 商品リストの背景画像 */
    public StoreListView listView;             /** 商品リスト */

    /**
     * Created on the first non-empty result and kept for later loads; its row layout and selection
     * listener are fixed at that point.
     */
    public StoreListViewAdapter adapter;   /** 商品リストの表示の元となるコンテンツ情報を保持するアダプタ */
    public boolean titleBarVisible = true; /** タイトルバーに表示するコントロールが画面上にあるか否か */
    public ContentsDetailView contentsDetailView;   /** 商品詳細画面(商品選択時に表示) */
    public SeriesAuthorListView seriesAuthorListView; /** シリーズ巻一覧画面(同シリーズ作品一列挙)(シリーズアイコン選択時に表示) */

    /** リスト作成種別 */
    public StoreContentsArrayListCreater.ListCreateType listCreateType;
    /** リスト作成に渡すタグ情報 */
    public String tagValue;
    /** リスト作成に渡すタググループ情報 */
    public SLIM_CONFIG.TagGroupType tagGroupType;
    /** リスト作成に渡すフィルタ情報 */
    public String filterValue;
    /** リスト作成に渡す並び順情報 */
    public Comparator<MGOnlineContentsListItem> sortComparator;

    /** 取得されたcontentsId配列 */
    public List<StoreListViewAdapter.ContentIdWithIndex> contentIdList;

    /**
     * Created in setManager and set to null on detach, so loadContents can run only after
     * setManager has run.
     */
    public StoreContentsArrayListCreater arrayListCreater;

    /** スレッドからUIスレッドへの指示実行用ハンドラ */
    public final Handler handler = new Handler();
    /** 一覧の更新を通知するオブザーバブル */
    public final DataSetObservable dataSetObservable = new DataSetObservable();

    /**
     * Called on the creator's worker thread when a list is ready. It stops that thread and moves
     * all view work to the UI thread through handler.
     */
    public final StoreContentsArrayListCreater.ContentsListCreatedListener contentsListCreatedListener = new StoreContentsArrayListCreater.ContentsListCreatedListener() {
        @Override
        public void onContentsListCreated(final StoreContentsArrayListCreater.ListCreateType createType, Object varietyInfo, final List<StoreListViewAdapter.ContentIdWithIndex> indexList) {
            // Results that arrive after detach are dropped, so a screen that is gone is never
            // rebuilt.
            if (detached) {
                return;
            }
            StoreContentsArrayListCreater creater = arrayListCreater;
            if (creater == null) {
                return;
            }
            creater.stopThread();

            // UIスレッドからの実行を要求
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, because the view may detach between the post
                    // and this run.
                    if (detached) {
                        return;
                    }

                    // Runs under purchaseContentsManager's read lock, so the item data the adapter
                    // reads cannot be changed by a writer while the list is rebuilt.
                    MGContentsManager.ContentsListOperationRunner runner =
                            new MGContentsManager.ContentsListOperationRunner() {
                        @Override
                        public int run(List<MGOnlineContentsListItem> list) {
                            // The stored ids are replaced even when the list view is gone, so
                            // shouldObserveDownloads and hasPendingBackAction see the newest
                            // result.
                            contentIdList = indexList;

                            // list View が画面上に存在しない（画面遷移されている等の理由で）場合は表示処理を行わない
                            if (listView == null) {
                                // listView is null after onDetachedFromWindow; returning -1 skips
                                // all drawing.
                                return -1;
                            }

                            // The list and index views are taken off their parent and added back
                            // to listBackground at the end. A load that runs again therefore never
                            // adds the same child twice.
                            ViewGroup parent = (ViewGroup) listView.getParent();
                            if (parent != null) {
                                parent.removeView(listView);
                                parent.removeView(indexText);
                            }

                            // An empty result shows a message only when the purchase manager is
                            // not still updating its list, so a list that is only partly loaded
                            // gets no "no results" text.
                            if (contentIdList.isEmpty()) {
                                if (!purchaseContentsManager.isContentsListUpdating()) {
                                    int message_id;
                                    // Message choice: a TAGGROUP list with a successful update
                                    // gets no_item_found, a TAGGROUP list whose update failed gets
                                    // CONTENTS_DOWNLOAD_ERROR, and every other type gets
                                    // search_result_none.
                                    if (listCreateType == StoreContentsArrayListCreater.ListCreateType.TAGGROUP) {
                                        // コンテンツの取得通信失敗/データ0件の場合の処理
                                        if (networkConnection.updateSucceeded) {
                                            message_id = R.string.no_item_found;
                                        } else {
                                            message_id = R.string.CONTENTS_DOWNLOAD_ERROR;
                                        }
                                    } else {
                                        message_id = R.string.search_result_none;
                                    }
                                    StoreUtils.showMessageList(context, listView, context.getString(message_id));
                                }
                            } else {
                                List<StoreListViewAdapter.ContentIdWithIndex> productIdList = contentIdList;
                                listView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.default_listview_divider_height));
                                listView.setEnabled(true);
                                indexText.bringToFront();
                                indexText.getBackground().setAlpha(context.getResources().getInteger(R.integer.product_list_index_string_alpha));

                                if (adapter == null) {
                                    final StoreListViewAdapter.OnListSelectedListener listSelectedListener;
                                    // TITLE and AUTHOR lists use the product_listitem row and open
                                    // the series list when a row is picked. Other types use
                                    // store_listitem and open the detail screen.
                                    if (createType == StoreContentsArrayListCreater.ListCreateType.TITLE
                                            || createType == StoreContentsArrayListCreater.ListCreateType.AUTHOR) {
                                        adapter = new StoreListViewAdapter(context, R.layout.product_listitem, productIdList, fileManager, purchaseContentsManager);
                                        listSelectedListener = seriesAuthorSelectedListener;
                                    } else {
                                        adapter = new StoreListViewAdapter(context, R.layout.store_listitem, productIdList, fileManager, purchaseContentsManager);
                                        listSelectedListener = contentsSelectedListener;
                                    }
                                    listView.setAdapter(adapter);

                                    // Only TITLE and AUTHOR lists get the scroll listener that
                                    // keeps the index letter over the list up to date.
                                    if (createType == StoreContentsArrayListCreater.ListCreateType.TITLE
                                            || createType == StoreContentsArrayListCreater.ListCreateType.AUTHOR) {
                                        listView.setStoreListViewOnScrollListener(scrollListener);
                                    }
                                    adapter.listSelectedListener = listSelectedListener;
                                    adapter.priceButtonListener = storeCommon.priceButtonListener;
                                    adapter.lookInsideButtonListener = storeCommon.lookInsideButtonListener;
                                } else {
                                    // A reused adapter keeps its first layout and listeners and
                                    // only gets the new ids.
                                    listView.setAdapter(adapter);
                                    adapter.setItems(productIdList);
                                }
                                // Download observing is restarted for the new ids, and
                                // dataSetObservable tells its subscribers that the list changed.
                                startObservingDownloads();
                                dataSetObservable.notifyChanged();
                            }

                            // listViewの設定が終わったらリストを表示する
                            listBackground.addView(listView);
                            // The index overlay is added only when there are rows to index.
                            if (!contentIdList.isEmpty()) {
                                listBackground.addView(indexText);
                            }

                            // The progress bar is hidden unless the list is still updating and the
                            // device is offline. In that case it stays up while the purchase list
                            // is still loading.
                            if (!purchaseContentsManager.isContentsListUpdating() || !MGConnectionManager.isOffline()) {
                                // 一覧の更新中でない、または通信可能な場合はプログレスバーを非表示にする
                                setProgressVisibility(StoreContentsListView.this, ProgressBar.GONE);
                            }
                            return 0;
                        }
                    };
                    // The runner's return value (-1 or 0) is passed to runWithReadLock.
                    purchaseContentsManager.runWithReadLock(runner);
                }
            });
        }
    };

    /**
     * コンテンツ表示スクロール毎に必要な処理をまとめたリスナ
     */
    public final StoreListView.StoreListOnScrollListener scrollListener = new StoreListView.StoreListOnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // Takes the row at firstVisibleItem from the adapter's id list. Adapter positions must
        // match the positions in that list.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            StoreListViewAdapter listAdapter = adapter;
            if (listAdapter == null) {
                return;
            }
            StoreListViewAdapter.ContentIdWithIndex cid;
            // Locks on the adapter, so the read does not overlap with setItems or reset if they
            // lock on the same object.
            synchronized (listAdapter) {
                cid = listAdapter.contentIdList.get(firstVisibleItem);
            }
            String indexStr = cid.indexText;
            // The TextView is set only when the letter changes, which avoids extra layout passes
            // while the list scrolls.
            if (indexText.getText() == null || !indexStr.equals(indexText.getText())) {
                indexText.setText(indexStr);
            }
        }
    };

    // 通常コンテンツがリストビューで選択された際の処理を規定するリスナ
    public final StoreListViewAdapter.OnListSelectedListener contentsSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
        @Override
        public void onListSelected(MGOnlineContentsListItem contentsListItem) {
            // 選択されたコンテンツへの詳細画面へ移動
            contentsDetailView = (ContentsDetailView) createSubView(StoreContentsListView.this,
                                                                    StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW,
                                                                    contentsListItem, null);
            // The adapter is reset only if the child screen was really added. If it was not added,
            // the list stays live.
            if (addChildView(contentsDetailView)) {
                // 子画面を追加できた場合はアダプタの操作を停止する。
                stopAdapter();
            }
        }
    };

    // シリーズ・著者がリストビューで選択された際の処理を規定するリスナ
    public final StoreListViewAdapter.OnListSelectedListener seriesAuthorSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
        @Override
        public void onListSelected(MGOnlineContentsListItem contentsListItem) {
            // 選択された作品より、同シリーズ巻を一覧表示
            seriesAuthorListView = (SeriesAuthorListView) createSubView(StoreContentsListView.this,
                                                                               StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW,
                                                                               contentsListItem, null);
            if (addChildView(seriesAuthorListView)) {
                // 子画面を追加できた場合はアダプタの操作を停止する。
                stopAdapter();
            }
        }
    };

    /**
     * Put into storeCommon.mNotifyUpdateList by setManager and removed on detach. Item and list
     * changes only redraw the list; a data clear reloads it.
     */
    public final StoreCommon.NotifyUpdateListListener notifyUpdateListener = new StoreCommon.NotifyUpdateListListener() {
        @Override
        public void onListChanged() {
            notifyAdapterChanged();
        }

        @Override
        public void onItemChanged(String contentsId) {
            notifyAdapterChanged();
        }

        // Returns the detached flag, so once the view is detached this reports true.
        @Override
        public boolean isDialogShowing() {
            return detached;
        }

        // A reset item stops download observing, and onItemsRefreshed starts it again.
        @Override
        public void onItemReset(String contentsId) {
            stopObservingDownloads();
        }

        @Override
        public void onDataCleared() {
            loadContents();
        }

        @Override
        public void onItemsRefreshed() {
            startObservingDownloads();
        }

        @Override
        public void onItemNotAvailable(MGLightContentsListItem mgContentsListItem) {
        }
    };

    public final Observer contentsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (detached) {
                return;
            }
            // The cast assumes every notification from purchaseContentsManager carries an
            // ObserverNotificationInfo. Any type other than CONTENTS_LIST_RECEIVED_OBSERVER is
            // ignored.
            ObserverNotificationInfo onfo = (ObserverNotificationInfo)data;
            if (onfo.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.ContentsListReceivedInfo contentsListReceivedInfo = onfo.contentsListReceivedInfo;
            // コンテンツ情報が更新された場合に一覧を再設定する
            if (contentsListReceivedInfo.updated || contentsListReceivedInfo.fromNetwork) {
                // A notification with request type 3, when a non-empty list is already shown, only
                // redraws the rows. Any other updated or network notification rebuilds the list
                // through loadContents.
                if (contentsListReceivedInfo.requestType == 3 && contentIdList != null && !contentIdList.isEmpty()) {
                    // 要求種別が3で一覧が取得済みの場合は表示の更新のみ行う
                    notifyAdapterChanged();
                } else {
                    loadContents();
                }
            }

            // 上部のタイトルバーにプログレスバーが存在する場合、
            // ネットワークからの取得が完了したらプログレスバーを非表示にする
            if (titleBarVisible) {
                // This runs even when nothing was reloaded. A network result hides the title-bar
                // progress bar; an error that is not from the network shows it again.
                if (contentsListReceivedInfo.fromNetwork) {
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                } else if (contentsListReceivedInfo.hasError) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Used without a title bar. createView has already run updateTitle and loadContents while
     * titleBarVisible was still true, and only afterwards is the title background hidden.
     */
    public static final StoreViewBuilder.ViewBuilder contentsListBuilder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo bv) {
            StoreContentsListView v = createView(bv, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW);
            setTitleBarVisible(v, false);
            return v;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW;
        }
    };

    /**
     * The only builder that keeps the title bar. titleBarVisible stays at its default of true, so
     * the title and progress bar are driven by the list parameters.
     */
    public static final StoreViewBuilder.ViewBuilder contentsListWithTitleBuilder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo bv) {
            return createView(bv, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE;
        }
    };

    public static final StoreViewBuilder.ViewBuilder titleListBuilder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo bv) {
            StoreContentsListView v = createView(bv, StoreConfig.StoreScreenType.TITLE_LIST_VIEW);
            setTitleBarVisible(v, false);
            return v;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.TITLE_LIST_VIEW;
        }
    };

    public static final StoreViewBuilder.ViewBuilder authorListBuilder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo bv) {
            StoreContentsListView v = createView(bv, StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW);
            setTitleBarVisible(v, false);
            return v;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW;
        }
    };

    /**
     * Inflates store_screen and keeps references to its parts. The view tree is attached here, but
     * no list is loaded until setManager and applyListCreateParams have run.
     */
    public StoreContentsListView(Context context, StoreConfig.StoreScreenType screenType) {
        super(context);

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (ViewGroup) inflater.inflate(R.layout.store_screen, null);

        indexText = (TextView)rootLayout.findViewById(R.id.product_list_index_text);
        // The index overlay is made visible only for title and author lists. For other types it
        // keeps whatever visibility the layout gives it.
        if (screenType == StoreConfig.StoreScreenType.TITLE_LIST_VIEW || screenType == StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW) {
            // タイトル一覧・著者一覧ではインデックステキストを表示する
            indexText.setVisibility(View.VISIBLE);
        }

        titleBackground = (BackGroundDecoratedFrameLayout)rootLayout.findViewById(R.id.store_screen_title_background);
        titleText = (TextView)rootLayout.findViewById(R.id.store_screen_title);
        progressBar = (ProgressBar)rootLayout.findViewById(R.id.store_screen_progress_bar);
        listBackground = (FrameLayout)rootLayout.findViewById(R.id.product_list_background);
        listView = (StoreListView)rootLayout.findViewById(R.id.product_list_list_view);
        listView.setFastScrollEnabled(true);

        addView(rootLayout);
    }

    /**
     * setManager must come before applyListCreateParams, because applyListCreateParams calls
     * loadContents, which needs the arrayListCreater that setManager creates.
     */
    public static StoreContentsListView createView(StoreViewBuilder.BuildViewInfo bv, StoreConfig.StoreScreenType screenType) {

        StoreContentsListView v = new StoreContentsListView(bv.context, screenType);
        v.setManager(bv.downloadManager, bv.fileManager, bv.databaseManager, bv.purchaseContentsManager,
                bv.downloadServiceManager, bv.taskManager, bv.networkConnection, bv.accountManager, bv.syncManager, bv.coinManager);
        // The cases depend on the declaration order of ListCreateType, so reordering that enum
        // changes which arguments each type gets.
        StoreContentsArrayListCreater.ListCreateType mCreateType = bv.listCreateType;
        // リスト作成種別の序数で渡す引数を振り分ける
        switch (mCreateType.ordinal()) {
        case 2:
        case 5:
        case 6:
            // Ordinals 2, 5 and 6 call toString on extra1 and extra2, so both must be non-null.
            // They become the tag group and the filter.
            v.applyListCreateParams(mCreateType, null, bv.extra1.toString(), bv.extra2.toString(), bv.text4, null, bv.comparator);
            break;
        case 7:
            // Ordinal 7 passes extra1 as the tag and also passes bv.title.
            v.applyListCreateParams(mCreateType, (String)bv.extra1, null, null, bv.text4, bv.title, bv.comparator);
            break;
        case 8:
            // Ordinal 8 passes only the optional title and the comparator.
            v.applyListCreateParams(mCreateType, null, null, null, bv.text4, null, bv.comparator);
            break;
        default:
            // Every other ordinal passes extra1 as the tag, cast to String.
            v.applyListCreateParams(mCreateType, (String)bv.extra1, null, null, bv.text4, null, bv.comparator);
            break;
        }
        v.containerView = bv.viewGroup;
        return v;
    }

    @Override
    public void onAttachedToWindow() {
        // Cleared before super runs, so callbacks that arrive after reattaching are processed
        // again.
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set first, so callbacks that are already posted or running on other threads return early
        // while the teardown below runs.
        detached = true;
        if (storeCommon != null) {
            storeCommon.mNotifyUpdateList = null;
            storeCommon = null;
        }
        if (arrayListCreater != null) {
            arrayListCreater.stopThread();
            arrayListCreater = null;
        }
        if (contentsDetailView != null) {
            ImageViewUtil.releaseImages(contentsDetailView);
            contentsDetailView = null;
        }
        if (seriesAuthorListView != null) {
            ImageViewUtil.releaseImages(seriesAuthorListView);
            seriesAuthorListView = null;
        }
        if (purchaseContentsManager != null) {
            // Unregisters the contents observer from the purchase manager, so it is no longer
            // notified after detach.
            purchaseContentsManager.deleteObserver((Observer)contentsObserver);
        }
        // Setting listView to null makes any list result that arrives later return -1 instead of
        // touching released views.
        if (listView != null) {
            listView.release();
            listView = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming visible reloads the adapter's state and redraws it. Becoming hidden resets the
        // adapter through stopAdapter.
        if (visibility == View.VISIBLE) {
            if (adapter != null) {
                adapter.refresh();
            }
            notifyAdapterChanged();
        } else {
            stopAdapter();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Does the same as onWindowVisibilityChanged for visibility set directly on this view.
        if (visibility == View.VISIBLE) {
            if (adapter != null) {
                adapter.refresh();
            }
            notifyAdapterChanged();
        } else {
            stopAdapter();
        }
    }

    /**
     * 指定された種別の子画面を生成する
     */
    public static StoreScreenBaseView createSubView(StoreContentsListView parentView, StoreConfig.StoreScreenType subViewType, Object item, Object unused) {

        StoreViewBuilder.BuildViewInfo bv = new StoreViewBuilder.BuildViewInfo(
                parentView.context,
                parentView.downloadManager,
                parentView.fileManager,
                parentView.databaseManager,
                parentView.purchaseContentsManager,
                parentView.downloadServiceManager,
                parentView.taskManager,
                parentView.networkConnection,
                parentView.accountManager,
                parentView.syncManager,
                parentView.coinManager
        );
        // What item must be depends on the sub-screen type: a list item whose contentsId goes into
        // text2 for the detail screen, a list item with SERIES_LIST for the series screen, and a
        // String keyword for any other type.
        if (subViewType == StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW) {
            bv.text2 = ((MGOnlineContentsListItem)item).contentsId;
        } else if (subViewType == StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW) {
            bv.item = (MGOnlineContentsListItem)item;
            bv.listType = SeriesAuthorListView.ListType.SERIES_LIST;
        } else {
            // Any other screen type casts item to String, so passing a list item here throws
            // ClassCastException.
            bv.keyword1 = (String)item;
            bv.newsPvListType = null;
        }
        return StoreViewBuilder.instance.createView(subViewType, bv);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        // While a child screen is active, pause is passed on to any detail or series child that
        // this view holds.
        if (hasActiveChild()) {
            if (contentsDetailView != null) {
                contentsDetailView.onPause();
            }
            if (seriesAuthorListView != null) {
                seriesAuthorListView.onPause();
            }
        } else {
            // With no active child, the list's scheduled scroll task is cancelled and any retained
            // child views get onResume.
            if (listView != null) {
                if (listView.scrollTask != null) {
                    listView.scrollTask.cancel();
                }
            }
            if (contentsDetailView != null) {
                contentsDetailView.onResume();
            }
            if (seriesAuthorListView != null) {
                seriesAuthorListView.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        // The list view is released but the reference is kept, unlike in onDetachedFromWindow.
        if (listView != null) {
            listView.release();
        }
        if (contentsDetailView != null) {
            contentsDetailView.onStop();
        }
        if (seriesAuthorListView != null) {
            seriesAuthorListView.onStop();
        }
    }

    @Override
    public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager,
                    MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                    MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                    NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
        super.setManager(downloadManager, fileManager,
                databaseManager, purchaseContentsManager,
                downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);

        // Registers the observer on the purchase manager stored by the base setManager. It is
        // removed again in onDetachedFromWindow.
        this.purchaseContentsManager.addObserver((Observer)contentsObserver);
        arrayListCreater = new StoreContentsArrayListCreater(this.purchaseContentsManager, this.context);
        // Dereferences storeCommon, so storeCommon must be non-null when this runs.
        storeCommon.mNotifyUpdateList = notifyUpdateListener;
    }

    /**
     * Besides showing or hiding the title background, the flag decides whether updateTitle writes
     * text and whether loadContents and contentsObserver touch the progress bar.
     */
    public static void setTitleBarVisible(StoreContentsListView contentsListView, boolean titleBarVisible) {
        contentsListView.titleBarVisible = titleBarVisible;
        if (titleBarVisible) {
            contentsListView.titleBackground.setVisibility(View.VISIBLE);
        } else {
            contentsListView.titleBackground.setVisibility(View.GONE);
        }
    }

    public final void applyListCreateParams(StoreContentsArrayListCreater.ListCreateType createType,
                                       String tagValue, String tagGroupValue, String filterValue,
                                       String optionalTitle, String extraArg,
                                       Comparator<MGOnlineContentsListItem> sortComparator) {
        // The title is worked out from the raw tag group string before that string is parsed
        // below.
        updateTitle(createType, tagGroupValue, filterValue, optionalTitle);

        SLIM_CONFIG.TagGroupType tagGroup = null;
        // A null tag group string leaves tagGroupType null instead of parsing it.
        if (tagGroupValue != null) {
            // tagGroupがnullの可能性がある
            tagGroup = SLIM_CONFIG.TagGroupType.parse(tagGroupValue);
        }

        this.listCreateType = createType;
        this.tagValue = tagValue;
        this.tagGroupType = tagGroup;
        this.filterValue = filterValue;
        this.sortComparator = sortComparator;

        // Each call starts a new load with the parameters just stored.
        loadContents();
    }

    @Override
    public boolean shouldObserveDownloads() {
        // contentIdList is null until the first result arrives; StoreUtils gets it as it is.
        return StoreUtils.hasDownloadingContents(contentIdList);
    }

    @Override
    public boolean hasPendingBackAction() {
        return StoreUtils.hasDownloadWaiting(contentIdList);
    }

    @Override
    public void handlePendingBackAction() {
        // Passes null with purchaseContentsManager to StoreUtils.toggleDownloadAction, then
        // redraws the rows.
        StoreUtils.toggleDownloadAction(null, purchaseContentsManager);
        notifyAdapterChanged();
    }

    /**
     * アダプタ表示変更通知
     */
    public final void notifyAdapterChanged() {
        // Posted, so it can be called from any thread. The adapter is read when the runnable runs,
        // so a call made before the first load does nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * プログレスバー操作
     */
    public static void setProgressVisibility(StoreContentsListView contentsListView, int visibility) {
        // Static helper that ignores a view without a progress bar.
        if (contentsListView.progressBar != null) {
            contentsListView.progressBar.setVisibility(visibility);
        }
    }

    /** タイトル表示を更新する */
    public final void updateTitle(StoreContentsArrayListCreater.ListCreateType mListCreateType, String tagGroupValue, String filterValue, String optionalTitle) {

        // ストアフロントのタググループ名に対する表記文言対応表
        final List<Pair<String, Integer>> storeFrontValueTitleTable = Arrays.asList(
                Pair.create("NEW", R.string.store_toolbar_new),
                Pair.create("FEATURED", R.string.store_toolbar_recommend),
                Pair.create("FREE", R.string.store_toolbar_free),
                Pair.create("POPULAR", R.string.store_toolbar_popular)
        );

        // コンテンツ種別に対する表記文言対応表
        final List<Pair<MGOnlineContentsListItem.ContentsType, Integer>> contentTypeValueTitleTable = Arrays.asList(
                Pair.create(MGOnlineContentsListItem.ContentsType.bunko, R.string.content_type_title_bunko),
                Pair.create(MGOnlineContentsListItem.ContentsType.comic, R.string.content_type_title_comic),
                Pair.create(MGOnlineContentsListItem.ContentsType.magazine, R.string.content_type_title_magazine),
                Pair.create(MGOnlineContentsListItem.ContentsType.novel, R.string.content_type_title_novel),
                Pair.create(MGOnlineContentsListItem.ContentsType.sound, R.string.content_type_title_sound),
                Pair.create(MGOnlineContentsListItem.ContentsType.video, R.string.content_type_title_video),
                Pair.create(MGOnlineContentsListItem.ContentsType.wallpaper, R.string.content_type_title_wallpaper)
        );

        // タイトルバー非表示時は何もしない
        if (!titleBarVisible) {
            // With the title bar hidden the title text is left as it is.
            return;
        }

        // An explicit title overrides every lookup below.
        if (optionalTitle != null) {
            titleText.setText(optionalTitle);
            return;
        }

        // 検索の結果の場合
        if (mListCreateType == StoreContentsArrayListCreater.ListCreateType.SEARCH) {
            // Search results keep whatever title text is already set.
            return;
        }

        // Unlike in applyListCreateParams, the tag group string is parsed here without a null
        // check.
        SLIM_CONFIG.TagGroupType tagGroup = SLIM_CONFIG.TagGroupType.parse(tagGroupValue);
        if (tagGroup == SLIM_CONFIG.TagGroupType.STORE_FRONT) {
            for (Pair<String, Integer> value : storeFrontValueTitleTable) {
                // Matching ignores case by upper-casing filterValue, which must then be non-null.
                // For example "free" becomes "FREE" and selects store_toolbar_free. If no entry
                // matches, the title stays unchanged.
                if (value.first.equals(filterValue.toUpperCase())) {
                    titleText.setText(context.getString(value.second));
                    return;
                }
            }
        } else if (tagGroup == SLIM_CONFIG.TagGroupType.CONTENT_TYPE) {
            // The filter string is turned into a ContentsType and looked up in the content type
            // table. A type not in the table leaves the title unchanged.
            MGOnlineContentsListItem.ContentsType filterStringToType = MGOnlineContentsListItem.parseContentsType(filterValue);
            for (Pair<MGOnlineContentsListItem.ContentsType, Integer> pair : contentTypeValueTitleTable) {
                if (pair.first == filterStringToType) {
                    titleText.setText(context.getString(pair.second));
                    return;
                }
            }
        } else if (tagGroup == SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS) {
            SearchView.TagSearchItem searchItem = new SearchView.TagSearchItem(filterValue);
            // A tag name of "-1" leaves the title unchanged; any other tag name becomes the title.
            if (!searchItem.tagName.equals("-1")) {
                titleText.setText(searchItem.tagName);
            }
        }
    }

    public final void loadContents() {
        // 画面上部のタイトルバーにプログレスバーが存在する場合に、プログレスバーを起動する
        if (titleBarVisible && progressBar != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        // NOTIFIED_SEQUEL_CONTENTS は未対応
        if (listCreateType != StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS) {
            // Requests a list on the creator's thread. The result comes back through
            // contentsListCreatedListener, which stops the thread once it has the result.
            arrayListCreater.enqueueRequest(listCreateType, 15, tagValue, tagGroupType,
                    filterValue, null, sortComparator,
                    contentsListCreatedListener, null);
        } else {
            // For this type no request is made, so the listener is never called, the current list
            // stays, and the progress bar shown above is not hidden by this load.
            Log.e("PUBLIS", "StoreContentsListView:createStoreArrayList() NOTIFIED_SEQUEL_CONTENTS is not supported.");
        }
    }

    /**
     * Resets the adapter when a child screen opens or this view is hidden. Does nothing before the
     * first non-empty load.
     */
    public final void stopAdapter() {
        if (adapter != null) {
            adapter.reset();
        }
    }
}
