/*
 * Drives the purchase of one content item from inside the viewer. The constructor builds a
 * confirmation or progress dialog, and buy() or readMore() then fetch the coin balance and show
 * either a coin-consumption dialog or a coin-lack dialog. Confirming calls purchaseWithCoin, which
 * shows a spinner and, once any running authentication has finished, calls startDownload to hand
 * the item to StoreUtils together with connectionNotifyListener and downloadResultListener. Those
 * listeners and downloadObserver turn purchase and download results into numbered messages for
 * handler, which updates the dialogs and reports to RequestInterface. The shared fields
 * contentsId, canceled and purchasing are volatile, so reads in the handler see writes made on any
 * thread.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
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
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 閲覧画面で購買時に使用されるダイアログ
 */
public class ContentBuyDlg {
    /**
     * Callbacks to the owner of the dialog. startDownload calls onPurchaseStarted directly; every
     * other callback is invoked from handler after the spinner has been dismissed.
     */
    public interface RequestInterface {
        // 購入開始
        void onPurchaseStarted(String contentsId);
        // 購入完了
        void onPurchaseComplete(String contentsId, Bundle arg);
        // 購入失敗
        void onPurchaseFailed();
        // コイン価格が変更された
        void onCoinPriceChanged();
        // 要求がキャンセルされた（所持コイン数の取得に失敗、など）
        void onDismissed();
    }

    /**
     * Passed unchanged to StoreUtils.handlePriceButtonWithoutListener in startDownload.
     */
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;
    /**
     * Decides which download notification counts as completion in downloadObserver, goes into the
     * DownloadPlan, and is reported to onPurchaseComplete under the key IsStreaming.
     */
    public final boolean streaming;
    /**
     * When true, no price dialog is built; buy and readMore skip the coin check and call
     * showDialog, which then starts waiting for authentication.
     */
    public final boolean downloadOnly;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGDownloadManager downloadManager;
    public final MGDownloadServiceManager downloadServiceManager;
    public final MGDatabaseManager databaseManager;
    public final MGFileManager fileManager;
    public final CoinManager coinManager;
    public final Context context;
    public final NetworkConnection networkConnection;
    public final SyncManager syncManager;

    /**
     * Main dialog. It is the price confirmation AlertDialog, or the spinner in download-only mode,
     * or null when the item is unknown or the device is offline in download-only mode.
     */
    public Dialog dialog;
    /**
     * Spinner reused across steps; purchaseWithCoin or connectionNotifyListener create it lazily
     * when the constructor did not.
     */
    public ProgressDialog progressDialog;
    /**
     * These three fields each hold the dialog of their kind that is currently open, so a second
     * one is not stacked. The dialog's own listener resets its field to null when the user
     * answers.
     */
    public CoinLackDialog coinLackDialog = null;
    public DialogFragment readMoreDialog = null;
    public CoinConsumptionDialog coinConsumptionDialog = null;

    /**
     * Target item. Notifications for any other id are ignored, and handler sets it to null after
     * completion or dismissal, so late notifications for the same item stop matching as well.
     */
    public volatile String contentsId;
    /**
     * Set when the user cancels the progress dialog. A later result -7 for this item then becomes
     * a cancel message instead of being ignored.
     */
    public volatile boolean canceled = false;
    public final RequestInterface requestInterface;
    /**
     * Set true by purchaseWithCoin and startDownload; cleared when connectionNotifyListener
     * reports a coin error result.
     */
    public volatile boolean purchasing = false;

    /**
     * Attached to the spinner once downloading has begun. Cancelling stops download tracking,
     * marks the request as canceled and dismisses through message 1.
     */
    public final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(final DialogInterface dialog) {
            // The observer is removed first, so no completion message can follow the cancellation.
            downloadServiceManager.deleteObserver(downloadObserver);
            canceled = true;
            sendDismissMessage(ContentBuyDlg.this);
        }

    };

    // 購入結果の通知リスナー
    public final StoreUtils.StartDownloadResultListener downloadResultListener = new StoreUtils.StartDownloadResultListener() {
        // resultCode 2 becomes a cancel, and 1 completes at once. On 0 the spinner switches to the
        // downloading text, becomes cancellable, and downloadObserver is registered to wait for
        // the finished file. Any other code is ignored.
        @Override
        public void onDownloadResult(int resultCode, MGOnlineContentsListItem item) {
            // If the activity is finishing, the result is dropped so that no dialog appears on a
            // closing screen.
            if(!isActive()){
                return;
            }
            if(resultCode == 2) {
                sendCancelMessage(ContentBuyDlg.this);
            } else if (resultCode == 0){
                // Relies on progressDialog already existing; purchaseWithCoin and the
                // download-only constructor path both create it before startDownload can run.
                progressDialog.setMessage(context.getString(R.string.content_buy_dlg_start_downleading));
                if(!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                downloadServiceManager.addObserver(downloadObserver);
                // The spinner was not cancellable while the purchase request was pending; from
                // here on the user can back out of the download.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(cancelListener);
            } else if (resultCode == 1) {
                sendCompleteMessage(ContentBuyDlg.this);
            }
        }};

    /**
     * Handles purchase results of type 0 for the current item only, and returns false on every
     * path.
     */
    public final MGTaskManager.ConnectionNotifyListener connectionNotifyListener = new MGTaskManager.ConnectionNotifyListener() {
        @Override
        public boolean onConnectionNotify(final int type, final int result,
                                          final String contentsId, final MGLightContentsListItem content,
                                          final List<SubContent> subs) {
            if (type == 0 &&
                    ContentBuyDlg.this.contentsId != null &&
                    ContentBuyDlg.this.contentsId.equals(contentsId)) {

                if (isActive() == false) {
                    return false;
                }
                // -7 is ignored unless the user has already cancelled the spinner, in which case
                // it ends the request as a cancel with a toast.
                if(result == -7) {
                    if(canceled) {
                        // ProgressDialog がキャンセルされた場合はダイアログをdismiss
                        sendCancelMessage(ContentBuyDlg.this);
                    }
                    return false;
                }

                MGOnlineContentsListItem listItem = MGContentsManager.getOnlineItem(contentsId);
                // This first chain acts only on coin items with a nonzero result. -28 dismisses
                // quietly, -27 sends message 7 (price changed), -6 shows the purchase-failure
                // alert, and any other code sends message 6 (failure); each clears purchasing and
                // returns. For example, a coin item with result -27 ends in onCoinPriceChanged
                // after the spinner is dismissed. Result 0, or any result for a non-coin item,
                // continues below.
                if(listItem == null) {
                    //該当のアイテムがない場合
                    return false;
                } else if(!listItem.isCoinRequired() ||
                        0 == result) {
                    //コイン以外商品 または 購入成功の場合、ここでは処理を行わない。
                } else if(-28 == result) {
                    //コイン数足りない場合
                    purchasing = false;
                    //エラーメッセージをログに出力
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Lack of coin");
                    sendDismissMessage(ContentBuyDlg.this);
                    return false;
                } else if(-27 == result) {
                    //コイン商品の場合、要求コイン数が変更されている場合
                    purchasing = false;
                    //エラーメッセージをログに出力
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() coin price changed");
                    // Message 7 makes handler dismiss the spinner and call onCoinPriceChanged.
                    Message msg = new Message();
                    msg.what = 7;
                    handler.sendMessage(msg);
                    return false;
                } else if(-6 == result) {
                    //購入失敗
                    purchasing = false;
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail");
                    sendErrorMessage(ContentBuyDlg.this, context.getString(R.string.end_function_purchase_fail));
                    return false;
                } else {
                    //上記以外のエラーの場合
                    purchasing = false;
                    //エラーメッセージをログに出力
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail for coin");
                    // Message 6 makes handler dismiss the spinner and call onPurchaseFailed.
                    Message msg = new Message();
                    msg.what = 6;
                    handler.sendMessage(msg);
                    return false;
                }

                // Here only result 0 or non-coin items remain. -6 and 5 show the failure alert,
                // -101 cancels with a toast, -100 dismisses, and any other nonzero code shows the
                // download error dialog for that code.
                if(-6 == result || 5 == result) {
                    //購入失敗
                    sendErrorMessage(ContentBuyDlg.this, context.getString(R.string.end_function_purchase_fail));
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail");
                    return false;
                } else if(-101 == result) {
                    sendCancelMessage(ContentBuyDlg.this);
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail3");
                    return false;
                } else if(-100 == result) {
                    sendDismissMessage(ContentBuyDlg.this);
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail4");
                    return false;
                }else if(result != 0) {
                    sendErrorCodeMessage(result);
                    //エラーメッセージをログに出力
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail2");
                    return false;
                }
                // Result 0 (the code's purchase-success case) switches to the downloading spinner,
                // creating it if it is missing, and hands completion over to downloadObserver.
                if (progressDialog == null) {
                    progressDialog = MGDialogManager.createProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                progressDialog.setMessage(context.getString(R.string.content_buy_dlg_start_downleading));
                if(!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                downloadServiceManager.addObserver(downloadObserver);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(cancelListener);
            }
            return false;
        }
    };

    /**
     * The negative button and a cancel close the price dialog without notifying requestInterface.
     */
    public final DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // 特に何もしない
        }
    };

    public final DialogInterface.OnCancelListener emptyCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            // 特に何もしない
        }
    };

    /**
     * OK on the price dialog starts the coin purchase; coinAuthObserver also calls this with a
     * null dialog to retry.
     */
    public final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            purchaseWithCoin(ContentBuyDlg.this);
        }
    };

    /**
     * Registered by waitForAuth while authentication is running. It reacts only to AUTH_RESULT
     * network notices. When online it reruns waitForAuth; when offline it shows the download error
     * text.
     */
    public final Observer loginObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;

            if (notificationInfo.type != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return ;
            }

            ObserverNotificationInfo.NetworkConnectionInfo networkConnectionInfo = notificationInfo.networkConnectionInfo;
            if (networkConnectionInfo.notifyType != ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                return ;
            }

            // The observer removes itself before acting, so it fires once and a later auth result
            // cannot run the step twice.
            networkConnection.deleteObserver(this);

            if (MGConnectionManager.isOffline() == false) {
                waitForAuth(ContentBuyDlg.this);
                return ;
            }

            sendErrorMessage(ContentBuyDlg.this, context.getString(R.string.contents_downloading_error));
        }
    };

    /**
     * Does the same one-shot wait as loginObserver, but is registered by purchaseWithCoin; after
     * authentication while online it reruns the whole coin purchase through positiveClickListener.
     */
    public final Observer coinAuthObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;

            if (notificationInfo.type != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return ;
            }

            ObserverNotificationInfo.NetworkConnectionInfo networkConnectionInfo = notificationInfo.networkConnectionInfo;
            if (networkConnectionInfo.notifyType != ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                return ;
            }

            networkConnection.deleteObserver(this);

            if (MGConnectionManager.isOffline() == false) {
                // 購入処理をやり直す
                positiveClickListener.onClick(null, 0);
                return ;
            }

            sendErrorMessage(ContentBuyDlg.this, context.getString(R.string.contents_downloading_error));
        }
    };

    /**
     * Watches download notices for the current item and ends the request on completion or error,
     * unregistering itself before it sends the message.
     */
    public final Observer downloadObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
            ObserverNotificationInfo.DownloadingInfo downloadingInfo = notificationInfo.downloadingInfo;
            // contentsId is null after completion or dismissal, which makes late notices return
            // here.
            if (contentsId == null || contentsId.equals(downloadingInfo.contentsId) == false) {
                return;
            }

            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            // Items that are unknown, marked, or for which hasStatusFlags(24) holds are left
            // alone, and the request stays open.
            if (item == null || item.isMarked() || item.hasStatusFlags(24)) {
                return;
            }
            // A streaming request completes when file 0 finishes and the item counts as
            // downloaded. A full download completes on the DOWNLOADED notice for file index 0. For
            // other DOWNLOADED notices fileIndex carries a code: -11 shows the retry-on-reconnect
            // text, -7 is ignored, and any other nonzero value shows the error dialog for that
            // code.
            if (streaming && downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE && downloadingInfo.fileIndex == 0) {
                // ストリーミング購入の場合、ダウンロード済みになっていれば完了とする
                if (downloadManager.isDownloaded(contentsId) == false) {
                    // Example: streaming with a FINISH_FILE notice for index 0 while isDownloaded
                    // is still false keeps waiting for a later notice.
                    return;
                }
                downloadServiceManager.deleteObserver(this);
                sendCompleteMessage(ContentBuyDlg.this);
            } else if (streaming == false && downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && downloadingInfo.fileIndex == 0) {
                downloadServiceManager.deleteObserver(this);
                sendCompleteMessage(ContentBuyDlg.this);
            } else if(downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && downloadingInfo.fileIndex == -11) {
                downloadServiceManager.deleteObserver(this);
                sendErrorMessage(ContentBuyDlg.this, context.getString(R.string.suspend_download_will_retry_when_upconnoction));
            } else if(downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && downloadingInfo.fileIndex == -7) {
                // -7 の場合は何もしない
                return;
            } else if(downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED && downloadingInfo.fileIndex != 0) {
                // DLエラー発生
                downloadServiceManager.deleteObserver(this);
                sendErrorCodeMessage(downloadingInfo.fileIndex);
            }
        }
    };

    /**
     * Builds the first dialog without showing it; showDialog displays it later. When downloadOnly
     * is false this is a price confirmation. Otherwise it is a loading spinner, or, when offline,
     * an error message queued to handler.
     */
    public ContentBuyDlg(final Context context, final String contentsId,  final boolean streaming,
                         final MGPurchaseContentsManager purchaseContentsManager,  final MGDownloadManager downloadManager,
                         final MGDownloadServiceManager downloadServiceManager, final MGFileManager fileManager, final MGDatabaseManager databaseManager, final SyncManager syncManager, final CoinManager coinManager,
                         final NetworkConnection networkConnection, final RequestInterface requestInterface, final boolean downloadOnlyFlag, final MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.context = context;
        this.purchaseContentsManager = purchaseContentsManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        this.contentsId = contentsId;
        this.networkConnection = networkConnection;
        this.streaming = streaming;
        this.requestInterface = requestInterface;
        this.downloadOnly = downloadOnlyFlag;
        this.purchaseProcess = purchaseProcess;
        if (!downloadOnly) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            if (item != null) {
                // This placeholder is kept when the item is neither a coin item nor has a
                // getPages() value of 0 or 1.
                String price = "***";
                if (item.isCoinRequired()) {
                    // A coin item without a price gets the cannot-purchase text but still gets the
                    // dialog.
                    if (item.getNumberThreadSafe() == null) {
                        price = context.getString(R.string.coin_price_impossible_purchase);
                    } else {
                        price = String.format(context.getString(R.string.coin_price), item.getNumberFormatted());
                    }
                } else if (item.getPages() == 0) {
                    price = item.getSubCodeFormatted();
                    price = String.format(context.getString(R.string.price_format_JPY), price);
                } else if (1 == item.getPages()) {
                    // The sub code is divided by 100; for example "250" gives 2.5 for the USD
                    // label. A non-numeric sub code makes Integer.valueOf throw
                    // NumberFormatException.
                    Float priceV = (Integer.valueOf(item.getSubCode())).intValue() / 100.0f;
                    price = String.format(context.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD), StringUtils.formatDecimal(priceV));
                }
                // For an unknown item no dialog is built, dialog stays null and showDialog does
                // nothing.
                dialog = new AlertDialog.Builder(context)
                        .setMessage(String.format(context.getString(R
                                .string.content_buy_dlg_quetion_read_next), price))
                        .setPositiveButton(context.getString(R.string.reader_ok), positiveClickListener)
                        .setNegativeButton(context.getString(R.string.reader_cancel), emptyClickListener)
                        .setOnCancelListener(emptyCancelListener)
                        .create();
                MGDialogManager.applyKeyListener(dialog);
                MGDialogManager.trackDialog(dialog, context);
            }
        } else if (MGConnectionManager.isOffline()) {
            sendErrorCodeMessage(R.string.contents_downloading_error);
        } else {
            // In download-only mode the spinner itself is the main dialog, so showDialog shows it
            // and then starts waitForAuth through message 5.
            progressDialog = MGDialogManager.createProgressDialog(context);
            dialog = progressDialog;
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.now_loading));
        }
    }

    /**
     * The static senders post numbered messages so that all dialog work runs in handler. Message 0
     * dismisses the spinner, calls onPurchaseComplete with IsStreaming, and clears contentsId.
     */
    public static void sendCompleteMessage(ContentBuyDlg dlg) {
        Message msg = new Message();
        msg.what = 0;
        dlg.handler.sendMessage(msg);
    }

    /**
     * Picks the episode variant of the event name when ViewerUtil.isFreeOrPayContent(identifier)
     * is true.
     */
    public static void trackReadByCoin(ContentBuyDlg contentBuyDlg, String label, String identifier, String title) {
        // 単巻か分冊で分けてトラッキング
        String action = ViewerUtil.isFreeOrPayContent(identifier) ? "read_episode_by_coin" : "read_by_coin";
        AnalyticsConfig.action.trackEvent(action, label, identifier, title, null, null);
    }

    public static void trackShortageOfCoin(ContentBuyDlg contentBuyDlg, String label, String identifier, String title) {
        // 単巻か分冊で分けてトラッキング
        String action = ViewerUtil.isFreeOrPayContent(identifier) ? "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
        AnalyticsConfig.action.trackEvent(action, label, identifier, title, null, null);
    }

    /**
     * Message 3 shows the user-cancel toast, then dismisses through message 1.
     */
    public static void sendCancelMessage(ContentBuyDlg dlg) {
        Message msg = new Message();
        msg.what = 3;
        dlg.handler.sendMessage(msg);
    }

    /**
     * Sends an analytics event, then returns silently for an unknown item. A coin item without a
     * price is routed as result -6 through connectionNotifyListener, which shows the failure
     * alert. When offline, an error dialog is shown. Otherwise the loading spinner appears and the
     * purchase either waits for running authentication or calls startDownload directly.
     */
    public static void purchaseWithCoin(ContentBuyDlg dlg) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(dlg.contentsId);
        if (item != null) {
            // アナリティクスにイベント送信
            String category = "viewer";
            String action = "look_inside_purchase_end_of_book";
            String label = item.getContentsId();
            String value = item.getTitle();
            AnalyticsConfig.action.trackEvent(category, action, label, value, null, null);
        }
        if (item == null) {
            return ;
        }

        if (item.isCoinRequired() && item.getNumberThreadSafe() == null) {
            // コイン価格が取得できない場合は購入失敗として扱う
            dlg.connectionNotifyListener.onConnectionNotify(0, -6, item.getContentsId(), null, null);
            return ;
        }

        // AF用のイベントを送信
        MGAFInAppEventManager.getInstance(dlg.context).trackAppsFlyerIntEvent("flower_spend", "flower_consumption", Integer.parseInt(item.getNumberThreadSafe()));

        if (MGConnectionManager.isOffline()) {
            dlg.sendErrorCodeMessage(R.string.contents_downloading_error);
            return ;
        }

        if (dlg.isActive() == false) {
            return ;
        }

        dlg.purchasing = true;

        if (dlg.progressDialog == null) {
            dlg.progressDialog = MGDialogManager.createProgressDialog(dlg.context);
            dlg.progressDialog.setCancelable(false);
            dlg.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        dlg.progressDialog.setMessage(dlg.context.getString(R.string.now_loading));
        dlg.progressDialog.show();

        // While authentication runs, coinAuthObserver reruns the purchase when the result arrives
        // instead of starting now.
        if (dlg.networkConnection.authInProgress) {
            dlg.networkConnection.addObserver(dlg.coinAuthObserver);
        } else {
            dlg.startDownload();
        }
    }

    /**
     * Message 2 shows a one-button alert with this text and dismisses when it is confirmed or
     * cancelled.
     */
    public static void sendErrorMessage(ContentBuyDlg dlg, final String message) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = message;
        dlg.handler.sendMessage(msg);
    }

    /**
     * Reached from message 5 and from loginObserver. While authentication is in progress it shows
     * the loading spinner and waits; otherwise it calls startDownload. It needs progressDialog
     * set, as the download-only constructor path does.
     */
    public static void waitForAuth(ContentBuyDlg dlg) {
        if(dlg.isActive() ==false){
            return;
        }

        if(dlg.networkConnection.authInProgress) {
            // 認証中
            dlg.progressDialog.setMessage(dlg.context.getString(R.string.now_loading));
            if (!dlg.progressDialog.isShowing()) {
                dlg.progressDialog.show();
            }
            dlg.networkConnection.addObserver(dlg.loginObserver);
        } else {
            dlg.startDownload();
        }
    }

    /**
     * Message 1 clears contentsId, dismisses the spinner and calls onDismissed.
     */
    public static void sendDismissMessage(ContentBuyDlg dlg) {
        Message msg = new Message();
        msg.what = 1;
        dlg.handler.sendMessage(msg);
    }

    /**
     * Dismisses only the main dialog. A separate spinner, the coin dialogs and the read-more
     * dialog stay open.
     */
    public void dismissDialog(){

        if (dialog == null) {
            return;
        }

        if(isActive() ==false){
            return;
        }
        dialog.dismiss();
    }

    /**
     * True if the main dialog or the spinner is visible; the coin dialogs and the read-more dialog
     * are not counted.
     */
    public boolean isShowing() {
        return (dialog != null && dialog.isShowing())
                || (progressDialog != null && progressDialog.isShowing());
    }

    /**
     * Message 4 shows the download error dialog for errcode and dismisses on confirm. If no dialog
     * could be shown, it dismisses at once.
     */
    public final void sendErrorCodeMessage(final int errcode) {
        Message msg = new Message();
        msg.what = 4;
        msg.arg1 = errcode;
        handler.sendMessage(msg);
    }

    /**
     * Shows the constructor's dialog, re-setting the positive button of an AlertDialog to
     * positiveClickListener. In download-only mode it also queues message 5; the hasMessages check
     * stops a repeated call from queuing a second wait.
     */
    public void showDialog() {
        final DialogInterface.OnClickListener dialogClickListener = positiveClickListener;
        if(dialog != null &&isActive() == true){

            if(dialog instanceof AlertDialog) {

                ((AlertDialog)dialog).setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.reader_ok), dialogClickListener);
            }
            dialog.show();
            if (downloadOnly == true && handler.hasMessages(5) == false) {
                // 認証待ちを開始する
                handler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * Shows the coin consumption confirmation, one at a time. Confirming clears the field and runs
     * purchaseWithCoin; cancelling only clears it. Both choices are tracked.
     */
    public void showCoinConsumptionDialog(final MGOnlineContentsListItem item, final int currentCoin, final int price) {
        if (!isActive()) {
            return;
        }
        if (coinConsumptionDialog != null) {
            return;
        }

        CoinConsumptionDialog.DialogOnClickListener listener = new CoinConsumptionDialog.DialogOnClickListener(){

            @Override
            public void onPositiveClick() {
                coinConsumptionDialog = null;
                purchaseWithCoin(ContentBuyDlg.this);
                trackReadByCoin(ContentBuyDlg.this, "read_by_coin", item.getContentsId(), item.getTitle());
            }

            @Override
            public void onNegativeClick() {
                coinConsumptionDialog = null;
                trackReadByCoin(ContentBuyDlg.this, "cancel", item.getContentsId(), item.getTitle());
            }
        };

        final Resources resources = this.context.getResources();

        // context must be an Activity for this cast, as it must for isActive.
        CoinConsumptionDialog.Builder builder = new CoinConsumptionDialog.Builder((Activity)context);
        builder.dialogTitle = String.format(resources.getString(R.string.coin_dialog_volume_purchase_title), StringUtils.formatInt(price), item.getTitle());
        builder.priceCoinText = resources.getString(R.string.coin_dialog_own_text);
        builder.ownCoinText = StringUtils.formatInt(currentCoin);
        builder.positiveButtonText = resources.getString(R.string.coin_dialog_cancel_button);
        builder.ownCoinValue = resources.getString(R.string.coin_dialog_purchase_button);
        builder.positiveEnabledByDefault = false;
        builder.listener = listener;

        CoinConsumptionDialog dialog = MGDialogManager.showCoinConsumptionDialog(builder);
        // The positive button becomes usable only 500 ms after showing, so a tap that lands as the
        // dialog opens cannot confirm the purchase.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.setPositiveEnabled(true);
            }
        }, 500);

        coinConsumptionDialog = dialog;
        // Download-only mode starts the authentication wait here too, queued at most once.
        if (downloadOnly == true && handler.hasMessages(5) == false) {
            // 認証待ちを開始する
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Shows at most one coin-lack dialog. Choosing to buy sends message 8 with false, so handler
     * reports onPurchaseFailed and opens CoinPurchaseActivity with KEY_SHOW_COIN_LACK_MESSAGE
     * false.
     */
    public static void showCoinLackDialog(final ContentBuyDlg dlg, final MGOnlineContentsListItem item) {
        if (!dlg.isActive()) {
            return;
        }

        if (dlg.coinLackDialog != null) {
            return;
        }

        CoinLackDialog.CoinLackDialogClickListener listener = new CoinLackDialog.CoinLackDialogClickListener() {
            @Override
            public void onCancelled() {
                dlg.coinLackDialog = null;
                trackShortageOfCoin(dlg, "cancel", item.getContentsId(), item.getTitle());
            }

            @Override
            public void onPurchaseClicked() {
                dlg.coinLackDialog = null;
                Message msg = new Message();
                msg.what = 8;
                msg.obj = false;
                dlg.handler.sendMessage(msg);
                trackShortageOfCoin(dlg, "proceed_to_purchase_coin", item.getContentsId(), item.getTitle());
            }
        };
        dlg.coinLackDialog = MGDialogManager.showCoinLackDialog((Activity)dlg.context, listener);
    }

    /**
     * Built without a Looper argument, so it runs on the Looper of the thread that constructs this
     * object, and it drops every message once the activity is finishing. Codes: 0 complete, 1
     * dismiss, 2 error text, 3 user cancel, 4 error code, 5 wait for authentication, 6 purchase
     * failed, 7 coin price changed, 8 go to coin purchase.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if(msg == null)
                return;

            if(isActive() == false){
                return;
            }

            switch (msg.what) {
                case 0: {       //購入完了
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        final Bundle arg = new Bundle();
                        arg.putBoolean("IsStreaming", streaming);
                        requestInterface.onPurchaseComplete(contentsId, arg);
                    }
                    // Cleared after the callback, so onPurchaseComplete still receives the id
                    // while later notices no longer match.
                    contentsId = null;
                    break;
                }
                case 1: {       //単にキャンセルされた場合（ダイアログを消すだけ）
                    contentsId = null;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (requestInterface != null) {
                        requestInterface.onDismissed();
                    }
                    break;
                }
                case 2: {
                    final Object errors = msg.obj;
                    if (!(errors instanceof String)) {
                        break;
                    }
                    String errorStr = (String)errors;
                    MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                        @Override
                        public void onConfirm() {
                            sendDismissMessage(ContentBuyDlg.this);
                        }

                        @Override
                        public void onCancel() {
                            onConfirm();
                        }
                    };
                    // A null return means nothing was shown, so it dismisses right away rather
                    // than waiting for a button that never appears.
                    if (MGDialogManager.showSimpleAlertDialog(context, errorStr, context.getString(R.string.reader_ok), true, listener) == null) {
                        listener.onConfirm();
                    }
                    break;
                }
                case 3:
                {
                    Toast.makeText(context, R.string.user_canceled, Toast.LENGTH_SHORT).show();
                    sendDismissMessage(ContentBuyDlg.this);
                    break;
                }

                case 4: {
                    MGDialogManager.SingleBtnAlertDlgListener listener = new MGDialogManager.SingleBtnAlertDlgListener() {
                        @Override
                        public void onConfirm() {
                            sendDismissMessage(ContentBuyDlg.this);
                        }
                    };
                    if (MGDialogManager.showDownloadErrorDialog(context, msg.arg1, listener) == null) {
                        listener.onConfirm();
                    }
                    break;
                }
                case 5: {
                    waitForAuth(ContentBuyDlg.this);
                    break;
                }
                case 6: {//購入失敗
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        requestInterface.onPurchaseFailed();
                    }
                    break;
                }
                case 7: {//コイン価格変更
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        requestInterface.onCoinPriceChanged();
                    }
                    break;
                }
                case 8: {       //コイン残高不足->コイン購入画面へ遷移する
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        requestInterface.onPurchaseFailed();
                    }

                    Intent intent = new Intent();
                    boolean showDefaultCoinLackMessage = false;
                    // If msg.obj is not a Boolean, null included, the flag stays false.
                    if (msg.obj != null && msg.obj instanceof Boolean) {
                        showDefaultCoinLackMessage = ((Boolean)msg.obj).booleanValue();
                    }
                    intent.putExtra("KEY_SHOW_COIN_LACK_MESSAGE", showDefaultCoinLackMessage);
                    intent.setClass(context, CoinPurchaseActivity.class);
                    context.startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * context must be an Activity, or the cast throws ClassCastException. UI steps check this so
     * that nothing is shown on a finishing screen.
     */
    public final boolean isActive() {
        return !((Activity) context).isFinishing();
    }

    /**
     * 所持コイン数を取得し、足りていれば購入確認ダイアログ、足りなければコイン不足ダイアログを表示する
     */
    public void buy() {
        // Coin flow: fetch the balance, then pick a dialog. A missing response, an unknown item or
        // a missing price dismisses; a failed response shows the error dialog for res.code.
        if (!downloadOnly) {
            coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                @Override
                public void onCoinInfo(CoinManager.CoinManagerResponse res, CoinInfo coinInfo) {
                    if (res == null || coinInfo == null) {
                        Log.e("PUBLIS", "ContentBuyDlg::showIfHasEnoughCoinsToBuyContent onGetCoinInfo null");
                        sendDismissMessage(ContentBuyDlg.this);
                        return;
                    }

                    final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                    if (item == null || item.getNumberThreadSafe() == null) {
                        sendDismissMessage(ContentBuyDlg.this);
                        return;
                    }

                    if (res.result != CoinManager.CoinManagerResult.RESULT_OK) {
                        sendErrorCodeMessage(res.code);
                        return;
                    }

                    // 購入に必要なコイン数
                    final int price = Integer.valueOf(item.getNumberThreadSafe()).intValue();

                    // 定期購読中でコインを消費せずに読めるかどうか
                    final boolean canRead = item.shuhoMagazinePurchase && coinInfo.subscriptionCoin >= price;

                    // The consumption dialog opens when canRead holds or the total covers the
                    // price. Example: price 30 on a shuhoMagazinePurchase item with
                    // subscriptionCoin 40 opens it even with a total of 10. Without that flag and
                    // with a total of 10, the coin-lack dialog opens instead.
                    final int totalCoins = coinInfo.getGrandTotal(); // 所持コイン数

                    // 定期購読中の場合とコインの所持数が足りている場合
                    if (canRead || totalCoins >= price) {
                        showCoinConsumptionDialog(item, totalCoins, price);
                    } else {
                        // コインの所持数が不足している場合
                        showCoinLackDialog(ContentBuyDlg.this, item);
                    }
                }
            });
        } else {
            showDialog();
        }
    }

    /**
     * 所持コイン数を取得し、「次を読む」確認ダイアログを表示する
     */
    public void readMore() {
        // Runs the same checks as buy, but first shows ReadMoreConfirmDialog with the price in its
        // arguments. The coin choice is made only on its positive button, using the balance
        // fetched before the dialog opened.
        if (!downloadOnly) {
            coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                @Override
                public void onCoinInfo(CoinManager.CoinManagerResponse res, CoinInfo coinInfo) {
                    if (res == null || coinInfo == null) {
                        Log.e("PUBLIS", "ContentBuyDlg::showIfHasEnoughCoinsToBuyContent onGetCoinInfo null");
                        sendDismissMessage(ContentBuyDlg.this);
                        return;
                    }

                    final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                    if (item == null || item.getNumberThreadSafe() == null) {
                        sendDismissMessage(ContentBuyDlg.this);
                        return;
                    }

                    if (res.result != CoinManager.CoinManagerResult.RESULT_OK) {
                        sendErrorCodeMessage(res.code);
                        return;
                    }

                    // 購入に必要なコイン数
                    final int price = Integer.valueOf(item.getNumberThreadSafe()).intValue();

                    // 定期購読中でコインを消費せずに読めるかどうか
                    final boolean canRead = item.shuhoMagazinePurchase && coinInfo.subscriptionCoin >= price;

                    final int totalCoins = coinInfo.getGrandTotal(); // 所持コイン数

                    // Checked only after the balance arrives, since the activity may have started
                    // finishing while the request was pending.
                    if (!isActive()) {
                        return;
                    }
                    // One read-more dialog at a time; both buttons reset the field.
                    if (readMoreDialog != null) {
                        return;
                    }

                    //次を読む時のダイアログ
                    FragmentManager fm = ((Activity)context).getFragmentManager();
                    ReadMoreConfirmDialog.OnButtonClickListener listener = new ReadMoreConfirmDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            readMoreDialog = null;
                            // 定期購読中の場合とコインの所持数が足りている場合
                            if (canRead || totalCoins >= price) {
                                showCoinConsumptionDialog(item, totalCoins, price);
                            } else {
                                // コインの所持数が不足している場合
                                showCoinLackDialog(ContentBuyDlg.this, item);
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                            readMoreDialog = null;
                        }
                    };

                    ReadMoreConfirmDialog dialog = new ReadMoreConfirmDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("price", price);
                    dialog.setArguments(bundle);
                    dialog.buttonListener = listener;
                    // Shown with a null tag through the Activity's FragmentManager.
                    dialog.show(fm, null);
                    readMoreDialog = dialog;
                }
            });
        } else {
            showDialog();
        }
    }

    /**
     * 購入・ダウンロード処理を開始する
     */
    public final void startDownload() {
        // Reached from purchaseWithCoin and waitForAuth once authentication is idle.
        // onPurchaseStarted fires before the lookup, so it is called even for an unknown item.
        requestInterface.onPurchaseStarted(contentsId);
        final MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentsId);

        if (onlineItem == null) {
            return ;
        }

        purchasing = true;
        DownloadPlan downloadPlan = new DownloadPlan(streaming, onlineItem.isFreeSubscription(), false, true);
        // Later results arrive through connectionNotifyListener and downloadResultListener. A
        // false return stops here; a true return completes at once through message 0.
        if(StoreUtils.handlePriceButtonWithoutListener(context,  onlineItem, purchaseContentsManager, databaseManager,
                syncManager,
                connectionNotifyListener, downloadPlan, false, false, fileManager, downloadResultListener, true, false, null, purchaseProcess) == false) {
            return;
        }
        sendCompleteMessage(this);
    }
}
