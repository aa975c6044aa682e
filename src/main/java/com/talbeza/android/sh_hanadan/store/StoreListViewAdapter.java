/*
 * Backs a store list view with a list of entries, each either an index heading row or a content
 * row whose item is looked up in MGContentsManager by content ID. getView fills a row with its
 * text, its purchase and "look inside" buttons, a download progress bar and a cover image. Covers
 * come from a LocalCoverBitmapLoader that runs its own thread and calls back through
 * coverLoaderInterface. notifyDataSetChanged is debounced through a Handler and passes on to the
 * base adapter only when a status listener is set and not busy. The adapter's monitor guards
 * contentIdList and statusListener, which the loader callbacks also read.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_hanadan.util.WeakSaveImageView;
import com.talbeza.android.sh_hanadan.widget.TextViewMultilineEllipse;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * リスト表示のアダプタクラス
 */
public class StoreListViewAdapter extends StoreListView.StoreListViewBaseAdapter {

    /** 押下されたアイテムと、そのアイテムを表す View を保持するクラス */
    public static class SavedTouchDownEvent {
        /**
         * The view that received ACTION_DOWN; ACTION_UP fires a listener only when its view is
         * this same instance.
         */
        public View view;
        public MGOnlineContentsListItem item;

        /**
         * Fields start null and are filled on the next ACTION_DOWN.
         */
        public SavedTouchDownEvent() {}
    }

    /** 値段ボタンがクリックされた時の通知先インスタンス */
    public StoreCommon.OnPriceButtonClickedListener priceButtonListener = null;
    /** リスト部分がクリックされた時の通知先インスタンス */
    public OnListSelectedListener listSelectedListener = null;
    /** 中をみるボタンがクリックされた時の通知先インスタンス */
    public StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonListener = null;
    
    /** コンテキスト */
    public final Context context;
    /** コンテンツ ID と表示位置のリスト */
    public final List<ContentIdWithIndex> contentIdList;
    /** 使用するレイアウト ID */
    public final int layoutResId;
    /** レイアウト展開用のLayoutInflater */
    public final LayoutInflater inflater;
    /** 購入コンテンツの管理 */
    public final MGPurchaseContentsManager purchaseContentsManager;
    /** アイテムの値段ボタン押下時に保存するデータ */
    public SavedTouchDownEvent priceTouchDownEvent = new SavedTouchDownEvent();
    /** アイテムの「中をみる」ボタン押下時に保存するデータ */
    public SavedTouchDownEvent lookInsideTouchDownEvent = new SavedTouchDownEvent();
    /** リスト部分押下時に保存するデータ */
    public SavedTouchDownEvent listTouchDownEvent = new SavedTouchDownEvent();
    /** リスト表示の状態変化リスナ */
    public StoreListView.ListViewStatusListener statusListener = null;
    /** 表紙画像読み込み用クラス */
    public final LocalCoverBitmapLoader coverBitmapLoader;
    /** 表紙画像のウィークリファレンスキャッシュを保持するクラス */
    public final WeakSaveImageView coverImageCache;
    /** アイテムのViewタイプ */
    public enum ViewType {
        /**
         * The ordinals (0 and 1) are the values getItemViewType returns, and getViewTypeCount
         * reports 2 from this enum.
         */
        NORMAL,
        INDEX;
    };
    public static final int INITIAL_POSITION = 0;
    
    /** リスト作成の種別 */
    public enum CreateListType {
        /** 通常 */
        NORMAL,
        SERIES,
    }
    
    /** リスト選択通知用インタフェース */
    public interface OnListSelectedListener {
        /** アイテムが押下された際に選択されたタイミングで通知される */
        public void onListSelected(MGOnlineContentsListItem item);
    }
    
    /** このリスト表示に関する詳細情報の引数用 ContentId と表示位置の Index を保持するクラス */
    public static class ContentIdWithIndex {
        /** インデックスを表すか否か */
        public final boolean isIndex;
        /** インデックスのテキスト */
        public final String indexText;
        /** サブタイトル */
        public final String subtitle;
        /** コンテンツ ID */
        public final String contentId;
        /** コンストラクタ */
        public ContentIdWithIndex(boolean isIndex, String indexText, String subtitle, String contentId) {
            // When isIndex is true, only indexText is shown; for other rows, contentId is resolved
            // through MGContentsManager.
            this.isIndex = isIndex;
            this.indexText = indexText;
            this.subtitle = subtitle;
            this.contentId = contentId;
        }
    }
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param layoutResId 使用するレイアウトリソース ID
     * @param contentIds コンテンツ ID と表示位置 Index リスト
     * @param fileManager MGFileManager
     * @param purchaseContentsManager MGPurchaseContentsManager
     */
    public StoreListViewAdapter(Context context, int layoutResId, List<ContentIdWithIndex> contentIds,
                         MGFileManager fileManager,
                         MGPurchaseContentsManager purchaseContentsManager){
        // The list is kept by reference, not copied, and setItems clears and refills it in place,
        // so the caller's list must support clear and addAll.
        this.contentIdList = contentIds;
        this.context = context;
        this.layoutResId = layoutResId;
        this.inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        this.purchaseContentsManager = purchaseContentsManager;
        // Field initializers run before the constructor body, so coverLoaderInterface is already
        // set when the loader is built here.
        this.coverBitmapLoader = new LocalCoverBitmapLoader(fileManager, coverLoaderInterface);
        // The loader thread starts at once; refresh calls startThread again after reset has
        // stopped loading.
        this.coverBitmapLoader.startThread();
        this.coverImageCache = new WeakSaveImageView();
    }
    
    /** 画像読み込み用classのインタフェース */
    public final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface coverLoaderInterface =
        new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {
        
        @Override
        public void onCoverLoaded(int pos, LocalCoverBitmapLoader.CoverLoadResult result) {
            // Every result except END_TASK asks for a redraw, which goes through the debounced
            // notifyDataSetChanged below.
            if (result != LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                notifyDataSetChanged();
            }
        }
        
        @Override
        public MGOnlineContentsListItem getContent(int pos) {
            // The loader asks for items by list position, so it gets the same lookup as the list
            // rows.
            return (MGOnlineContentsListItem)StoreListViewAdapter.this.getItem(pos);
        }
        
        @Override
        public int getCacheSize() {
            // A preloadCount of 0 means the whole list. Otherwise it is the default 10 until
            // getView sets it to three times the visible count.
            if (preloadCount == 0) {
                return getCount();
            } else {
                return preloadCount;
            }
        }
        
        @Override
        public int getCurrentPosition() {
            // Locks the adapter because setStatusListener may replace statusListener while this
            // callback runs.
            synchronized(StoreListViewAdapter.this) {
                // 表示部の中心に現在位置があるとする。
                int i;
                if (statusListener == null) {
                    i = 0;
                } else {
                    // The middle of the visible range, for example first position 20 with 8
                    // visible gives 20 + 4 = 24.
                    i = statusListener.getFirstPosition() + statusListener.getVisibleCount() / 2;
                }
                return i;
            }
        }
    };
    
    /** Adapterの表示状態リスナをセットする */
    @Override
    public void setStatusListener(StoreListView.ListViewStatusListener listener) {
        // Guarded by the same monitor as getCurrentPosition and notifyRunnable, which read the
        // listener.
        synchronized(this) {
            this.statusListener = listener;
        }
    }
    
    /** 表示するリストを差し替える */
    public void setItems(List<ContentIdWithIndex> items){
        synchronized (this) {
            // The replacement happens in place under the lock, so the loader never sees a
            // half-filled list through getCount or getItem.
            contentIdList.clear();
            contentIdList.addAll(items);
            
            // 一度ロード中を終了し、キャッシュをクリアして始め直す
            reset();
            // refresh restarts the loader thread that reset stopped and notifies the base adapter
            // directly, without the 400 ms delay.
            refresh();
        }
    }
    
    /** コンテンツの個数を返す */
    public int getCount() {
        synchronized (this) {
            return contentIdList.size();
        }
    }

    /** コンテンツアイテムを返す */
    public Object getItem(int position) {
        String contentId;
        synchronized (this) {
            // Only the content ID is read under the lock; the lookup runs outside it. A position
            // outside the list throws IndexOutOfBoundsException.
            contentId = contentIdList.get(position).contentId;
        }
        return MGContentsManager.getOnlineItem(contentId);
    }

    public long getItemId(int position) {
        // The position serves as the ID, so IDs are stable only until setItems changes the list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal returned here must stay below getViewTypeCount, so that ListView reuses only
        // views of the same type.
        return (contentIdList.get(position).isIndex)
               ? ViewType.INDEX.ordinal()
               : ViewType.NORMAL.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        // Index rows use their own layout. ListView hands back a recycled view only of the same
        // type, so convertView is already an index_text layout.
        if (getItemViewType(position) == ViewType.INDEX.ordinal()) {
            itemView = (convertView == null)
                    ? inflater.inflate(R.layout.index_text, null)
                    : convertView;
            TextView textView = (TextView) itemView.findViewById(R.id.index_text);
            textView.setText(contentIdList.get(position).indexText);
            // Disabled so the heading cannot be selected like a content row.
            itemView.setEnabled(false);
            itemView.setBackgroundColor(context.getResources().getColor(R.color.category_area_background));
            return itemView;
        } else if (convertView == null) {
            // A new content row is inflated without a parent; the preload window is updated only
            // on recycled rows, so the first screen keeps the default of 10.
            itemView = inflater.inflate(layoutResId, null);
        } else {
            // 再利用されたViewの場合、現在の表示数から先読み数を求める
            int tempColumnCount = 0;
            synchronized (this) {
                if (statusListener != null) {
                    // The lookahead is three screens, for example 7 visible rows gives 21 covers
                    // kept and loaded.
                    tempColumnCount = statusListener.getVisibleCount() * 3;
                }
            }
            // 表示数が取得できた場合
            if (tempColumnCount != 0) {
                // 先読み数の値の更新
                this.preloadCount = tempColumnCount;
                // 表紙画像ローダーの状態を更新
                coverBitmapLoader.setLoadWindow(tempColumnCount);
            }
            // A recycled row may still carry the previous item's state, so every widget below is
            // reset or rebound.
            itemView = convertView;
        }
        
        // When the item is null, the row is returned as it was inflated or recycled, and only
        // maxViewedPosition is updated.
        MGOnlineContentsListItem item = (MGOnlineContentsListItem) getItem(position);
        if (item != null) {
            boolean addListener = true;
            
            // アイテムにロックがかかっているか確認する。
            // アイテムにロックがかかっている場合にはリストタップ、購入・試し読みボタンを無効化する。
            View alpha = itemView.findViewById(R.id.store_listitem_alpha_view);
            // Layouts without the overlay view skip the lock check, so their rows always get
            // listeners.
            if (alpha != null) {
                if (StoreConfig.isLocked(item)) {
                    addListener = false;
                    // 透明のViewを表示する。
                    alpha.setVisibility(View.VISIBLE);
                    // Raised above the other children so the overlay covers the whole row of a
                    // locked item.
                    alpha.bringToFront();
                } else {
                    // 同じ Item に対する再描画の場合もあるので、透明のViewを隠す。
                    alpha.setVisibility(View.GONE);
                }

            }
            if (addListener) {
                // A new listener captures this position's item and replaces any listener from
                // earlier binding. Returning true consumes the whole gesture, so selection comes
                // only from the ACTION_UP branch.
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Recreated here because ACTION_CANCEL and ACTION_UP set the shared
                            // field to null.
                            if (listTouchDownEvent == null) {
                                listTouchDownEvent = new SavedTouchDownEvent();
                            }
                            listTouchDownEvent.item = item;
                            listTouchDownEvent.view = v;
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            // Clears the saved press only if it belongs to this view, so a cancel
                            // on one row does not drop a press saved for another.
                            if (listTouchDownEvent != null && listTouchDownEvent.view == v) {
                                listTouchDownEvent = null;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (listTouchDownEvent != null && listTouchDownEvent.view == v) {
                                // listSelectedListener must be set before a row is tapped; the
                                // item passed is the one saved at ACTION_DOWN.
                                listSelectedListener.onListSelected(listTouchDownEvent.item);
                            }
                            // Cleared on every ACTION_UP, whether or not it matched this view.
                            listTouchDownEvent = null;
                        }
                        return true;
                    }
                });
            } else {
                // Removes any listener left by the item this recycled row showed before, so a
                // locked row cannot be tapped.
                itemView.setOnTouchListener(null);
            }

            TextViewMultilineEllipse titleText =
                    (TextViewMultilineEllipse) itemView.findViewById(R.id.store_top_title);
            TextViewMultilineEllipse seriesText =
                    (TextViewMultilineEllipse) itemView.findViewById(R.id.store_top_series_title);
            TextView authorText =
                    (TextView) itemView.findViewById(R.id.store_contents_author);
            TextViewMultilineEllipse abstArtText =
                    (TextViewMultilineEllipse) itemView.findViewById(R.id.store_contents_description);
            ImageView bookCoverImage =
                    (ImageView) itemView.findViewById(R.id.BookCover);
            // Records this row's cover view under its position, so that reset can release it
            // through coverImageCache.recycle.
            coverImageCache.imageViews.put(position, bookCoverImage);
            ImageView contentTypeIconImage =
                    (ImageView) itemView.findViewById(R.id.store_top_category_icon);
            final ProgressBar progressBar =
                    (ProgressBar) itemView.findViewById(R.id.store_progree_bar);
            Button priceButton =
                    (Button) itemView.findViewById(R.id.store_price_button);
            ProgressBar progressView =
                    (ProgressBar) itemView.findViewById(R.id.store_subs_price_progressBar);
            Button lookInsideButton =
                    (Button) itemView.findViewById(R.id.store_lookinside_button);

            // 初期化する
            if (progressView != null) {
                // Hidden first; bindPurchaseButton receives this view and decides whether to show
                // it.
                progressView.setVisibility(View.GONE);
            }

            if (priceButton != null) {
                // Auto-renewable items get an observer on purchaseContentsManager. It removes
                // itself once a subscription update lists this item's contentsId.
                if (item.isAutoRenewable()) {
                    MGOnlineContentsListItem.AutoRenewable autoRenewable = StoreUtils.getAutoRenewable(item);
                    StoreUtils.bindPurchaseButton(context, priceButton, progressView,
                            item, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST,
                            autoRenewable, purchaseContentsManager, new Observer() {
                        @Override
                        public void update(Observable observable, Object data) {
                            // Notifications of any other type, or without subscription data, are
                            // ignored, and the observer stays registered.
                            if (data != null && data instanceof ObserverNotificationInfo) {
                                ObserverNotificationInfo info =
                                        (ObserverNotificationInfo) data;
                                if (info.type == ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER) {
                                    ObserverNotificationInfo.UpdateSubscriptionInfo usi =
                                            info.updateSubscriptionInfo;
                                    if (usi != null) {
                                        List<String> urls = usi.subscriptionUrls;
                                        if (urls != null) {
                                            // An update for other subscriptions returns early, so
                                            // the observer keeps waiting for one that lists this
                                            // item.
                                            if (!urls.contains(item.contentsId)) {
                                                return;
                                            }
                                            // Unregisters this observer; an update with a null URL
                                            // list leaves it registered.
                                            purchaseContentsManager.deleteObserver(this);
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Items that are not auto-renewable are bound with AutoRenewable.NONE and no
                    // observer.
                    StoreUtils.bindPurchaseButton(context, priceButton, progressView,
                            item, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST,
                            MGOnlineContentsListItem.AutoRenewable.NONE,
                            purchaseContentsManager, null);
                }

                if (addListener) {
                    // Returns false for every action, so the button still does its own press and
                    // click handling; the price callback fires from ACTION_UP only when the same
                    // button saved the press.
                    priceButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (priceTouchDownEvent == null) {
                                    priceTouchDownEvent = new SavedTouchDownEvent();
                                }
                                priceTouchDownEvent.item = item;
                                priceTouchDownEvent.view = v;
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                if (priceTouchDownEvent != null && priceTouchDownEvent.view == v) {
                                    priceTouchDownEvent = null;
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (priceTouchDownEvent != null && priceTouchDownEvent.view == v) {
                                    // priceButtonListener must be non-null by the time a price
                                    // button is released.
                                    priceButtonListener.onPriceButtonClicked(priceTouchDownEvent.item,
                                            StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                                }
                                priceTouchDownEvent = null;
                                // falseを返してclickとlongclickを有効にする。
                                return false;
                            }
                            return false;
                        }
                    });
                } else {
                    priceButton.setOnTouchListener(null);
                    // Locked items get a disabled button with no touch handling.
                    priceButton.setEnabled(false);
                }

            }

            if (lookInsideButton != null) {
                // setupActionButton configures the button for this item in the product-list screen
                // type before touch handling is attached.
                StoreUtils.setupActionButton(context, lookInsideButton, item,
                        StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);

                if (addListener) {
                    lookInsideButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (lookInsideTouchDownEvent == null) {
                                    lookInsideTouchDownEvent = new SavedTouchDownEvent();
                                }
                                lookInsideTouchDownEvent.item = item;
                                lookInsideTouchDownEvent.view = v;
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                if (lookInsideTouchDownEvent != null && lookInsideTouchDownEvent.view == v) {
                                    lookInsideTouchDownEvent = null;
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Unlike the price handler, the saved press is cleared on
                                // ACTION_UP only when it matched this button.
                                if (lookInsideTouchDownEvent != null && lookInsideTouchDownEvent.view == v) {
                                    lookInsideButtonListener.onLookInsideButtonClicked(lookInsideTouchDownEvent.item,
                                            StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                                    lookInsideTouchDownEvent = null;
                                }
                            }
                            return false;
                        }
                    });
                } else {
                    lookInsideButton.setOnTouchListener(null);
                    // The same lock rule as the price button: no listener and disabled.
                    lookInsideButton.setEnabled(false);
                }
            }

            if (titleText != null) {
                titleText.setText(item.getTitle());
            }
            if (seriesText != null) {
                // The item is looked up again by its contentsId. Its thumbnail key is shown when
                // present, and the title otherwise.
                MGOnlineContentsListItem s = MGContentsManager.getOnlineItem(item.contentsId);
                String st;
                if (s == null) {
                    st = null;
                } else {
                    st = s.getThumbnailKey();
                }
                seriesText.setText(st == null ? item.getTitle() : st);
            }
            if (authorText != null) {
                // The author field shows the item's sort subtitle.
                authorText.setText(item.getSortSubtitle());
            }
            if (abstArtText != null) {
                abstArtText.setText(item.getLeadingTitle());
            }
            if (progressBar != null) {
                // The matcher ignores its target argument and checks the captured item. The bar
                // shows for the six downloading, queued or notify-waiting statuses.
                if (item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                    @Override
                    public boolean matches(MGOnlineContentsListItem target) {
                        ContentsListStatus.ContentsStatus status = item.getStatus();
                        return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                                || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                                || status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                                || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                                || status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                                || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
                    }
                })) {
                    // The progress is set before the bar is made visible, so it does not first
                    // draw with the value left by a recycled row.
                    progressBar.setProgress(item.getProgress());
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
            if (contentTypeIconImage != null) {
                StoreUtils.setDetailIcon(contentTypeIconImage, item);
            }

            if (bookCoverImage != null) {
                // When the bitmap is missing, a load is requested and a placeholder is shown. A
                // later onCoverLoaded triggers a debounced redraw, and the next getView finds the
                // bitmap.
                Bitmap bitmap = coverBitmapLoader.getBitmap(position);
                if (bitmap == null) {
                    // 指定した表紙がまだロードされていないのでロード要求する
                    coverBitmapLoader.requestLoad(position);
                    // 未ロード状態
                    bitmap = CoverUtils.getLoadingCover(context);
                    bookCoverImage.setImageBitmap(bitmap);
                } else {
                    bookCoverImage.setImageBitmap(bitmap);
                }
            }
        }

        // 表示した最大の position を保持
        if (maxViewedPosition < position) {
                // Tracks the highest position bound since the last reset, which sets it back to 0.
                maxViewedPosition = position;
        }
        
        return itemView;
    }

    
    /**
     * キャッシュにある表紙データをすべてメモリから解放する。
     */
    @Override
    public void reset() {
        // Releases the cached covers and stops the loader without restarting it; refresh must
        // follow for loading to resume.
        coverImageCache.recycle();
        coverBitmapLoader.stopLoading();
        maxViewedPosition = 0;
    }
    
    /**
     * 表示初期化をする
     */
    @Override
    public void refresh() {
        // Restarts loading and calls the base notify directly, skipping the debounce below.
        coverBitmapLoader.startThread();
        super.notifyDataSetChanged();
    }

    public int getViewTypeCount() {
        // Returns 2, one type for each ViewType constant.
        return ViewType.values().length;
    }

    /** 現在のListViewで表示されている最大のposition */
    public volatile int maxViewedPosition = 0;

    /** 表紙画像の先読み数 */
    public volatile int preloadCount = 10;

    @Override
    public synchronized void notifyDataSetChanged() {
        // Each call cancels the pending run and schedules a new one, so a burst of cover loads
        // less than 400 ms apart ends in a single redraw 400 ms after the last.
        handler.removeCallbacks(notifyRunnable);
        handler.postDelayed(notifyRunnable, 400);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so
     * notifyRunnable runs there.
     */
    public final Handler handler = new Handler();
    public final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (StoreListViewAdapter.this) {
                // When no listener is set or the list is busy, the redraw is dropped, not
                // rescheduled; it happens only after a later notifyDataSetChanged or refresh.
                if (statusListener == null || statusListener.isBusy()) {
                    // 通知を繰り延べる
                    return;
                }
            }
            // Handler 経由で遅延して呼び出される
            runDeferredNotify(StoreListViewAdapter.this); // 通知を実行する
        }
    };

    /**
     * Static entry point that reaches the private base-class notify from the anonymous Runnable.
     */
    public static void runDeferredNotify(StoreListViewAdapter adp) {
        adp.notifySuperDataSetChanged();
    }

    private void notifySuperDataSetChanged() {
        // Calls the base class's notify, bypassing the debounced override above.
        super.notifyDataSetChanged();
    }

}
