/*
 * Connects the store list screens to download and purchase results. onConnectionNotify takes
 * result codes from the task manager and marks items pending; it then either resets an item's
 * button, routes the code through the ScHandler queue, or tells the NotifyUpdateListListener which
 * row changed. ScHandler runs deferred work on its Looper: starting the viewer, showing sign-in or
 * bulk-buy dialogs, or opening coin purchase. Every enqueue here first clears all five request
 * kinds, so only the latest request survives. The price and look-inside listeners pass taps to
 * StoreUtils, and they need setManagers called first and an Activity as mContext.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.preference.AccountAuthActivity;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.List;

/**
 *  ストアで共通利用するクラス
 *
 *  onConnectionNotify 時の共通動作を提供します。
 */
public class StoreCommon implements MGTaskManager.ConnectionNotifyListener {
    // mContext は Activity が持つ Context を保持します。
    public final Context mContext;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it binds to the
     * Looper of the constructing thread; StoreCommon must be built on a thread that has one.
     */
    public final ScHandler mHandler;

    /**
     * The managers below stay null until setManagers runs; they are passed straight into
     * StoreUtils calls from the handler and the button listeners.
     */
    public MGFileManager mFileManager = null;
    public MGDatabaseManager mDatabaseManager = null;
    public MGPurchaseContentsManager mPurchaseContentsManager = null;
    /**
     * Optional list callback; every use in this class checks for null first, so leaving it unset
     * just skips list refreshes.
     */
    public NotifyUpdateListListener mNotifyUpdateList = null;
    public SyncManager mSyncManager = null;
    /**
     * Not null-checked where priceButtonListener calls getSavedAccount, so it must be set before
     * an auto-renewable item's price button is handled.
     */
    public MGAccountManager mAccountManager;
    /**
     * Only passed through to StoreUtils.handlePriceButton.
     */
    public StoreUtils.SelectContentsListener mSelectContentsListener;

    /**
     * Callbacks into the list UI; isDialogShowing also gates postResultCode and urgeUserToSignIn,
     * so no new message is queued while a dialog is up.
     */
    public interface NotifyUpdateListListener {
        void onListChanged();
        void onItemsRefreshed();
        void onDataCleared();
        void onItemNotAvailable(MGLightContentsListItem item);
        void onItemChanged(String contentsId);
        void onItemReset(String contentsId);
        boolean isDialogShowing();
    }

    /**
     * Implemented by the priceButtonListener field below.
     */
    public interface OnPriceButtonClickedListener {
        void onPriceButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType);
    }

    /**
     * Implemented by the lookInsideButtonListener field below.
     */
    public interface OnLookInsideButtonClickedListener {
        void onLookInsideButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType);
    }

    public StoreCommon(Context context) {
        mContext = context;
        mHandler = new ScHandler();
    }

    /**
     * 初期化時に必ず呼び出してください。
     * @param fm ファイルマネージャ
     * @param dm データベースマネージャ
     * @param pcm 購入マネージャ
     * @param am アカウントマネージャ
     * @param sm 同期マネージャ
     */
    public void setManagers(MGFileManager fm, MGDatabaseManager dm,
                            MGPurchaseContentsManager pcm, MGAccountManager am, SyncManager sm) {
        // Plain assignments with no null checks; callers pass what later StoreUtils calls need.
        mFileManager = fm;
        mDatabaseManager = dm;
        mPurchaseContentsManager = pcm;
        mAccountManager = am;
        mSyncManager = sm;
    }

    /**
     * onConnectionNotify コールバックです。常に false を返します。
     */
    @Override
    public boolean onConnectionNotify(int notifyType, int resultCode,
                                      String contentsId, MGLightContentsListItem item,
                                      List<SubContent> amendedSubContentList) {

        // Never reassigned, so every return path below yields false.
        boolean skipevent = false;
        MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentsId);

        // canStartDownload also sets the item's pending flag for any notifiable code, even when it
        // returns false. A repeated notification for the same item therefore skips this branch and
        // falls to the switch. For example, -27 on an available item returns true the first time,
        // and the second -27 goes to the default case.
        if (onlineItem != null && canStartDownload(resultCode, onlineItem)) {
            // Code -7 only clears the mark and refreshes; onItemReset is sent only when the item
            // was not marked to begin with.
            if (-7 == resultCode) {
                final boolean visible = onlineItem.isMarked();
                if (visible) {
                    onlineItem.setMarked(false);
                }
                if (mNotifyUpdateList != null) {
                    mNotifyUpdateList.onItemChanged(contentsId);
                    if (!visible) {
                        mNotifyUpdateList.onItemReset(contentsId);
                    }
                }
                return skipevent;
            }

            // Code -28 opens coin purchase instead of posting the code; obj false makes the
            // handler pass false for the coin-lack message extra.
            if (-28 == resultCode) {
                // コイン購入画面を表示する
                mHandler.removeAllMessages();
                Message msg = new Message();
                msg.what = ScHandler.REQUEST_SHOW_LACK_BUY_COIN_FOR_GET;
                msg.obj = false;
                mHandler.sendMessageDelayed(msg, 0);
            } else {
                // All other codes go through postResultCode, which drops them while a dialog is
                // showing or the Activity is finishing.
                postResultCode(resultCode);
            }


            if (mNotifyUpdateList != null) {
                // Passes the item given to this callback, not the onlineItem looked up by
                // contentsId.
                if (resultCode == -27) {
                    mNotifyUpdateList.onItemNotAvailable(item);
                }
                mNotifyUpdateList.onItemChanged(contentsId);
                mNotifyUpdateList.onItemReset(contentsId);
            }

            return skipevent;
        }
        // Reached when no online item exists, when the code is not notifiable, or when the item
        // was already pending or not available.
        switch (resultCode) {
            // Codes 3 and 5 are never notifiable, so they always land here; 6 lands here only when
            // the branch above was not taken.
            case 3:
            case 5:
            case 6:
                // 立読みのプログレッシブダウンロード中ならボタン状態を戻す
                if (onlineItem == null || onlineItem.getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                    if (onlineItem != null){
                        // The write lock keeps the purchased and free checks and the button update
                        // consistent against concurrent readers.
                        onlineItem.writeLock.lock();
                        try {
                            // Purchased paid items show ALREADY_PURCHASED; purchased free items
                            // and unpurchased items go back to NORMAL.
                            if (onlineItem.isPurchasedFlag() && !onlineItem.isFree()) {
                                onlineItem.setButtonStatus(ContentsListStatus.ButtonStatus.ALREADY_PURCHASED);
                            } else {
                                onlineItem.setButtonStatus(ContentsListStatus.ButtonStatus.NORMAL);
                            }
                        } finally {
                            onlineItem.writeLock.unlock();
                        }
                    }
                }

                if (mNotifyUpdateList != null) {
                    mNotifyUpdateList.onItemChanged(contentsId);
                    mNotifyUpdateList.onItemReset(contentsId);
                }

                break;
            default:
                // Only notify types 0 and 1 refresh the row; other types return false with no UI
                // change.
                if (notifyType == 1 || notifyType == 0) {
                    if (mNotifyUpdateList != null) {
                        // ダウンロードのステータスが変わったときにリストの対応箇所を更新する
                        mNotifyUpdateList.onItemChanged(contentsId);
                    }
                }
                break;
        }
        return skipevent;
    }
    
    /*
     * 対象の resultCode で、まだ保留状態でないアイテムを保留状態にする。
     * そのアイテムが表示中であれば true を返す。
     */
    public final boolean canStartDownload (final int resultCode,  MGOnlineContentsListItem item){
        // Non-notifiable codes (0, 3, 5, -11, -100, -101) leave the item untouched and return
        // false.
        if (isNotifiableResult(resultCode)) {
            boolean pending ;
            // The pending and available flags are each read under their own read-lock acquisition.
            item.readLock.lock();
            try{
                pending = item.pending;
            } finally {
                item.readLock.unlock();
            }
            if (!pending) {
                boolean visible;
                item.readLock.lock();
                try{
                    visible = item.available;
                } finally {
                    item.readLock.unlock();
                }
                // Unavailable items are still marked pending, so later notifications for them also
                // skip the caller's first branch.
                if (!visible) {
                    item.setPending(true);
                    return false;
                }

                item.setPending(true);
                return true;
            }
        }
        return false;
    }
    
    /*
     * 0/3/5/-11/-100/-101 以外の resultCode の場合に true を返す。
     */
    public final boolean isNotifiableResult(final int resultCode) {

        // Example: -28 and -27 give true; 0 and -100 give false.
        if(     (0 == resultCode)  || ( 3 == resultCode)  || ( 5 == resultCode)
                    || (-11 == resultCode)  || (-100 == resultCode) || (-101 == resultCode))
        {
            return false;
        }
        return true;
    }

    public final void onResultReceived(){

    }

    /**
     * class ScHandler
     * ビューア起動やダイアログ表示をメッセージとして遅延実行する
     */
    public class ScHandler extends Handler{
        /**
         * The constants are the message what codes; defaultWhat carries an Integer result code,
         * and removeAllMessages clears all five.
         */
        public static final int defaultWhat = 0;
        static final int REQUEST_START_VIEWER = 1;
        static final int REQUEST_SHOW_BUY_COUPON_ERROR = 2;
        static final int REQUEST_SHOW_URGE_SIGNIN_DLG = 3;
        static final int REQUEST_SHOW_LACK_BUY_COIN_FOR_GET = 4;

        /**
         * REQUEST_START_VIEWER に引き渡されるObjectのクラス
         */
        public class ViewerStartInfo {
            public final MGOnlineContentsListItem item;
            public final boolean autoStart;
            public final boolean useViewerStreaming;

            public ViewerStartInfo(MGOnlineContentsListItem item,
                            boolean autoStart,
                            boolean useViewerStreaming) {
                this.item = item;
                this.autoStart = autoStart;
                this.useViewerStreaming = useViewerStreaming;
            }
        }

        /**
         * Clears every queued request before posting, so a later call cancels an earlier viewer
         * start. The info object is built with mHandler.new because ViewerStartInfo is an inner
         * class tied to that handler.
         */
        public static void sendViewerStart(ScHandler mHandler,
                                    MGOnlineContentsListItem item,
                                    boolean autoStart,
                                    boolean useViewerStreaming, int delaymillis) {
            // 他に起動要求が来ていたらそれを停止する
            mHandler.removeAllMessages();
            Message msg = new Message();
            msg.what = REQUEST_START_VIEWER;
            msg.obj =mHandler.new ViewerStartInfo(item, autoStart, useViewerStreaming);
            mHandler.sendMessageDelayed(msg, delaymillis);
        }

        /**
         * Removes only messages whose what matches; other kinds stay queued.
         */
        public void removeMessagesWhat(final int what){
            if (this.hasMessages(what)) {
                this.removeMessages(what);
            }
        }
        /**
         * Any new what constant must be added here too, or the clear-before-send calls will leave
         * it queued.
         */
        public final void removeAllMessages() {
            removeMessagesWhat(defaultWhat);
            removeMessagesWhat(REQUEST_START_VIEWER);
            removeMessagesWhat(REQUEST_SHOW_BUY_COUPON_ERROR);
            removeMessagesWhat(REQUEST_SHOW_URGE_SIGNIN_DLG);
            removeMessagesWhat(REQUEST_SHOW_LACK_BUY_COIN_FOR_GET);
        }
        @Override
        public void handleMessage(Message msg){
            // Runs on the handler's Looper thread, after the delay given when the message was
            // sent.
            switch(msg.what){
                case defaultWhat:
                    // A non-Integer obj under defaultWhat is dropped without calling
                    // onResultReceived.
                    if (!(msg.obj instanceof Integer)) {
                        // resultCode 以外は無視する
                        break;
                    }
                    int resultCode = (int) msg.obj;
                    onResultReceived();
                    break;

                case REQUEST_START_VIEWER:
                    // A wrong obj type is logged and ignored, so no viewer starts.
                    if (!(msg.obj instanceof ViewerStartInfo)) {
                        Log.e("PUBLIS", "StoreCommon:REQUEST_START_VIEWER cancel!!");
                        break;
                    }
                    ViewerStartInfo info = (ViewerStartInfo)msg.obj;
                    // Streaming also needs the file manager; the non-streaming path does not take
                    // it.
                    if (info.useViewerStreaming) {
                        StoreUtils.startViewerStreaming(mContext, info.item, mDatabaseManager,
                                info.autoStart, mFileManager, mPurchaseContentsManager, mSyncManager);
                    } else {
                        StoreUtils.startViewer(mContext, info.item, mDatabaseManager, mPurchaseContentsManager, mSyncManager, info.autoStart);
                    }
                    break;

                // まとめ買いにはサインインが必要であることを表示する
                case REQUEST_SHOW_BUY_COUPON_ERROR:
                    // The item sent with this request is not read; the OK button opens
                    // AccountAuthActivity as a new single-top task with the sign-in start scene.
                    MGDialogManager.showSingleBtnAlertDialog(mContext,
                            mContext.getString(R.string.bulk_buying_need_signin_message),
                            mContext.getString(R.string.dialog_ok),
                            new MGDialogManager.SingleBtnAlertDlgListener() {
                                @Override
                                public void onConfirm() {
                                    Intent signInIntent = new Intent();
                                    signInIntent.setClass(mContext, AccountAuthActivity.class);
                                    signInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    signInIntent.putExtra("intentextra_start_scene", "com-access-signin");
                                    mContext.startActivity(signInIntent);
                                }
                            });
                    break;
                // ログインせずに購読しようとした場合にログインを促す
                case REQUEST_SHOW_URGE_SIGNIN_DLG:
                    // A null or wrong-typed obj returns without showing the dialog.
                    if (msg.obj == null || !(msg.obj instanceof SubscriptionUrgeSignInDlgParameter)) {
                        return;
                    }
                    final SubscriptionUrgeSignInDlgParameter param = (SubscriptionUrgeSignInDlgParameter) msg.obj;
                    final MGOnlineContentsListItem item = param.item;
                    final StoreUtils.ScreenType screenType = param.screenType;
                    final String title = mContext.getString(R.string.subscription_urge_signin_message);
                    final String btn_positive = mContext.getString(R.string.subscription_urge_signin_ok);
                    final String btn_neutral = mContext.getString(R.string.subscription_urge_signin_skip);
                    final String btn_negative = mContext.getString(R.string.subscription_urge_signin_cancel);
                    // Positive opens sign-in; neutral goes ahead without signing in; negative and
                    // cancel do nothing.
                    MGDialogManager.showTripleBtnAlertDialog(mContext, title, btn_positive, btn_neutral, btn_negative, false, false,
                            new MGDialogManager.TripleBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void onPositive() {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, AccountAuthActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("intentextra_start_scene", "com-access-signin");
                                    mContext.startActivity(intent);
                                }
                                @Override
                                public void onNeutral() {
                                    //スキップ処理
                                    item.onAction(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                                    //リスト更新
                                    if (mNotifyUpdateList != null) {
                                        mNotifyUpdateList.onItemChanged(item.contentsId);
                                    }
                                }
                                @Override
                                public void onNegative() {
                                    //何もしない
                                }
                                @Override
                                public void onCancel(){
                                    //何もしない
                                }
                            });
                    break;
                case REQUEST_SHOW_LACK_BUY_COIN_FOR_GET:
                    // Falls back to false when obj is missing or is not a Boolean;
                    // onConnectionNotify always sends false.
                    boolean showCoinLackMessage = false;
                    if((msg.obj != null) && (msg.obj instanceof Boolean)) {
                        showCoinLackMessage = (boolean) msg.obj;
                    }
                    final Intent intent = new Intent();
                    intent.putExtra("KEY_SHOW_COIN_LACK_MESSAGE", showCoinLackMessage);
                    intent.setClass(mContext, CoinPurchaseActivity.class);
                    mContext.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ScHandler経由でダイアログに渡すデータのパラメータ保持クラス
     */
    public static class SubscriptionUrgeSignInDlgParameter {
        public final MGOnlineContentsListItem item;
        public final StoreUtils.ScreenType screenType;
        public SubscriptionUrgeSignInDlgParameter(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
            this.item = item;
            this.screenType = screenType;
        }
    }

    /**
     * サインインを促すダイアログの種別
     */
    public enum UrgeSignInType {
        BULK_BUYING,
        SUBSCRIPTION,
    }
    
    /**
     * Download, read button and read-status items go through StoreUtils.handlePriceButton; the
     * rest act on the item directly or ask for sign-in first.
     */
    public final OnPriceButtonClickedListener priceButtonListener
            = new OnPriceButtonClickedListener() {
        @Override
        public void onPriceButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
            if ((item.isDownloadButton() || item.isReadButton()) || item.isReadStatus()) {
                // Image-based content is treated as streaming, and the flag fills both streaming
                // fields of the DownloadPlan.
                final boolean isStreaming = MGContentsManager.isImageBasedContent(item.contentsId);
                // isSubscription is the negation of isAutoRenewable and is passed to
                // handlePriceButton as is.
                final boolean isSubscription = !item.isAutoRenewable();
                final DownloadPlan plan = new DownloadPlan(isStreaming, isStreaming, false);
                if (StoreUtils.handlePriceButton(
                        mContext,
                        item,
                        mPurchaseContentsManager,
                        mDatabaseManager,
                        mSyncManager,
                        StoreCommon.this,
                        plan,
                        isStreaming,
                        true,
                        mFileManager,
                        mStartDownloadResultListener,
                        isSubscription,
                        false,
                        mSelectContentsListener,
                        MGPurchaseContentsManager.PurchaseProcess.NORMAL)) {
                    // The row is refreshed only when handlePriceButton returns true.
                    if (mNotifyUpdateList != null) {
                        mNotifyUpdateList.onItemChanged(item.contentsId);
                    }
                }
            } else {
                // 課金/無料/無料立読みボタン
                if (item.isAutoRenewable() && mAccountManager.getSavedAccount() == null) {
                    urgeUserToSignIn(UrgeSignInType.SUBSCRIPTION, item, screenType);
                } else {
                    item.onAction(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                    if (mNotifyUpdateList != null) {
                        mNotifyUpdateList.onItemChanged(item.contentsId);
                    }
                }
            }
        }
    };

    /**
     * Items already in read status take the price-button path; otherwise
     * StoreUtils.handleLookInsideButton decides, and a false result triggers local follow-up.
     */
    public final OnLookInsideButtonClickedListener lookInsideButtonListener
            = new OnLookInsideButtonClickedListener() {
        @Override
        public void onLookInsideButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
            if (item.isReadStatus()) {
                priceButtonListener.onPriceButtonClicked(item, screenType);
                return;
            }

            item.isPurchasedFlag();
            // Its return value is kept to decide below whether the row needs a refresh.
            boolean reserved = StoreUtils.toggleDownloadAction(null, mPurchaseContentsManager);

            boolean isStreaming =
                    MGContentsManager.isImageBasedContent(item.contentsId);
            
            boolean handleLookInside = StoreUtils.handleLookInsideButton(mContext, item, mPurchaseContentsManager,
                    mDatabaseManager, mSyncManager, StoreCommon.this, isStreaming, isStreaming, true,
                    mFileManager, false);
            // When not handled, the whole list is refreshed, and an item in progressive
            // look-inside download opens straight into the streaming viewer with autoStart true.
            if (!handleLookInside) {
                if (mNotifyUpdateList != null) {
                    mNotifyUpdateList.onItemsRefreshed();
                }

                if (item.getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                    StoreUtils.startViewerStreaming(mContext, item, mDatabaseManager, true,
                            mFileManager, mPurchaseContentsManager, mSyncManager);
                }
            }

            // The item becomes the current item when it has status flags 24, or when it was not
            // handled and its action is START_VIEWER.
            if (item.hasStatusFlags(24)
                    || (!handleLookInside && item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER)) {
                StoreUtils.setCurrentItem(item);
            }

            // One row refresh covers both the reserved case and the unhandled case.
            if(reserved || !handleLookInside){
                if (mNotifyUpdateList != null) {
                    mNotifyUpdateList.onItemChanged(item.contentsId);
                }
            }
        }
    };

    /**
     * Matches only items with no content download, no look-inside download and no pending
     * look-inside notification.
     */
    public final MGOnlineContentsListItem.ContentsStatusCheckable noOperationAtTheMomentChecker = new MGOnlineContentsListItem.ContentsStatusCheckable() {
        @Override
        public boolean matches(final MGOnlineContentsListItem info) {
            // All three checks must be false for an item to count as idle.
            return (!info.isContentsDownloading() && !info.isDownloadingLookinside() && !info.isLookinsideDownloadNotifyWaiting());
        }
    };

    /**
     * Passed to handlePriceButton; it always refreshes the item's row first, then acts on the
     * result code.
     */
    public final StoreUtils.StartDownloadResultListener mStartDownloadResultListener = new StoreUtils.StartDownloadResultListener() {

        @Override
        public void onDownloadResult(int result, MGOnlineContentsListItem item) {
            if (mNotifyUpdateList != null) {
                mNotifyUpdateList.onItemChanged(item.contentsId);
            }
            switch (result) {
                // Result 2 stops after the row refresh.
                case 2:
                    return;
                // For 0 and 3, the list is refreshed; START_VIEWER items become current, while
                // streaming-action or progressive-download items open the streaming viewer when in
                // read state.
                case 0:
                case 3:
                    if (mNotifyUpdateList != null) {
                        mNotifyUpdateList.onItemsRefreshed();
                    }
                    if (item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER) {
                        StoreUtils.setCurrentItem(item);
                    } else if (item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING ||
                        item.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                        if (item.isReadStatus() || item.isReadButton()) {
                            StoreUtils.startViewerStreaming(mContext, item, mDatabaseManager, false,
                                    mFileManager, mPurchaseContentsManager, mSyncManager);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * サインインを促すダイアログの表示を要求する。
     * @param type   起因
     * @param item   該当のコンテンツアイテム
     * @param screenType   画面種別
     */
    private void urgeUserToSignIn(UrgeSignInType type, MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
        // Nothing is queued while a dialog is showing or the Activity is finishing; the cast needs
        // mContext to be an Activity.
        if (mNotifyUpdateList == null || !mNotifyUpdateList.isDialogShowing()) {
            if (((Activity) mContext).isFinishing() == false) {
                // Clears any queued request first, so only this dialog request remains.
                mHandler.removeAllMessages();
                Message msg = new Message();
                switch (type) {
                    case BULK_BUYING:
                        msg.what = ScHandler.REQUEST_SHOW_BUY_COUPON_ERROR;
                        msg.obj = item;
                        break;
                    case SUBSCRIPTION:
                        msg.what = ScHandler.REQUEST_SHOW_URGE_SIGNIN_DLG;
                        msg.obj = new SubscriptionUrgeSignInDlgParameter(item, screenType);
                        break;
                    // Unknown types return before anything is sent.
                    default:
                        return;
                }
                mHandler.sendMessageDelayed(msg, 0);
            }
        }
    }
    
    /**
     * resultCode を ScHandler へ送る。
     * ダイアログ表示中または Activity 終了中は何もしない。
     */
    public final void postResultCode(int resultCode) {
        // ダイアログ表示中は処理を行わない
        if (mNotifyUpdateList != null && mNotifyUpdateList.isDialogShowing() == true) {
            return;
        }
        // When the Activity is finishing, the code is dropped and nothing is queued.
        if (((Activity) mContext).isFinishing() == false) {
            // Clears queued requests, including a pending viewer start, before posting the code.
            mHandler.removeAllMessages();
            Message msg = new Message();
            msg.what = ScHandler.defaultWhat;
            msg.obj = resultCode;
            mHandler.sendMessageDelayed(msg, 0);
            return;
        }
    }

}
