/*
 * Backs a store product list: it holds the rows of online contents items, draws each row from the
 * content manager's cached copy when there is one, and wires the row, the price button and the
 * look-inside button to the listeners set on the public fields. When a clicked item is neither
 * cached nor of the "OnlineContentsListItem" type, the row's buttons are disabled and its id goes
 * into pendingContentIds while the purchase contents manager fetches it. The fetch callback
 * removes the id, refreshes the list, and either hands the item on or shows an error dialog. Once
 * released is true, AdapterHandler and the callbacks return without touching the list.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;
import com.talbeza.android.sh_hanadan.store.view.StoreProductListItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ContentsListAdapter extends BaseAdapter {
    /**
     * Row data in display order; the position passed to getView is an index into this list.
     */
    public final List<MGOnlineContentsListItem> items = new ArrayList<>();
    public final Context context;
    public final LayoutInflater inflater;
    public StoreCommon.OnPriceButtonClickedListener priceButtonListener = null;
    public StoreListViewAdapter.OnListSelectedListener selectedListener = null;
    public StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonListener = null;
    /**
     * Handed to each row's cover image view in getView before its cover is loaded.
     */
    public CoverImageView.ListViewScrollListener scrollListener = null;
    public final MGPurchaseContentsManager contentsManager;
    /**
     * Ids with a requestContents fetch in flight; getView draws rows whose id is here with both
     * buttons disabled and no button listeners.
     */
    public final ArrayList<String> pendingContentIds = new ArrayList<>();
    /**
     * Checked by AdapterHandler and by the fetch callbacks; while it is true they return early and
     * leave the views alone.
     */
    public boolean released = false;
    /**
     * The last error dialog opened by showDialog, kept so the next call can dismiss it first.
     */
    public AlertDialog dialog = null;
    public AdapterHandler handler = new AdapterHandler();

    /**
     * Runs list refreshes on the handler's thread: message 1 calls notifyDataSetChanged and any
     * other what-value is only logged.
     */
    public class AdapterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (released) return;
            switch (msg.what) {
                case 1: {
                    ContentsListAdapter.this.notifyDataSetChanged();
                    break;
                }
                default: {
                    Log.e("PUBLIS", "ContentsListAdapter:AdapterHandler#handleMessage() invalid message : " + msg.what);
                    break;
                }
            }
        }
    }

    /**
     * errorCode 0 with a non-null item is treated as success by the getView callbacks; any other
     * case shows an error dialog.
     */
    public interface onReceivedContentListener {
        void onContentReceived(int errorCode, MGOnlineContentsListItem contentsItem);
    }

    public ContentsListAdapter(Context context, MGPurchaseContentsManager contentsManager) {
        this.context = context;
        // The inflater is fetched once here and reused for every row that getView inflates.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentsManager = contentsManager;
    }

    public void appendItems(List<MGLightContentsListItem> words) {
        items.addAll(words);
        notifyDataSetChanged();
    }

    public MGOnlineContentsListItem getContentsItem(int position) {
        // Returns null instead of throwing when the position is out of range, so getView and
        // getItem can pass any position.
        if (position < 0 || position >= getCount()) return null;
        return items.get(position);
    }

    public MGOnlineContentsListItem replaceItem(int position, MGOnlineContentsListItem item) {
        if (position < 0 || position >= items.size()) return null;
        MGOnlineContentsListItem oldItem = items.get(position);
        // Replaces only when the slot still holds the same contentsId, so a delayed callback
        // holding a stale position cannot overwrite a different item; it returns the old item on
        // success and null otherwise.
        if (oldItem == null || !oldItem.contentsId.equals(item.contentsId)) return null;
        return items.set(position, item);
    }
  
    public final void disableButtons(Context context, Button purchasePriceButton, Button lookInsideButton) {
        purchasePriceButton.setOnClickListener(null);
        // mutate() gives this button its own drawable state, so the alpha of 100 (out of 255) dims
        // only this view and not other views sharing the drawable.
        purchasePriceButton.getBackground().mutate().setAlpha(100);
        purchasePriceButton.setEnabled(false);
        lookInsideButton.setOnClickListener(null);
        lookInsideButton.setBackgroundResource(R.drawable.ibbutton_preview);
        lookInsideButton.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
        lookInsideButton.getBackground().mutate().setAlpha(100);
        lookInsideButton.setEnabled(false);            
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getContentsItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id is only stable while the list order does not change.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view is reused only when it is a product row; any other view, such as a
        // search index header, is replaced by a fresh inflation.
        if (convertView != null && convertView.getId() == R.id.store_list_item) {
            view = convertView;
        } else {                
            view = inflater.inflate(R.layout.store_product_list_item, null);
        }
      
        MGOnlineContentsListItem item = getContentsItem(position);
        if (item == null) return view;

        boolean isClickable = true;
        // A SearchIndexContentsItem with selected set is drawn as a disabled header showing
        // contentsId2 instead of a product row.
        boolean isSearchString = ((item instanceof SearchIndexContentsItem)
            && ((SearchIndexContentsItem) item).selected);
        if (isSearchString) {
            View searchStringLayout;
            // The id check stops a recycled product row from being filled in as a header.
            if (view.getId() == R.id.search_index_text) {
                searchStringLayout = view;
            } else {
                searchStringLayout =
                    inflater.inflate(R.layout.search_index_text, null);
            }
            SearchIndexContentsItem search = (SearchIndexContentsItem) item;
            TextView searchIndexText = (TextView) searchStringLayout.findViewById(
                R.id.search_index_text);
            searchIndexText.setText(search.contentsId2);
            searchStringLayout.setEnabled(false);
            searchStringLayout.setBackgroundColor(context.getResources().getColor(
                R.color.search_category_area_background));
            return searchStringLayout;
        }      

        // アプリ中でキャッシュがあれば使う
        // ここのgetOnlineItem()はMGContentsManagerのキャッシュ
        MGOnlineContentsListItem onlineItem =
            MGContentsManager.getOnlineItem(item.contentsId);
        // Writes the cached item back into items, so later calls for this position start from the
        // fresher copy.
        if (onlineItem != null) {
            item = onlineItem;
            replaceItem(position, item);
        }

        // The cast assumes the store_product_list_item layout's root is a
        // StoreProductListItemView.
        final StoreProductListItemView layout = (StoreProductListItemView) view;
        layout.coverImage.setListViewScrollListener(scrollListener);
        layout.coverImage.contentsItem = item;
        layout.coverImage.loadCover();

        // Statuses in which the download progress bar is shown
        if (item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean matches(MGOnlineContentsListItem checkItem) {
                    // The progress bar is shown for six status ordinals, 3, 6, 9, 10, 11 and 12,
                    // and hidden for every other ordinal.
                    switch (checkItem.getStatus().ordinal()) {
                    case 3:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        return true;
                    default:
                        return false;
                    }
                }
            })) {
          layout.downloadProgressBar.setVisibility(View.VISIBLE);
          layout.downloadProgressBar.setProgress(item.getProgress());
        } else {
          layout.downloadProgressBar.setVisibility(View.GONE);
        }
        StoreUtils.setDetailIcon(layout.categoryIcon,
                                 item);
        layout.title.setText(item.getTitle());
        layout.author.setText(item.getSortSubtitle());

        // The subscription price spinner starts hidden on every bind; bindPurchaseButton is handed
        // the spinner and may change that.
        layout.subsPriceProgressBar.setVisibility(View.GONE);

        MGOnlineContentsListItem.AutoRenewable autoRenewable = null;
        Observer observer = null;
        // Only auto-renewable items get an observer; for others autoRenewable and observer stay
        // null when passed to bindPurchaseButton.
        if (item.isAutoRenewable()) {
            autoRenewable = StoreUtils.getAutoRenewable(item);
            final MGOnlineContentsListItem boundItem = item;
            observer = new Observer() {
                    @Override
                    public void update(Observable object, Object bundle) {
                        if (bundle == null || !(bundle instanceof ObserverNotificationInfo)) {
                            return;
                        }
                        ObserverNotificationInfo info = (ObserverNotificationInfo) bundle;
                        if (info.type == ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER) {
                            if (info.updateSubscriptionInfo == null) return;
                            List<String> urls = info.updateSubscriptionInfo.subscriptionUrls;
                            if (urls == null) return;
                            // Ignores subscription updates whose url list does not contain this
                            // row's contentsId.
                            if (!urls.contains(boundItem.contentsId)) return;
                            // The observer removes itself after the first matching update, so each
                            // bind refreshes the list at most once.
                            contentsManager.deleteObserver(this);
                            if (!released && StoreUtils.getSubscriptionItem(boundItem.contentsId) != null) {
                                // Removing queued refreshes before posting leaves at most one
                                // pending message 1, so a burst of updates gives a single
                                // notifyDataSetChanged.
                                handler.removeMessages(1);
                                handler.sendEmptyMessageDelayed(1, 0);
                            }
                        }
                    }
                };
        }

        StoreUtils.bindPurchaseButton(context, layout.priceButton,
                           layout.subsPriceProgressBar, item,
                           StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST, autoRenewable,
                           this.contentsManager, observer);
        Button priceButton = (layout.priceButton);
        // The text size depends on the label length set by bindPurchaseButton: a three-character
        // label gets 14sp, and a four-character or longer label gets 10sp.
        if (priceButton.getText().length() < 4) {
            priceButton.setTextSize(14f);
        } else {
            priceButton.setTextSize(10f);
        }

        StoreUtils.setupActionButton(context, layout.lookInsideButton, item,
                          StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);

        View alphaView = layout.storeListItemAlphaView;
        if (alphaView != null) {
            // A locked item gets the overlay brought to the front and is marked not clickable;
            // when the layout has no overlay view, the item stays clickable.
            if (StoreConfig.isLocked(item)) {
                alphaView.setVisibility(View.VISIBLE);
                alphaView.bringToFront();
                isClickable = false;
            } else {
                alphaView.setVisibility(View.GONE);
            }
        }

        if (!isClickable) {
            // ロックのかかったコンテンツ
            layout.setOnClickListener(null);
            // Clearing these listeners here also drops any listener that bindPurchaseButton or
            // setupActionButton may have set earlier in this bind.
            layout.priceButton.setOnClickListener(null);
            layout.lookInsideButton.setOnClickListener(null);
        } else {
            final MGOnlineContentsListItem boundItem = item;
            // The row click passes the cached item when there is one; otherwise it caches an
            // "OnlineContentsListItem"-type item that is not yet cached, and passes the bound item
            // either way.
            layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedListener == null) {
                            return;
                        }
                        // ここのgetOnlineItem()はMGContentsManagerのキャッシュ
                        MGOnlineContentsListItem onlineItem =
                            MGContentsManager.getOnlineItem(boundItem.contentsId);
                        if (onlineItem != null) {
                            selectedListener.onListSelected(onlineItem);
                        } else {
                            if (boundItem.getContentsType().equals("OnlineContentsListItem")) {
                                // キャッシュを更新
                                if (MGContentsManager.getCachedOnlineItem(boundItem.contentsId) == null) {
                                    MGContentsManager.cacheItemById(boundItem);
                                }
                            }
                            selectedListener.onListSelected(boundItem);
                        }
                    }
                });

            // While a fetch for this id is in flight, the row stays tappable but both buttons are
            // disabled and get no listeners; the callback's notifyDataSetChanged redraws the row
            // without its id here.
            if (pendingContentIds.contains(item.contentsId)) {
                disableButtons(context, layout.priceButton, layout.lookInsideButton);
                return layout;
            }

            layout.priceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View priceButton) {
                        if (priceButtonListener == null) return;

                        // The lookup order is: a findOnlineItem hit with true is passed on as is;
                        // a hit with false is first put into the cache by loadContentsIfNeeded; an
                        // "OnlineContentsListItem"-type bound item is used directly; anything else
                        // is fetched.
                        MGOnlineContentsListItem onlineItem = MGContentsManager.findOnlineItem(boundItem.contentsId, true);
                        if (onlineItem != null) {
                            priceButtonListener.onPriceButtonClicked(onlineItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                            return;
                        }
                        onlineItem = MGContentsManager.findOnlineItem(boundItem.contentsId, false);
                        if (onlineItem != null) {
                            loadContentsIfNeeded(ContentsListAdapter.this, onlineItem);
                            priceButtonListener.onPriceButtonClicked(onlineItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                            return;
                        }

                        if (boundItem.getContentsType().equals("OnlineContentsListItem")) {
                            loadContentsIfNeeded(ContentsListAdapter.this, boundItem);
                            priceButtonListener.onPriceButtonClicked(boundItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                            return;
                        }

                        // Buttons are disabled before the request so a second tap cannot start
                        // another fetch for the same row.
                        disableButtons(context, layout.priceButton, layout.lookInsideButton);
                        requestContents(ContentsListAdapter.this, boundItem.contentsId, new onReceivedContentListener() {
                                @Override
                                public void onContentReceived(int errorCode, MGOnlineContentsListItem contentsItem) {
                                    if (released) return;
                                    // The refresh runs on success and on failure, redrawing the
                                    // row now that its id has left pendingContentIds.
                                    notifyDataSetChanged();
                                    if (errorCode == 0 && contentsItem != null) {
                                        // Uses the position captured when the row was bound;
                                        // replaceItem skips the write when that slot now holds a
                                        // different contentsId.
                                        replaceItem(position, contentsItem);
                                        if (priceButtonListener == null) return;
                                        loadContentsIfNeeded(ContentsListAdapter.this, contentsItem);
                                        priceButtonListener.onPriceButtonClicked(contentsItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                                    } else {
                                        int code = errorCode;
                                        // A success code with a null item still opens the error
                                        // dialog, with -1 as its code.
                                        if (code == 0)
                                            code = -1;
                                        showDialog(ContentsListAdapter.this, code);
                                    }
                                }
                            });
                    }
                });

            layout.lookInsideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View previewButton) {
                    if (lookInsideButtonListener == null) return;

                    // Follows the same lookup and fetch order as the price button, but reports to
                    // lookInsideButtonListener.
                    MGOnlineContentsListItem onlineItem = MGContentsManager.findOnlineItem(boundItem.contentsId, true);
                    if (onlineItem != null) {
                        lookInsideButtonListener.onLookInsideButtonClicked(onlineItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                        return;
                    }
                    onlineItem = MGContentsManager.findOnlineItem(boundItem.contentsId, false);
                    if (onlineItem != null) {
                        loadContentsIfNeeded(ContentsListAdapter.this, onlineItem);
                        lookInsideButtonListener.onLookInsideButtonClicked(onlineItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                        return;
                    }

                    if (boundItem.getContentsType().equals("OnlineContentsListItem")) {
                        loadContentsIfNeeded(ContentsListAdapter.this, boundItem);
                        lookInsideButtonListener.onLookInsideButtonClicked(boundItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                        return;
                    }
                    
                    disableButtons(context, layout.priceButton, layout.lookInsideButton);
                    requestContents(ContentsListAdapter.this, boundItem.contentsId, new onReceivedContentListener() {
                            @Override
                            public void onContentReceived(int errorCode, MGOnlineContentsListItem contentsItem) {
                                if (released) return;
                                notifyDataSetChanged();
                                if (errorCode == 0 && contentsItem != null) {
                                    replaceItem(position, contentsItem);
                                    if (lookInsideButtonListener == null) return;
                                    loadContentsIfNeeded(ContentsListAdapter.this, contentsItem);
                                    lookInsideButtonListener.onLookInsideButtonClicked(contentsItem, StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST);
                                } else {
                                    int code = errorCode;
                                    if (code == 0)
                                        code = -1;
                                    showDialog(ContentsListAdapter.this, code);
                                }
                            }
                        });
                }
            });
        }
        return layout;
    }

    /**
     * Dismisses the previous dialog if it is still showing, so this adapter has at most one error
     * dialog on screen.
     */
    public static void showDialog(ContentsListAdapter adapter, int errorCode) {
        if (adapter.dialog != null && adapter.dialog.isShowing()) {
            adapter.dialog.dismiss();
        }
        adapter.dialog = MGDialogManager.showDownloadErrorDialog(adapter.context, errorCode, null);
    }

    public static void loadContentsIfNeeded(ContentsListAdapter self, MGOnlineContentsListItem item) {
        // Items whose button status is READ go into the cache through cacheItemById when not
        // cached yet; every other item is looked up directly in itemCache and stored with
        // putCachedItem when absent.
        if (item.getDownloadButtonStatus() == ContentsListStatus.ButtonStatus.READ) {
            if (MGContentsManager.getCachedOnlineItem(item.contentsId) == null) {
                MGContentsManager.cacheItemById(item);
            }
        } else {
            // Look the item up in the cache under its read lock
            String contentsId = item.contentsId;
            ReentrantReadWriteLock.ReadLock readLock = MGContentsManager.globalReadLock;
            // The map is read under globalReadLock. The unlock sits in finally so a failing
            // lookup cannot leave the lock held.
            readLock.lock();
            MGOnlineContentsListItem cachedItem;
            try {
                cachedItem = MGContentsManager.itemCache.get(contentsId);
            } finally {
                readLock.unlock();
            }
            // An item that is already cached is left as it is, so the cached copy is not replaced
            // by this one.
            if (cachedItem == null) {
                MGContentsManager.putCachedItem(item.contentsId, item);
            }
        }
    }

    /**
     * Starts a fetch of one item by contents id and reports to listener. If the connection manager
     * is busy, it reports -12 at once, and the id is never added to pendingContentIds.
     */
    public static void requestContents(final ContentsListAdapter self, final String targetContentsId, final onReceivedContentListener listener) {
        if (MGConnectionManager.isBusy()) {
            listener.onContentReceived(-12, null);
            return;
        }

        // The id is recorded before the request starts, so any getView that runs during the fetch
        // draws this row with disabled buttons.
        self.pendingContentIds.add(targetContentsId);
        MGTaskManager.GetContentsListConnectionListener contentListener = new MGTaskManager.GetContentsListConnectionListener() {
            @Override
            public void onContentsListReceived(int errorCode, String contentsId) {
                // ArrayList.remove(Object) removes one occurrence, so each completed request
                // clears exactly one entry for its id.
                self.pendingContentIds.remove(targetContentsId);
                if (listener == null) return;
                // The item is read back from the content manager's cache rather than taken from
                // the callback, so a failed fetch usually passes null along with its error code.
                MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(targetContentsId);
                listener.onContentReceived(errorCode, onlineItem);
            }
        };

        // The false argument is passed straight to requestContentsListByCid; the result arrives
        // only through contentListener.
        self.contentsManager.requestContentsListByCid(targetContentsId, contentListener, false);
    }
}
