/*
 * Shows the store detail screen for one content ID: cover, titles, description, purchase and
 * preview buttons, a preview gallery, an optional web banner, and sub-content covers for bulk-buy
 * items. The static builder inflates the view, stores the ID, and then either renders the cached
 * online item or shows a placeholder while it requests that entry over the network. The inner
 * ContentsDetail holds the child views and renders them, and the observer and renderer callbacks
 * pass their results to detailHandler. A destroyed flag guarded by lock is set on detach, and
 * those callbacks check it. Lifecycle and visibility calls pair clearDetail with refreshViews, and
 * URI registration with its removal.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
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
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.series.SeriesInfoTemporaryCache;
import com.talbeza.android.sh_hanadan.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.store.screen.SubContentsListView;
import com.talbeza.android.sh_hanadan.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.CoverRenderer;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderUtils;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.PreviewView;
import com.talbeza.android.util.ImageViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * コンテンツ詳細画面
 */
public class ContentsDetailView extends StoreScreenBaseUseDownloadView
        implements StoreCommon.NotifyUpdateListListener {

    /**
     * Measured size taken from onSizeChanged. Both stay 0 until the first layout, and while either
     * is 0, onSizeChanged leaves the preview gallery items unsized.
     */
    public int  viewWidth = 0;  // このViewの幅
    public int  viewHeight = 0; // Viewの高さ

    /**
     * Created in build. Once it exists, building again with the same ID returns early.
     * onDetachedFromWindow may set it back to null.
     */
    public ContentsDetail contentsDetail;
    /**
     * Last child list opened from the series, author or sub-contents buttons. onResume, onPause
     * and onStop pass through to it.
     */
    public StoreScreenBaseView subView = null;
    /**
     * Volatile because observer and network callbacks on other threads read it to match
     * notifications against this screen. It is set in build and cleared on detach.
     */
    public volatile String contentsId; // 詳細表示対象のコンテンツID
    /**
     * Created with Handler's no-argument constructor, so its messages and posted runnables run on
     * the looper of the thread that constructs this view. The callbacks below use it to move UI
     * work onto that thread.
     */
    public final DetailHandler detailHandler = new DetailHandler(); // 各種の処理を行うHandler
    /**
     * Root of the detail content. showContents makes it visible, and setupDescriptionMore adds the
     * description layout listener to its tree observer.
     */
    public LinearLayout detailLayout;
    /**
     * Renderer made by the latest setupPreview call. clearDetail and onDetachedFromWindow clear
     * its loaded listener, and refreshViews restores it.
     */
    public PreviewRenderer previewRenderer = null;
    public View separatorView = null;
    public PreviewView previewView = null;
    /**
     * Filled in by the ContentsDetail constructor, as are separatorView and previewView, so these
     * three stay null until contentsDetail is created.
     */
    public SubContentsCoverGalleryView subContentsGallery = null;
    /**
     * Overlay brought in front of the detail when StoreConfig.isLocked is true for the item.
     */
    public View alphaView;
    public boolean destroyed = false;
    // destroyedはスレッドからアクセスされる可能性があるので、lockで保護すること。
    public final Object lock = new Object();

    /**
     * Extension handler that registerUriAction adds to UriAction's shared list. Its managers and
     * action listener are set only the first time registration runs.
     */
    public final ExtendUriAction uriAction = new ExtendUriAction(context);
    public ImplExtendActionInterfaceStoreScreenBaseView extendActionView;
    /**
     * Guards registerUriAction and unregisterUriAction, so the handler enters or leaves the shared
     * list at most once per registration.
     */
    public boolean uriActionRegistered = false;

    /**
     * Factory for CONTENTS_DETAIL_VIEW screens. build reads the content ID from info.text2.
     */
    public static final StoreViewBuilder.ViewBuilder builder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(final StoreViewBuilder.BuildViewInfo info) {
            // The root of the detail_view layout must be a ContentsDetailView, or this cast fails.
            final ContentsDetailView view =
                    (ContentsDetailView)((LayoutInflater)info.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.detail_view, null);
            // Managers are set first because setManager links storeCommon back to this view. The
            // network request and showContents below also use purchaseContentsManager.
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager,
                    info.purchaseContentsManager, info.downloadServiceManager, info.taskManager,
                    info.networkConnection, info.accountManager, info.syncManager, info.coinManager);
            final String contentsId = info.text2;

            // Holding lock across the whole build makes the destroyed check and the setup one
            // step. Java monitors are reentrant, so the lock checks inside showPlaceholder and
            // showContents do not block here.
            synchronized (view.lock) {
                // Returns the view without loading anything when there is no ID, when the view is
                // already destroyed, or when a ContentsDetail already exists for this same ID.
                if (contentsId == null
                        || view.destroyed
                        || (view.contentsDetail != null
                            && contentsId.equals(view.contentsId)))
                    return view;
                view.contentsId = contentsId;

                // Looks only in the in-memory online list. A null result means the entry has not
                // been fetched yet.
                final MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(contentsId);

                // 詳細情報表示に必要となるビューへの参照を保持しておく
                view.detailLayout = (LinearLayout) view.findViewById(R.id.detail_linear_layout);
                // These views must be looked up before anything is shown. The ContentsDetail
                // created next also looks up its views by ID, so the layout must already be
                // inflated.
                view.alphaView = view.findViewById(R.id.detail_alpha_view);

                // 詳細情報表示に必要となるオブジェクトを作成して保持しておく
                view.contentsDetail = view.new ContentsDetail();

                // Missing items and bulk-buyable items are both fetched over the network first,
                // behind a placeholder and the progress indicator. Any other cached item is
                // rendered at once in the else branch.
                if (contentsItem == null || contentsItem.isBulkBuyable()) {
                    view.showPlaceholder(view.detailLayout, view.contentsDetail);
                    // The callback hides the progress indicator on this captured instance.
                    final ContentsDetail detail = view.contentsDetail;
                    detail.setProgressVisibility(View.VISIBLE);

                    // 詳細データが無ければネットワークから取得する
                    view.purchaseContentsManager.requestContentsListByCid(contentsId, new MGTaskManager.GetContentsListConnectionListener() {
                        // The callback ignores the request's data and re-reads the item from
                        // MGContentsManager by the same ID once the request finishes.
                        @Override
                        public void onContentsListReceived(int result, String text) {
                            // If the view was detached while the request ran, the result is
                            // dropped, errors included, so no dialog appears for a closed screen.
                            synchronized (view.lock) {
                                if (view.destroyed)
                                    return;
                            }

                            // ProgressBar非表示は結果に問わず行う
                            detail.setProgressVisibility(View.GONE);
                            final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                            // Success needs both result 0 and an item now present in
                            // MGContentsManager. For example, result 0 with nothing cached still
                            // falls through to the generic error dialog.
                            if (result == 0 && item != null) {
                                view.showContents(item, view.detailLayout, view.contentsDetail);
                                return;
                            }

                            // エラー処理
                            final MGDialogManager.SingleBtnAlertDlgListener backListener = new MGDialogManager.SingleBtnAlertDlgListener() {
                                @Override
                                public void onConfirm() {
                                    view.sendBackKey();
                                }
                            };
                            // Result -24 opens the maintenance dialog and -17 the version-up
                            // dialog. Every other result, including 0 without an item, opens the
                            // generic list error. Confirming any of them sends a back key, which
                            // closes this screen.
                            switch (result) {
                            case -24:
                                MGDialogManager.showMaintenanceDialog(view.getContext(), backListener);
                                break;
                            case -17:
                                MGDialogManager.showVersionUpDialog(view.getContext(), backListener);
                                break;
                            default:
                                MGDialogManager.showSimpleAlertDialog(view.getContext(),
                                        view.getContext().getString(R.string.error_msg_receiving_contents_list),
                                        view.getContext().getString(R.string.browse_ok), true, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                                            @Override
                                            public void onConfirm() {
                                                view.sendBackKey();
                                            }
                                            // Cancelling the generic dialog runs the same code as
                                            // confirming, so the screen closes either way.
                                            @Override
                                            public void onCancel() {
                                                onConfirm();
                                            }
                                        });
                                break;
                            }
                        }
                    }, false);
                } else
                    view.showContents(contentsItem, view.detailLayout, view.contentsDetail);

                // Returned whether the item was rendered or is still loading. In the loading case
                // the request callback fills in the detail later.
                return view;
            }
        }

        /**
         * この{@link StoreViewBuilder.ViewBuilder}がビルドするViewを識別するためのID
         */
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW;
        }
    };


    public ContentsDetailView(Context context) {
        super(context);
        initView();
    }

    public ContentsDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Adds the inside_detail_view layout as this view's child. The ContentsDetail constructor
     * depends on the view IDs it contains.
     */
    public final void initView() {
        addView((RelativeLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.inside_detail_view, null));
    }

    /**
     * シリーズ一覧・著者一覧・単話一覧を子Viewとして表示する
     */
    public static void showSeriesAuthorListView(ContentsDetailView view, MGOnlineContentsListItem item,
            SeriesAuthorListView.ListType listType) {
        // Bulk-buy items always open the sub-contents list for their own ID, whatever listType was
        // passed. Only other items reach the switch.
        if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
            StoreViewBuilder.BuildViewInfo info = new SubContentsListView.SubContentsListViewBuildInfo(view.context,
                    view.downloadManager, view.fileManager, view.databaseManager, view.purchaseContentsManager,
                    view.downloadServiceManager, view.taskManager, view.networkConnection, view.accountManager,
                    view.syncManager, view.coinManager, item.getContentsId(), 50);
            info.listCreateType = StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS;
            info.listType = listType;
            view.subView = StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.SUBCONTENTS_LIST_VIEW, info);
            // The child is shown, and the detail's images released, only if addChildView accepts
            // it.
            if (view.addChildView(view.subView)) {
                view.subView.setVisibility(View.VISIBLE);
                view.clearDetail();
            }
            return;
        }

        // SUBCONTENTS_LIST for an item that is not bulk-buy reaches the default case and only
        // logs.
        switch (listType) {
        case SERIES_LIST_DISABLE_NEXT_LIST_BUTTON: {
            // The item's thumbnail key serves as the series name in the series product list query.
            // A null key logs and opens nothing.
            String seriesName = item.getThumbnailKey();
            if (seriesName == null) {
                Log.e("PUBLIS", "ContentsDetailView:showSeriesAuthorListView() content list has no series name. id = "
                        + item.contentsId);
                break;
            }
            StoreViewBuilder.BuildViewInfo info = new StoreProductListView.StoreProductListViewBuildInfo(view.context,
                    view.downloadManager, view.fileManager, view.databaseManager, view.purchaseContentsManager,
                    view.downloadServiceManager, view.taskManager, view.networkConnection, view.accountManager,
                    view.syncManager, view.coinManager,
                    new ContentListLoadingParams(null, null, null, seriesName, StoreConfig.DEFAULT_SORT_ORDERS, 50));
            info.listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIES;
            info.listType = listType;
            info.title = view.context.getString(R.string.series_list);
            view.subView = StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, info);
            if (view.addChildView(view.subView)) {
                view.subView.setVisibility(View.VISIBLE);
                view.clearDetail();
            }
            break;
        }
        case AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON: {
            if (item.getSortSubtitle() == null) {
                Log.e("PUBLIS", "ContentsDetailView:showSeriesAuthorListView() content list has no author. id = "
                        + item.contentsId);
                break;
            }
            // 著者名は"/"区切り
            String[] authors = item.getSortSubtitle().split("/");
            // For example, "A/B" gives ["A", "B"], and both names go to the series search screen
            // as extra2. A subtitle of just "/" splits to an empty array and reaches the log
            // branch.
            if (authors != null && authors.length >= 1) {
                List<String> authorList = Arrays.asList(authors);
                StoreViewBuilder.BuildViewInfo info = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(
                        view.context, view.downloadManager, view.fileManager, view.databaseManager,
                        view.purchaseContentsManager, view.downloadServiceManager, view.taskManager,
                        view.networkConnection, view.accountManager, view.syncManager, view.coinManager);
                info.listCreateType = StoreContentsArrayListCreater.ListCreateType.AUTHOR;
                info.listType = listType;
                info.extra2 = authorList;
                info.title = view.context.getString(R.string.authors_list);
                view.subView = StoreViewBuilder.instance.createView(
                        StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, info);
                if (view.addChildView(view.subView)) {
                    view.subView.setVisibility(View.VISIBLE);
                    view.clearDetail();
                }
            } else {
                Log.e("PUBLIS", "ContentsDetailView:showSeriesAuthorListView() content list has no author. id = "
                        + item.contentsId);
            }
            break;
        }
        default:
            Log.e("PUBLIS", "ContentsDetailView:showSeriesAuthorListView() non-supported ListType : " + listType);
            break;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        // Once both sizes are nonzero, recomputes the preview item size as 80% of each. For
        // example, 1080 by 1920 gives 864 by 1536.
        if (contentsDetail != null && viewWidth != 0 && viewHeight != 0) {
            contentsDetail.configureGallery(contentsDetail.previewAdapter);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Refreshes download progress and the purchase and preview buttons each time the window
        // becomes visible, so they show status changes made while it was hidden.
        if (visibility == VISIBLE) {
            contentsDetail.refreshStatus();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Runs its cleanup once: the first call sets destroyed below, and later calls return here.
        synchronized (lock) {
            if (destroyed)
                return;
        }
        // Unhooks this view from storeCommon's update notifications, the link that setManager
        // made.
        StoreCommon common = storeCommon;
        if (common != null) {
            common.mNotifyUpdateList = null;
            storeCommon = null;
        }
        // Removes subscriptionObserver from purchaseContentsManager, so no more subscription
        // updates reach this view.
        purchaseContentsManager.deleteObserver(contentsDetail.subscriptionObserver);

        // Clears the store's current item only when it is this view's content, leaving another
        // screen's selection alone.
        MGOnlineContentsListItem item = StoreUtils.getCurrentItem();
        if (item != null && item.contentsId.equals(contentsId))
            StoreUtils.setCurrentItem(null);

        // destroyed is set before queued messages are removed. A message posted in between then
        // finds destroyed true in refreshStatus or in the ADD_PREVIEW branch and stops there.
        synchronized (lock) {
            destroyed = true;
        }
        // Drops pending status refreshes and preview additions. removeMessagesOf calls
        // removeMessages only when some are queued.
        detailHandler.removeMessagesOf(DetailHandler.BASE_WHAT);
        detailHandler.removeMessagesOf(DetailHandler.REFRESH_STATUS);
        detailHandler.removeMessagesOf(DetailHandler.ADD_PREVIEW);

        // Stops the renderer from reporting further preview images to this view.
        if (previewRenderer != null)
            previewRenderer.setLoadedListener(null);

        // Clears the item's preview listener only while its preview info is still loading, the
        // case in which setupPreview installs one.
        MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(contentsId);
        if (contentsItem != null && contentsItem.isPreviewLoading())
            contentsItem.setPreviewListener(null);
        if (contentsDetail != null) {
            contentsDetail.clearPreview();
            contentsDetail.clearCover();
        }
        // Releases the bitmaps of this view's image views, and of the child list view if one was
        // opened.
        ImageViewUtil.releaseImageViews(this);
        if (subView != null)
            ImageViewUtil.releaseImageViews(subView);

        // 表紙のオブザーバーを解除する
        MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentsId);
        if (contentsDetail != null && onlineItem != null) {
            contentsDetail.unbindCover(onlineItem);
            contentsDetail = null;
        }

        // Cleared after every step that looks up the item, because those lookups need the ID.
        contentsId = null;
        unregisterUriAction();
        super.onDetachedFromWindow();
    }

    @Override
    public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager,
            MGDatabaseManager dm, MGPurchaseContentsManager purchaseMng,
            MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
            NetworkConnection networkConnection, MGAccountManager accountManager,
            SyncManager syncManager, CoinManager coinManager) {
        super.setManager(downloadManager, fileManager, dm, purchaseMng, downloadServiceManager, taskManager,
                networkConnection, accountManager, syncManager, coinManager);
        // Makes this view storeCommon's NotifyUpdateList listener. onDetachedFromWindow undoes
        // this.
        storeCommon.mNotifyUpdateList = this;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing restores what clearDetail removed and adds the URI handler. Hiding releases
        // previews, covers and sub-content covers and takes the handler out of the shared list.
        if (visibility == View.VISIBLE) {
            // 購読状況を更新する
            contentsDetail.refreshStatus();
            refreshViews();
            registerUriAction();
        } else {
            clearDetail();
            unregisterUriAction();
        }
    }

    @Override
    public void onCancel() {
        // A cancel shows the top progress indicator again.
        contentsDetail.setProgressVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Does nothing until a ContentsDetail exists. onPause and onStop use the same guard.
        if (contentsDetail == null)
            return;

        if (subView != null)
            subView.onResume();
    }

    @Override
    public void onPause() {
        if (contentsDetail == null)
            return;

        // With an active child, only the child is paused. Otherwise this view reloads its images
        // and registers its URI handler again.
        if (hasActiveChild()) {
            if (subView != null)
                subView.onPause();
        } else {
            refreshViews();
            registerUriAction();
        }
    }

    @Override
    public void onStop() {
        if (contentsDetail == null)
            return;

        // Stops the child, then releases this view's images and URI registration. They come back
        // only through setVisibility(VISIBLE) or onPause, which call refreshViews.
        if (subView != null)
            subView.onStop();
        clearDetail();
        unregisterUriAction();
    }

    /**
     * Used when hasPendingBackAction is true, which means the item is DOWNLOAD_WAITING. It toggles
     * the item's download action through StoreUtils and then queues a status refresh.
     */
    @Override
    public void handlePendingBackAction() {
        synchronized (lock) {
            if (destroyed)
                return;
        }
        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (item == null) return;
        StoreUtils.toggleDownloadAction(item, purchaseContentsManager);
        refreshDetail();
    }

    /**
     * Ignores the ID argument and always refreshes this view's own item.
     */
    @Override
    public void onItemChanged(String contentsId) {
        refreshDetail();
    }

    @Override
    public boolean isDialogShowing() {
        // Returns the inherited detached flag, the same flag that makes detailHandler ignore all
        // messages.
        return detached;
    }

    @Override
    public boolean hasPendingBackAction() {
        synchronized (lock) {
            if (destroyed)
                return false;
        }
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        // Only DOWNLOAD_WAITING counts as a pending back action. Any other status, a missing item,
        // or a destroyed view gives false.
        return item != null && item.getStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING;
    }

    @Override
    public boolean shouldObserveDownloads() {
        synchronized (lock) {
            if (destroyed)
                return false;
        }
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        // Download observation is wanted only while StoreUtils reports the item as downloading. A
        // missing item gives false.
        return item != null ? StoreUtils.isContentsDownloading(item): false;
    }

    @Override
    public void onItemNotAvailable(MGLightContentsListItem item) {
    }

    @Override
    public void onSelectionChanged(int index) {
        // 商品選択時、プログレスを消す
        contentsDetail.setProgressVisibility(View.GONE);
    }

    @Override
    public void onItemsRefreshed() {
        // onItemsRefreshed starts download observing, and onItemReset below stops it.
        startObservingDownloads();
    }

    @Override
    public void onListChanged() {
        refreshDetail();
    }

    @Override
    public void onDataCleared() {
        synchronized (lock) {
            if (destroyed)
                return;
        }
        // Re-renders only an item that is not bulk-buyable, and only while this view is visible.
        // Bulk-buyable items and hidden views are left as they are.
        MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(contentsId);
        if (contentsItem == null)
            return;
        // 表示されていれば直接更新する
        if (!contentsItem.isBulkBuyable()) {
            if (getVisibility() != View.VISIBLE)
                return;
            showContents(contentsItem, detailLayout, contentsDetail);
        }
    }

    @Override
    public void onItemReset(String contentsId) {
        stopObservingDownloads();
    }

    /**
     * Called by the preview button's click handler before lookInsideListener, as onPriceClicked is
     * for the price button.
     */
    public final void onLookInsideClicked() {
    }

    public final void onPriceClicked() {
    }

    /**
     * Renders the item into info in this order: texts, cover, download progress and buttons, then
     * list-button listeners and the bulk-buy or preview setup. It then registers the URI handler
     * and logs an analytics event. It returns at once after destroy.
     */
    public final void showContents(final MGOnlineContentsListItem contentsItem, final LinearLayout detail, final ContentsDetail info) {
        synchronized (lock) {
            if (destroyed)
                return;
        }
        {
            // A series name cached for this ID is applied to the item before anything is
            // displayed.
            SeriesInfoTemporaryCache seriesCache = SeriesInfoTemporaryCache.getInstance();
            String seriesName = seriesCache.cache.get(contentsItem.getContentsId());
            if (seriesName != null) {
                contentsItem.updateNumber(seriesName);
            }
        }

        // プログレスを外す
        info.setProgressVisibility(View.GONE);
        // ボタン系の見た目を設定
        info.setupButtons();
        // A locked item gets the alpha overlay in front. Further down it has its three list
        // buttons disabled, and no list listeners are assigned.
        final boolean locked = StoreConfig.isLocked(contentsItem);
        if (locked) {
            alphaView.bringToFront();
            alphaView.setVisibility(View.VISIBLE);
        } else {
            alphaView.setVisibility(View.GONE);
        }
        final String text1 = contentsItem.getTitle();
        final TextView numberView = info.title; // TitleView
        numberView.setText(text1);

        final String text2 = contentsItem.getTitle();
        final TextView subTitle = info.subTitle;
        subTitle.setText(text2);

        // 説明文などを設定する
        final String text4 = contentsItem.getTrailingTitle();
        // When the layout has no description view, the text is skipped.
        TextView description = info.description;
        if (description != null)
            description.setText(text4);
        info.setupDescriptionMore();

        // 表紙画像を設定する
        info.bindCover(contentsItem);

        // ダウンロード中であればプログレスを表示する
        if (contentsItem.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean matches(MGOnlineContentsListItem item) {
                ContentsListStatus.ContentsStatus status = item.getStatus();
                return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                        || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                        || status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                        || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                        || status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                        || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
            }
        })) {
            // Any of the six downloading, queuing or notify-waiting statuses, for contents or
            // look-inside, shows the bar at the item's progress. Any other status hides the bar.
            info.setDownloadProgress(true, contentsItem.getProgress());
        } else {
            info.setDownloadProgress(false, contentsItem.getProgress());
        }

        // ボタンに状態を適用する
        info.priceButton.setVisibility(View.VISIBLE);
        // Auto-renewable items pass subscriptionObserver, so a later subscription update can bind
        // this button again. Other items use AutoRenewable.NONE and no observer.
        if (contentsItem.isAutoRenewable()) {
            final MGOnlineContentsListItem.AutoRenewable autoRenewable = StoreUtils.getAutoRenewable(contentsItem);
            StoreUtils.bindPurchaseButton(context, info.priceButton,
                    info.subsPriceProgressBar, contentsItem, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL,
                    autoRenewable, purchaseContentsManager, info.subscriptionObserver);
        } else {
            StoreUtils.bindPurchaseButton(context, info.priceButton,
                    info.subsPriceProgressBar, contentsItem, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL,
                    MGOnlineContentsListItem.AutoRenewable.NONE, purchaseContentsManager, null);
        }

        info.freePreviewButton.setVisibility(View.VISIBLE);
        StoreUtils.setupActionButton(context, info.freePreviewButton,
                contentsItem, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);

        // Listeners are assigned only for unlocked items. The click handlers from setupButtons
        // check each listener for null, so the list buttons of a locked item do nothing.
        if (!locked) {
            StoreCommon common = storeCommon;
            // storeCommon must be non-null here. setManager uses it, and onDetachedFromWindow
            // clears it.
            info.priceListener = common.priceButtonListener;
            info.lookInsideListener = common.lookInsideButtonListener;
            info.seriesListListener = new OnSeriesListButtonClickListener() {
                @Override
                public void onClicked(MGOnlineContentsListItem item) {
                    showSeriesAuthorListView(ContentsDetailView.this, item, SeriesAuthorListView.ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON);
                }
            };
            info.authorsListListener = new OnAuthorsListButtonClickListener() {
                @Override
                public void onClicked(MGOnlineContentsListItem item) {
                    showSeriesAuthorListView(ContentsDetailView.this, item, SeriesAuthorListView.ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON);
                }
            };
            info.subContentsListListener = new OnSubContentsListButtonClickListener() {
                @Override
                public void onClicked(MGOnlineContentsListItem item) {
                    showSeriesAuthorListView(ContentsDetailView.this, item, SeriesAuthorListView.ListType.SUBCONTENTS_LIST);
                }
            };
        } else {
            // An alpha of 100 out of 255 dims each disabled button to about 39% opacity.
            info.allAuthorButton.setEnabled(false);
            info.allAuthorButton.getBackground().setAlpha(100);
            info.allSeriesButton.setEnabled(false);
            info.allSeriesButton.getBackground().setAlpha(100);
            info.subContentsListButton.setEnabled(false);
            info.subContentsListButton.getBackground().setAlpha(100);
        }

        // The back button first runs a pending back action, if there is one, then closes the
        // screen by sending a back key.
        info.backListener = new OnBackButtonClickedListener() {
            @Override
            public void onClicked() {
                if (hasPendingBackAction())
                    handlePendingBackAction();
                sendBackKey();
            }
        };

        // まとめ買いの設定
        if (contentsItem.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
            // Bulk-buy items get the sub-content gallery. Auto-renewable items hide all four
            // optional buttons. Other items hide them too but may show the preview button again,
            // and they load previews.
            setupBulkBuying(contentsItem, info);
        } else if (contentsItem.isAutoRenewable()) {
            hideButtons(info);
        } else {
            // The preview button reappears only for an available item with no required contents
            // that is not in a paginated format. A paginated available item keeps GONE from
            // hideButtons. Any other item gets INVISIBLE, which keeps its space.
            hideButtons(info);
            // 通常コンテンツはプレビューも設定する
            if (contentsItem.isAvailable() && !StoreConfig.hasRequiredContents(contentsItem)) {
                if (!ReaderUtils.isPaginatedFormat(contentsItem))
                    info.freePreviewButton.setVisibility(View.VISIBLE);
            } else {
                info.freePreviewButton.setVisibility(View.INVISIBLE);
            }
            setupPreview(contentsItem, info);
        }

        // Registration is skipped unless the banner view is visible; see registerUriAction.
        registerUriAction();

        detail.setVisibility(View.VISIBLE);
        // The event label is the content ID in square brackets followed by the title.
        AnalyticsConfig.action.trackSimpleEvent("detail", "[" + contentsId + "]" + contentsItem.getTitle(), null);
    }

    /**
     * 詳細データ取得中の仮表示を行う
     */
    public final void showPlaceholder(LinearLayout detail, ContentsDetail info) {
        synchronized (lock) {
            if (destroyed)
                return;
        }
        // setupButtons returns early while the item is not cached. The loading cover is shown, and
        // the three list buttons stay disabled until setupButtons runs again with a cached item.
        info.setupButtons();
        info.setCoverBitmap(CoverUtils.getLoadingCover(context));
        info.allSeriesButton.setEnabled(false);
        info.allSeriesButton.getBackground().setAlpha(100);
        info.allAuthorButton.setEnabled(false);
        info.allAuthorButton.getBackground().setAlpha(100);
        info.subContentsListButton.setEnabled(false);
        info.subContentsListButton.getBackground().setAlpha(100);
    }

    /**
     * Binds the preview adapter, sizes its items, and installs a new PreviewRenderer whose images
     * arrive through previewLoadedListener. The first load starts now or, if the item's preview
     * info is still loading, from the item's preview listener.
     */
    public final void setupPreview(final MGOnlineContentsListItem item, final ContentsDetail info) {
        previewView.setAdapter(info.previewAdapter);
        info.configureGallery(info.previewAdapter);
        PreviewRenderer renderer = new PreviewRenderer(context, fileManager);
        previewRenderer = renderer;
        info.renderer = renderer;
        renderer.setLoadedListener(previewLoadedListener);
        if (item.isPreviewLoading()) {
            // プレビュー情報の読み込み完了後にプレビューを読み込む
            item.setPreviewListener(new MGOnlineContentsListItem.PreviewLoadingListener() {
                @Override
                public void onPreviewLoaded(final MGOnlineContentsListItem loadedItem) {
                    synchronized (lock) {
                        if (destroyed)
                            return;
                    }
                    // The listener may fire for an item this view no longer shows, and the ID
                    // check drops that case. The listener is cleared before posting, so it fires
                    // once. The post moves loadPreview onto detailHandler's thread, where destroyed is
                    // checked again.
                    if (!loadedItem.contentsId.equals(contentsId))
                        return;
                    loadedItem.setPreviewListener(null);
                    detailHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                if (destroyed)
                                    return;
                            }
                            info.loadPreview(loadedItem);
                        }
                    });
                }
            });
        } else {
            // When previews were already requested for this ContentsDetail, previewLoaded turns
            // this into a no-op.
            info.loadPreview(item);
        }
    }

    /**
     * Shows only the sub-contents list button among the optional buttons. When the gallery view
     * exists and the item has sub-contents, it fills the cover gallery from them.
     */
    public final void setupBulkBuying(final MGOnlineContentsListItem item, final ContentsDetail info) {
        info.subContentsListButton.setVisibility(View.VISIBLE);
        info.allAuthorButton.setVisibility(View.GONE);
        info.allSeriesButton.setVisibility(View.GONE);
        info.freePreviewButton.setVisibility(View.GONE);

        // 全巻まとめ買い商品の場合は、サブコンテンツの表紙を表示する
        if (subContentsGallery != null) {
            String id = item.getContentsId();
            // The sub-contents array is read under MGContentsManager's shared read lock, which the
            // finally block releases even if the getter throws.
            ReentrantReadWriteLock.ReadLock readLock = MGContentsManager.globalReadLock;
            readLock.lock();
            MGOnlineContentsListItem.V2StyleSubContents[] subContents;
            try {
                subContents = item.getSubContents();
            } finally {
                readLock.unlock();
            }
            if (subContents != null) {
                // The gallery gets its managers before its contents are set.
                subContentsGallery.setManager(databaseManager, taskManager, purchaseContentsManager, networkConnection, fileManager);
                subContentsGallery.setSubContents(subContents);
                subContentsGallery.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the four optional buttons. showContents may then show freePreviewButton again.
     */
    public final void hideButtons(ContentsDetail info) {
        info.subContentsListButton.setVisibility(View.GONE);
        info.allAuthorButton.setVisibility(View.GONE);
        info.allSeriesButton.setVisibility(View.GONE);
        info.freePreviewButton.setVisibility(View.GONE);
    }

    public final void refreshDetail() {
        // A zero delay still queues the refresh on detailHandler instead of running it inline. Callers
        // on any thread therefore get refreshStatus on the handler's looper.
        detailHandler.sendMessageDelayed(detailHandler.obtainMessage(DetailHandler.REFRESH_STATUS), 0L);
    }

    /**
     * Undoes clearDetail. It restores the renderer's listener, requests previews again for items
     * that are not bulk-buy, and binds the cover again. It refreshes the sub-content gallery and
     * shows it only when it has items. It does nothing after destroy or when the item is no longer
     * cached.
     */
    public final void refreshViews() {
        synchronized (lock) {
            if (destroyed)
                return;
        }
        if (previewRenderer != null)
            previewRenderer.setLoadedListener(previewLoadedListener);
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (item == null)
            return;
        // The reload happens only because clearPreview reset previewLoaded. Otherwise loadPreview
        // returns without a request.
        if (item.getContentsType() != MGOnlineContentsListItem.ContentsType.bulk_buying)
            contentsDetail.loadPreview(item);
        // clearCover reset coverBound, so bindCover attaches the observer and cover again.
        contentsDetail.bindCover(item);
        SubContentsCoverGalleryView gallery = subContentsGallery;
        if (gallery != null) {
            SubContentsCoverGalleryView.SubContentsCoverAdapter adapter = gallery.adapter;
            if (adapter != null) {
                SubContentsCoverGalleryView.SubContentsCoverAdapter.refresh(adapter);
                if (gallery.adapter.getCount() != 0)
                    gallery.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops cover loading and drops the cached covers and last loaded position, so that refreshViews can
     * load them again. contentsDetail must be non-null here.
     */
    public final void clearDetail() {
        if (previewRenderer != null)
            previewRenderer.setLoadedListener(null);
        contentsDetail.clearPreview();
        // The adapter is told that its list changed, so the gallery drops the removed images.
        contentsDetail.previewAdapter.notifyDataSetChanged();
        contentsDetail.clearCover();
        SubContentsCoverGalleryView gallery = subContentsGallery;
        if (gallery != null) {
            SubContentsCoverGalleryView.SubContentsCoverAdapter adapter = gallery.adapter;
            if (adapter != null) {
                adapter.coverLoader.stopLoading();
                adapter.lastLoadedPosition = 0;
                adapter.imageView.recycle();
                gallery.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds uriAction to UriAction's shared extension list at most once, and only when a
     * ContentsDetail exists and its banner view is visible.
     */
    public final void registerUriAction() {
        if (uriActionRegistered)
            return;
        if (contentsDetail == null)
            return;
        if (contentsDetail.bannerView.getVisibility() != View.VISIBLE)
            return;
        // The action view, and the managers and listener of uriAction, are set up on the first
        // registration and reused after that.
        if (extendActionView == null) {
            extendActionView =
                    new ImplExtendActionInterfaceStoreScreenBaseView(this, fileManager, purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            extendActionView.listener = extendActionListener;
            uriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
            uriAction.actionListener = extendActionView;
        }
        UriAction.addExtendInterface(uriAction);
        uriActionRegistered = true;
    }

    public final void unregisterUriAction() {
        if (!uriActionRegistered)
            return;
        // Removes the handler straight from UriAction.extendInterfaces. Resetting the flag lets a
        // later registerUriAction add it again.
        UriAction.extendInterfaces.remove(uriAction);
        uriActionRegistered = false;
    }

    /**
     * Called through the URI extension to open another store screen as an animated child of this
     * view. Once the child is added, the URI handler is unregistered. It returns true whether or
     * not the child was added.
     */
    public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener =
            new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {
                @Override
                public boolean onScreenAction(StoreConfig.StoreScreenType type, StoreViewBuilder.BuildViewInfo info) {
                    StoreScreenBaseView view = StoreViewBuilder.instance.createView(type, info);
                    if (addChildViewWithAnimation(view, true, null, false, null, null))
                        unregisterUriAction();
                    return true;
                }
            };

    /**
     * Inner class, so it reads the outer view's contentsId, lock, destroyed, managers and handler.
     * It holds the detail's child views and the per-item state that showContents, refreshStatus
     * and the lifecycle methods update.
     */
    public class ContentsDetail {
        /**
         * Added to the item's CoverRenderer by bindCover. The notification argument is cast to
         * String and compared with the current content ID.
         */
        public final Observer coverObserver = new Observer() {
            @Override
            public void update(Observable obj, Object msg) {
                String observerNotification = (String) msg;
                synchronized (lock) {
                    if (destroyed)
                        return;
                }
                // Only notifications for the ID currently shown are acted on. The observer removes
                // itself before posting, so a cover is applied once per bind. The bitmap is set
                // through detailHandler, so the ImageView changes on that handler's thread.
                if (observerNotification != null && observerNotification.equals(contentsId)) {
                    final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(observerNotification);
                    if (item == null) return;
                    unbindCover(item);
                    detailHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setCoverBitmap(item.getCoverBitmap());
                        }
                    });
                }
            }
        };

        /** 購読情報の更新時に購入ボタン表示を切り替えるためのObserver */
        public final Observer subscriptionObserver = new Observer() {
            @Override
            public void update(Observable obj, Object msg) {
                // Ignores everything except a subscription-info notification that carries a
                // non-null URL list.
                if (msg == null || !(msg instanceof ObserverNotificationInfo)) {
                    return;
                }

                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) msg;
                if (notificationInfo.type != ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER) {
                    return;
                }
                ObserverNotificationInfo.UpdateSubscriptionInfo updateSubscriptionInfo = notificationInfo.updateSubscriptionInfo;
                if (updateSubscriptionInfo == null) {
                    return;
                }
                List<String> subscriptionUrls = updateSubscriptionInfo.subscriptionUrls;
                if (subscriptionUrls == null) {
                    return;
                }

                // When this screen's ID is in the subscription URLs, the observer removes itself
                // and binds the price button again with no observer, so it acts once per
                // registration.
                if (subscriptionUrls.contains(contentsId)) {
                    // オブザーバーを破棄
                    purchaseContentsManager.deleteObserver(this);
                    final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                    if (item == null) return ;
                    final MGOnlineContentsListItem.AutoRenewable autoRenewable = StoreUtils.getAutoRenewable(item);
                    StoreUtils.bindPurchaseButton(context, priceButton, subsPriceProgressBar, item,
                            StoreUtils.ScreenType.SCREEN_TYPE_DETAIL, autoRenewable,
                            purchaseContentsManager, null);
                }
            }
        };

        /**
         * Runs after each layout of detailLayout once setupDescriptionMore adds it. While
         * descriptionExpanded is true, the text is capped at 5 lines and the more icon shows only
         * if getLineCount exceeds 5. While it is false, the icon stays hidden.
         */
        public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (descriptionExpanded) {
                    // 説明文が5行を超える場合のみ「もっと見る」を表示する
                    descriptionMore.setVisibility(description.getLineCount() > 5 ? View.VISIBLE : View.GONE);
                } else {
                    descriptionMore.setVisibility(View.GONE);
                }
            }
        };

        public final ContentsDetail self = this;
        public final TextView title;
        public final TextView subTitle;
        public final ImageView coverImage;
        public final ProgressBar progressBar;
        public final ImageView categoryIcon;
        public final TextView description;
        public final Button freePreviewButton;
        public final Button priceButton;
        public final ProgressBar subsPriceProgressBar;
        public final Button allSeriesButton;
        public final Button allAuthorButton;
        public final Button bulkBuyingButton;
        public final Button subContentsListButton;
        public final Button aboutSubsButton;
        public final ImageButton backButton;
        public final PreviewImageAdapter previewAdapter;
        public final CustomProgressBarLayout progressLayout;
        public final ImageView descriptionMore;
        public final LinearLayout bannerView;
        public final View returnToTopButton;
        /**
         * true means the description is capped at 5 lines with the more icon set, and false means
         * unlimited lines; setDescriptionExpanded applies both.
         */
        public boolean descriptionExpanded;
        /**
         * This listener and the five below are assigned by showContents. The button handlers from
         * setupButtons call each one only when it is non-null.
         */
        public StoreCommon.OnPriceButtonClickedListener priceListener = null;
        public OnAuthorsListButtonClickListener authorsListListener = null;
        public OnSeriesListButtonClickListener seriesListListener = null;
        public OnSubContentsListButtonClickListener subContentsListListener = null;
        public StoreCommon.OnLookInsideButtonClickedListener lookInsideListener = null;
        public OnBackButtonClickedListener backListener = null;
        /**
         * Set by setupPreview. loadPreview does nothing while it is null, and
         * PreviewImageAdapter.getView calls it without a null check, so it must be set before the
         * gallery asks for views.
         */
        public PreviewImageRenderer renderer = null;
        /**
         * Set when a preview load or request starts, so loadPreview acts once until clearPreview
         * resets the flag.
         */
        public boolean previewLoaded = false;
        /**
         * True only while the loading cover is shown and the real cover is pending. clearCover
         * resets it.
         */
        public boolean coverBound = false;
        /**
         * Read by setAllSeriesVisibility. While it is false, that method can hide the series
         * button but cannot show it.
         */
        public boolean allSeriesEnabled = true;
        public boolean allAuthorEnabled = true;

        /**
         * Looks up child views by ID in the outer view, so initView must already have added the
         * inner layout. It also fills the outer separatorView, previewView and subContentsGallery.
         * It starts with the author button, category icon, banner and separator hidden.
         */
        public ContentsDetail() {
            title = (TextView)findViewById(R.id.contents_detail_title);
            coverImage = (ImageView)findViewById(R.id.detail_cover_image);
            progressBar = (ProgressBar)findViewById(R.id.detail_progree_bar);
            categoryIcon = (ImageView)findViewById(R.id.detail_category_icon);
            subTitle = (TextView)findViewById(R.id.detail_title);
            freePreviewButton =
                    (Button)findViewById(R.id.detail_free_preview_btn);
            priceButton = (Button)findViewById(R.id.detail_price);
            aboutSubsButton = (Button)findViewById(R.id.detail_about_subs_btn);
            subsPriceProgressBar = (ProgressBar)findViewById(R.id.detail_subs_price_progressBar);
            findViewById(R.id.detail_author);

            description = (TextView)findViewById(R.id.detail_description);
            descriptionMore = (ImageView)findViewById(R.id.detail_description_more);
            separatorView = findViewById(R.id.detail_separator);
            previewView = (PreviewView)findViewById(R.id.detail_preview);
            subContentsGallery = (SubContentsCoverGalleryView)findViewById(R.id.subcontents_gallery);
            allSeriesButton = (Button)findViewById(R.id.detail_all_series_btn);
            allAuthorButton = (Button)findViewById(R.id.detail_all_author_btn);
            bulkBuyingButton = (Button)findViewById(R.id.detail_selected_bulk_buying_btn);
            subContentsListButton = (Button)findViewById(R.id.detail_sub_contents_list_btn);
            previewAdapter = new PreviewImageAdapter(context);
            progressLayout = (CustomProgressBarLayout)findViewById(R.id.contents_detail_progress_bar);
            bannerView = (LinearLayout)findViewById(R.id.detail_banner_view);
            returnToTopButton = findViewById(R.id.detail_return_to_top_button);
            returnToTopButton.setVisibility(View.GONE);
            // The return-to-top button passes a fixed store URI to
            // ExtensionSchemeUtils.canHandleUri.
            returnToTopButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExtensionSchemeUtils.canHandleUri(context, "com-access-store://");
                }
            });
            backButton = (ImageButton)findViewById(R.id.detail_back_button);

            allAuthorButton.setVisibility(View.GONE);
            categoryIcon.setVisibility(View.GONE);
            bannerView.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }

        /**
         * 画面上部に表示される進捗インジケータの表示切り換えを行う
         * @param visibility VISIBLE以外の場合はINVISIBLEにする
         */
        public void setProgressVisibility(int visibility) {
            // INVISIBLE, used rather than GONE, keeps the indicator's space in the layout.
            if (visibility == View.VISIBLE) {
                progressLayout.setVisibility(View.VISIBLE);
            } else {
                progressLayout.setVisibility(View.INVISIBLE);
            }
        }


        public void setAllSeriesVisibility(int visibility) {
            // allSeriesEnabledがtrueのとき、visibilityは常に反映する
            // allSeriesEnabledがfalseのとき、VISIBLE以外のときだけ反映する
            if (allSeriesEnabled || visibility != View.VISIBLE)
                allSeriesButton.setVisibility(visibility);
        }


        /**
         * The progress value is applied only when active. When inactive, the bar is hidden and
         * keeps its old value.
         */
        public void setDownloadProgress(boolean active, int progress) {
            if (active) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Re-reads the item by contentsId and updates only the download progress bar, the price
         * button and the preview action button. Texts, cover and previews stay untouched. It runs
         * directly and through the REFRESH_STATUS message.
         */
        public void refreshStatus() {
            synchronized (lock) {
                if (destroyed)
                    return;
            }
            final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            if (item == null) {
                return;
            }

            // ダウンロード中であればプログレスを表示する
            if (item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean matches(MGOnlineContentsListItem item) {
                    ContentsListStatus.ContentsStatus status = item.getStatus();
                    return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                            || status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                            || status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
                }
            })) {
                progressBar.setProgress(item.getProgress());
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // As in showContents, only auto-renewable items pass subscriptionObserver to the
            // price-button binding.
            if (item.isAutoRenewable()) {
                final MGOnlineContentsListItem.AutoRenewable autoRenewable = StoreUtils.getAutoRenewable(item);
                StoreUtils.bindPurchaseButton(context, priceButton,
                        subsPriceProgressBar, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL,
                        autoRenewable, purchaseContentsManager, subscriptionObserver);
            } else {
                StoreUtils.bindPurchaseButton(context, priceButton,
                        subsPriceProgressBar, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL,
                        MGOnlineContentsListItem.AutoRenewable.NONE, purchaseContentsManager, null);
            }
            StoreUtils.setupActionButton(context, freePreviewButton,
                    item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
        }

        /**
         * Adds coverObserver to the item's cover renderer unless a loading cover is already bound.
         * A finished cover is set at once and coverBound stays false. A cover still loading shows
         * the loading image and sets coverBound, and the observer swaps in the real bitmap later.
         * Items with no renderer get nothing.
         */
        public void bindCover(MGOnlineContentsListItem item) {
            if (!coverBound && item.getCoverRenderer() != null) {
                ((CoverRenderer)item.getCoverRenderer()).addObserver(coverObserver);
                if (!item.isCoverLoading()) {
                    setCoverBitmap(item.getCoverBitmap());
                } else {
                    setCoverBitmap(CoverUtils.getLoadingCover(context));
                    coverBound = true;
                }
            }
        }

        /**
         * Removes coverObserver from the item's renderer. A null renderer is logged and skipped.
         */
        public void unbindCover(MGOnlineContentsListItem item) {
            CoverRenderer cr = (CoverRenderer)item.getCoverRenderer();
            if (cr == null) {
                Log.e("PUBLIS", "ContentsDetailView:ContentsDetail#deleteCoverRendererObserver CoverRenderer is null! content id = " + item.contentsId);
            } else {
                cr.deleteObserver(coverObserver);
            }
        }

        /**
         * Converts dp to pixels with the display density, rounding to nearest by adding 0.5 before
         * truncating. For example, 243 dp at density 1.5 gives 364.5 + 0.5 = 365 px.
         */
        public final int dpToPx(int dp) {
            return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * Sizes the cover view to the bitmap's shape. A cover taller than 1.5 times its width gets
         * a 243 dp height, and any other gets a 162 dp width, with the other side following the
         * aspect. At density 2, a 400x800 bitmap (aspect 2.0) becomes 243x486 px, and a 600x800
         * one (aspect about 1.33) becomes 324x432 px. The bitmap must be non-null.
         */
        public final void setCoverBitmap(Bitmap bitmap) {
            int cWidth;
            int cHeight;

            float aspect = (float)bitmap.getHeight() / (float)bitmap.getWidth();
            if (aspect > 1.5f) { // 縦長
                cHeight = dpToPx(243);
                cWidth = (int)((float)cHeight / aspect);
            } else {
                cWidth = dpToPx(162);
                cHeight = (int)((float)cWidth * aspect);
            }

            ViewGroup.LayoutParams params = coverImage.getLayoutParams();
            params.height = cHeight;
            params.width = cWidth;
            coverImage.setLayoutParams(params);
            coverImage.setImageBitmap(bitmap);
        }

        /**
         * Empties the cover image and resets coverBound, so the next bindCover attaches again.
         */
        public void clearCover() {
            if (coverBound || coverImage != null) {
                coverImage.setImageDrawable(null);
                coverBound = false;
            }
        }

        /**
         * Starts preview loading once per previewLoaded cycle, and only with a renderer, a preview
         * URL and finished preview info. JSON URLs always go to the renderer. Other URLs are
         * checked in the cache first, and a hit adds the image directly and shows the gallery. For
         * example, a URL ending in png gives the key id_preview.png. Any other extension leaves
         * the key without one.
         */
        public void loadPreview(MGOnlineContentsListItem item) {
            String loadUrl = item.getPreviewUrl();
            if (!previewLoaded && renderer != null && loadUrl != null
                    && !item.isPreviewLoading()) {
                // Set before the request, so a second call during the request does not start
                // another.
                previewLoaded = true;
                // キャッシュのキーは「{CID}_preview.{拡張子}」
                StringBuilder path = new StringBuilder(item.contentsId);
                path.append("_preview");

                if (loadUrl.endsWith("json")) {
                    path.append(".json");
                    renderer.requestPreviews(item);
                } else {
                    // cacheを確認してからload
                    if (loadUrl.endsWith("jpg")) {
                        path.append(".jpg");
                    } else if (loadUrl.endsWith("png")) {
                        path.append(".png");
                    }
                    ImageView image = new ImageView(context);
                    if (renderer.loadPreviewFromCache(path.toString(), image)) {
                        addPreviewImage(path.toString(), image);
                        previewView.setVisibility(View.VISIBLE);
                    } else {
                        renderer.requestPreviews(item);
                    }
                }
            }
        }

        /**
         * Acts only after a load started. It releases the gallery's bitmaps, empties the image
         * list, and lets loadPreview run again; clearDetail then notifies the adapter.
         */
        public void clearPreview() {
            if (previewLoaded && previewAdapter != null) {
                ImageViewUtil.releaseImageViews(previewView);
                previewAdapter.images.clear();
                previewLoaded = false;
            }
        }

        /**
         * Inserts at the end for left-to-right order, or at index 0 otherwise. With a left-end
         * start the selection keeps its index; otherwise it moves up by one so the same image
         * stays selected. Example: 3 images with 1 selected, right-to-left with a right-end start,
         * puts the new image at 0 and the selection at 2. The gallery is made visible through
         * detailHandler.
         */
        public final void addPreviewImage(String path, ImageView view) {
            PrevImg newImage = new PrevImg(path, view, true);
            PreviewImageAdapter adapter = previewAdapter;
            int previousPosition = previewView.gallery.getSelectedItemPosition();
            int itemCount = adapter.images.size();

            // PrevImg is built with true just above, so this branch runs for every image added
            // here.
            if (newImage.newImage) {
                int index =
                        (adapter.orientation == OrientationType.ORIENTATION_LEFT_TO_RIGHT)
                        ? itemCount : 0;
                int position =
                        (adapter.startPosition == StartPositionType.START_POSITION_LEFT_END)
                        ? previousPosition : (previousPosition + 1);
                adapter.images.add(index, newImage);
                previewView.setSelection(position);
            }
            previewAdapter.notifyDataSetChanged();

            // 画像が追加されたらViewを表示する
            detailHandler.post(new Runnable() {

                @Override
                public void run() {
                    previewView.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * 説明文の「もっと見る」ボタンを設定する
         */
        public final void setupDescriptionMore() {
            // Starts capped at 5 lines and adds layoutListener, which then hides the more icon
            // unless the text needs more than 5 lines.
            if (this.descriptionMore == null)
                return;
            setDescriptionExpanded(true);
            detailLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        /**
         * The more icon's click handler from setupButtons toggles this. true caps the text at 5
         * lines and shows the icon. false removes the cap and the ellipsis and hides the icon.
         */
        public final void setDescriptionExpanded(boolean flag) {
            descriptionExpanded = flag;
            if (flag) {
                descriptionMore.setVisibility(View.VISIBLE);
                descriptionMore.setImageResource(R.drawable.comic_btn_more);
                description.setMaxLines(5);
            } else {
                descriptionMore.setVisibility(View.GONE);
                descriptionMore.setImageDrawable(null);
                description.setMaxLines(Integer.MAX_VALUE);
                description.setEllipsize(null);
            }
        }

        /**
         * PreviewViewのgalleryに適用するPreviewImageAdapterの見た目設定を行う
         */
        public final void configureGallery(PreviewImageAdapter adapter) {
            // Items are 80% of the measured view size; for example, 1080x1920 gives 864x1536.
            // Before measurement both are 0, and onSizeChanged calls this again once the size is
            // known. The fixed left-to-right, left-end settings make addPreviewImage append and
            // keep the selection.
            int itemWidth = (int)(viewWidth * 0.8);
            int itemHeight = (int)(viewHeight * 0.8);
            adapter.itemLayoutParams = new Gallery.LayoutParams(itemWidth, itemHeight);
            adapter.orientation = OrientationType.ORIENTATION_LEFT_TO_RIGHT;
            adapter.startPosition = StartPositionType.START_POSITION_LEFT_END;
        }

        /**
         * 各ボタンのリスナーと有効状態、バナーを設定する
         */
        public final void setupButtons() {
            // Needs the item in MGContentsManager; while it is missing, nothing is set. Each
            // handler captures the item looked up here, so the buttons act on that item until
            // setupButtons runs again.
            synchronized (lock) {
                if (destroyed)
                    return;
            }
            final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            if (item == null) {
                return;
            }
            // 試し読み
            freePreviewButton
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onLookInsideClicked();
                            if (lookInsideListener != null) {
                                lookInsideListener.onLookInsideButtonClicked(item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL); // [試し読み]ボタン
                            }
                        }
                    });
            // 購入
            priceButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPriceClicked();
                    if (priceListener != null) {
                        priceListener.onPriceButtonClicked(item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL); // [購入]ボタン
                    }
                }
            });
            // 詳細説明展開
            if (descriptionMore != null) {
                descriptionMore.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDescriptionExpanded(!descriptionExpanded);
                    }
                });
            }
            // Items with the hidden tag hide the series button. Items with no thumbnail key keep
            // it visible but disabled and dimmed. The rest enable it at full alpha.
            if (item.hasHiddenTag) {
                allSeriesButton.setVisibility(View.GONE);
            } else if (item.getThumbnailKey() == null) {
                allSeriesButton.setEnabled(false);
                allSeriesButton.getBackground().setAlpha(100);
            } else {
                allSeriesButton.setEnabled(true);
                allSeriesButton.getBackground().setAlpha(255);
            }
            allSeriesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsConfig.action.trackEvent("detail", "series_list", null, item.getThumbnailKey(), null, null);
                    if (seriesListListener != null) {
                        seriesListListener.onClicked(item); // [シリーズ一覧]ボタン
                    }
                }
            });
            // The author button has the same three cases as the series button, based on the sort
            // subtitle instead of the thumbnail key.
            if (item.hasHiddenTag) {
                allAuthorButton.setVisibility(View.GONE);
            } else if (item.getSortSubtitle() == null) {
                allAuthorButton.setEnabled(false);
                allAuthorButton.getBackground().setAlpha(100);
            } else {
                allAuthorButton.setEnabled(true);
                allAuthorButton.getBackground().setAlpha(255);
            }
            allAuthorButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsConfig.action.trackEvent("detail", "author_list", null, item.getSortSubtitle(), null, null);
                    if (authorsListListener != null) {
                        authorsListListener.onClicked(item); // [著者一覧]ボタン
                    }
                }
            });
            bulkBuyingButton.setVisibility(View.GONE);

            // For items with the hidden tag, the sub-contents button is only dimmed and disabled,
            // not hidden.
            if (item.hasHiddenTag) {
                subContentsListButton.setEnabled(false);
                subContentsListButton.getBackground().setAlpha(100);
            } else {
                subContentsListButton.setEnabled(true);
                subContentsListButton.getBackground().setAlpha(255);
            }
            // Auto-renewable items show the about-subscription button with its own text size and
            // title. Other items hide it.
            if (item.isAutoRenewable()) {
                aboutSubsButton.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.detail_about_subscription_text_size));
                aboutSubsButton.setText(context.getString(R.string.about_subscription_title));
                aboutSubsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                aboutSubsButton.setVisibility(View.VISIBLE);
            } else {
                aboutSubsButton.setVisibility(View.GONE);
            }
            subContentsListButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsConfig.action.trackEvent("detail", "sub_contents_list", item.contentsId, item.getTitle(), null, null);
                    if (subContentsListListener != null) {
                        subContentsListListener.onClicked(item); // [単話リスト]ボタン
                    }
                }
            });

            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backListener != null) {
                        backListener.onClicked(); // [戻る]ボタン
                    }
                }
            });

            // 詳細画面のバナー
            final MGOnlineContentsListItem.TagGroupInfo info = item.findTagGroupInfo(SLIM_CONFIG.TagGroupType.BANNER_URL_IN_DETAILVIEW, "TagNameAtFirst");
            // The first tag of the detail-banner tag group gives the banner URL. With no such tag,
            // the banner container is hidden.
            final String bannerUrl = (info != null) ? info.name : null;
            if (bannerUrl != null
                    && ((bannerUrl.length() > 6 && bannerUrl.substring(0, 7).equalsIgnoreCase("http://"))
                        || (bannerUrl.length() > 7 && bannerUrl.substring(0, 8).equalsIgnoreCase("https://")))) {
                String url = bannerUrl;
                // replaceFirst substitutes only the first occurrence of each placeholder;
                // %content_id% becomes this item's content ID.
                if (url.contains("%app_id%")) {
                    url = url.replaceFirst("%app_id%", "YOUR_APP_ID");
                }
                if (url.contains("%content_id%")) {
                    url = url.replaceFirst("%content_id%", item.getContentsId());
                }

                StoreSimpleWebView bannerWebView = (StoreSimpleWebView) findViewById(R.id.detail_webview_banner);
                // ロード失敗時に表示される簡易エラーページを設定する
                bannerWebView.setLocalErrorPageUrl("file:///android_asset/store/detail_banner_android/index.html");
                bannerWebView.setUseCustomErrorPage(true);

                // WebViewのズーム機能を無効にする
                WebSettings webSettings = bannerWebView.webSettings;
                webSettings.setSupportZoom(false);
                // The default height is 22.9% of the web view's current width when the user agent
                // contains Mobile, and 14.8% otherwise. At a width of 1000 px that gives 229 or
                // 148 px.
                int defaultHeight = 0;
                if (webSettings.getUserAgentString().contains("Mobile"))
                    defaultHeight = (int)(bannerWebView.getWidth() * 0.229d);
                else
                    defaultHeight = (int)(bannerWebView.getWidth() * 0.148d);
                bannerWebView.setDefaultHeight(defaultHeight);
                bannerWebView.setLayoutForDefaultHeight();

                // URLを指定して読み込み
                bannerWebView.loadPage(url);
                bannerWebView.setVisibility(View.VISIBLE);
                bannerView.invalidate();
            } else {
                // Without a usable URL, the banner container is hidden, which also keeps
                // registerUriAction from registering.
                bannerView.setVisibility(View.GONE);
            }
        }

        /**
         * プレビュー画像をPreviewViewのgalleryに渡すアダプタ
         */
        public class PreviewImageAdapter extends BaseAdapter {
            public final Context context;
            /**
             * Backing list of the preview gallery. addPreviewImage inserts into it, and
             * clearPreview empties it.
             */
            public final ArrayList<PrevImg> images;
            public Gallery.LayoutParams itemLayoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
            public OrientationType orientation = OrientationType.ORIENTATION_LEFT_TO_RIGHT;
            public StartPositionType startPosition = StartPositionType.START_POSITION_LEFT_END;

            public PreviewImageAdapter(Context context) {
                super();
                this.context = context;
                images = new ArrayList<PrevImg>();
            }

            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Positions past the end get a blank ImageView. Otherwise the stored view is reused,
             * or made if null, and reloaded from the renderer's cache on each call. Scale type and
             * item size are applied only on a cache hit.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int size = images.size();
                if (position >= size) {
                    return new ImageView(context);
                } else {
                    PrevImg prevImage = images.get(position);
                    if (prevImage.view == null)
                        prevImage.view = new ImageView(context);
                    if (renderer.loadPreviewFromCache(prevImage.path, prevImage.view)) {
                        prevImage.view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        prevImage.view.setLayoutParams(itemLayoutParams);
                    }
                    return prevImage.view;
                }
            }
        }

        /**
         * One preview entry: its cache key, the view that shows it, and whether addPreviewImage
         * should insert it.
         */
        public class PrevImg {
            public PrevImg(String path, ImageView view, boolean b) {
                this.path = path;
                this.view = view;
                this.newImage = b;
            }

            public String path; // 画像のパス
            public ImageView view; // 画像インスタンス
            public boolean newImage; // このイメージを今追加するか
        }
    }

    /** 商品詳細のシリーズ一覧ボタン押下時のリスナー */
    public interface OnSeriesListButtonClickListener {
        public void onClicked(MGOnlineContentsListItem item);
    }

    /** 商品詳細の単話リストボタン押下時のリスナー */
    public interface OnSubContentsListButtonClickListener {
        public void onClicked(MGOnlineContentsListItem item);
    }

    /** 商品詳細の著者一覧ボタン押下時のリスナー */
    public interface OnAuthorsListButtonClickListener {
        public void onClicked(MGOnlineContentsListItem item);
    }

    /** 商品詳細の戻るボタン押下時のリスナー */
    public interface OnBackButtonClickedListener {
        /**
         * 戻るボタンを押したときのアクション。
         */
        public void onClicked();
    }

    /**
     * 商品詳細のプレビューを表示するrenderer
     */
    public interface PreviewImageRenderer {
        /**
         * Callers treat a true result from loadPreviewFromCache as the image now being in the
         * view, and call requestPreviews otherwise.
         */
        boolean loadPreviewFromCache(String url, ImageView view);
        public void requestPreviews(MGOnlineContentsListItem item);
    }

    /** プレビュー画像の並び方向 */
    public enum OrientationType {
        /**
         * In addPreviewImage, RIGHT_TO_LEFT inserts new images at the front and LEFT_TO_RIGHT
         * appends them.
         */
        ORIENTATION_RIGHT_TO_LEFT,
        ORIENTATION_LEFT_TO_RIGHT;
    }

    /** プレビュー画像の開始位置 */
    public enum StartPositionType {
        /**
         * In addPreviewImage, LEFT_END keeps the selected index on insert and RIGHT_END moves it
         * up by one.
         */
        START_POSITION_RIGHT_END,
        START_POSITION_LEFT_END;
    }

    // === HANDLER ================================================================================
    public class DetailHandler extends Handler {
        /**
         * Message codes. REFRESH_STATUS (1) and ADD_PREVIEW (2) are handled in handleMessage.
         */
        public static final int BASE_WHAT = 0;
        public static final int REFRESH_STATUS = BASE_WHAT + 1;
        public static final int ADD_PREVIEW = BASE_WHAT + 2;

        /**
         * Removes queued messages with this code. The check skips the removal when none are
         * queued.
         */
        public final void removeMessagesOf(int what) {
            if (this.hasMessages(what))
                removeMessages(what);
        }

        @Override
        public void handleMessage(Message msg) {
            // detached comes from the base class. While it is set, every message is dropped,
            // REFRESH_STATUS included.
            if (detached)
                return;

            switch (msg.what) {
            case REFRESH_STATUS:
                // refreshStatus re-reads the item itself and returns after destroy.
                contentsDetail.refreshStatus();
                break;
            case ADD_PREVIEW:
                // The message object is the PreviewImg built by previewLoadedListener.
                PreviewImg image = (PreviewImg)(msg.obj);
                ContentsDetail detail = contentsDetail;
                boolean isDestroyed;
                synchronized (lock) {
                    isDestroyed = destroyed;
                }
                // 次の順番のプレビュー画像である場合のみ追加する
                boolean expected = false;
                // An image is added only if the URL for the next free slot contains its path. For
                // example, with 3 preview URLs and 1 image shown, it must match urls[1]. Once all
                // 3 are shown, count equals the length and later images are dropped, as are
                // out-of-order ones.
                if (!isDestroyed) {
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                    if (item != null) {
                        String[] urls = item.getPreviewImageUrls();
                        if (urls != null) {
                            int count = detail.previewAdapter.getCount();
                            expected = urls.length != 0 && urls.length > count && urls[count].contains(image.path);
                        }
                    }
                }
                if (expected)
                    detail.addPreviewImage(image.path, image.view);
                break;
            }
        }

        /**
         * Carries a loaded image's name and view from the renderer callback to handleMessage.
         */
        public class PreviewImg {
            public PreviewImg(String path, ImageView view) {
                this.path = path;
                this.view = view;
            }

            public final String path;
            public final ImageView view;
        }
    }

    /**
     * Set on each PreviewRenderer by setupPreview and refreshViews. For each loaded image it drops
     * the image once the view is destroyed or when the name lacks the current ID, and otherwise
     * queues ADD_PREVIEW so detailHandler adds images in order.
     */
    public final PreviewRenderer.PreviewLoadedListener previewLoadedListener = new PreviewRenderer.PreviewLoadedListener() {
        @Override
        public void onImageLoaded(String name, ImageView view) {
            synchronized (lock) {
                if (destroyed)
                    return;
                // Checked inside lock, so destroyed and contentsId are read together and
                // contentsId is not yet null after the destroyed check.
                if (!name.contains(contentsId)) {
                    return;
                }
                // UIスレッドに実行を委譲
                detailHandler.sendMessageDelayed(detailHandler.obtainMessage(DetailHandler.ADD_PREVIEW, detailHandler.new PreviewImg(name, view)), 0);
            }
        }
    };
}
