/*
 * Shows a screen with a coin purchase history tab and a purchased contents tab, and keeps each
 * purchased item's download button in step with contents status and download notifications. The
 * constructors build the layout. attachManagers must then be called to register for contents
 * notices and fill the list through contentsListRunner and updateList, which builds a new
 * PurchaseHistoryAdapter each time. Notifications from other threads go through postItemState and
 * become Handler messages whose what is a ContentLvItemState ordinal. handleMessage applies them
 * through setListItemState, which also records each item's state in the static itemStates map to
 * decide when the download observer can be dropped. Coin history is loaded 50 entries at a time
 * through ProgressListView's requestAddItem, tracked by coinHistoryAddStatus and
 * lastCoinHistoryId, while onDetachedFromWindow clears references under stateLock and the
 * observers test isViewDetached under the same lock.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.coin.CoinInfoView;
import com.talbeza.android.sh_hanadan.common.CoinHistory;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadedContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.store.ContentsDetailView;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.ContentsDeleteTaskBase;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;
import com.talbeza.android.util.AnimationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 購入済みコンテンツリスト画面のView
 */
public class PurchaseHistoryView extends FrameLayout implements AdapterView.OnItemClickListener, ProgressListView.AddListItemListener{
    /**
     * Last state applied to each row, keyed by contentsId and written by setListItemState. It is
     * static, so every instance in the process shares it, and onDetachedFromWindow clears it. Its
     * size is compared with the adapter count to decide whether every row has reached a terminal
     * state.
     */
    public final static HashMap<String, ContentLvItemState> itemStates = new HashMap<String, ContentLvItemState>();

    /**
     * Set only by switchTab; updateTitleBar shows the edit or delete button only while this is
     * PURCHASE_HISTORY_TAB, and initViews leaves the coin tab selected.
     */
    public PurchaseHistoryViewTab    currentTab = PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB;
    public ProgressListView coinListView = null;
    public PurchaseCoinHistoryAdapter coinHistoryAdapter = null;
    /**
     * Shown while the contents list is still being fetched (attachManagers) or after a list notice
     * with an error, and hidden once a list from the network has been applied.
     */
    public CustomProgressBarLayout titleProgressLayout = null;
    public ListView listView = null;
    public TextView errorText = null;
    public CustomProgressBarLayout coinTitleProgressLayout = null;


    /**
     * These managers are null until attachManagers assigns them. onDetachedFromWindow nulls the
     * purchase, download, database and file managers again, so nothing may use them after detach.
     */
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGDownloadServiceManager downloadServiceManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    /**
     * Also serves as the attached flag: it is non-null from initViews until onDetachedFromWindow
     * nulls it, and isViewDetached tests exactly this field.
     */
    public View rootView = null;
    public final Object stateLock = new Object(); // onDetachedFromWindow との排他に使うロックオブジェクト
    /**
     * onItemClick writes the clicked contentsId into text2 of this object before building a detail
     * view, so it must be assigned before any list row can be clicked, and the same object is
     * reused for every detail view.
     */
    public StoreViewBuilder.BuildViewInfo buildViewInfo = null;

    // モード状態
    public PurchaseHistoryViewMode mode = PurchaseHistoryViewMode.VIEW_MODE_NORMAL;

    // タイトルバー内View
    public TextView titleText = null;
    public Button editButton = null;
    public Button deleteButton = null;

    public TextView coinHistoryText = null;
    public TextView historyText = null;

    /** ボタンのテキストサイズ */
    public int finishDownloadTextSize = 0;
    public int downloadTextSize = 0;
    public int downloadingTextSize = 0;

    /**
     * Paging cursor for getCoinHistories: null asks for the first page, and after each successful
     * page it holds the id of the last entry in coinHistoryAdapter.
     */
    public Integer lastCoinHistoryId = null;
    /**
     * Drives both hasMoreItems and updateCoinViews. initViews switches it to
     * FAILD_OFFLINE_FROM_THE_BEGINNING when the device is offline at start, and requestAddItem
     * updates it after every response.
     */
    public CoinHistoryAddStatus coinHistoryAddStatus = CoinHistoryAddStatus.CAN_BE_ADDED;
    public TextView coinErrorText;
    public TextView coinOfflineErrorText;
    /**
     * Replaced by updateList every time a contents list is applied, so it is null before the first
     * list and after detach. Its monitor also guards its items list between handleMessage and
     * setListItemState.
     */
    public PurchaseHistoryAdapter listAdapter;
    public View subscriptionTabContent;
    public View subscriptionTab;
    public View purchaseTabContent;
    public View coinTabContent;
    public View purchaseLineTabSelected;
    public View subscriptionLineTabSelected;
    public View coinLineTabSelected;

    public View coinTab;
    public View purchaseTab;
    public Runnable pendingCleanupRunnable = new Runnable() { public void run() {
        if (PurchaseHistoryView.this != null) {
        }
    } };

    /**
     * ダウンロードボタン押下時の処理
     */
    public final View.OnClickListener downloadClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // The enabled flag is the guard against repeated taps: the button is disabled at once,
            // and only the dialog path below enables it again, in onResult.
            Button downloadButton = (Button) view;
            if( !downloadButton.isEnabled())
                return;
            downloadButton.setEnabled(false);

            // onGetView stores the row's HistoryItem as this button's tag, so the tag always names
            // the item the button belongs to.
            final PurchaseHistoryAdapter.HistoryItem item = (PurchaseHistoryAdapter.HistoryItem)view.getTag();
            final MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(item.contentsId);
            if( contentsItem == null){
                Log.w("PUBLIS", "PurchaseHistoryView :item is null");
                return;
            }
            // Starts the download through StoreUtils.handlePriceButton with a DownloadPlan built
            // from the item's comic/magazine, free subscription and progressive download flags. On
            // success it posts a FINISH_DOWNLOAD state for the item, which keeps the button
            // disabled with the completed label.
            final Runnable doDownloadProcess = new Runnable(){
                @Override
                public void run() {
                    if(StoreUtils.handlePriceButton(getContext(), contentsItem, purchaseContentsManager ,
                            databaseManager, syncManager, connectionListener,
                            new DownloadPlan(contentsItem.isComicOrMagazine(), contentsItem.isFreeSubscription(), MGContentsManager.isProgressiveDownloadContents(contentsItem.contentsId), false),
                            false, false, fileManager,null, true, true, null,
                            MGPurchaseContentsManager.PurchaseProcess.NORMAL)) {
                        // ダウンロードを開始した場合はUIを更新する
                        messageHandler.sendMessage(messageHandler.obtainMessage(ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD.ordinal(), item));
                    }
                }
            };
            // アップデート警告の確認が済んでいない場合は、ダウンロード前に警告ダイアログを表示する
            ContentLvItemState state = resolveItemState(PurchaseHistoryView.this, contentsItem);
            // The warning appears only while the preference key is absent and the row is in the
            // FIND_UPDATE state. Accepting stores "true" under the key, so later updates download
            // without asking, while cancelling leaves it unset and the question comes back next
            // time.
            if (databaseManager.getPreferences().getString("CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED", null) == null && state == ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE) {
                // 「コンテンツアップデート警告メッセージ」ダイアログの表示
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MGDialogManager.showTwinBtnAlertDialogFull(getContext(), getResources().getString(R.string.contents_update_waring), getResources().getString(R.string.reader_ok), getResources().getString(R.string.reader_cancel), true, true,
                                new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {

                                    @Override
                                    public void onResult(boolean okAccepted) {
                                        ((Button) view).setEnabled(true);

                                        // The button was enabled above in both cases, so after a
                                        // refusal the user can tap it again.
                                        if (! okAccepted) {
                                            return;
                                        }

                                        // ダイアログにて“OK”処理
                                        databaseManager.savePreferenceString("CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED", "true");

                                        // コンテンツのダウンロードを開始
                                        messageHandler.post(doDownloadProcess);
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Closing the dialog any other way counts as a refusal,
                                        // which enables the button again without saving the
                                        // preference.
                                        onResult(false);
                                    }
                                });
                    }
                });
            } else {
                // コンテンツのダウンロードを開始
                messageHandler.post(doDownloadProcess);
            }
        }
    };

    /** 削除モードへの移行処理 */
    public final View.OnClickListener deleteModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The second argument reaches listAdapter.update unchanged: it is false when entering
            // delete mode here and true when the cancel button leaves it.
            setMode(PurchaseHistoryViewMode.VIEW_MODE_DELETE, false);
        }
    };

    /** 削除モードのキャンセル処理 */
    public final View.OnClickListener cancelDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setMode(PurchaseHistoryViewMode.VIEW_MODE_NORMAL, true);
        }
    };

    /**
     * チェックボックスのチェック処理
     */
    public final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles one row's selection. The contents id is taken from the tapped check image,
            // and the image is swapped to match, so the drawable and selectedContentIds always
            // change together.
            PurchaseHistoryAdapter adapter = listAdapter;
            ImageView img = (ImageView)v; //imageのみ割り当て

            // クリックした位置のコンテンツIDを取得
            String contentsId = adapter.getContentsIdFromView(img);
            String selectedBook = adapter.getContentsIdFromView(img);
            // selectedContentIds belongs to the adapter. updateList copies it into each new
            // adapter, so a selection survives a list rebuild.
            if (adapter.selectedContentIds.contains(selectedBook)) {
                // すでに選択状態ならば選択状態を解除
                img.setImageResource(R.drawable.option_shelf_chk);
                adapter.selectedContentIds.remove(contentsId);
            } else {
                // 選択状態でなければ選択状態を追加
                img.setImageResource(R.drawable.ic_check);
                adapter.selectedContentIds.add(contentsId);
            }
        }
    };

    /** コンテンツリストを取得後に呼ばれるListener */
    public final MGContentsManager.ContentsListOperationRunner contentsListRunner = new MGContentsManager.ContentsListOperationRunner() {
        @Override
        public int run(List<MGOnlineContentsListItem> allContents) {
            // Keeps every item except those whose shuhoMagazinePurchase flag is set, in the order
            // the manager supplies them. It runs through runWithReadLock, so the manager's list is
            // read under its read lock.
            List<MGOnlineContentsListItem> purchasedContentsItems = new ArrayList<MGOnlineContentsListItem>();
            for (MGOnlineContentsListItem item : allContents) {
                if (! item.shuhoMagazinePurchase) {
                    purchasedContentsItems.add(item);
                }
            }

            // Rebuilds the adapter from the filtered list. This is the only path in this class
            // that creates listAdapter, so the row handlers only work once the runner has run.
            updateList(purchasedContentsItems);
            return 0;
        }
    };

    /**
     * コンテンツ状態変更通知とコンテンツリスト受信通知の処理
     */
    public final Observer contentsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {

            // Every notice from purchaseContentsManager is cast to ObserverNotificationInfo, and
            // its type field selects between status changes and list arrivals.
            final ObserverNotificationInfo updateNotice = (ObserverNotificationInfo)o;
            PurchaseHistoryAdapter currentTopListAdapter = null;
            MGContentsManager currentContentsListManager = null;
            FrameLayout contentListTitleProgressLayout = null;

            // The references are copied under stateLock, so that a detach happening right after
            // this block cannot null them while they are in use below.
            synchronized (stateLock) {
                if (isViewDetached(PurchaseHistoryView.this)) {
                    // onDetachedFromWindow() の呼び出し後に到着した通知は無視する。
                    return;
                }
                currentContentsListManager = purchaseContentsManager;
                currentTopListAdapter = listAdapter;
                contentListTitleProgressLayout = titleProgressLayout;
            }

            //タイトルバー部分のプログレスバーの表示管理
            final ObserverNotificationInfo.ObserverType contentType = updateNotice.type;
            // A status change takes one of three paths. A listed item not downloading and not
            // PURCHASED_AND_NODOWNLOADED gets its state re-resolved, an item missing from the list
            // may be added, and a listed PURCHASED_AND_NODOWNLOADED item gets its state
            // re-resolved. A listed item in CONTENTS_DOWNLOADING takes none of them, because
            // downloadObserver handles its progress.
            if(contentType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER){
                if (currentTopListAdapter == null) {
                    Log.w("PUBLIS", "PurchaseHistoryView :mListAdapter is null");
                    return;
                }

                final String contentsId = updateNotice.contentsStatusInfo.contentsId;
                final PurchaseHistoryAdapter.HistoryItem item = currentTopListAdapter.findHistoryItem(contentsId);
                MGOnlineContentsListItem contentsItem = null;
                if ( item != null ) {
                    contentsItem = MGContentsManager.getOnlineItem(item.contentsId);
                }
                final ContentsListStatus.ContentsStatus status = updateNotice.contentsStatusInfo.status;
                // For example a row whose status becomes PURCHASED_AND_DOWNLOADED comes here and
                // gets FINISH_DOWNLOAD or FIND_UPDATE from resolveItemState.
                if(status != ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING &&
                        status != ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED && contentsItem != null) {
                    ContentLvItemState state = resolveItemState(PurchaseHistoryView.this, contentsItem);
                    // An item that drops back to NOPURCHASED_NODOWNLOADED is removed when it is
                    // either not flagged as purchased or has no last date. A row still purchased
                    // and dated only gets its state re-resolved.
                    if(updateNotice.contentsStatusInfo.status == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED &&
                            (contentsItem.isPurchasedFlag() == false || contentsItem.getLastDate() == null) ){
                        state = ContentLvItemState.CONTENT_LVITEM_REMOVE_ITEM;
                    }
                    postItemState(PurchaseHistoryView.this, item, state);
                } else if (contentsItem == null) {
                    // リストにないコンテンツが所有状態になった場合はリストへ追加する
                    MGOnlineContentsListItem newContentsItem = MGContentsManager.getOnlineItem(contentsId);
                    // Only top-level items qualify: purchased, with a last date, and with no
                    // parent id, the same conditions under which the remove rule above would keep
                    // them.
                    if(newContentsItem != null && newContentsItem.isPurchasedFlag() && newContentsItem.getLastDate() != null
                            && !newContentsItem.hasParentId()){
                        // ADD_ITEM changes the list only when setListItemState receives no row
                        // view, which happens when handleMessage cannot find the item in the
                        // adapter.
                        postItemState(PurchaseHistoryView.this, new PurchaseHistoryAdapter.HistoryItem(contentsId, "PARENT_ID_NONE"), ContentLvItemState.CONTENT_LVITEM_ADD_ITEM);
                    }
                } else if (status == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED) {
                    // Reached only for a listed item whose online entry exists and whose new
                    // status is PURCHASED_AND_NODOWNLOADED.
                    postItemState(PurchaseHistoryView.this, item, resolveItemState(PurchaseHistoryView.this, contentsItem));
                }
            }
            else if(contentType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER){
                final ObserverNotificationInfo.ContentsListReceivedInfo listReceivedInfo = updateNotice.contentsListReceivedInfo;
                // A list from the network rebuilds the whole adapter and hides the title progress.
                // A failed update that did not come from the network shows it instead.
                if (listReceivedInfo.fromNetwork) {
                    currentContentsListManager.runWithReadLock(contentsListRunner);
                    contentListTitleProgressLayout.setVisibility(View.INVISIBLE);
                } else if (listReceivedInfo.hasError) {
                    contentListTitleProgressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Receives connection results for download tasks. For listed items that are not comics or
     * magazines it returns true on any non-zero error code, and for -11 it also shows a
     * single-button dialog. It returns false when the view is detached, the item is not in the
     * list, its online entry is missing, it is a comic or magazine, or the code is 0.
     */
    public final MGTaskManager.ConnectionNotifyListener connectionListener = new MGTaskManager.ConnectionNotifyListener(){

        /**
         * 通信エラー時の処理
         * ダウンロードが一時停止された場合はダイアログを表示する
         */
        @Override
        public boolean onConnectionNotify(int taskType, int errorCode, String contentsId, MGLightContentsListItem item, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
            PurchaseHistoryAdapter currentTopListAdapter = null;
            synchronized (stateLock) {
                if (isViewDetached(PurchaseHistoryView.this)) {
                    // onDetachedFromWindow() の呼び出し後に到着した通知は無視する。
                    return false;
                }

                currentTopListAdapter = listAdapter;
            }

            // findHistoryItem looks the contents id up in the snapshot adapter, so notices for
            // contents outside this list end here.
            final PurchaseHistoryAdapter.HistoryItem historyItem = currentTopListAdapter.findHistoryItem(contentsId);
            if( historyItem == null)
                return false;
            final MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(historyItem.contentsId);
            if( contentsItem == null)
                return false;
            if(contentsItem.isComicOrMagazine()){
                return false;
            }

            // Only -11 shows a dialog. Any other non-zero code falls to default and still returns
            // true without telling the user.
            switch(errorCode){
                case 0:
                    return false;
                // ダウンロード一時停止時のメッセージを表示する
                case -11:
                    final String message = PurchaseHistoryView.this.getResources().getString(R.string.suspend_download_will_retry_when_upconnoction);
                    final String okText = PurchaseHistoryView.this.getContext().getResources().getString(R.string.purchase_history_btn_ok); // "OK" ボタン
                    // The callback may come from a worker thread, so the dialog is posted to
                    // messageHandler to be shown on its thread.
                    messageHandler.post(new Runnable(){
                        public void run(){
                            MGDialogManager.showSingleBtnAlertDialog(getContext(), message, okText, null);
                        }
                    });
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**  ダウンロード処理中の　UI更新準備 */
    public final Observer downloadObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            PurchaseHistoryAdapter currentTopListAdapter = null;
            synchronized (stateLock) {
                if (isViewDetached(PurchaseHistoryView.this)) {
                    // onDetachedFromWindow() の呼び出し後に到着した通知は無視する。
                    return;
                }
                currentTopListAdapter = listAdapter;
            }

            // Notices without downloadingInfo are ignored, so only real progress reports reach the
            // list.
            final ObserverNotificationInfo.DownloadingInfo downloadInfo = ((ObserverNotificationInfo)o).downloadingInfo;
            if(downloadInfo == null){
                return;
            }
            final PurchaseHistoryAdapter.HistoryItem item = currentTopListAdapter.findHistoryItem(downloadInfo.contentsId);
            if( item == null)
                return;
            final MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(item.contentsId);
            if( contentsItem == null)
                return;

            // A progress redraw is posted only while the online item still reports
            // CONTENTS_DOWNLOADING, so late reports after completion or cancellation change
            // nothing.
            if(contentsItem.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING){
                postItemState(PurchaseHistoryView.this, item, ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS);
            }
        }
    };

    /** UIの表示を更新するためのHandler */
    public final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final PurchaseHistoryAdapter.HistoryItem item = (PurchaseHistoryAdapter.HistoryItem)msg.obj;

            PurchaseHistoryAdapter currentTopListAdapter = listAdapter;

            int itemIndex;
            // Locks the same adapter monitor that setListItemState holds while adding or removing
            // items, so the index is read from a stable list.
            synchronized (currentTopListAdapter) {
                itemIndex = currentTopListAdapter.items.indexOf(item);
            }

            View childView = null;
            if( itemIndex >= 0) {
                ListView listView = PurchaseHistoryView.this.listView;
                // Converts an adapter position to a child of the ListView. For example item 12
                // with first visible position 10 gives child 2. A row scrolled out of view gives
                // null, and setListItemState then updates only the list data, not a row.
                int viewIndex = itemIndex - listView.getFirstVisiblePosition();
                childView = listView.getChildAt(viewIndex);
            }
            ContentLvItemState targetState = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
            // Turns msg.what back into the enum by ordinal. A what value matching no constant
            // leaves targetState at INIT.
            for(ContentLvItemState state : ContentLvItemState.values()){
                if(state.ordinal() == msg.what){
                    targetState = state;
                    break;
                }
            }
            setListItemState(PurchaseHistoryView.this, childView, item, targetState);
        }
    };

    /**
     * Ordinals of these constants are used as Message.what by postItemState and handleMessage, and
     * onDetachedFromWindow removes pending messages by the same ordinals. Both sides derive them
     * at run time, so adding or reordering constants keeps them consistent.
     */
    public enum ContentLvItemState
    {
        // コンテンツリスト表示
        CONTENT_LVITEM_STATE_INIT,          //  ダウンロードボタンの状態不明
        CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD, // ダウンロード可能：[ダウンロード]
        CONTENT_LVITEM_STATE_WAITING, // ダウンロード待機中
        CONTENT_LVITEM_STATE_INCREMENT_PROGRESS, // ダウンロード中(再描画処理)
        CONTENT_LVITEM_STATE_FINISH_DOWNLOAD,  // ダウンロード済み
        CONTENT_LVITEM_ADD_ITEM,            // リストへ追加
        CONTENT_LVITEM_REMOVE_ITEM,         // リストから削除
        CONTENT_LVITEM_FIND_UPDATE,         // アップデートが存在
    }

    /** 「コイン購入履歴」／「購入履歴」／「定期購読」タブの状態 */
    public enum PurchaseHistoryViewTab {
        PURCHASE_COIN_HISTORY_TAB,
        PURCHASE_HISTORY_TAB,
        SUBSCRIPTION_TAB,
    }
    // （購入済みコンテンツ）リスト表示モード
    public enum PurchaseHistoryViewMode {
        VIEW_MODE_NORMAL,           // 通常モード
        VIEW_MODE_DELETE,           // 削除モード
    }

    // --------メソッド------
    public PurchaseHistoryView(Context context) {
        super(context);
        // Each constructor ends in initViews, so every instance has its layout inflated and its
        // views found before attachManagers is called.
        initViews(context);
    }

    public PurchaseHistoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public PurchaseHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Inflates the layout, finds its views, wires the back, tab, edit and delete buttons, and sets
     * up the coin history list. It ends with the coin tab selected. The purchased contents list
     * stays empty until attachManagers supplies a contents list.
     */
    public final void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so layout parameters from the XML root are not applied;
        // addView then supplies MATCH_PARENT in both directions.
        View root = inflater.inflate(R.layout.purchase_history_view, null);
        this.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        Resources res = context.getResources();
        // getDimension returns pixels, so dividing by scaledDensity gives sp, which intValue
        // truncates. For example 29 px at a scaledDensity of 2.0 gives 14.5 and then 14.
        this.finishDownloadTextSize = Float.valueOf(res.getDimension(R.dimen.purchase_history_text_size_btn_finish_download) / metrics.scaledDensity).intValue();
        this.downloadTextSize = Float.valueOf(res.getDimension(R.dimen.purchase_history_text_size_btn_download) / metrics.scaledDensity).intValue();
        this.downloadingTextSize = Float.valueOf(res.getDimension(R.dimen.purchase_history_text_size_btn_downloading) / metrics.scaledDensity).intValue();

        rootView = root;
        // The back button finishes the hosting screen, which needs the view's context to be an
        // Activity, or the cast fails.
        View topBar = root.findViewById(R.id.purchase_history_back_button);
        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) getContext()).finish();
            }
        });

        titleProgressLayout = (CustomProgressBarLayout)root.findViewById(R.id.purchase_history_title_progress);
        listView = (ListView)root.findViewById(R.id.purchase_history_list);
        listView.setVisibility(View.VISIBLE);


        // リストビューからはファストスクロール機能を外す
        if (listView != null) {
            listView.setFastScrollEnabled(false);
        } else {
            Log.e("PUBLIS", "PurchaseHistoryView :disableFastScrollOf listView is not expected one.");
        }

        errorText = (TextView) root.findViewById(R.id.purchase_history_error_text);
        errorText.setVisibility(View.GONE);

        titleText = (TextView)root.findViewById(R.id.purchase_history_title);
        editButton = (Button)root.findViewById(R.id.purchase_history_top_btn_edit);
        editButton.setVisibility(View.GONE);
        deleteButton = (Button)root.findViewById(R.id.purchase_history_top_btn_delete);
        deleteButton.setVisibility(View.GONE);
        coinTabContent = root.findViewById(R.id.purchase_coin_history_tabcontent);
        coinLineTabSelected = root.findViewById(R.id.purchase_coin_history_linetab_seleted);
        coinTab = root.findViewById(R.id.purchase_coin_history_tab);

        purchaseLineTabSelected =  root.findViewById(R.id.purchase_history_linetab_seleted);

        subscriptionTabContent = root.findViewById(R.id.purchase_history_subscription_tabcontent);
        subscriptionLineTabSelected = root.findViewById(R.id.subscription_linetab_seleted);

        purchaseTab = root.findViewById(R.id.purchase_history_tab);

        historyText = (TextView)root.findViewById(R.id.purchase_history_text);


        subscriptionTab = root.findViewById(R.id.subscription_tab);

        purchaseTabContent = root.findViewById(R.id.purchase_history_tabcontent);

        if (rootView == null) {
            coinTabContent.setVisibility(View.GONE);
            coinTab.setVisibility(View.GONE);
        } else {
            // Builds the coin history tab: its label, tab click handler, paging list, title
            // progress and the two error texts that updateCoinViews switches between.
            coinHistoryText = (TextView)rootView.findViewById(R.id.purchase_coin_history_text);

            coinTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTab(PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB);
                }
            });
            coinListView = (ProgressListView)rootView.findViewById(R.id.purchase_coin_history_list);
            CoinInfoView coinInfoView = rootView.findViewById(R.id.coin_balance_view);
            coinListView.setErrorMessageForFailToAddItem(getResources().getString(R.string.connect_error_msg));
            // Registering this view as the AddListItemListener lets ProgressListView call
            // hasMoreItems and requestAddItem to page the coin history. With the footer progress
            // bar off, coinTitleProgressLayout shows loading instead.
            coinListView.setAddListItemListener(this);
            coinListView.setUseFooterProgressBar(false);
            coinTitleProgressLayout = (CustomProgressBarLayout)rootView.findViewById(R.id.purchase_coim_history_title_progress);
            coinTitleProgressLayout.setVisibility(View.INVISIBLE);

            coinErrorText = (TextView)rootView.findViewById(R.id.purchase_coin_history_error_text);
            coinOfflineErrorText = (TextView)rootView.findViewById(R.id.coin_purchase_history_offline_error_text);

            // When offline at start, updateCoinViews below shows the offline text and hides the
            // list. hasMoreItems still returns true in this state.
            if (MGConnectionManager.isOffline()) {
                coinHistoryAddStatus = CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING;
            }

            // Must follow the lookups above, since it touches coinOfflineErrorText, coinListView
            // and coinErrorText without null checks.
            updateCoinViews();

            coinHistoryAdapter = new PurchaseCoinHistoryAdapter(context);
            coinListView.setAdapter(coinHistoryAdapter);
        }
        // The subscription tab and its content are hidden for the life of the view, and nothing in
        // this class shows them again.
        hideSubscriptionTab();

        purchaseTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB);
            }
        });


        // Needs every tab view and both tab labels found above, because switchTab sets their
        // colours and selection without null checks. updateTitleBar, which it calls, then hides
        // the edit and delete buttons because the coin tab is current.
        switchTab(PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB);
        editButton.setOnClickListener(deleteModeClickListener);
        deleteButton.setOnClickListener(cancelDeleteClickListener);

        // Reports the coin purchase history screen to analytics once per view, when it is built.
        AnalyticsConfig.action.trackScreen("coin_purchase_history");

    }

    @Override
    public boolean hasMoreItems() {
        // True for CAN_BE_ADDED and for both failure states, so a page that failed can be
        // requested again. Only NO_DATA and All_ACQUIRED stop paging.
        return coinHistoryAddStatus == CoinHistoryAddStatus.CAN_BE_ADDED || coinHistoryAddStatus == CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING || coinHistoryAddStatus == CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_SECOND_TIME;
    }

    /**
     * バックキーの処理を自分が行うかどうかを判定
     * @return return false: Activityがバックキー処理
     * 		   return true: 自分がバックキー処理
     */
    public boolean checkBackKeyNeeded(){
        // Child 0 is the inflated root layout, and onItemClick stacks detail views above it. In
        // normal mode, more than one child means a detail view is open and the back key belongs to
        // this view.
        switch(mode){
            case VIEW_MODE_NORMAL:
                return getChildCount() <= 1 ? false : true;
            case VIEW_MODE_DELETE:
                return true;
            default:
                Log.e("PUBLIS", "PurchaseHistoryView :checkBackKeyNeededByMode mode unknown");
                break;
        }
        return false;
    }

    /** バックキーの処理 */
    public boolean onBackKey(){
        // Closes the top detail view in normal mode and leaves delete mode in delete mode. It
        // returns false only when checkBackKeyNeeded says the Activity should handle the key.
        PurchaseHistoryViewMode curMode = mode;
        if (this.checkBackKeyNeeded()) {
            switch (curMode) {
                case VIEW_MODE_NORMAL:
                    // 一番上にコンテンツ詳細がある場合、コンテンツ詳細を閉じる
                    View topView = this.getChildAt(this.getChildCount() - 1);
                    if (topView instanceof ContentsDetailView) {
                        // A detail view that can close one of its own inner views does so and
                        // consumes the key, and the detail view itself stays.
                        if (((ContentsDetailView) topView).popChildView()) {
                            // ContentsDetailView 側で処理してもらう
                            return true;
                        }
                    }

                    // アニメーション中の View を削除する前にアニメーションを終了させる
                    AnimationUtils.clearViewAnimation(topView);
                    // Removes the top view and makes the view now on top visible and frontmost
                    // again, whether it is an earlier detail view or the root layout.
                    this.removeViewAt(this.getChildCount() - 1);
                    View childView = this.getChildAt(this.getChildCount() - 1); // 残された一番上の View
                    AnimationUtils.clearViewAnimation(childView);
                    childView.setVisibility(View.VISIBLE);
                    childView.bringToFront();   //背後に残されたViewのフォーカスを戻す
                    break;
                case VIEW_MODE_DELETE:
                    // NORMALモードに戻す
                    setMode(PurchaseHistoryViewMode.VIEW_MODE_NORMAL, false);
                    break;
                default:
                    Log.e("PUBLIS", "PurchaseHistoryView :onBackKeyByMode mode unknown");
                    return false;
            }
            return true;
        }

        return false;
    }

    /**
     * コンテンツ詳細画面のコンテンツ情報が変化したことを通知する。
     */
    public void refreshTopDetail() {
        // Only the topmost child is refreshed, and only when it is a ContentsDetailView; otherwise
        // the call does nothing.
        View topView = this.getChildAt(this.getChildCount() - 1);
        if (topView instanceof ContentsDetailView) {
            ContentsDetailView detailView = (ContentsDetailView) topView;
            detailView.refreshDetail();
        }
    }

    /**
     * 各種必要なManagerをセットする.
     * @param purchaseContentsManager
     * @param databaseManager
     * @param fileManager
     * @param downloadServiceManager
     * @param syncManager
     * @param coinManager
     */
    public void attachManagers(MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                               MGFileManager fileManager, MGDownloadServiceManager downloadServiceManager,
                               SyncManager syncManager, CoinManager coinManager) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.downloadServiceManager = downloadServiceManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;

        // Registered before the list is read, so a list that arrives while this method runs still
        // reaches contentsObserver.
        this.purchaseContentsManager.addObserver(contentsObserver);

        // If the manager is still updating, only the progress bar is shown. The list is filled
        // later, when contentsObserver receives a CONTENTS_LIST_RECEIVED notice from the network.
        if (!this.purchaseContentsManager.isContentsListUpdating()) {
            // ContentsManager で保持しているコンテンツリストの状態を画面に反映する
            this.purchaseContentsManager.runWithReadLock(contentsListRunner);
        } else {
            // コンテンツリストを取得中の場合、プログレスバーを表示する
            titleProgressLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Maps coinHistoryAddStatus to which of the list, the no-data text and the offline text is
     * visible. CAN_BE_ADDED and All_ACQUIRED fall to default and show the list. A failure after
     * data was already loaded keeps the list and only shows a toast.
     */
    public final void updateCoinViews() {
        switch(coinHistoryAddStatus){
            case NO_DATA:
                this.coinOfflineErrorText.setVisibility(View.GONE);
                this.coinListView.setVisibility(View.GONE);
                this.coinErrorText.setVisibility(View.VISIBLE);
                break;
            case FAILD_OFFLINE_FROM_THE_BEGINNING:
                this.coinOfflineErrorText.setVisibility(View.VISIBLE);
                this.coinListView.setVisibility(View.GONE);
                this.coinErrorText.setVisibility(View.GONE);
                break;
            case FAILD_OFFLINE_FROM_THE_SECOND_TIME:
                this.coinListView.setVisibility(View.VISIBLE);
                this.coinErrorText.setVisibility(View.GONE);
                this.coinOfflineErrorText.setVisibility(View.GONE);
                Toast.makeText(this.getContext(), this.getResources().getString(R.string.connect_error_msg), Toast.LENGTH_SHORT).show();
                break;
            default:
                this.coinListView.setVisibility(View.VISIBLE);
                this.coinErrorText.setVisibility(View.GONE);
                this.coinOfflineErrorText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Deletes the given contents through ContentsDeleteTaskBase with this view's purchase contents
     * manager. It adds an alert dialog when the task reports failure.
     */
    public class ContentsDeleteTaskOnPurchaseHistory extends ContentsDeleteTaskBase {

        /**
         * コンストラクタ.
         * @param deleteItem ダウンロード済みコンテンツリストから削除するコンテンツ
         */
        public ContentsDeleteTaskOnPurchaseHistory(List<String> deleteItem){
            // Reads purchaseContentsManager when the task is created, so it must be created while
            // the view is attached and the field is still set.
            super(PurchaseHistoryView.this.getContext(), purchaseContentsManager ,deleteItem,
                    PurchaseHistoryView.this.getContext().getString(R.string.purchase_history_msg_deleting));
        }

        @Override
        public void onPostExecute(Boolean result){
            super.onPostExecute(result);
            // The dialog appears after the base class has finished its own post-execution work,
            // and only when the result is false.
            if(!result){
                Context ctx = PurchaseHistoryView.this.getContext();
                MGDialogManager.showSimpleAlertDialog(ctx, ctx.getString(R.string.purchase_history_msg_delete_fail), ctx.getString(R.string.reader_ok), true, null);
            }
        }
    }


    /**
     * タイトルバーのレイアウト更新をする
     */
    public final void updateTitleBar(){
        // Off the purchase history tab both buttons are hidden and the normal title shown,
        // whatever the mode. On that tab, normal mode shows the edit button and delete mode shows
        // the delete button with the selection title.
        if(currentTab != PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB){
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            titleText.setText(R.string.purchase_history_title);
            return;
        }
        switch (mode) {
            case VIEW_MODE_NORMAL:
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                titleText.setText(R.string.purchase_history_title);
                break;
            case VIEW_MODE_DELETE:
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                titleText.setText(R.string.purchase_history_select_item);
                break;
            default:
                Log.e("PUBLIS", "PurchaseHistoryView :updateTitleBar mMode unknown");
                break;
        }
    }

    /**
     * 購入済みコンテンツ リストのモードを変更する
     * @param newMode 変更先のモード
     * @param context 削除ボタンからの変更か確認。
     */
    public void setMode(PurchaseHistoryViewMode newMode, boolean context) {
        // The adapter decides whether the switch is allowed. Only when update returns true are the
        // mode, title bar and rows refreshed, otherwise the previous mode stays.
        boolean canChange = this.listAdapter.update(newMode, context);
        if(canChange){
            this.mode = newMode;
            updateTitleBar();
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows either the list or the error text, never both.
     */
    public final void showEmptyState(boolean empty) {
        if (empty) {
            listView.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the adapter with one built from the given items, while keeping the current
     * selection and mode.
     */
    private void updateList(List<MGOnlineContentsListItem> itemList) {

        // 現在選択中のIDをすべて保持
        ArrayList<String> selectedIds = new ArrayList<String>();
        // Selected ids are copied out before the old adapter is dropped and added to the new one
        // after it is built.
        if (this.listAdapter != null) {
            selectedIds.addAll(this.listAdapter.selectedContentIds);
        }

        this.listAdapter = (new PurchaseHistoryAdapter(this.getContext(), itemList, this));
        // The empty state is decided from the new adapter's count before the adapter is set on the
        // ListView.
        this.showEmptyState(this.listAdapter.getCount() == 0);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnItemClickListener(this);
        this.listAdapter.notifyDataSetChanged();

        // Called for each row the adapter binds. Because rows are recycled, the button's tag,
        // click listener and download state are set again on every bind, from the contents item's
        // current status.
        this.listAdapter.onGetViewListener = new PurchaseHistoryAdapter.OnGetViewListener() {
            @Override
            public void onGetView(final int position, View v) {

                final PurchaseHistoryAdapter.HistoryItem item = (PurchaseHistoryAdapter.HistoryItem)listAdapter.getItem(position);
                if( item == null)
                    return;
                Button downloadButton = v.findViewById(R.id.purchase_history_item_btn_download);
                downloadButton.setOnClickListener(downloadClickListener);
                downloadButton.setTag(item);
                final MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(item.contentsId);
                if( contentsItem == null)
                    return;
                ContentLvItemState initState = resolveItemState(PurchaseHistoryView.this, contentsItem);
                setListItemState(PurchaseHistoryView.this, v, item, initState);
            }
        };
        // The check listener and restored selection are set before setMode, so that the mode
        // re-applied to the new adapter sees them.
        this.listAdapter.checkBoxButtonListener = this.checkClickListener;
        this.listAdapter.selectedContentIds.addAll(selectedIds);
        // Re-applies the current mode to the new adapter, so that a rebuild during delete mode
        // stays in delete mode.
        setMode(mode, false);
    }

    @Override
    public void onDetachedFromWindow() {
        // Runs under stateLock, so an observer either finishes its snapshot before teardown starts
        // or sees rootView null afterwards and returns.
        synchronized (stateLock) {
            messageHandler.removeCallbacks(pendingCleanupRunnable);
            try {
                // purchaseContentsManager is nulled in the finally block, so it is cleared even
                // when deleteObserver throws.
                this.purchaseContentsManager.deleteObserver(this.contentsObserver);
            } finally {
                this.purchaseContentsManager = null;
            }
            this.downloadServiceManager.deleteObserver(this.downloadObserver);
            this.downloadServiceManager = null;
            // Listeners and the parent reference are unhooked from the adapter before it is
            // dropped, so the old adapter keeps nothing of this view.
            if (this.listAdapter != null) {
                this.listAdapter.onGetViewListener = null;
                this.listAdapter.checkBoxButtonListener = null;
                this.listAdapter.parentView = null;
                this.listAdapter = null;
            }
            this.databaseManager = null;
            this.fileManager = null;
            this.titleProgressLayout = null;
            this.listView = null;
            this.rootView = null;
            this.errorText = null;
            // itemStates is static, so clearing it here also clears the states recorded by any
            // other instance.
            itemStates.clear();

            // Pending state messages are removed by each state ordinal, so no queued handleMessage
            // reaches the nulled adapter and ListView.
            for(ContentLvItemState state : ContentLvItemState.values()){
                messageHandler.removeMessages(state.ordinal());
            }
        }
        // Called after the lock is released, so the base class teardown does not run while holding
        // stateLock.
        super.onDetachedFromWindow();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions come from the ListView and map directly onto the adapter's items.
        PurchaseHistoryAdapter.HistoryItem item = (PurchaseHistoryAdapter.HistoryItem) this.listAdapter.getItem(position);
        if (item == null) {
            return;
        }

        // 最前面が既にコンテンツ詳細の場合は追加しない
        boolean topOfTopContentsView = !(this.getChildAt(this.getChildCount() - 1) instanceof ContentsDetailView);

        // The check stops repeated taps from stacking several detail views: one is added only when
        // the top child is not already a detail view.
        if (topOfTopContentsView) {

            buildViewInfo.text2 = item.contentsId;
            StoreScreenBaseView detailView = StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, buildViewInfo);
            this.addView(detailView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Added with MATCH_PARENT on top of the root; the helper then slides and hides the
            // root behind it, with a duration argument of 300.
            AnimationUtils.slideOutAndHide(rootView, detailView, 300);
        }

    }
    /**
     * True once onDetachedFromWindow has nulled rootView. Callers read it under stateLock so the
     * answer cannot change while they use the snapshot they take.
     */
    public static boolean isViewDetached(PurchaseHistoryView view) {
        return view.rootView == null;
    }

    /**
     * Turns the item's download button status into a row state by the status ordinal; any other
     * ordinal leaves INIT. Ordinal 4 counts as finished only for progressive content that is still
     * progressively downloading, or for an item already purchased and downloaded.
     */
    public static ContentLvItemState resolveItemState(PurchaseHistoryView purchaseHistoryView, MGOnlineContentsListItem contentsItem) {
        ContentLvItemState initState = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
        // ダウンロードボタン状態の序数で判定する
        switch (contentsItem.getDownloadButtonStatus().ordinal()) {
            case 3:
                initState = ContentLvItemState.CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD;
                break;
            case 4:
                if(MGContentsManager.isProgressiveDownloadContents(contentsItem.contentsId)
                        && contentsItem.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                    initState = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                    break;
                }else if(contentsItem.getStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                    initState = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                    break;
                }
                break;
            case 5:
                initState = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                break;
            case 6:
                initState = ContentLvItemState.CONTENT_LVITEM_STATE_WAITING;
                break;
            default:
                break;
        }

        // A finished, fully downloaded item is checked for updates. The version extracted from the
        // stored copy is compared with the online item's version, and an older stored copy turns
        // the state into FIND_UPDATE.
        if(initState == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD && contentsItem.getStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
            MGContentsManager contentsManager = purchaseHistoryView.purchaseContentsManager;
            MGDownloadedContentsListItem downloadedItem;
            // downloadedContents is read under the manager's read lock, released in finally even
            // if the lookup throws.
            contentsManager.readLock.lock();
            try {
                downloadedItem = contentsManager.downloadedContents.get(contentsItem.contentsId);
            } finally {
                contentsManager.readLock.unlock();
            }
            if (downloadedItem != null) {
                String version = MGContentsManager.extractVersion(downloadedItem.version, null);
                if (MGContentsManager.isOlderVersion(version, contentsItem.getVersion())) {
                    // バージョンが異なったアップデート状態を返す
                    initState = ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE;
                }
            }
        }
        return initState;
    }

    /** リスト内のアイテムの状態更新 */
    public static void setListItemState(PurchaseHistoryView purchaseHistoryView, View listViewItem, PurchaseHistoryAdapter.HistoryItem purchaseHistoryAdapterItem, ContentLvItemState contentLvItemState) {

        // Applies one state to one row, or when no row view is given, changes only the list data.
        // In both cases it records the state in itemStates and decides whether download progress
        // still needs watching.
        final MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(purchaseHistoryAdapterItem.contentsId);

        // When the online item is unknown, nothing changes, not even itemStates, so the row keeps
        // its previous look.
        if( contentsItem == null)
        {
            Log.w("PUBLIS", "PurchaseHistoryView :(setListViewItemState)MGOnlineContentsListItem is null");
        }
        else
        {
            if( listViewItem == null)
            {
                // 状態がCONTENT_LVITEM_ADD_ITEMの場合、オブジェクトがない場合でもリストへの追加は行う
                if( contentLvItemState == ContentLvItemState.CONTENT_LVITEM_ADD_ITEM)
                {
                    // The adapter monitor is held while checking for duplicates and inserting, so
                    // the same contents id can never be added twice, even when two ADD notices
                    // arrive back to back.
                    PurchaseHistoryAdapter adapter = purchaseHistoryView.listAdapter;
                    synchronized (adapter) {
                        boolean exists = false;
                        for (PurchaseHistoryAdapter.HistoryItem checkHistoryItem : adapter.items) {
                            if (checkHistoryItem.contentsId.equals(contentsItem.contentsId)) {
                                exists = true;
                                break;
                            }
                        }
                        // 存在しない場合のみ追加
                        if (!exists) {
                            // The item is added together with its children, then the list is
                            // sorted with the adapter's historyComparator so the new entry lands
                            // in its sorted place.
                            adapter.addItemWithChildren(adapter.items, contentsItem);
                            Collections.sort(adapter.items, adapter.historyComparator);
                        }
                    }

                    purchaseHistoryView.listAdapter.notifyDataSetChanged();
                    // リスト更新した時に内容が存在すれば、フラグを反映する
                    if (purchaseHistoryView.listAdapter.getCount() <= 1) {
                        purchaseHistoryView.showEmptyState(false);
                    }
                }
            }
            else
            {
                // The adapter stores each row's child views as tags on the row view, so no
                // findViewById is needed here.
                ProgressBar progressBar = (ProgressBar)listViewItem.getTag(R.id.purchase_history_tag_contents_progressbar);
                Button downloadButton = (Button)listViewItem.getTag(R.id.purchase_history_tag_contents_button);
                TextView priceDateTextView = (TextView) listViewItem.getTag(R.id.purchase_history_tag_contents_textview_price_date);
                ImageView coinMarkimageView = (ImageView) listViewItem.getTag(R.id.purchase_history_tag_contents_textview_coin_icon);

                switch(contentLvItemState)
                {
                    // Both states leave the button enabled. FIND_UPDATE labels it as an update and
                    // INIT labels it as a download.
                    case CONTENT_LVITEM_STATE_INIT:
                    case CONTENT_LVITEM_FIND_UPDATE:
                        progressBar.setVisibility(View.INVISIBLE);
                        priceDateTextView.setVisibility(View.VISIBLE);
                        downloadButton.setEnabled(true);
                        if(contentLvItemState == ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE)
                        {
                            downloadButton.setText(R.string.button_update);
                        }
                        else
                        {
                            downloadButton.setText(R.string.purchase_history_item_btn_download);
                        }
                        // mutate() gives this button its own drawable state, so changing alpha
                        // does not affect other buttons that share the same background.
                        downloadButton.getBackground().mutate().setAlpha(255);
                        downloadButton.setTextSize(purchaseHistoryView.downloadTextSize);
                        break;

                    // Both states hide the price and date and show the progress bar at the item's
                    // current progress. The coin mark is hidden for coin items, and the button is
                    // disabled and dimmed with a waiting or downloading label.
                    case CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD:
                    case CONTENT_LVITEM_STATE_WAITING:
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(contentsItem.getProgress());
                        priceDateTextView.setVisibility(View.INVISIBLE);
                        if(contentsItem.isCoinRequired()){
                            coinMarkimageView.setVisibility(View.INVISIBLE);
                        }
                        downloadButton.setEnabled(false);
                        downloadButton.getBackground().mutate().setAlpha(100);
                        if(contentLvItemState == ContentLvItemState.CONTENT_LVITEM_STATE_WAITING){
                            downloadButton.setText(R.string.purchase_history_item_btn_wating_download);
                        } else {
                            downloadButton.setText(R.string.purchase_history_item_btn_downloading);
                        }
                        // The addObserver call below runs for every such row, but Observable does
                        // not add an observer that is already registered.
                        downloadButton.setTextSize(purchaseHistoryView.downloadingTextSize);
                        // ダウンロード進捗の進行に応じて、downloadObserverからの再描画リクエストを受け付ける。
                        purchaseHistoryView.downloadServiceManager.addObserver(purchaseHistoryView.downloadObserver);

                        break;

                    case CONTENT_LVITEM_STATE_INCREMENT_PROGRESS:
                        // The label is rewritten only when the previous recorded state was already
                        // INCREMENT_PROGRESS. For example, a row in WAITING keeps its waiting
                        // label on the first progress notice and switches to the downloading label
                        // on the second. The bar moves on every notice for a tracked row.
                        if(itemStates.containsKey(contentsItem.contentsId)) {
                            if(itemStates.get(contentsItem.contentsId) == ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS) {
                                downloadButton.setText(R.string.purchase_history_item_btn_downloading);
                                downloadButton.setTextSize(purchaseHistoryView.downloadingTextSize);
                            }
                            progressBar.setProgress(contentsItem.getProgress());
                        }
                        break;

                    // The progress bar is reset and hidden, and the coin mark shown again for coin
                    // items. The button stays disabled with the completed label.
                    case CONTENT_LVITEM_STATE_FINISH_DOWNLOAD:
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setProgress(0);
                        priceDateTextView.setVisibility(View.VISIBLE);
                        if(contentsItem.isCoinRequired()){
                            coinMarkimageView.setVisibility(View.VISIBLE);
                        }
                        downloadButton.setEnabled(false);
                        downloadButton.getBackground().mutate().setAlpha(100);
                        downloadButton.setText(R.string.purchase_history_item_btn_complete_download);
                        downloadButton.setTextSize(purchaseHistoryView.finishDownloadTextSize);
                        break;

                    // Removes the item and every item whose parentId equals its contentsId under
                    // the adapter monitor. It refreshes the list only when something was removed,
                    // and shows the empty text when nothing is left.
                    case CONTENT_LVITEM_REMOVE_ITEM:
                        boolean result = false;
                        PurchaseHistoryAdapter adapter = purchaseHistoryView.listAdapter;
                        // 該当コンテンツと、それを親に持つアイテムを削除する
                        synchronized (adapter) {
                            // An explicit Iterator is used because removing from the list inside a
                            // for-each loop would throw ConcurrentModificationException.
                            Iterator<PurchaseHistoryAdapter.HistoryItem> itemIterator = adapter.items.iterator();
                            while (itemIterator.hasNext()) {
                                PurchaseHistoryAdapter.HistoryItem checkHistoryItem = itemIterator.next();
                                if (checkHistoryItem.contentsId.equals(contentsItem.contentsId)) {
                                    itemIterator.remove();
                                    result = true;
                                } else if (checkHistoryItem.parentId.equals(contentsItem.contentsId)) {
                                    itemIterator.remove();
                                    result = true;
                                }
                            }
                        }

                        if(result == true)
                        {
                            purchaseHistoryView.listAdapter.notifyDataSetChanged();
                            // リスト更新した時に内容が存在しなければ、フラグを反映する
                            if (purchaseHistoryView.listAdapter.getCount() <= 0) {
                                purchaseHistoryView.showEmptyState(true);
                            }
                        }
                        break;

                    // WAITING rows are handled above; only ADD_ITEM falls here, since a row that
                    // already exists needs no insert.
                    default:
                        // CONTENT_LVITEM_ADD_ITEM: オブジェクトがある場合はリストへの追加は行わない
                        break;
                }

                // The mode-dependent layout of the button and check image is applied after every
                // state, so delete mode keeps its check boxes whatever state arrives.
                ImageView checkImage = (ImageView)listViewItem.getTag(R.id.purchase_history_tag_contents_imageview_check);
                View menuLayout = (View)listViewItem.getTag(R.id.purchase_history_tag_contents_button_and_check);
                purchaseHistoryView.listAdapter.arrangeViewByMode(contentsItem, menuLayout, downloadButton,checkImage);
            }
            // Runs for every state, including ADD and REMOVE, once the online item is known.
            itemStates.put(contentsItem.contentsId, contentLvItemState);

            // ダウンロード完了済か不明の場合の対応済みを数え、全アイテムが終端状態(INIT,COMPLETE_DOWNLOAD)になっていれば
            // ダウンロード監視をせずに済むようにする。
            if((contentLvItemState == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD) ||
                    (contentLvItemState == ContentLvItemState.CONTENT_LVITEM_STATE_INIT)) {
                // Observation stops only when itemStates has exactly one entry per adapter row and
                // every entry is FINISH_DOWNLOAD or INIT. For example, with three rows recorded as
                // FINISH, INIT and WAITING, nothing happens; when the third becomes FINISH, 3 of 3
                // are terminal and downloadObserver is removed.
                boolean isAllTerminalItems = false;
                if(purchaseHistoryView.listAdapter.getCount() == itemStates.size()) {
                    int cnt受信済み = 0;
                    Iterator<Map.Entry<String, ContentLvItemState>> iterEntry = itemStates.entrySet().iterator();
                    while (iterEntry.hasNext()) {
                        Map.Entry<String, ContentLvItemState> curItemState = iterEntry.next();
                        if ((curItemState.getValue() == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD)
                                || (curItemState.getValue() == ContentLvItemState.CONTENT_LVITEM_STATE_INIT)) {
                            cnt受信済み++;
                        }
                    }
                    if(itemStates.size() == cnt受信済み) {
                        isAllTerminalItems = true;
                    }
                }
                if(isAllTerminalItems) {
                    // 全アイテムとも終端状態になったので、ダウンロード監視を解除しておく。
                    purchaseHistoryView.downloadServiceManager.deleteObserver(purchaseHistoryView.downloadObserver);
                }
            }

        }
    }
    /**表示状況メッセージ用*/
    public static void postItemState(PurchaseHistoryView purchaseHistoryView, PurchaseHistoryAdapter.HistoryItem item, ContentLvItemState state) {
        // Can be called from any thread. It queues the state ordinal and the item on
        // messageHandler, so the row update always runs on that handler's thread.
        purchaseHistoryView.messageHandler.sendMessage(purchaseHistoryView.messageHandler.obtainMessage(state.ordinal(), item));
    }
    @Override
    public void requestAddItem(final ProgressListView.NotifyAddListItemResultListener listener) {
        // Loads the next page of at most 50 coin history entries after lastCoinHistoryId and shows
        // the title progress until the response is handled.
        coinTitleProgressLayout.setVisibility(View.VISIBLE);
        coinManager.getCoinHistories(null, this.lastCoinHistoryId, 50, new CoinManager.GetCoinHistoriesListener(){

            @Override
            public void onCoinHistories(
                    final CoinManager.CoinManagerResponse response,
                    CoinInfo coinInfo, final List<CoinHistory> coinHistoryList) {
                // The manager's callback is posted to messageHandler so adapter and view changes
                // run on the handler's thread.
                messageHandler.post(new Runnable() {
                    public void run() {
                        coinTitleProgressLayout.setVisibility(View.INVISIBLE);
                        if (response.result == CoinManager.CoinManagerResult.RESULT_OK) {
                            if (coinHistoryList == null) {
                                Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::addDataList() coinInfoList is null");
                            } else {
                                for (CoinHistory coinHistory : coinHistoryList) {
                                    coinHistoryAdapter.coinHistories.add(coinHistory);
                                }
                                coinHistoryAdapter.notifyDataSetChanged();
                            }
                            if (listener != null) {
                                listener.onAddItemResult(true);
                            }
                            // The status follows from the page size. A full page of 50 means more
                            // may follow (CAN_BE_ADDED); 37 entries means the end was reached
                            // (All_ACQUIRED); an adapter still empty after the page means NO_DATA.
                            if (coinHistoryAdapter.isEmpty()) {
                                coinHistoryAddStatus = CoinHistoryAddStatus.NO_DATA;
                            } else if (coinHistoryList.size() < 50) {
                                coinHistoryAddStatus = CoinHistoryAddStatus.All_ACQUIRED;
                            } else {
                                coinHistoryAddStatus = CoinHistoryAddStatus.CAN_BE_ADDED;
                            }
                            // The last entry in the adapter becomes the cursor for the next page,
                            // so pages follow on without overlap as long as the server orders by
                            // this id.
                            if (coinHistoryAdapter.getCount() > 0) {
                                CoinHistory coinHistory = (CoinHistory) coinHistoryAdapter.getItem(coinHistoryAdapter.getCount() - 1);
                                if (coinHistory != null) {
                                    lastCoinHistoryId = coinHistory.getId();
                                }
                            }
                        } else if (response.result == CoinManager.CoinManagerResult.RESULT_FAILED_HTTP_ERROR) {
                            // An HTTP failure picks the failure state by whether anything was
                            // loaded before: the full-screen offline text when empty, only a toast
                            // when entries are already shown.
                            if (listener != null) {
                                listener.onAddItemResult(false);
                            }
                            if (coinHistoryAdapter.isEmpty()) {
                                coinHistoryAddStatus = CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING;
                            } else {
                                coinHistoryAddStatus = CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_SECOND_TIME;
                            }
                        }
                        // Runs for every result; results other than OK or HTTP failure leave the
                        // status unchanged, and the views are simply redrawn from it.
                        updateCoinViews();
                    }
                });
            }
        });

    }
    /** コイン購入履歴・購入履歴・定期購読の各タブの表示・非表示を切り替える */
    public final void switchTab(PurchaseHistoryViewTab tab) {
        // Shows one tab content and hides the others, moving the selected-bar colour to the chosen
        // tab. For the coin and purchase tabs it also swaps their selected flags and label
        // colours.
        if (tab == PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB) {
            this.coinTabContent.setVisibility(View.VISIBLE);
            this.subscriptionTabContent.setVisibility(View.GONE);
            this.purchaseTabContent.setVisibility(View.GONE);

            coinLineTabSelected.setBackgroundResource(R.color.purchase_history_selected_tab_bar_color);
            subscriptionLineTabSelected.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            purchaseLineTabSelected.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            coinTabContent.requestFocus();
            purchaseTab.setSelected(false);
            coinTab.setSelected(true);
            historyText.setTextColor(getResources().getColor(R.color.text_color_pink));
            coinHistoryText.setTextColor(getResources().getColor(R.color.white));

        } else if (tab == PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB) {
            this.coinTabContent.setVisibility(View.GONE);
            this.subscriptionTabContent.setVisibility(View.GONE);
            this.purchaseTabContent.setVisibility(View.VISIBLE);

            coinLineTabSelected.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            subscriptionLineTabSelected.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            purchaseLineTabSelected.setBackgroundResource(R.color.purchase_history_selected_tab_bar_color);
            purchaseTabContent.requestFocus();
            purchaseTab.setSelected(true);
            coinTab.setSelected(false);
            historyText.setTextColor(getResources().getColor(R.color.white));
            coinHistoryText.setTextColor(getResources().getColor(R.color.text_color_pink));

        } else {
            // Any other value selects the subscription tab. This path leaves the selected flags
            // and label colours of the other two tabs as they were.
            this.coinTabContent.setVisibility(View.GONE);
            this.subscriptionTabContent.setVisibility(View.VISIBLE);
            this.purchaseTabContent.setVisibility(View.GONE);

            coinLineTabSelected.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            subscriptionLineTabSelected.setBackgroundResource(R.color.purchase_history_selected_tab_bar_color);
            purchaseLineTabSelected.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            subscriptionTabContent.requestFocus();
        }

        // currentTab must be set before updateTitleBar, which reads it to decide whether the edit
        // and delete buttons appear.
        this.currentTab = tab;
        updateTitleBar();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }
    /**
     * Hides both the subscription tab button and its content; initViews calls it once, so the tab
     * never shows.
     */
    public final void hideSubscriptionTab(){
        subscriptionTabContent.setVisibility(View.GONE);
        subscriptionTab.setVisibility(View.GONE);
    }
    /**
     * Paging state of the coin history list, set by requestAddItem and read by hasMoreItems and
     * updateCoinViews. FAILD_OFFLINE_FROM_THE_BEGINNING means nothing was ever loaded, and
     * FAILD_OFFLINE_FROM_THE_SECOND_TIME means a later page failed after entries were already
     * shown.
     */
    public enum CoinHistoryAddStatus {
        NO_DATA,
        CAN_BE_ADDED,
        All_ACQUIRED,
        FAILD_OFFLINE_FROM_THE_BEGINNING,
        FAILD_OFFLINE_FROM_THE_SECOND_TIME,
    }
}
