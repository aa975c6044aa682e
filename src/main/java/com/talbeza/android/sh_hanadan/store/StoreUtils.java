/*
 * Static helpers for the store screens that turn a contents item's status into button text, colour
 * and enabled state, and turn button presses into actions. A look-inside or price press first
 * fires an event on the item through onAction, then reads back getDoActionType and runs it in
 * doAction. doAction either opens the viewer, opens it in streaming mode, or starts a check,
 * purchase or download through MGPurchaseContentsManager. Shared static state is guarded by two
 * locks: the pending current item under currentItemLock, and a one-second viewer-launch flag under
 * viewerLock. Background lookups run as AsyncTasks on the thread pool and report back on the main
 * thread.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.collection.LruCache;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.DownloadingItemCIDExecutor;
import com.talbeza.android.sh_hanadan.common.ListByCidExecutor;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManagerDoCheckContentDelayEvaluationFullIntentService;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.view.DrawableCenterButton;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.viewer.ViewerStarter;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerConfig;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

public class StoreUtils {
    /**
     * Main-thread handler used to deliver download results, to request syncs and to clear
     * viewerActive after a viewer launch.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards currentItem; getCurrentItem and setCurrentItem take it, and setCurrentItem also flips
     * the item's marked flag while holding it.
     */
    public static final Object currentItemLock = new Object();
    /**
     * Item recorded by startViewerStreaming when its files are not ready yet. Only the first
     * non-null value sticks until it is cleared with null.
     */
    public static MGOnlineContentsListItem currentItem = null;
    /**
     * Monitor for viewerActive. startViewer and startViewerStreaming hold it for the whole launch
     * so that two launches cannot interleave.
     */
    public static final Object viewerLock = new Object();
    /**
     * True for about 1000 ms after a viewer launch. Both start methods skip a launch while it is
     * set, so a double tap opens the viewer once.
     */
    public static boolean viewerActive = false;

    /**
     * Reset to true and possibly cleared inside bindPurchaseButton's paid-item branch, then read
     * at the end of that branch. Because it is static, it keeps the last item's value between
     * calls.
     */
    public static boolean purchaseAllowed = true;
    /**
     * Subscription details keyed by contents id. In this file the map is only read, by
     * getSubscriptionItem and bindPurchaseButton, so a lookup yields whatever entries were put
     * there elsewhere.
     */
    public static Map<String, StoreSubscriptionItem> subscriptionItems;

    static {
        subscriptionItems = new HashMap<>();
    }

    public interface onDownloadCancelListener {
    }

    public interface GetSubscriptionContentMapListener {
    }

    public interface UpdateSubscriptionContentMapListener {
    }

    /**
     * Called from GetLatestContentIdFromSubscriptionIdTask on the main thread with the newest
     * content id, the subscription id itself when the list is empty, or null when the lookup
     * returned nothing.
     */
    public interface RequestCheckLatestSubContentsListener {
        void onLatestContentId(String cid);
    }

    /**
     * Passed to setupActionButton and bindPurchaseButton; only bindPurchaseButton reads it, to
     * choose text size 9 on the product list and 11 elsewhere for the download label.
     */
    public enum ScreenType {
        SCREEN_TYPE_PRODUCTLIST,
        SCREEN_TYPE_DETAIL
    }

    /**
     * Result codes come from sendDownloadResult: 1 when the download started, 3 when the item
     * still needs buying, 0 otherwise.
     */
    public interface StartDownloadResultListener {
        void onDownloadResult(int result, MGOnlineContentsListItem item);
    }

    /**
     * Selects both the button styling (preview or purchase drawable) and which status set canBuy
     * treats as blocking.
     */
    public enum ButtonType {
        PRICE, LOOKINSIDE
    }

    /**
     * In the bulk-buying path, onSelectionChanged receives the contents-list fetch result code,
     * where 0 is success. onCancel is called by requestMissingContents just before it fetches
     * unknown ids.
     */
    public interface SelectContentsListener {
        void onSelectionChanged(int contentNum);

        void onCancel();
    }

    /**
     * The monitor is reentrant, so startViewer and startViewerStreaming can call this while they
     * already hold viewerLock.
     */
    public static boolean isViewerStarting() {
        synchronized (viewerLock) {
            return viewerActive;
        }
    }

    public static void setViewerActive(boolean f) {
        synchronized (viewerLock) {
            viewerActive = f;
        }
    }

    /**
     * Wallpaper items get the open label and every other type gets the read label. The button is
     * always left enabled at full opacity.
     */
    public static void applyReadButton(Context context, Button button, MGOnlineContentsListItem item) {
        if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.wallpaper) {
            button.setText(context.getString(R.string.STORE_BTN_OPEN));
        } else {
            button.setText(context.getString(R.string.STORE_BTN_READ));
        }
        button.setBackgroundResource(R.drawable.ibbutton_read);
        button.setTextSize(14);
        button.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));

        setButtonEnabled(button, true);
    }

    /**
     * Dims the background to alpha 100 of 255 as well as disabling the button, so the state is
     * visible. The button needs a background drawable already, which is why every caller here sets
     * a background resource first.
     */
    public static void setButtonEnabled(Button button, boolean isClickable) {
        if (isClickable) {
            button.getBackground().setAlpha(255);
            button.setEnabled(true);
        } else {
            button.getBackground().setAlpha(100);
            button.setEnabled(false);
        }
    }

    /**
     * Chooses the detail icon by the ordinal of the contents type. A null item and any ordinal
     * other than 1, 4, 5, 6, 7 or 8 fall back to the comic icon.
     */
    public static void setDetailIcon(ImageView imageView, MGOnlineContentsListItem item) {
        if (item == null) {
            imageView.setImageResource(R.drawable.detail_comic_icon_ipad);
            return;
        }

        // ContentsType の序数で判定する
        switch (item.getContentsType().ordinal()) {
            case 1:
                imageView.setImageResource(R.drawable.detail_wall_icon_ipad);
                break;

            case 4:
                imageView.setImageResource(R.drawable.detail_novel_icon_ipad);
                break;

            case 5:
                imageView.setImageResource(R.drawable.detail_comic_icon_ipad);
                break;

            case 6:
                imageView.setImageResource(R.drawable.detail_bunko_icon_ipad);
                break;

            case 7:
                imageView.setImageResource(R.drawable.detail_magazine_icon_ipad);
                break;

            case 8:
                imageView.setImageResource(R.drawable.detail_bulk_icon_ipad);
                break;

            default:
                imageView.setImageResource(R.drawable.detail_comic_icon_ipad);
                break;
        }
    }

    /**
     * Public lookup filled once when the class loads with two key-to-value string pairs. Nothing
     * in this file reads it.
     */
    public static HashMap<String, String> dakutenToBaseKana;

    static {
        dakutenToBaseKana = new HashMap<String, String>();
        dakutenToBaseKana.put("\u30F4", "\u30A6");
        dakutenToBaseKana.put("\uFF73\uFF9E", "\uFF73");
    }

    /**
     * Keeps the ids for which MGContentsManager has no online item, preserving order and
     * duplicates. For example ["A","B","B"] with only A known gives ["B","B"]. A null array throws
     * when the loop starts.
     */
    public static List<String> filterUnknownContentIds(String[] cidList) {
        List<String> filteredCidList = new ArrayList<>();

        for (String cid : cidList) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(cid);

            if (item == null) {
                filteredCidList.add(cid);
            }
        }

        return filteredCidList;
    }

    /**
     * Returns an item showing a download button to its idle state: a progressive look-inside
     * download has its button status reset, and any other status is cleared. With a target, only
     * that item is touched, and a target that is not a download button returns false. With a null
     * target, every item in the manager's list whose button status is DOWNLOAD is reset under the
     * write lock.
     */
    public static boolean toggleDownloadAction(MGOnlineContentsListItem itemTarget, MGPurchaseContentsManager manager) {
        if (itemTarget != null) {
            if (itemTarget.isDownloadButton()) {

                if (itemTarget.getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                    itemTarget.resetButtonStatus();
                } else {
                    itemTarget.clearStatus();
                }

                return true;
            }
        } else {
            // The runner returns 1 as soon as any item was reset and 0 when none was; only a
            // result of 1 makes this method return true.
            if (1 == manager.runWithWriteLock(new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> contentsList) {
                    int res = 0;
                    for (MGOnlineContentsListItem item : contentsList) {
                        if (item.getDownloadButtonStatus() == ContentsListStatus.ButtonStatus.DOWNLOAD) {
                            if (item.getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                                item.resetButtonStatus();
                            } else {
                                item.clearStatus();
                            }
                            res = 1;
                        }
                    }
                    return res;
                }
            })) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDownloadAvailable(MGOnlineContentsListItem item, boolean isEnabled) {
        // Contents ids that start with "SHSA" and also contain "FREE" always give false. Otherwise
        // the result is true only when isEnabled is set and the item is neither purchased nor
        // free. For example, an enabled, paid, unbought item gives true, and a free item gives
        // false.
        if (item.getContentsId().startsWith("SHSA") && item.getContentsId().contains("FREE")) {
            return false;
        }
        return isEnabled && !(item.isPurchasedFlag() || item.isFree());
    }

    /**
     * Handles a look-inside press. A pending-delete item returns true and nothing else happens. An
     * item may first be auto-loaded: its license is loaded and checked, and its status is moved to
     * downloaded or progressive before the press event fires. That status then decides which
     * action doAction runs.
     */
    public static boolean handleLookInsideButton(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager manager, MGDatabaseManager db, SyncManager sync, MGTaskManager.ConnectionNotifyListener taskListener, final boolean start, final boolean licenseEnabled, final boolean isVisible, MGFileManager fm, final boolean isPurchase) {
        MGContentsManager.MGLicense lic = null;

        if (item.isPendingDelete()) {
            return true;
        }
        LruCache<String, ViewerConfig.ViewerType> viewerTypes = ViewerStarter.viewerTypeCache;

        boolean autoLoad = false;
        // All four conditions must hold: look-inside not yet downloaded, stored contents info
        // marked unread, start requested, and no download in progress for this id.
        if (!item.isLookinsideDownloaded() && manager.databaseManager.getContentsInfo(item.contentsId) != null
                && manager.databaseManager.getContentsInfo(item.contentsId).unread && start
                && !manager.downloadManager.isDownloading(item.contentsId)) {
            autoLoad = true;
        }

        if (autoLoad) {
            lic = manager.loadLicense(item.contentsId, MGContentsManager.LoadLicenseSortMode.SORT_FULL);
            // In this path a license with no file list is treated as unusable: all files for the
            // id are deleted and the license is dropped, so doAction receives null.
            if (lic != null && lic.fileItems == null) {
                manager.deleteFiles(item.contentsId, MGContentsManager.DeletionTarget.DELETE_ALL);
                lic = null;
            }
            if (lic != null) {
                // A delay-evaluation check needs a file manager; without one the license is
                // discarded rather than checked.
                if (fm == null) {
                    lic = null;
                } else if (manager.checkLicenseDelayEvaluation(lic, null, fm)) {
                    item.setContentsStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED);
                } else {
                    int version;
                    // The version is read under the license's monitor, and -1 is read as 0 before
                    // the version-6 test.
                    synchronized (lic) {
                        version = lic.version == -1 ? 0 : lic.version;
                    }
                    if (MGPurchaseContentsManager.isVersion6OrLater(version)) {
                        ContentsListStatus.ContentsStatus curStatus = item.getStatus();
                        // The status is only set when it differs, so an item already downloading
                        // progressively is not set to the same state again.
                        if (curStatus != ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                            item.setContentsStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
                        }
                    }
                }
            }
        }

        //状態変化を通知
        item.onAction(ContentsListStatus.ActionEventType.PUSH_LOOK_INSIDE_BUTTON);

        //動作を実行
        ContentsListStatus.DoActionType action = item.getDoActionType();
        // Arguments map onto doAction's parameters: needCheckDownloadFiles is false, isVisible
        // becomes isLookInsideStop, and isPurchase becomes noPurchase. The plan carries start, the
        // item's free-subscription flag, licenseEnabled and true.
        return doAction(context, item, manager, db, sync, action, taskListener, new DownloadPlan(start, item.isFreeSubscription(), licenseEnabled, true), false, isVisible, fm, lic, isPurchase, null, MGPurchaseContentsManager.PurchaseProcess.NONE);
    }

    /**
     * Skips pending-delete items, then delegates to handlePriceButton. The parameter l is not
     * passed on; null goes in its place as the selection listener.
     */
    public static boolean handlePriceButtonWithoutListener(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager manager, MGDatabaseManager db, SyncManager sync, MGTaskManager.ConnectionNotifyListener taskListener, DownloadPlan plan, boolean needCheckDownloadFiles, boolean isLightCheck, MGFileManager fm, StartDownloadResultListener listener, boolean isVisible, boolean noPurchase, SelectContentsListener l, MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        if (item.isPendingDelete()) {
            return true;
        }
        LruCache<String, ViewerConfig.ViewerType> viewerTypes = ViewerStarter.viewerTypeCache;
        return handlePriceButton(context, item, manager, db, sync, taskListener, plan, needCheckDownloadFiles, isLightCheck, fm, listener, isVisible, noPurchase, null, purchaseProcess);
    }

    /**
     * Handles a price press: it stores visibility in item.available, may show the bulk-buying
     * notice, fixes queued statuses, preloads the license, fires the press event and runs the
     * resulting action. A false action result is reported to resultListener, and items that need
     * delay evaluation are registered once and handed to the checking service.
     */
    public static boolean handlePriceButton(final Context context, final MGOnlineContentsListItem item, final MGPurchaseContentsManager manager, final MGDatabaseManager db, final SyncManager sync, final MGTaskManager.ConnectionNotifyListener taskListener, final DownloadPlan plan, final boolean needCheckDownloadFiles, final boolean isLightCheck, final MGFileManager fm, final StartDownloadResultListener resultListener, final boolean isVisible, final boolean noPurchase, final SelectContentsListener listener, final MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        if (item.isPendingDelete()) {
            return true;
        }

        item.writeLock.lock();
        try {
            item.available = isVisible;
        } finally {
            item.writeLock.unlock();
        }

        String preferenceKey = context.getResources().getString(R.string.APPDATA_KEY_ALREADY_SHOW_BULK_BUYING_ALERT_DIALOG);
        String status = db.getPreferenceString(preferenceKey);
        // The notice is shown for a bulk-buying item while the preference is unset, or for any
        // item when the preference holds something other than "TRUE".
        if ((item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying && status == null) || (status != null && !status.equals("TRUE"))) {
            MGDialogManager.showTwinBtnAlertDialogWithCancel(context, context.getResources().getString(R.string.bulk_buying_alert_dialog), context.getResources().getString(R.string.dialog_ok), context.getResources().getString(R.string.dialog_cancel), false, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onResult(boolean result) {
                    if (result) {
                        handlePriceButton(context, item, manager, db, sync, taskListener, plan, needCheckDownloadFiles, isLightCheck, fm, resultListener, isVisible, noPurchase, null, purchaseProcess);
                    }
                }
            });
            // The preference is saved before the user answers, so on re-entry from OK the notice
            // is skipped and the purchase proceeds. Cancel only closes the dialog, and the caller
            // receives false either way.
            db.savePreferenceString(preferenceKey, "TRUE");

            return false;
        }

        // When a download is being started for an item that is still queued (look-inside or full),
        // it is moved to DOWNLOAD_NOTIFY_WAITING first.
        if (plan.startDownload && item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean matches(MGOnlineContentsListItem item) {
                ContentsListStatus.ContentsStatus curStatus = item.getStatus();

                return (curStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                        || curStatus == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING);
            }
        })) {
            item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
        }

        MGContentsManager.MGLicense lic = null;
        // The license is only preloaded when a download may start and the item needs delay
        // evaluation. Unlike the look-inside path, a license that already has a file list causes
        // the files to be deleted and the license to be dropped.
        if (manager.canStartDownload(item, plan.startDownload)) {
            if (manager.needsDelayEvaluation(item)) {
                lic = manager.loadLicense(item.contentsId, MGContentsManager.LoadLicenseSortMode.SORT_MINIMAL);

                if (lic != null) {
                    if (lic.fileItems != null) {
                        manager.deleteFiles(item.contentsId, MGContentsManager.DeletionTarget.DELETE_ALL);
                        lic = null;
                    }
                }

                if (lic != null) {
                    if (fm == null) {
                        lic = null;
                    } else {
                        manager.checkLicenseDelayEvaluation(lic, null, fm);
                    }
                }
            }
        }
        //状態変化を通知
        item.onAction(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);

        // A second press event is fired when the first one leaves the item showing a download
        // button, so one tap moves the state two steps.
        if (item.isDownloadButton()) {
            item.onAction(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
        }

        //動作を実行
        ContentsListStatus.DoActionType action = item.getDoActionType();
        // needCheckDownloadFiles is always true here, whatever the caller passed in, and
        // isLightCheck is passed in as doAction's isLookInsideStop.
        boolean result = doAction(context, item, manager, db, sync, action, taskListener, plan, true, isLightCheck, fm, lic, noPurchase, listener, purchaseProcess);

        // Only a failed or purchase-routed action is reported here, through sendDownloadResult on
        // the main thread; a successful one sends nothing from this method.
        if (!result) {
            sendDownloadResult(resultListener, item, result);
        }

        // The first call for a contents id records it in delayEvaluationMap together with its
        // pre-data. While that entry exists, later calls return before starting the service again.
        // The check is done under the map's monitor so two presses cannot both register.
        if (manager.needsDelayEvaluation(item)) {
            synchronized (manager.delayEvaluationMap) {
                if (manager.delayEvaluationMap.containsKey(item.contentsId)) {
                    return result;
                }
                manager.delayEvaluationMap.put(item.contentsId, item.contentsId);

                //監視対象ファイルリストに登録
                manager.delayEvaluationPreDataMap.put(item.contentsId, new MGPurchaseContentsManager.ContentCheckDelayEvaluationPreData(false, taskListener, plan, false, noPurchase, result));

            }
            Intent intent = new Intent();
            intent.setClass(context, MGContentsManagerDoCheckContentDelayEvaluationFullIntentService.class);
            intent.putExtra("CID", item.contentsId);
            try {
                // startService can throw IllegalStateException when the app is not allowed to
                // start a service; that case is ignored and the action result is still returned.
                context.startService(intent);
            } catch (IllegalStateException e) {
            }
        }

        return result;
    }

    /**
     * Runs the action chosen by the item's status machine, dispatched on the ordinal. Ordinal 1
     * checks the contents and opens the viewer. Ordinal 2 opens the streaming viewer. Ordinal 3
     * runs the purchase, bulk-buying or download flow. Any other ordinal is logged and returns
     * true; ordinal 2 also always returns true.
     */
    public static boolean doAction(final Context context, final MGOnlineContentsListItem item, final MGPurchaseContentsManager manager, final MGDatabaseManager db, final SyncManager sync, ContentsListStatus.DoActionType action, final MGTaskManager.ConnectionNotifyListener taskListener, final DownloadPlan plan, boolean needCheckDownloadFiles, boolean isLookInsideStop, final MGFileManager fm, MGContentsManager.MGLicense lic, boolean noPurchase, final SelectContentsListener listener, final MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        boolean result = true;

        // DoActionType の序数で判定する
        switch (action.ordinal()) {
            case 1: {
                LruCache<String, ViewerConfig.ViewerType> viewerTypes = ViewerStarter.viewerTypeCache;
                result = manager.checkContentsWithDelayEvaluation(item, false, false, taskListener, plan, false, lic, noPurchase);
                if (result) {
                    // The viewer opens only when isLookInsideStop is set, even though the contents
                    // check succeeded.
                    if (isLookInsideStop) {
                        startViewer(context, item, db, manager, sync, item.isLookinsideDownloaded());
                    }
                } else {
                    // After a failed check, a marked item goes to DOWNLOAD_NOTIFY_WAITING and a
                    // look-inside-downloaded item goes back to LOOKINSIDE_DOWNLOADING; any other
                    // item keeps its status.
                    if (item.isMarked()) {
                        item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
                    } else if (item.isLookinsideDownloaded()) {
                        item.setContentsStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING);
                    }
                }
                break;
            }
            case 2:
                if (isLookInsideStop) {
                    startViewerStreaming(context, item, db, item.isDownloadingLookinside(), fm, manager, sync);
                }

                break;
            case 3: {
                // True for an enabled, paid, unbought item; such an item skips the download check
                // below and goes straight to purchase.
                boolean noDownload = isDownloadAvailable(item, needCheckDownloadFiles);
                boolean isLowPriority = false;
                // A look-inside download that is progressive or still queued makes the full
                // download low priority. Both status reads happen under the read lock, so they see
                // one consistent state.
                if (needCheckDownloadFiles) {
                    item.readLock.lock();
                    try {
                        if (item.getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING || item.getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) {
                            isLowPriority = true;
                        }
                    } finally {
                        item.readLock.unlock();
                    }
                }

                // Subscription items are purchased directly. Missing subscription info is only
                // logged, and the two press events fire before the purchase so the button shows
                // progress. In the order-check callback a non-zero result returns false, an empty
                // error list ends the flow, and a non-empty one starts a second purchase download
                // with haveDownLoaded set and no callback.
                if (item.isAutoRenewable()) {
                    StoreSubscriptionItem subItem = getSubscriptionItem(item.contentsId);
                    if (subItem == null) {
                        Log.e("PUBLIS", "startSelectContent::subscription information did not exist.");
                    }

                    //purchaseActionを実行する前にボタンのステータスを変更する
                    item.onAction(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                    if (item.isDownloadButton()) {
                        item.onAction(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                    }
                    //定期購読アイテムは直接購入処理をしてしまう
                    manager.startPurchaseDownload(context, item, taskListener, false, false, false,
                            new MGPurchaseContentsManager.OnCheckOrderNotifyListener() {
                                @Override
                                public boolean onCheckOrder(int result, CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
                                    List<String> errorOrderList = toErrorOrderList(result, subContents);
                                    if (errorOrderList == null) {
                                        return false;
                                    } else if (errorOrderList.isEmpty()) {
                                        //課金突合エラーなし
                                    } else {
                                        manager.startPurchaseDownload(context, item, taskListener, true, false, false, null, purchaseProcess);
                                    }
                                    return true;
                                }
                            }, purchaseProcess);
                } else if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
                    final MGPurchaseContentsManager.OnCheckOrderNotifyListener onCheckOrderNotifyListener = new MGPurchaseContentsManager.OnCheckOrderNotifyListener() {
                        @Override
                        public boolean onCheckOrder(int result, CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
                            List<String> errorOrderList = toErrorOrderList(result, subContents);
                            if (errorOrderList == null) {
                                return false;
                            }
                            StoreUtils.confirmBulkBuyingDownload(context, item, manager, db, fm, sync, taskListener, plan.startDownload, plan.liMode, purchaseProcess, errorOrderList.isEmpty() ? null : errorOrderList);
                            return true;
                        }
                    };

                    MGTaskManager.GetContentsListConnectionListener getCListener = new MGTaskManager.GetContentsListConnectionListener() {
                        @Override
                        public void onContentsListReceived(int result, String messageCode) {
                            if (listener != null) {
                                listener.onSelectionChanged(result);
                            }

                            // Only a fetch result of 0 starts the purchase; any other code is just
                            // forwarded to the selection listener.
                            if (result == 0) {
                                manager.startPurchaseDownload(context, item, taskListener, plan.startDownload, plan.liMode, false, onCheckOrderNotifyListener, purchaseProcess);
                            }
                        }
                    };
                    requestMissingContents(context, item, manager, taskListener, plan, listener, purchaseProcess, filterUnknownContentIds(item.getCategories()), onCheckOrderNotifyListener, getCListener);
                } else if (noDownload) {
                    result = false;
                    manager.startPurchaseDownload(context, item, taskListener, plan.startDownload, plan.liMode, true, null, purchaseProcess);
                } else {
                    // Copy of the plan with its last flag cleared, used only for the follow-up
                    // action after a successful check.
                    DownloadPlan plan2 = new DownloadPlan(plan.startDownload, plan.freeSubscription, plan.liMode, false);

                    boolean isRead = item.isDownloadingLookinside() || item.isLookinsideDownloaded() || item.isLookinsideDownloadNotifyWaiting() ? true : false;
                    if (!isRead) {
                        if (!MGContentsManager.isSupportedContents(item.getContentsId())) {
                            LruCache<String, ViewerConfig.ViewerType> viewerTypes = ViewerStarter.viewerTypeCache;
                        }
                    }
                    // A successful check continues at once. Delay-evaluation items open the
                    // streaming viewer. Other items receive RECEIVE_DOWNLOADED and run whatever
                    // action that event selects. The nested result is not used; this method
                    // returns the check's result.
                    result = manager.checkContentsWithDelayEvaluation(item, false, false, taskListener, plan, isLowPriority, lic, noPurchase);
                    if (result) {
                        if (manager.needsDelayEvaluation(item)) {
                            doAction(context, item, manager, db, sync, ContentsListStatus.DoActionType.START_VIEWER_STREAMING, taskListener, plan2, true, isLookInsideStop, fm, lic, noPurchase, null, purchaseProcess);
                        } else {
                            item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOADED);
                            doAction(context, item, manager, db, sync, item.getDoActionType(), taskListener, plan2, needCheckDownloadFiles, isLookInsideStop, fm, lic, noPurchase, null, purchaseProcess);
                        }
                    }
                }
                break;
            }
            default:
                Log.e("PUBLIS", "StoreUtils:doAction action=default!! status=" + item.getStatus() + "doAction=" + item.getDoActionType());
                break;
        }

        return result;
    }

    /**
     * 課金突合の結果から、突合できなかったコンテンツIDの一覧を作る。
     * 突合に失敗した場合は null を返す。
     */
    public static List<String> toErrorOrderList(int result, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
        // For example, result 0 with sub-contents having ids "a" and "b" gives ["a","b"], while
        // result 0 with null sub-contents gives an empty list, which callers read as "no errors".
        if (result != 0) {
            return null;
        }
        List<String> errorOrderList = new ArrayList<>();
        if (subContents != null) {
            for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : subContents) {
                errorOrderList.add(subContent.id);
            }
        }
        return errorOrderList;
    }

    /**
     * Asks whether to download the bundle now; yes starts a purchase download with haveDownLoaded
     * true. The branch below runs whatever the answer is. With unknown ids it only posts a sync
     * request to the main thread. Without unknown ids it starts a purchase download using the
     * caller's haveDownLoaded, whose order check requests a sync and returns false.
     */
    public static void confirmBulkBuyingDownload(final Context context, final MGOnlineContentsListItem item, final MGPurchaseContentsManager manager, MGDatabaseManager db, MGFileManager fm, final SyncManager sync, final MGTaskManager.ConnectionNotifyListener taskListener, boolean haveDownLoaded, final boolean liMode, final MGPurchaseContentsManager.PurchaseProcess purchaseProcess, List<String> unknownCidList) {
        MGDialogManager.showTwinBtnAlertDialog(context, context.getResources().getString(R.string.bulk_buying_contents_download_confirm_message), context.getResources().getString(R.string.dialog_yes), context.getResources().getString(R.string.dialog_later), new MGDialogManager.TwinBtnAlertDlgListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    manager.startPurchaseDownload(context, item, taskListener, true, liMode, true, null, purchaseProcess);
                }
            }
        });

        if (unknownCidList != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    sync.requestSync();
                }
            });
        } else {
            manager.startPurchaseDownload(context, item, taskListener, haveDownLoaded, liMode, false, new MGPurchaseContentsManager.OnCheckOrderNotifyListener() {
                @Override
                public boolean onCheckOrder(int result, CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
                    sync.requestSync();
                    return false;
                }
            }, purchaseProcess);
        }
    }

    /**
     * Turns the flag into a result code: true gives 1, otherwise 3 when isDownloadAvailable(item,
     * true) holds, else 0. For example, a false flag on a paid unbought item gives 3, and on a
     * free item gives 0. The listener is called on the main thread, and a null listener is only
     * logged there.
     */
    public static void sendDownloadResult(final StartDownloadResultListener listener, final MGOnlineContentsListItem item, final boolean startdlFlag) {
        int result = 0;
        if (startdlFlag) {
            result = 1;
        } else if (isDownloadAvailable(item, true)) {
            result = 3;
        }
        final int finalResult = result;

        mainHandler.post(new Runnable() {
            public void run() {
                if (listener == null) {
                    Log.e("PUBLIS", "StoreUtils:sendResult listener == null!!");
                    return;
                }
                listener.onDownloadResult(finalResult, item);
            }
        });

    }

    /**
     * Opens the viewer unless a launch happened within the last 1000 ms. It clears the current
     * item, which unmarks it, and sets viewerActive. The posted reset re-enables launches a second
     * later, so a second tap 300 ms after the first is skipped.
     */
    public static void startViewer(Context context, MGOnlineContentsListItem item, MGDatabaseManager db, MGContentsManager manager, SyncManager sync, boolean isAutoClose) {
        synchronized (viewerLock) {
            if (isViewerStarting()) {
                Log.e("PUBLIS", "StoreUtils:startViewer skip starting viewer");
                return;
            }

            Bundle extras = item.getExtras();
            extras.putBoolean("isLookInside", isAutoClose);
            extras.putBoolean("IsStreaming", false);
            ViewerStarter.prepareAndOpen(context, item, db, manager, sync);
            setCurrentItem(null);
            setViewerActive(true);
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    setViewerActive(false);
                }
            }, 1000);
        }
    }

    /**
     * Streaming launch, skipped for a null item or file manager or while a launch is debounced.
     * The viewer opens only when the contents-list file exists or the database holds contents
     * info. Otherwise the item becomes the marked current item instead. viewerActive is set in
     * both cases.
     */
    public static void startViewerStreaming(Context context, MGOnlineContentsListItem item, MGDatabaseManager db, boolean isAutoClose, MGFileManager fm, MGPurchaseContentsManager manager, SyncManager sync) {
        synchronized (viewerLock) {
            LruCache<String, ViewerConfig.ViewerType> viewerTypes = ViewerStarter.viewerTypeCache;

            if (item == null || fm == null || isViewerStarting()) {
                Log.e("PUBLIS", "StoreUtils:startViewerStreaming skip start viewer");
                return;
            }

            // Relative path of the form "<contentsId>/info_1_0_0.json"; for id "X" on Android this
            // is "X/info_1_0_0.json".
            String contentsListFilename = item.contentsId + File.separatorChar + "info_1_0_0.json";
            if (fm.exists(contentsListFilename) || db.getContentsInfo(item.contentsId) != null) {
                Bundle extras = item.getExtras();
                extras.putBoolean("isLookInside", isAutoClose);
                extras.putBoolean("IsStreaming", true);
                //コンテントビューアを起動する
                ViewerStarter.prepareAndOpen(context, item, db, manager, sync);

                item.writeLock.lock();
                try {
                    // The extras are dropped after the launch, under the write lock, so the flags
                    // put on them are not reused by a later launch of the same item.
                    item.extras = null;
                } finally {
                    item.writeLock.unlock();
                }
                setCurrentItem(null);
                manager.downloadManager.onViewerStarted(item.contentsId);
            } else {
                setCurrentItem(item);
            }
            setViewerActive(true);
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    setViewerActive(false);
                }
            }, 1000);
        }
    }

    /**
     * When offline, the item gets a download-error event, the task listener receives code -12 and
     * an error dialog opens, with no fetch or purchase. With no unknown ids the purchase starts at
     * once, using the order-check listener. Otherwise the selection listener is cancelled and the
     * ids are fetched, and getCListener decides what happens next.
     */
    public static void requestMissingContents(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager manager, MGTaskManager.ConnectionNotifyListener taskListener, DownloadPlan plan, SelectContentsListener listener, MGPurchaseContentsManager.PurchaseProcess purchaseProcess, List<String> unknownCidList, MGPurchaseContentsManager.OnCheckOrderNotifyListener onCheckOrderNotifyListener, MGTaskManager.GetContentsListConnectionListener getCListener) {
        if (MGConnectionManager.isOffline()) {
            item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
            if (taskListener != null) {
                taskListener.onConnectionNotify(0, -12, item.contentsId, null, null);
            }
            MGDialogManager.showDownloadErrorDialog(context, -12, null);
            return;
        }

        if (unknownCidList.size() == 0) {
            manager.startPurchaseDownload(context, item, taskListener, plan.startDownload, plan.liMode, false, onCheckOrderNotifyListener, purchaseProcess);
            return;
        }

        //未取得コンテンツリストの取得処理
        if (listener != null) {
            listener.onCancel();
        }

        // Without a task manager the fetch is not attempted; getCListener is told -7 with message
        // code "L04", so no purchase follows, and the debug window's fetching flag is cleared.
        if (manager.taskManager == null) {
            Log.w("PUBLIS", "MGPurchaseContentsManager:requestContentsListByCid cancelled. application may be finished");
            getCListener.onContentsListReceived(-7, "L04");
            DebugWindow.setIdAppointFetching(false);
        } else {
            // The executor receives the unknown ids and getCListener, plus the manager, account
            // manager and file manager, before it is queued on the purchase manager.
            ListByCidExecutor executor = new DownloadingItemCIDExecutor(null, manager.context, unknownCidList, getCListener, false, true, true, "DownloadingItemCIDExecutor");
            MGAccountManager accountManager = manager.accountManager;
            MGFileManager fileManager = manager.fileManager;
            executor.purchaseManager = manager;
            executor.accountManager = accountManager;
            executor.fileManager = fileManager;
            manager.enqueueListByCidExecutor(executor);
        }
    }

    static public MGOnlineContentsListItem getCurrentItem() {
        synchronized (currentItemLock) {
            return currentItem;
        }
    }

    /**
     * A non-null item is stored and marked only when no item is current; the first one wins and
     * later ones are ignored until it is cleared. Null unmarks the previous item and clears the
     * slot. The marked flag feeds isContentsDownloading and doAction's failure handling.
     */
    public static void setCurrentItem(MGOnlineContentsListItem item) {
        synchronized (currentItemLock) {
            if (item != null) {
                if (currentItem == null) {
                    item.writeLock.lock();
                    try {
                        item.marked = true;
                    } finally {
                        item.writeLock.unlock();
                    }

                    currentItem = item;
                } else {
                    //nop
                }
            } else {
                if (currentItem != null) {
                    currentItem.writeLock.lock();
                    try {
                        currentItem.marked = false;
                    } finally {
                        currentItem.writeLock.unlock();
                    }
                }

                currentItem = null;
            }
        }
    }

    /**
     * Hidden for unavailable or free-acquire items. Button-status ordinal 1 shows the preview
     * style, but it is hidden again for paginated formats. Ordinal 3 shows downloading, 5 read and
     * 6 waiting. Other ordinals keep the current text and are simply made visible.
     */
    public static void setupActionButton(Context context, Button actionButton, MGOnlineContentsListItem item, ScreenType screenType) {
        if (!item.isAvailable() || StoreConfig.isFreeAcquire(item)) {
            actionButton.setVisibility(View.INVISIBLE);
            return;
        }

        // ボタン状態の序数で判定する
        switch (item.getButtonStatus().ordinal()) {
            case 1:
                setPreviewButton(context, actionButton, item);
                if (ReaderUtils.isPaginatedFormat(item)) {
                    actionButton.setVisibility(View.INVISIBLE);
                    return;
                }
                break;
            case 3: {
                LruCache<String, ViewerConfig.ViewerType> viewerTypes = ViewerStarter.viewerTypeCache;
                setDownloadingButton(context, actionButton, item, ButtonType.LOOKINSIDE);
                break;
            }
            case 5:
                applyReadButton(context, actionButton, item);
                break;
            case 6:
                setDownloadWaitingButton(context, actionButton, item, ButtonType.LOOKINSIDE);
                break;
            default:
                break;
        }
        LruCache<String, ViewerConfig.ViewerType> viewerTypes = ViewerStarter.viewerTypeCache;
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * A progressive look-inside download always disables the button; in any other state canBuy
     * decides, using the status set for the given button type.
     */
    public static void setDownloadWaitingButton(Context context, Button actionButton, MGOnlineContentsListItem item, ButtonType buttonType) {
        actionButton.setText(context.getString(R.string.contents_download_waiting));
        actionButton.setTextSize(14);

        if (buttonType == ButtonType.LOOKINSIDE) {
            actionButton.setBackgroundResource(R.drawable.ibbutton_preview);
            actionButton.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
        } else {
            actionButton.setBackgroundResource(R.drawable.ibbutton_purchase);
            actionButton.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
        }
        actionButton.setDrawingCacheEnabled(true);
        actionButton.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

        if (item.getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
            setButtonEnabled(actionButton, false);
        } else {
            setButtonEnabled(actionButton, canBuy(item, buttonType));
        }
    }

    /**
     * Same styling choice as the waiting button, but enabled purely by canBuy, with no
     * progressive-download exception.
     */
    public static void setDownloadingButton(Context context, Button actionButton, MGOnlineContentsListItem item, ButtonType buttonType) {
        actionButton.setText(context.getString(R.string.contents_downloading));
        actionButton.setTextSize(14);

        if (buttonType == ButtonType.LOOKINSIDE) {
            actionButton.setBackgroundResource(R.drawable.ibbutton_preview);
            actionButton.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
        } else {
            actionButton.setBackgroundResource(R.drawable.ibbutton_purchase);
            actionButton.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
        }
        setButtonEnabled(actionButton, canBuy(item, buttonType));
        actionButton.setDrawingCacheEnabled(true);
        actionButton.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
    }

    /**
     * Pink text marks an enabled preview, and the disabled colour is used when canBuy rules it
     * out.
     */
    public static void setPreviewButton(Context context, Button actionButton, MGOnlineContentsListItem item) {
        actionButton.setText(context.getString(R.string.coin_button_preview));
        actionButton.setBackgroundResource(R.drawable.ibbutton_preview);
        boolean canBuy = canBuy(item, ButtonType.LOOKINSIDE);
        setButtonEnabled(actionButton, canBuy);
        if (canBuy) {
            actionButton.setTextColor(context.getResources().getColor(R.color.text_color_pink));
        } else {
            actionButton.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
        }

        actionButton.setTextSize(14);
    }

    /**
     * Enabled only when the item is not in read status, canBuy allows a price action, and the item
     * is neither bulk buying nor a subscription. The enabled state also chooses between the two
     * already-bought backgrounds. Any purchase progress bar is hidden.
     */
    public static void setAlreadyBoughtButton(Context context, Button actionButton, ProgressBar purchaseProgressBar, MGOnlineContentsListItem item) {
        ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.DEFAULT_SORT_ORDERS;

        if (item.isAutoRenewable()) {
            actionButton.setText(context.getString(R.string.MGV_ALREADY_SUBSCRIPTION_BOUGHT));
        } else {
            actionButton.setText(context.getString(R.string.MGV_ALREADY_BOUGHT));
        }

        boolean isEnable = item.isReadStatus() ? false : canBuy(item, ButtonType.PRICE);
        if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
            isEnable = false;
        }

        // 定期購読の場合は既購入ボタンは常にグレーアウト
        if (item.isAutoRenewable()) {
            isEnable = false;
        }

        if (isEnable) {
            actionButton.setBackgroundResource(R.drawable.ibbutton_already_bought_enable);
        } else {
            actionButton.setBackgroundResource(R.drawable.ibbutton_already_bought);
        }

        if (purchaseProgressBar != null) {
            purchaseProgressBar.setVisibility(View.GONE);
        }
        setButtonEnabled(actionButton, isEnable);

        // 定期購読の場合は既購入ボタンの表記はこの指定になる
        if (item.isAutoRenewable()) {
            actionButton.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.detail_about_subscription_text_size));
        } else {
            actionButton.setTextSize(14);
        }

        actionButton.setTextColor(context.getResources().getColor(R.color.already_bought_button_text_color));
    }

    /*
     *初期化した時に状態に応じてボタンのプロパティを変える
     */
    public static void bindPurchaseButton(Context context, Button purchaseButton, ProgressBar purchaseProgressBar, MGOnlineContentsListItem item, ScreenType screenType, MGOnlineContentsListItem.AutoRenewable autoRenewable, MGPurchaseContentsManager purchaseManager, Observer itemObserver) {
        String priceString = null;
        ContentsListStatus.ButtonStatus status = item.getDownloadButtonStatus();

        if (StoreConfig.isFreeAcquire(item) && item.isAvailable()) {
            if (status == ContentsListStatus.ButtonStatus.ALREADY_PURCHASED) {
                status = ContentsListStatus.ButtonStatus.READ;
            }
        }

        // Clears any icon and centres the text first, so an icon set by an earlier bind of the
        // same button does not remain.
        if (purchaseButton instanceof DrawableCenterButton) {
            purchaseButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            purchaseButton.setGravity(Gravity.CENTER);
        }

        // ボタン状態の序数で判定する
        switch (status.ordinal()) {
            case 1:
                if (item.isFree()) {
                    // A free item shows already bought only when both the purchased flag and its
                    // purchased field are set; the field is read under the read lock.
                    if (item.isPurchasedFlag()) { //既購入ボタンを出すか、購入ボタンを出すかの判定
                        item.readLock.lock();
                        boolean isAlreadyPurchased;
                        try {
                            isAlreadyPurchased = item.purchased;
                        } finally {
                            item.readLock.unlock();
                        }
                        if (isAlreadyPurchased) {
                            setAlreadyBoughtButton(context, purchaseButton, purchaseProgressBar, item);
                            break;
                        }
                    }

                    ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.DEFAULT_SORT_ORDERS;
                    if (StoreConfig.isFreeAcquire(item)) {
                        purchaseButton.setText(context.getString(R.string.button_acquire));
                    } else {
                        purchaseButton.setText(context.getString(R.string.free_price_text));
                    }
                    purchaseButton.setBackgroundResource(R.drawable.ibbutton_purchase);

                    if (StoreConfig.isPurchaseDisabled(item)) {
                        setButtonEnabled(purchaseButton, false);
                    } else {
                        setButtonEnabled(purchaseButton, canBuy(item, ButtonType.PRICE));
                    }

                    purchaseButton.setTextSize(14);
                    purchaseButton.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));

                    break;
                }

                if (item.isPurchasedFlag()) {
                    setAlreadyBoughtButton(context, purchaseButton, purchaseProgressBar, item);
                } else {
                    purchaseAllowed = true;
                    // 定期購読情報を取得
                    if (item.isAutoRenewable()) {
                        StoreSubscriptionItem subItem = subscriptionItems.get(item.contentsId);

                        if (itemObserver != null) {
                            ArrayList<MGOnlineContentsListItem> observedItems = new ArrayList<>();
                            observedItems.add(item);
                            purchaseManager.registerItemObservers(observedItems, itemObserver);
                        }

                        if (0 == item.getPages()) {
                            purchaseProgressBar.setVisibility(View.VISIBLE);

                            purchaseAllowed = false;

                            if (autoRenewable.equals(MGOnlineContentsListItem.AutoRenewable.MONTH)) {
                                purchaseButton.setText(context.getString(R.string.MGV_SUBSCRIPTION_UNAVAILABLE_MONTH_JPY));
                            } else if (autoRenewable.equals(MGOnlineContentsListItem.AutoRenewable.YEAR)) {
                                purchaseButton.setText(context.getString(R.string.MGV_SUBSCRIPTION_UNAVAILABLE_YEAR_JPY));
                            } else {
                                purchaseButton.setText("***");
                            }
                        } else if (1 == item.getPages()) {
                            purchaseProgressBar.setVisibility(View.VISIBLE);

                            purchaseAllowed = false;

                            if (autoRenewable.equals(MGOnlineContentsListItem.AutoRenewable.MONTH)) {
                                purchaseButton.setText(context.getString(R.string.MGV_SUBSCRIPTION_UNAVAILABLE_MONTH_USD));
                            } else if (autoRenewable.equals(MGOnlineContentsListItem.AutoRenewable.YEAR)) {
                                purchaseButton.setText(context.getString(R.string.MGV_SUBSCRIPTION_UNAVAILABLE_YEAR_USD));
                            } else {
                                purchaseButton.setText("***");
                            }
                        } else {
                            purchaseButton.setText("***");
                        }
                    } else if (item.isCoinRequired()) {
                        // A null number blocks purchase. Otherwise it is parsed with
                        // Integer.valueOf, which throws on non-numeric text; 0 shows the free
                        // label, and any other value shows the coin price with a flower icon on
                        // the left and 20 px padding.
                        if (item.getNumberThreadSafe() == null) {
                            purchaseButton.setText(context.getString(R.string.coin_price_impossible_purchase));
                            purchaseAllowed = false;
                        } else {
                            int coin = Integer.valueOf(item.getNumberThreadSafe());

                            if (coin == 0) {
                                priceString = context.getString(R.string.free_price);
                            } else {
                                priceString = String.format(context.getString(R.string.coin_price_no_unit), item.getNumberFormatted());
                            }

                            purchaseButton.setText(priceString);

                            if (purchaseButton instanceof DrawableCenterButton) {
                                if (coin == 0) {
                                    purchaseButton.setGravity(Gravity.CENTER);
                                } else {
                                    purchaseButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.series_ic_flower), null, null, null);
                                    purchaseButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                    purchaseButton.setCompoundDrawablePadding(20);
                                }
                            }
                        }
                    } else {
                        // getPages() 0 uses the JPY format with the formatted sub code. 1 divides
                        // the sub code by 100 for the USD format, so "250" becomes 2.5. Any other
                        // value shows "***".
                        if (0 == item.getPages()) {
                            priceString = String.format(context.getString(R.string.price_format_JPY), item.getSubCodeFormatted());
                            purchaseButton.setText(priceString);
                        } else if (1 == item.getPages()) {
                            Integer price = Integer.valueOf(item.getSubCode());
                            float priceF = ((float) price) / ((float) 100);
                            String sPrice = StringUtils.formatDecimal(priceF);
                            priceString = String.format(context.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD), sPrice);
                            purchaseButton.setText(priceString);
                        } else {
                            purchaseButton.setText("***");
                        }
                    }

                    // 定期購読の場合は価格ボタンの表記はこの指定になる
                    if (item.isAutoRenewable()) {
                        purchaseButton.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.productlist_subscription_price_text_size));
                    } else {
                        purchaseButton.setTextSize(14);
                    }
                    purchaseButton.setBackgroundResource(R.drawable.ibbutton_purchase);

                    // Enabled only when no branch above blocked purchase and canBuy allows a price
                    // action.
                    if (purchaseAllowed) {
                        setButtonEnabled(purchaseButton, canBuy(item, ButtonType.PRICE));
                    } else {
                        setButtonEnabled(purchaseButton, false);
                    }
                    purchaseButton.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
                }
                break;
            case 2:
                // Shows download when the price is zero or missing, or the item is already
                // purchased. Coin items test their number against null or "0", and other items
                // test their sub code against "0". Otherwise the purchase label is shown.
                if (item.isCoinRequired() ? item.getNumberThreadSafe() == null || item.getNumberThreadSafe().equals("0") || item.isPurchasedFlag() : item.getSubCode().equals("0") || item.isPurchasedFlag()) {
                    purchaseButton.setText(context.getString(R.string.button_download));
                    purchaseButton.setBackgroundResource(R.drawable.ibbutton_purchase);
                    setButtonEnabled(purchaseButton, canBuy(item, ButtonType.PRICE));
                    if (screenType == ScreenType.SCREEN_TYPE_PRODUCTLIST) {
                        purchaseButton.setTextSize(9);
                    } else {
                        purchaseButton.setTextSize(11);
                    }

                    purchaseButton.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
                } else {
                    purchaseButton.setText(context.getString(R.string.button_purchase));
                    purchaseButton.setBackgroundResource(R.drawable.ibbutton_purchase);
                    setButtonEnabled(purchaseButton, canBuy(item, ButtonType.PRICE));
                    purchaseButton.setTextSize(14);


                    purchaseButton.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
                }
                break;
            case 3: {
                LruCache<String, ViewerConfig.ViewerType> viewerTypes = ViewerStarter.viewerTypeCache;
                setDownloadingButton(context, purchaseButton, item, ButtonType.PRICE);
                break;
            }
            case 4:
                setAlreadyBoughtButton(context, purchaseButton, purchaseProgressBar, item);
                break;
            case 5:
                applyReadButton(context, purchaseButton, item);
                break;
            case 6:
                setDownloadWaitingButton(context, purchaseButton, item, ButtonType.PRICE);
                break;
            default:
                break;
        }

    }

    /**
     * Fills the list with one row showing the message on the screen background, with no divider,
     * and makes the list non-interactive.
     */
    public static void showMessageList(final Context context, ListView list, String message) {
        if (list == null) {
            list = new ListView(context);
            list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            list.setFastScrollEnabled(true);
        }
        list.setAdapter(new ArrayAdapter<String>(context, R.layout.store_simple_list_item, new String[]{message}) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(context.getResources().getColor(R.color.screenbackground));

                return view;
            }
        });
        list.setDividerHeight(0);
        list.setEnabled(false);
        list.setFocusable(false);
        list.setFocusableInTouchMode(false);
    }

    /**
     * Null index texts sort after all others, and non-null ones compare with String.compareTo. For
     * example, [null,"b","a"] sorts to ["a","b",null].
     */
    public static final Comparator<StoreListViewAdapter.ContentIdWithIndex> contentIdComparator = new Comparator<StoreListViewAdapter.ContentIdWithIndex>() {
        public int compare(StoreListViewAdapter.ContentIdWithIndex lid, StoreListViewAdapter.ContentIdWithIndex rid) {
            String l = lid.indexText;
            String r = rid.indexText;

            if (l == null && r == null) {
                return 0;
            } else if (l == null) {
                return 1;
            } else if (r == null) {
                return -1;
            } else {
                return l.compareTo(r);
            }
        }
    };

    /**
     * The first pair in StoreConfig whose search type equals the given one wins; with no match,
     * title order is used.
     */
    public static final Comparator<MGOnlineContentsListItem> getSearchComparator(SearchView.SearchType searchType) {
        for (Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>> searchInfo : StoreConfig.SEARCH_TYPE_COMPARATORS) {
            if (searchInfo.first.equals(searchType)) {
                return searchInfo.second;
            }
        }

        return MGOnlineContentsListItem.TITLE_ORDER;
    }

    /**
     * The first matching pair in StoreConfig wins; with no match, header order is used.
     */
    public static Comparator<SearchView.IndexContentsItem> getIndexComparator(SearchView.SearchType searchType) {
        for (Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>> cmpInfo : StoreConfig.INDEX_CONTENTS_COMPARATORS) {
            if (cmpInfo.first.equals(searchType)) {
                return cmpInfo.second;
            }
        }

        return SearchView.IndexContentsItem.HEADER_ORDER;
    }

    /**
     * Store-front groups are matched by key with equals, so a null key never matches. Other group
     * types are matched by type. Without a match, a comparator is built from the group type and
     * key.
     */
    public static Comparator<MGOnlineContentsListItem> getSortComparator(SLIM_CONFIG.TagGroupType tagGroupType, String key) {
        if (tagGroupType == SLIM_CONFIG.TagGroupType.STORE_FRONT) {
            for (Pair<String, Comparator<MGOnlineContentsListItem>> sortInfo : StoreConfig.STORE_FRONT_SORT_COMPARATORS) {
                if (sortInfo.first.equals(key)) {
                    return sortInfo.second;
                }
            }
        } else {
            for (Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>> sortInfo : StoreConfig.TAG_GROUP_SORT_COMPARATORS) {
                if (sortInfo.first == tagGroupType) {
                    return sortInfo.second;
                }
            }
        }

        return new MGOnlineContentsListItem.SortCodeAndTitleComparator(tagGroupType, key);
    }

    /**
     * Returns false when the item's status is in the blocking set for the button type. Both sets
     * block CONTENTS_DOWNLOADING, DOWNLOAD_NOTIFY_WAITING, LOOKINSIDE_DOWNLOADING and
     * LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING. PRICE also blocks queued look-inside, progressive full
     * download and purchased-and-downloaded. LOOKINSIDE also blocks download waiting, queued full
     * download and purchased-but-not-downloaded.
     */
    public static boolean canBuy(MGOnlineContentsListItem item, ButtonType btype) {
        if (btype == ButtonType.PRICE) {
            if (item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean matches(MGOnlineContentsListItem item) {
                    ContentsListStatus.ContentsStatus status = item.getStatus();
                    return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                            || status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                            || status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED
                            || status == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
                }
            })) {
                return false;
            }
        } else {
            if (item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean matches(MGOnlineContentsListItem item) {
                    ContentsListStatus.ContentsStatus status = item.getStatus();
                    return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                            || status == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING
                            || status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                            || status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                            || status == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED
                            || status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
                }
            })) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on AsyncTask's thread pool rather than its serial executor, so the lookup does not wait
     * behind other serial tasks; the listener is called on the main thread.
     */
    static public void requestLatestContentId(String subscriptionId, MGPurchaseContentsManager purchaseManager, RequestCheckLatestSubContentsListener listener) {
        GetLatestContentIdFromSubscriptionIdTask task = new GetLatestContentIdFromSubscriptionIdTask(subscriptionId, purchaseManager, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    /**
     * False for a null or empty list. Null ids and ids with no online item are skipped, the latter
     * with a log line. The scan stops at the first item that isContentsDownloading accepts.
     */
    public static boolean hasDownloadingContents(List<StoreListViewAdapter.ContentIdWithIndex> contentsIdList) {
        if (contentsIdList == null || contentsIdList.isEmpty()) {
            return false;
        }

        for (StoreListViewAdapter.ContentIdWithIndex id : contentsIdList) {
            String cid = id.contentId;
            if (cid == null) {
                continue;
            }

            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(cid);
            if (item == null) {
                Log.e("PUBLIS", "StoreUtils:isContentsDownloading MGOnlineContentsListItem is null. cid = " + cid);
                continue;
            }

            if (isContentsDownloading(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A marked item counts as downloading whatever its status. Otherwise status ordinals 3, 4, 5,
     * 6, 9, 10 and 12 count.
     */
    public static boolean isContentsDownloading(MGOnlineContentsListItem item) {
        if (item.isMarked()) {
            return true;
        }

        return item.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean matches(MGOnlineContentsListItem item) {
                // ContentsStatus の序数で判定する
                int ordinal = item.getStatus().ordinal();
                return ordinal == 3 || ordinal == 4 || ordinal == 5 || ordinal == 6 || ordinal == 9 || ordinal == 10
                        || ordinal == 12;
            }
        });
    }

    /**
     * Same scan as hasDownloadingContents, but only the DOWNLOAD_WAITING status counts.
     */
    public static boolean hasDownloadWaiting(List<StoreListViewAdapter.ContentIdWithIndex> contentIdList) {
        if (contentIdList == null || contentIdList.isEmpty()) {
            return false;
        }

        for (StoreListViewAdapter.ContentIdWithIndex id : contentIdList) {
            String cid = id.contentId;
            if (cid == null) {
                continue;
            }

            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(cid);
            if (item == null) {
                Log.e("PUBLIS", "StoreUtils:isContentsDownloadWaiting MGOnlineContentsListItem is null. cid = " + cid);
                continue;
            }

            if (item.getStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING) {
                return true;
            }
        }

        return false;
    }

    public static StoreSubscriptionItem getSubscriptionItem(String contentId) {
        return subscriptionItems.get(contentId);
    }

    /**
     * Non-subscription items give NONE. Only the first AUTO_RENEWABLE tag group with a non-empty
     * info list is read; groups with no infos do not end the search. Names are upper-cased with
     * the English locale, so "1m" matches "1M", and unknown names are dropped. The first
     * recognised entry is returned, so ["6m","1M"] gives HALF_YEAR.
     */
    public static MGOnlineContentsListItem.AutoRenewable getAutoRenewable(MGOnlineContentsListItem item) {
        if (!item.isAutoRenewable()) {
            return MGOnlineContentsListItem.AutoRenewable.NONE;
        }

        ArrayList<MGOnlineContentsListItem.AutoRenewable> autoRenewableList = new ArrayList<MGOnlineContentsListItem.AutoRenewable>();

        MGOnlineContentsListItem.TagGroup[] tagGroup = item.tagGroups;
        if (tagGroup != null && tagGroup.length != 0) {
            // タググループリスト
            for (MGOnlineContentsListItem.TagGroup group : tagGroup) {
                if (group.type == SLIM_CONFIG.TagGroupType.AUTO_RENEWABLE) {
                    // タググループ
                    MGOnlineContentsListItem.TagGroupInfo[] infos = group.infos;
                    if (infos != null && infos.length != 0) {
                        // タグ(定期購読)リスト
                        for (MGOnlineContentsListItem.TagGroupInfo info : infos) {
                            // タグ(定期購読)
                            String name = info.name == null ? null : info.name.toUpperCase(Locale.ENGLISH);
                            MGOnlineContentsListItem.AutoRenewable autoRenewable;

                            if (name == null) {
                                autoRenewable = MGOnlineContentsListItem.AutoRenewable.NONE;
                            } else if (name.equals("1M")) {
                                autoRenewable = MGOnlineContentsListItem.AutoRenewable.MONTH;
                            } else if (name.equals("6M")) {
                                autoRenewable = MGOnlineContentsListItem.AutoRenewable.HALF_YEAR;
                            } else if (name.equals("1Y")) {
                                autoRenewable = MGOnlineContentsListItem.AutoRenewable.YEAR;
                            } else {
                                autoRenewable = MGOnlineContentsListItem.AutoRenewable.NONE;
                            }

                            if (autoRenewable != MGOnlineContentsListItem.AutoRenewable.NONE) {
                                autoRenewableList.add(autoRenewable);
                            }
                        }

                        break;
                    }
                }
            }
        }

        // 最上位の購読のみを取得
        for (MGOnlineContentsListItem.AutoRenewable autoRenewable : autoRenewableList) {
            if (autoRenewable == MGOnlineContentsListItem.AutoRenewable.MONTH) {
                return MGOnlineContentsListItem.AutoRenewable.MONTH;
            } else if (autoRenewable == MGOnlineContentsListItem.AutoRenewable.HALF_YEAR) {
                return MGOnlineContentsListItem.AutoRenewable.HALF_YEAR;
            } else if (autoRenewable == MGOnlineContentsListItem.AutoRenewable.YEAR) {
                return MGOnlineContentsListItem.AutoRenewable.YEAR;
            }
        }

        return MGOnlineContentsListItem.AutoRenewable.NONE;
    }

    /**
     * Order matters here. The background step, at minimum priority, copies each sync item's number
     * into the manager and collects the ids. Then on the main thread the manager gets the listener
     * and pending ids before registerBuyContentsInfo runs, the item moves to
     * DOWNLOAD_NOTIFY_WAITING, and the download listener is sent code 5. syncItemList must not be
     * null.
     */
    public static void checkPurchasedContents(final Context context, final MGPurchaseContentsManager purchaseManager, final MGOnlineContentsListItem item, final MGTaskManager.ConnectionNotifyListener taskListener, final boolean haveDownLoaded, final boolean liMode, final boolean needSyncBookShelf, final MGPurchaseContentsManager.OnCheckOrderNotifyListener onCheckOrderNotifyListener, final MGPurchaseContentsManager.PurchaseProcess purchaseProcess, final List<MGLightContentsListItem> syncItemList) {
        AsyncTask<Void, Void, List<String>> lTask = new AsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground(Void... voids) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                List<String> cidList = new ArrayList<>();
                for (MGLightContentsListItem contentItem : syncItemList) {
                    purchaseManager.setExtraValue(contentItem.contentsId, contentItem.getNumberThreadSafe());
                    cidList.add(contentItem.contentsId);
                }
                return cidList;
            }

            protected void onPostExecute(List<String> cidList){
                purchaseManager.connectionNotifyListener = taskListener;
                purchaseManager.pendingContentIds = cidList;
                purchaseManager.registerBuyContentsInfo(context, item.contentsId, taskListener, haveDownLoaded, liMode, needSyncBookShelf, onCheckOrderNotifyListener, purchaseProcess);
                item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
                purchaseManager.downloadNotifyListener.onConnectionNotify(0, 5, item.contentsId, null, null);

            }
        };
        lTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    /**
     * Finds the newest content for a subscription id. The query asks the manager's light list for
     * that subscription ordered by "deliver_start_date desc", and only the first item returned is
     * used. The result is delivered to the listener on the main thread, and the listener must not
     * be null.
     */
    public static class GetLatestContentIdFromSubscriptionIdTask extends AsyncTask<Void, Void, MGContentsManager.LightContentsList> {
        public String subscriptionId = null;
        public MGPurchaseContentsManager manager = null;
        public RequestCheckLatestSubContentsListener listener = null;

        public GetLatestContentIdFromSubscriptionIdTask(String subscriptionId, MGPurchaseContentsManager purchaseManager, RequestCheckLatestSubContentsListener listener) {
            this.subscriptionId = subscriptionId;
            this.manager = purchaseManager;
            this.listener = listener;
        }

        @Override
        protected MGContentsManager.LightContentsList doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            return manager.getLightContentsList(null, null, null, subscriptionId, "deliver_start_date desc", 1, 3);
        }

        @Override
        protected void onPostExecute(MGContentsManager.LightContentsList lightContentsList) {
            // A null list gives null, an empty list falls back to the subscription id itself, and
            // otherwise the first item's contents id is reported.
            if (lightContentsList == null) {
                listener.onLatestContentId(null);
                return;
            } else {
                List<MGLightContentsListItem> lightContentLists = lightContentsList.items;
                if (lightContentLists == null || lightContentLists.isEmpty()) {
                    Log.e("PUBLIS", "StoreUtils:getLatestContentIdFromSubscriptionId() content is not existed.");
                    listener.onLatestContentId(subscriptionId);
                    return;
                }

                MGLightContentsListItem lightContentsListItem = lightContentLists.get(0);

                listener.onLatestContentId(lightContentsListItem.contentsId);
            }
        }
    }

    public static class UpdateSubscriptionContentMapTask extends AsyncTask<Void, Void, MGContentsManager.LightContentsList> {
        @Override
        protected MGContentsManager.LightContentsList doInBackground(Void... params) {
            // メインスレッドよりプライオリティを下げる
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            throw new NullPointerException();
        }

        @Override
        protected void onPostExecute(MGContentsManager.LightContentsList contentsList) {
            List<MGLightContentsListItem> contentsListItems = contentsList.items;

            new ArrayList<MGLightContentsListItem>().addAll(contentsListItems);
            throw new NullPointerException();
        }
    }

}
