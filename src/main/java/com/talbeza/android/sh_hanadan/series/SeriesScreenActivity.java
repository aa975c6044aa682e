/*
 * Hosts the series screen: onCreate takes the managers from the application object, wraps the
 * layout in a SeriesScreenUriAction for store views, and adds a SeriesScreenFragment for the
 * intent's work id token. Reading an item is a chain of steps. prepareBillingConfirmMessage
 * fetches the item; volume "0" goes straight to startViewer, and other volumes show the coin
 * consumption dialog, whose positive button calls requestPpvPurchase. That request posts PPV
 * rights and, by result code, opens the viewer, hands off to openEpisodeInBackground, or shows an
 * error. The steps share currentItem, getItemTask, coinConsummationDialog, isPurchasing and
 * episodeViewerStarter.startPending, which the server callbacks read after runOnUiThread.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRights;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.episode.EpisodeViewerStarter;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.widget.AddAndRemoveViewCatchableFrameLayout;

import java.util.concurrent.CountDownLatch;

public class SeriesScreenActivity extends CustomActivity {

    /** コイン消費ダイアログ */
    public CoinConsumptionDialog coinConsummationDialog;

    /** DBマネージャ */
    public MGDatabaseManager databaseManager;

    /**
     * Taken from the application in onCreate, then passed both to the SeriesScreenUriAction and to
     * every startViewer call.
     */
    public MGDownloadServiceManager downloadServiceManager;

    /** ダウンロードマネージャ */
    public MGDownloadManager downloadManager;

    /** コンテンツ管理マネージャ */
    public MGPurchaseContentsManager purchaseContentsManager;

    /** ファイル管理マネージャ */
    public MGFileManager fileManager;

    /** 同期サービスとのやりとり用のクラス */
    public SyncManager syncManager;

    /** コインの管理を行うオブジェクト */
    public CoinManager coinManager;

    /** コンテンツの試し読み返却情報の管理を行うオブジェクト */
    public PpvManager ppvManager;

    /**
     * Non-null while an item fetch is in flight. prepareBillingConfirmMessage and
     * prepareToStartViewer2 refuse to start another fetch until the listener sets it back to null,
     * so these methods run at most one GetItemFromServerTask at a time.
     */
    public GetItemFromServerTask getItemTask = null;

    /**
     * The item the purchase flow acts on; requestPpvPurchase does nothing while it is null. It is
     * set by the fetch in prepareBillingConfirmMessage, by requestShowBillingConfirmMessage2 and
     * by openEpisodeInBackground, and it is replaced with fresh data after a -27 error.
     */
    public MGOnlineContentsListItem currentItem;

    /**
     * Created in onCreate. Besides starting the viewer, it holds the progress dialog and the
     * startPending flag, which the purchase callbacks check before opening anything.
     */
    public EpisodeViewerStarter episodeViewerStarter;

    /**
     * Built in onCreate. onResume adds its inner extension to UriAction and onPause removes it,
     * and onKeyDown reads its current store view and animating flag.
     */
    public SeriesScreenUriAction uriAction = null;

    /**
     * Written only by addSeriesFragment, then forwarded to every startViewer call and saved by
     * openStore. onCreate declares a local with the same name, so this field is filled only
     * through addSeriesFragment.
     */
    public String workIdToken = null;

    /**
     * Set to true at the start of requestPpvPurchase. It goes back to false on onResume, on a
     * cancelled pending start, or on an error result.
     */
    public boolean isPurchasing = false;

    /**
     * Becomes true only when onCreate gets past its isFinishing check; if the activity is already
     * finishing there, it stays false.
     */
    public boolean isCreated = false;

    /** エピソードと巻の種別 */
    public enum ContentKind {
        EPISODE(0),
        VOLUME(1);
        /**
         * The numeric code for each kind: 0 for EPISODE and 1 for VOLUME.
         */
        public final int value;

        /**
         * コンストラクタ
         * @param value 種別の値
         */
        ContentKind(final int value) {
            this.value = value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the superclass call, the rest of setup is
        // skipped, so no layout, managers, uriAction or fragment are created.
        if (isFinishing()) {
            return;
        }
        isCreated = true;
        setContentView(R.layout.series_screen_activity);

        // Every manager comes from the application object, so this screen works on the same
        // instances the application hands out, not on its own.
        PBApplication application = (PBApplication)getApplication();
        databaseManager = application.getMGDatabaseManager();
        downloadServiceManager = application.getMGDownloadServiceManager();
        downloadManager = application.getMGDownloadManager();
        purchaseContentsManager = application.getMGPurchaseContentsManager();
        fileManager = application.getMGFileManager();
        syncManager = application.getSyncManager();
        coinManager = application.getCoinManager();
        ppvManager = application.getPpvManager();
        episodeViewerStarter = new EpisodeViewerStarter(this);

        final MGTaskManager mgTaskManager = application.getMGTaskManager();
        final NetworkConnection networkConnection = application.getNetworkConnection();
        final MGAccountManager accountManager = application.getMGAccountManager();

        // Paired with unregisterActivity in onPause, which runs only once the activity is
        // finishing.
        ActivitySettingUtils.registerActivity(this);

        // storeScreenViewの親であるuriActionの生成
        AddAndRemoveViewCatchableFrameLayout layout =
            (AddAndRemoveViewCatchableFrameLayout)findViewById(R.id.series_screen_layout);
        // The layout passed here is the parent that store views are added to; onKeyDown later
        // steps back through those views.
        uriAction = new SeriesScreenUriAction(this, purchaseContentsManager, databaseManager, downloadManager,
            downloadServiceManager, fileManager, syncManager, coinManager, mgTaskManager,
                   networkConnection, accountManager, layout);

        application.getDid();
        Intent intent = getIntent();
        // A missing extra gives null for the token and -1 for the focused episode, and both go to
        // the fragment unchanged. Afterwards the token is saved as "opening_series" and
        // "is_can_continue" is passed to removePreferencesContaining, so the continue-reading
        // checks in the coin dialogs depend on that flag being saved again.
        final String workIdToken = intent.getStringExtra("KEY_WORK_ID_TOKEN");
        final int focusedEpisode = intent.getIntExtra("KEY_FOCUSED_EPISODE", -1);

        // Add SeriesScreenFragment
        addSeriesFragment(workIdToken, true, focusedEpisode);

        // store opening series id
        databaseManager.savePreferenceString("opening_series",
                workIdToken);
        // 「続きを読む」フラグを破棄する
        databaseManager.removePreferencesContaining("is_can_continue");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The temporary series-info cache is reached through getInstance and is emptied whenever
        // this screen is destroyed.
        SeriesInfoTemporaryCache.getInstance().cache.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in two stages: an open store view is closed first, and only when none is
        // open does the key reach the superclass. Example: with a store view showing and no
        // animation running, popChildView pops a child view; if it has none to pop,
        // removeCurrentView removes the view itself, and in both cases the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 書店戻り処理
            boolean backKeyCanceled = false;
            // While the store view is animating, back does not close it and instead falls through
            // to the superclass.
            if (uriAction != null && uriAction.animating == false) {
                StoreScreenBaseView cv = uriAction.currentView;
                if (cv != null) {
                    if (cv.popChildView() == false) {
                        uriAction.removeCurrentView();
                    }
                    backKeyCanceled = true;
                }
            }
            // With a null event the superclass is never called, so the code goes on to the episode
            // refresh and returns true.
            if (backKeyCanceled == false) {
                if (event != null) {
                    return super.onKeyDown(keyCode, event);
                }
            }

            // After a store view closes, the episode list adapter is notified so its rows redraw,
            // but only when the fragment and its episode fragment exist and the episode fragment
            // is added.
            SeriesScreenFragment fragment =
                (SeriesScreenFragment)getFragmentManager().findFragmentByTag(
                    SeriesScreenFragment.class.getSimpleName());
            if (fragment != null && fragment.episodeFragment != null
                && fragment.episodeFragment.isAdded()) {
                fragment.episodeFragment.adapter.notifyDataSetChanged();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The extension is taken off the static UriAction list while the screen is paused, so it
        // gets no URIs in the background; onResume adds it back.
        ExtendUriAction extendUri = uriAction.uriAction;
        UriAction.extendInterfaces.remove(extendUri);
        // Only on a final pause: the activity is unregistered, the starter drops its progress
        // dialog reference, and the starter is told to ignore activity state from then on.
        if (this.isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
            episodeViewerStarter.progressDialog = null;
            episodeViewerStarter.ignoreActivityState = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any purchase flag left over from before the pause.
        isPurchasing = false;
        UriAction.addExtendInterface(uriAction.uriAction);
    }

    /**
     * ダイアログの表示状態を確認して、新しくダイアログを表示を始めるか判断し決定する。
     * @param workId ワークID
     * @param item セットすべきアイテムのデータ
     * @param view 課金確認ダイアログの元となったエピソード一覧のパーツ
     */
    public void prepareBillingConfirmMessage(String workId, final WorksInfo.EpisodeData item, View view) {

        // すでに実行中の場合は次を処理しない。
        if (getItemTask != null || (coinConsummationDialog != null && coinConsummationDialog.isAdded() ) ) {
            // Refuses to start while a fetch is running or the coin consumption dialog is
            // attached, so repeated taps do not stack fetches or dialogs.
            Log.e("PUBLIS", "SeriesScreenActivity::prepareToBillingConfirmMessage() mDoTask is exist.");
            return;
        }

        // An episode's own contentId replaces the workId argument, so workId matters only when
        // item is null.
        if (item != null) {
            workId = item.contentId;
        }
        getItemTask = new GetItemFromServerTask(this, workId, purchaseContentsManager,
                                                new GetItemFromServerListener() {
                                                    @Override
                                                    public void onItemFetched(MGOnlineContentsListItem onlineItem) {
                                                        // The field is cleared before the isFinishing check,
                                                        // so a finished task never blocks a later call.
                                                        getItemTask = null;
                                                        if (isFinishing()) {
                                                            return;
                                                        }
                                                        // A null item means the fetch failed, and the user
                                                        // sees the connection error dialog.
                                                        if (onlineItem == null) {
                                                            Log.e("PUBLIS",
                                                                  "SeriesScreenActivity::prepareToBillingConfirmMessage() item is null.");
                                                            showConnectErrorDialog();
                                                        } else {
                                                            String volume = onlineItem.getVolume();
                                                            // A volume of "0" skips the coin dialog: the item
                                                            // becomes currentItem, is saved, and opens at page
                                                            // -2, the same page value the purchase paths pass.
                                                            // Any other volume goes to the confirmation dialog
                                                            // with the fetched item.
                                                            if (volume.equals("0")) {
                                                                currentItem = onlineItem;
                                                                databaseManager.saveContentsListItem(currentItem);
                                                                startViewer(currentItem, -2);
                                                            } else {
                                                                requestShowBillingConfirmMessage2(item, onlineItem);

                                                            }
                                                        }
                                                    }
                                                });
        // Started only after the field holds the task, so the guard above sees it at once.
        getItemTask.execute();
    }

    /**
     * アイテム取得後にビュワーを起動する。
     */
    public void prepareToStartViewer2(String id, final int pageNo) {
        // The same single-fetch guard as prepareBillingConfirmMessage, without the dialog check.
        if (getItemTask != null) {
            Log.e("PUBLIS", "SeriesScreenActivity::prepareToStartViewer() mDoTask is exist.");
            return;
        }

        getItemTask = new GetItemFromServerTask(this, id, purchaseContentsManager,
                                                new GetItemFromServerListener() {
                                                    @Override
                                                    public void onItemFetched(MGOnlineContentsListItem item) {
                                                        // A failed fetch only logs; unlike
                                                        // prepareBillingConfirmMessage, no error dialog is
                                                        // shown. The finishing check runs only when an item
                                                        // arrived.
                                                        if (item == null) {
                                                            getItemTask = null;
                                                            Log.e("PUBLIS",
                                                                  "SeriesScreenActivity::prepareToStartViewer() item is null.");
                                                        } else {
                                                            getItemTask = null;
                                                            if (isFinishing()) {
                                                                return;
                                                            }
                                                            startViewer(item, pageNo);
                                                        }
                                                    }
                                                });
        getItemTask.execute();
    }

    /**
     * PPV購入要求処理
     */
    public void requestPpvPurchase() {
        // Without an item nothing is sent and isPurchasing stays unchanged.
        if (currentItem == null) {
            return;
        }

        isPurchasing = true;
        // プログレスダイアログ表示
        boolean isShowing = episodeViewerStarter.progressDialog != null;
        // The progress dialog is created only when the starter has none. Its button cancels it and
        // sets startPending, and the result callbacks then stop and dismiss instead of opening the
        // viewer.
        if (!isShowing) {
            episodeViewerStarter.showProgressDialog(getString(R.string.end_function_prepare_downloading),
                new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    episodeViewerStarter.startPending = true;
                }
            });
        }
        // Shown only while the starter still considers the activity usable.
        if (episodeViewerStarter.progressDialog != null && !episodeViewerStarter.isActivityUnavailable()) {
            //ダイアログを表示
            episodeViewerStarter.progressDialog.show();
        }

        // Posts the rights request for currentItem's contentsId and volume. The listener switches
        // to the UI thread with runOnUiThread before touching views or starting the viewer.
        ppvManager.postPpvRights(currentItem.contentsId, currentItem.getVolume(),
            new PpvManager.PostPpvRightsListener() {
                @Override
                public void onPpvRightsPosted(MGConnectionManager.MGResponse response,
                                              final PpvRights rights) {
                    int resultCode = MGConnectionManager.getResultCode(response.resultCode);
                    // Codes 0 and -26 both take the success path: the item is saved, the viewer is
                    // opened, and the coin balance is fetched again.
                    if (resultCode == 0 || resultCode == -26) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                SeriesScreenActivity activity = SeriesScreenActivity.this;
                                // The volume string is parsed as a number. Only when it is above
                                // zero is the canceled-PPV flag saved with the returned content
                                // and right ids, which checkPpvRights later compares against the
                                // server.
                                if (Integer.valueOf(activity.currentItem
                                    .getVolume()) > 0) {
                                    // 試し読み解除フラグを保存(本巻試し読みの場合のみ)
                                    ViewerUtil.saveCanceledPpv(
                                        databaseManager,
                                        rights.getContentId(),
                                        rights.getRightId());
                                }

                                databaseManager.saveContentsListItem(currentItem);
                                // If the user cancelled the progress dialog in the meantime, the
                                // flags are reset, the coin balance is fetched with a listener
                                // that ignores the answer, and the dialog is dismissed without
                                // opening the viewer.
                                if (episodeViewerStarter.startPending) {
                                    episodeViewerStarter.startPending = false;
                                    isPurchasing = false;
                                    coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                                        @Override public void onCoinInfo(
                                            CoinManager.CoinManagerResponse response,
                                            CoinInfo info) {
                                        }
                                    });
                                    episodeViewerStarter.dismissProgressDialog();
                                    return;
                                }
                                // Opens currentItem at page -2, as the volume "0" path does.
                                activity.startViewer(currentItem,
                                    -2);
                            }
                        });
                        // Fetches the coin balance again from the callback thread; the listener
                        // ignores the answer.
                        coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                            @Override public void onCoinInfo(CoinManager.CoinManagerResponse response,
                                CoinInfo info) {
                            }
                        });
                    } else if (resultCode == -38) {

                        // Result -38 does not open the viewer directly. Unless the user cancelled,
                        // openEpisodeInBackground takes over with the content id, name and right
                        // id from the returned rights, currentItem.contentsId as the root id, no
                        // episode data or view, and page -2.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                if (episodeViewerStarter.startPending) {
                                    episodeViewerStarter.startPending = false;
                                    isPurchasing = false;
                                    episodeViewerStarter.dismissProgressDialog();
                                    return;
                                }
                                openEpisodeInBackground(rights.getContentId(),
                                    currentItem.contentsId, rights.getContentName(), rights.getRightId(),
                                    null, null, -2);
                            }
                        });

                    } else {
                        // 何かしらのエラー
                        showErrorOnUiThread(SeriesScreenActivity.this, resultCode);
                        // Every other code is shown through showErrorOnUiThread; isPurchasing is
                        // reset here on the callback thread, not on the UI thread.
                        isPurchasing = false;
                    }
                }
            });
    }

    /**
     * PPV購入要求時に発生したエラーを表示します。
     * @param activity 実行するアクティビティ
     * @param errorCode エラーコード
     */
    public static void showErrorOnUiThread(final SeriesScreenActivity activity, final int errorCode) {
        // All error handling runs on the UI thread, and it first dismisses the progress dialog
        // shown by requestPpvPurchase.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.episodeViewerStarter.dismissProgressDialog();
                // -28 offers the coin purchase screen, -27 refreshes the item and reports a
                // changed price, and -17 shows the maintenance dialog. Any other code shows a
                // generic failure message formatted with currentItem's title.
                switch (errorCode) {
                // コイン不足エラー
                case -28:
                    // Both buttons record an analytics event with currentItem's contents id and
                    // title, so currentItem must still be set when the user answers.
                    MGDialogManager.showCoinLackDialog(activity, new CoinLackDialog.CoinLackDialogClickListener() {

                            @Override
                            public void onPurchaseClicked() {
                                // コイン購入画面へ遷移
                                Intent intent = new Intent();
                                intent.setClass(activity, CoinPurchaseActivity.class);
                                activity.startActivity(intent);
                                AnalyticsConfig.action.trackEvent("confirm_shortage_of_coin_for_episode",
                                                                 "proceed_to_purchase_coin",
                                                                 activity.currentItem.getContentsId(),
                                                                 activity.currentItem.getTitle(), null, null);
                                String openingSeriesId = null;
                                String continueSaveSeriesId = null;
                                openingSeriesId =
                                    activity.databaseManager.getPreferences().getString("opening_series", null);
                                continueSaveSeriesId =
                                    activity.databaseManager.getWorkIdToken();
                                // The extra event fires only when the saved work id token contains
                                // the opening series id and an "is_can_continue" value exists.
                                // Example: token "W12-3" with opening id "W12" passes, while a
                                // missing flag or a missing id skips the event.
                                String saved_span =
                                    activity.databaseManager.getPreferences().getString("is_can_continue", null);

                                //保存されたIDとユーザーの読んでいるIDが存在して一致し 続きから読むのフラグが立っているときのみ
                                if (continueSaveSeriesId != null && openingSeriesId != null
                                    && continueSaveSeriesId.contains(openingSeriesId) && saved_span != null) {
                                    MGAFInAppEventManager.getInstance(activity).trackContentEvent("next_read_3", null);
                                }

                            }

                            @Override
                            public void onCancelled() {
                                AnalyticsConfig.action.trackEvent("confirm_shortage_of_coin_for_episode",
                                                                 "cancel",
                                                                 activity.currentItem.getContentsId(),
                                                                 activity.currentItem.getTitle(), null, null);
                            }
                        }
                                           );
                    break;
                // コイン価格変更エラー
                case -27:
                    // The message is read before the refresh starts, and the dialog appears at
                    // once without waiting for the refresh to finish.
                    String body = activity.getString(R.string.contents_purchase_error_coin_price_changed);
                    // Fetches the entry for this contents id again. currentItem is replaced only
                    // when the result is 0 and the content manager then holds the item; otherwise
                    // the old item stays.
                    activity.purchaseContentsManager.requestContentsListByCid(
                        activity.currentItem.contentsId,
                        new MGTaskManager.GetContentsListConnectionListener() {
                            @Override
                            public void onContentsListReceived(int result, String body) {
                                MGOnlineContentsListItem updateItem =
                                    MGContentsManager.getOnlineItem(activity.currentItem.contentsId);
                                if (result != 0 || updateItem == null) {
                                    return;
                                }
                                activity.currentItem = updateItem;
                            }
                        }, true);
                    // Both listener methods are empty, so closing the dialog leaves the purchase
                    // where it stopped.
                    MGDialogManager.showSingleBtnAlertDialog(activity, body,
                        activity.getString(R.string.MGV_DLG_LABEL_OK),
                        new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {

                            @Override
                            public void onConfirm() {}

                            @Override
                            public void onCancel() {}
                        }
                        );
                    break;
                case -17:
                    MGDialogManager.showMaintenanceDialog(activity, null);
                    break;
                default:
                    String message =
                        String.format(activity.getString(R.string.content_fail_purchase),
                                      activity.currentItem.getTitle());
                    MGDialogManager.showSingleBtnAlertDialog(activity, message,
                        activity.getString(R.string.MGV_DLG_LABEL_OK),
                        new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {

                            @Override
                            public void onConfirm() {}

                            @Override
                            public void onCancel() {}
                        }
                        );
                    break;
                }

            }
        }
            );
    }

    /**
     * ダウンロード済みコンテンツとPPV権利を削除し、成功した場合はPPV購入を再要求します。
     * @param activity 実行するアクティビティ
     * @param rights 削除するPPV権利
     */
    public static void removePpvRights(final SeriesScreenActivity activity, final PpvRights rights) {
        // Removes the downloaded content; once onDeleted fires, the same content is deleted a
        // second time with no listener.
        activity.purchaseContentsManager.deleteContents(rights.getContentId(),
            new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                public void onDeleted() {
                    activity.purchaseContentsManager.deleteContents(rights.getContentId(), (MGPurchaseContentsManager.DeleteDownloadContentsListener) null);
                }
            });
        // The rights deletion is requested straight after, without waiting for onDeleted.
        activity.ppvManager.deletePpvRights(rights.getRightId(), new PpvManager.DeletePpvRightsListener() {
            @Override
            public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
                    int resultCode = MGConnectionManager.getResultCode(response.resultCode);
                    // A non-zero code is reported through showErrorOnUiThread. On success the
                    // purchase is requested again on the UI thread, unless the activity is
                    // finishing or the user cancelled the progress dialog; in that case the flag
                    // is reset and the dialog dismissed.
                    if (resultCode != 0) {
                        // 何かしらのエラー
                        showErrorOnUiThread(activity, resultCode);
                    } else {
                        activity.runOnUiThread((new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                if (activity.episodeViewerStarter.startPending) {
                                    activity.episodeViewerStarter.startPending = false;
                                    activity.episodeViewerStarter.dismissProgressDialog();
                                    return;
                                }
                                // Calls requestPpvPurchase again with the unchanged currentItem,
                                // so the flow that posts the rights starts over.
                                activity.requestPpvPurchase();
                            }
                        }));
                    }
            }
        });
    }

    /**
     * サーバ上の試し読み状態を確認し、無ければ試し読み状態を解除します。
     */
    public void checkPpvRights() {
        // The content id that requestPpvPurchase saved after a successful purchase of a volume
        // above zero; null means there is nothing to check.
        final String ppvContentId = ViewerUtil.getCanceledPpvContentId(databaseManager);
        if (ppvContentId == null) {
            // 試し読み解除フラグがない場合はチェックしない
            return;
        }

        // The latch blocks the calling thread in await until the rights listener counts down, so
        // the method returns only after the local flags have been matched to the server answer.
        final CountDownLatch latch = new CountDownLatch(1);
        ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
            @Override
            public void onPpvRightsResult(MGConnectionManager.MGResponse response, PpvRights[] ppvRightsList) {
                // Three outcomes. An error result, or a list whose first entry has another content
                // id, clears the last viewed id and the canceled flag and deletes the content;
                // only a match keeps the state. Example: saved "A" with list [A, B] is kept, but
                // [B, A] is cleared, because only the first entry is compared.
                int resultCode = MGConnectionManager.getResultCode(response.resultCode);
                if (resultCode != 0) {
                    //エラーの場合は試し読みからは解除する
                    ViewerUtil.clearLastViewedContentId(databaseManager);
                    ViewerUtil.clearCanceledPpv(databaseManager);
                    purchaseContentsManager.deleteContents(ppvContentId,
                        new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                            public void onDeleted() {}
                    });
                } else if (ppvRightsList != null && ppvRightsList.length > 0
                    && ppvContentId.equals(ppvRightsList[0].getContentId())) {
                    // 試し読み状態のまま
                } else {
                    //サーバ上に試し読み状態が無いので試し読みからは解除する
                    ViewerUtil.clearLastViewedContentId(databaseManager);
                    ViewerUtil.clearCanceledPpv(databaseManager);
                    purchaseContentsManager.deleteContents(ppvContentId,
                            new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                public void onDeleted() {}
                            });
                }
                // Counted down after every branch, so await returns once the listener has run.
                latch.countDown();
            }
        });
        try {
            // An interrupt ends the wait early with a stack trace, and the method then returns
            // whether or not the listener has finished.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 購入意思の確認要求ダイアログを表示します。
     * @param data エピソード情報。null の場合はアイテムのタイトルから表示内容を作ります。
     * @param item 購入したい情報を指定してください。
     */
    public final void requestShowBillingConfirmMessage2(final WorksInfo.EpisodeData data, final MGOnlineContentsListItem item) {
        // Only one coin consumption dialog at a time; a second request while it is attached is
        // logged and dropped.
        if (coinConsummationDialog != null && coinConsummationDialog.isAdded()) {
            Log.e("PUBLIS", "SeriesScreenActivity::requestShowBillingConfirmMessage() is show.");
            return;
        }
        CoinConsumptionDialog.DialogOnClickListener listener = new CoinConsumptionDialog.DialogOnClickListener() {
            // While coinConsummationDialog is null the positive button skips the purchase, but the
            // analytics and continue-reading checks below still run.
            @Override public void onPositiveClick() {
                if(coinConsummationDialog != null) {
                    String volumeString = item.getVolume();
                    // Volume "0" opens the viewer directly and records a spend of 0. Any other
                    // volume starts the PPV purchase and records the volume string parsed as an
                    // int; for example, "30" records 30.
                    if (volumeString.equals("0")) {
                        databaseManager.saveContentsListItem(item);
                        startViewer(item, -2);
                        MGAFInAppEventManager.getInstance(getBaseContext()).trackAppsFlyerIntEvent("flower_spend", "flower_consumption", 0);
                    } else {
                        requestPpvPurchase();
                        //coin consumption
                        MGAFInAppEventManager.getInstance(getBaseContext()).
                            trackAppsFlyerIntEvent("flower_spend", "flower_consumption", Integer.parseInt(volumeString));
                        // Clearing the reference once the purchase starts lets the next call of
                        // this method pass its guard.
                        coinConsummationDialog = null;
                    }
                }

                // 確定
                AnalyticsConfig.action.trackEvent("read_episode_by_coin",
                                                 "read_by_coin",
                                                 item.getContentsId(),
                                                 item.getTitle(), null, null);

                String openingSeriesId = null;
                String continueSaveSeriesId = null;
                openingSeriesId =
                    databaseManager.getPreferences().getString("opening_series", null);
                continueSaveSeriesId =
                    databaseManager.getWorkIdToken();
                // The same continue-reading check as in the coin-lack dialog, here tracking
                // "next_read_2" with the item's contents id.
                String saved_span =
                    databaseManager.getPreferences().getString("is_can_continue", null);

                //保存されたIDとユーザーの読んでいるIDが存在して一致し 続きから読むのフラグが立っているときのみ
                if (continueSaveSeriesId != null && openingSeriesId != null
                    && continueSaveSeriesId.contains(openingSeriesId) && saved_span != null) {
                    MGAFInAppEventManager.getInstance(SeriesScreenActivity.this).trackContentEvent("next_read_2", item.contentsId);
                }

            }

            // Cancelling only drops the dialog reference and records the cancel event; currentItem
            // keeps the item set below.
            @Override public void onNegativeClick() {
                if (coinConsummationDialog != null) {
                    coinConsummationDialog = null;
                }

                // キャンセル
                AnalyticsConfig.action.trackEvent("read_episode_by_coin",
                                                 "cancel",
                                                 item.getContentsId(),
                                                 item.getTitle(), null, null);

            }
        };
        // Set before the dialog appears, because requestPpvPurchase reads currentItem rather than
        // the item held by the listener.
        currentItem = item;

        // データ生成
        String episodeNumber = null;
        String subtitle = null;
        // Without episode data, the number and subtitle come from a bracketed prefix in the title.
        // Example: "[12]Night Walk" gives start 0 and end 3, so episodeNumber is "12" and subtitle
        // is "Night Walk". A title without both brackets leaves episodeNumber null and uses the
        // whole title as the subtitle.
        if(data == null) {
            // ラインナップページ用
            String title = item.getTitle();
            int start = title.indexOf("[");
            int end = title.indexOf("]");
            if (start < 0 || end < 0) {
                // 話数が無い場合はタイトルをそのまま使う
                subtitle = title;
            } else {
                episodeNumber = title.substring(start + 1, end);
                subtitle = title.substring(end + 1);
            }
        } else {
            // シリーズトップページ用
            episodeNumber = String.valueOf(data.episodeNumber);
            // With episode data, the episode number is turned into a string and the subtitle is
            // used as given.
            subtitle = data.subtitle;
        }
        Resources resources = this.getResources();
        CoinConsumptionDialog.Builder dialogBilder = new CoinConsumptionDialog.Builder(this);
        dialogBilder.episodeNumber = episodeNumber;
        dialogBilder.subtitle = subtitle;
        // The dialog title is the series purchase string formatted with the item's formatted
        // volume.
        dialogBilder.dialogTitle = String.format(resources.getString(R.string.coin_dialog_series_purchase_title), item.getVolumeFormatted());
        dialogBilder.ownCoinText = resources.getString(R.string.coin_dialog_own_text);
        dialogBilder.negativeButtonText = resources.getString(R.string.coin_dialog_cancel_button);
        dialogBilder.positiveButtonText = resources.getString(R.string.coin_dialog_read_button);
        dialogBilder.listener = listener;
        dialogBilder.animationResourcesId = R.style.EpisodeDetailViewAnimation; // ダイアログ表示アニメ
        CoinConsumptionDialog dialog = MGDialogManager.showCoinConsumptionDialog(dialogBilder);
        coinConsummationDialog = dialog;
        coinConsummationDialog.item = item;
        // The read button stays disabled until the coin balance has been fetched.
        coinConsummationDialog.setPositiveEnabled(false);

        // コイン数取得
        coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {

            @Override public void onCoinInfo(CoinManager.CoinManagerResponse response,
                                             final CoinInfo info) {

                // The button is enabled only when the balance comes back with RESULT_OK and code 0
                // while the activity and dialog are still alive. Any other outcome leaves it
                // disabled, so the user can only cancel.
                if (response == null || info == null) {
                    Log.e("PUBLIS", "SeriesScreenActivity::requestShowBillingConfirmMessage onGetCoinInfo null");
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                if (coinConsummationDialog == null) {
                    return;
                }
                if (response.result == CoinManager.CoinManagerResult.RESULT_OK && response.code == 0) {
                    // The update is posted through a Handler created on the thread running this
                    // callback, so that thread needs a Looper. The dialog then shows the grand
                    // total text and enables reading.
                    new Handler().post(new Runnable() {
                        @Override public void run() {
                            coinConsummationDialog.setOwnCoinValue(info.getGrandTotalText());
                            coinConsummationDialog.setPositiveEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * ビュワー起動処理。
     * @param item ビュアーにて表示すべきアイテムの情報
     */
    public void startViewer(MGOnlineContentsListItem item, int pageNo) {
        // Passes this screen's managers and the workIdToken field to the starter together with the
        // item and page.
        episodeViewerStarter.startViewer(this.databaseManager,
                                         this.purchaseContentsManager,
                                         this.syncManager, fileManager,
                                         this.downloadServiceManager,
                                         this.downloadManager,
                                         item, pageNo, this.workIdToken);
    }

    /**
     * Records the token for later startViewer and openStore calls, then adds a new
     * SeriesScreenFragment under its simple class name, the tag that onKeyDown looks up. The
     * transaction uses add, so a second call adds another fragment instead of replacing the first.
     * onCreate passes true for the tab and the intent's episode number, or -1.
     */
    public void addSeriesFragment(String workIdToken, boolean goEpisodeTab, int focusedEpisodeNo) {

        this.workIdToken = workIdToken;

        Bundle args = new Bundle();
        args.putString("KEY_WORK_ID_TOKEN", this.workIdToken);
        args.putBoolean("KEY_IS_PUSHED_EPISODE_TAB", goEpisodeTab);
        args.putInt("KEY_FOCUSED_EPISODE", focusedEpisodeNo);

        SeriesScreenFragment fragment = new SeriesScreenFragment();
        fragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.series_screen_fragment_container, fragment, SeriesScreenFragment.class.getSimpleName());
        transaction.commit();
    }

    public void openStore(String workIdToken) {

        // storeアプリを開く intent
        String uri = "com-access-store://?id=" + workIdToken;
        // The URI carries the passed token, but the preference saved below holds the workIdToken
        // field, the series currently shown.
        ExtensionSchemeUtils.canHandleUri(SeriesScreenActivity.this, uri);

        // 表示中のシリーズの workIdToken を保持しておく
        String key = "APPDATA_KEY_WORK_ID_OF_VIEWING_CONTENT";
        databaseManager.savePreferenceString(key, this.workIdToken);
    }

    /**
     * A single-button alert with the connection error text; confirming only closes it.
     */
    public final void showConnectErrorDialog() {
        MGDialogManager.showSingleBtnAlertDialog(SeriesScreenActivity.this,
            SeriesScreenActivity.this.getString(R.string.connect_error_msg),
            getResources().getString(R.string.dialog_ok),
            new MGDialogManager.SingleBtnAlertDlgListener() {

                @Override public void onConfirm() {
                    return;
                }
            });
    }

    public void openEpisodeInBackground(final String contentId, final String rootContentId, final String title,
                                 final int rightId, final WorksInfo.EpisodeData data,
                                 final SeriesEpisodeListItemView view, final int scrollTo) {
        // Checked before the thread starts, so an offline request fails at once with the
        // connection error dialog.
        if (MGConnectionManager.isOffline()) {
            showConnectErrorDialog();
            return;
        }
        // The item is fetched synchronously, so the work runs on a separate thread and posts its
        // UI steps back with runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final MGOnlineContentsListItem item =
                    purchaseContentsManager.getOnlineItemSync(contentId);
                // A failed fetch only logs; no dialog is shown.
                if (item == null) {
                    // サーバからデータが取得できなかった場合
                    Log.e("PUBLIS", "SeriesScreenActivity::can't get content data.");
                    return;
                }
                // For volume 0 nothing is bought. Any current PPV rights are removed through
                // removePpvRights, which on success asks for the purchase of currentItem again.
                if (Integer.valueOf(item.getVolume()) == 0) {
                    // 0巻の場合は購入処理を行わずにPPVライセンスを解除する
                    PpvRights ppvRights = ppvManager.getCurrentPpvRights();
                    if (ppvRights != null) {
                        removePpvRights(SeriesScreenActivity.this, ppvRights);
                    }
                    return;
                }
                // When the requested content is the root content itself, no warning is shown.
                // Without a local license the PPV rights are fetched first, and the viewer opens
                // on the UI thread only if that list is non-null; with a license, startViewer is
                // called directly from this worker thread.
                if (rootContentId.equals(contentId)) {
                    // 未読では無いものは、直接Viewerへ遷移する。
                    currentItem = item; // startViewerで使用するため
                    if (purchaseContentsManager.loadLicense(item.contentsId,
                        MGContentsManager.LoadLicenseSortMode.NONE) == null) {
                        ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                            @Override
                            public void onPpvRightsResult(MGConnectionManager.MGResponse response,
                                                          PpvRights[] ppvRightsList) {
                                if (ppvRightsList != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startViewer(currentItem, scrollTo);
                                        }
                                        });
                                }
                            }
                        });
                    } else {
                        startViewer(currentItem, scrollTo);
                    }
                    return;
                }

                // 未読の場合、警告ダイアログを表示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Otherwise the user is warned about the unread content, using the passed
                        // title, or the item's own title when none was passed.
                        String title_ = title;
                        if (title == null) {
                            title_ = item.getTitle();
                        }
                        MGDialogManager.showTwinBtnAlertDialogWithCancel(SeriesScreenActivity.this,
                            String.format(getString(R.string.unread_ppv_content_warning), title_),
                            getString(R.string.unread_ppv_content_warning_dialog_yes),
                            getString(R.string.unread_ppv_content_warning_dialog_no),
                            false, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void onResult(boolean isYes) {
                                // Yes runs the same license check as the root-content path before
                                // opening the viewer.
                                if (isYes) {
                                    currentItem = item;
                                    if (purchaseContentsManager.loadLicense(item.contentsId,
                                        MGContentsManager.LoadLicenseSortMode.NONE) == null) {
                                        ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                                            @Override
                                            public void onPpvRightsResult(MGConnectionManager.MGResponse response,
                                                                          PpvRights[] ppvRightsList) {
                                                if (ppvRightsList != null) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            startViewer(currentItem, scrollTo);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        startViewer(currentItem, scrollTo);
                                    }
                                } else {
                                    // When a title was passed, the current rights are removed
                                    // through removePpvRights, which starts the purchase again;
                                    // the rest of this branch runs only for a null title.
                                    if (title != null) {
                                        // 返還・削除処理を行う。
                                        PpvRights ppvRights = ppvManager.getCurrentPpvRights();
                                        if (ppvRights != null) {
                                            removePpvRights(SeriesScreenActivity.this, ppvRights);
                                        }
                                        return;
                                    }
                                    // With a null title, the canceled flag is cleared, the content
                                    // is deleted twice as in removePpvRights, and the right given
                                    // by rightId is deleted on the server.
                                    ViewerUtil.clearCanceledPpv(databaseManager);
                                    purchaseContentsManager.deleteContents(contentId,
                                            new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                                public void onDeleted() {
                                                    purchaseContentsManager.deleteContents(contentId, (MGPurchaseContentsManager.DeleteDownloadContentsListener) null);
                                                }
                                            });

                                    // 「いいえ」キャンセル時に返還
                                    ppvManager.deletePpvRights(rightId, new PpvManager.DeletePpvRightsListener() {
                                        @Override
                                        public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {

                                            int resultCode = MGConnectionManager.getResultCode(response.resultCode);
                                            // Once the right is deleted, a root id containing
                                            // "FREE" is reopened through prepareToStartViewer2.
                                            // Any other root goes back to the coin confirmation
                                            // through prepareBillingConfirmMessage with the given
                                            // episode data and view.
                                            if (resultCode != 0) {
                                                // 何かしらのエラー
                                                showErrorOnUiThread(SeriesScreenActivity.this, resultCode);
                                            } else {
                                                runOnUiThread((new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (rootContentId.contains("FREE")) {
                                                            prepareToStartViewer2(rootContentId, scrollTo);
                                                        } else {
                                                            prepareBillingConfirmMessage(null, data, view);
                                                        }
                                                    }
                                                }));
                                            }
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onCancel() {
                                // Dismissing the dialog by cancel is treated the same as answering
                                // no.
                                onResult(false); // 「いいえ」と同一に
                            }

                                   });
                    }
                });
            }
        });
        // Runs at minimum priority, so the synchronous fetch yields to other threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
