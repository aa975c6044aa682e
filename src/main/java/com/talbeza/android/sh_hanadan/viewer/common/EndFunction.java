/*
 * Runs the menu shown when reading ends and carries the chosen item through lookup, purchase or
 * rental checks, and download until the host is asked to open it. The constructor builds the menu.
 * Each menu choice starts an EndFunctionPrepareTask, sometimes after a NextContentTask asks the
 * server for the following id. The task's onPostExecute picks a dialog or calls openContent, and
 * the store results return through connectionListener, downloadResultListener and
 * downloadingObserver. Every outcome becomes an EndFunctionHandler message. Shared state is
 * contentsItem, guarded by synchronizing on this object, plus the taskRunning and canceling flags.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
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
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRentalRight;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGWebViewer;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Holds the collaborators handed in by the host and the mutable state of one end-of-reading
 * session. Its fields are public so the nested tasks, listeners and static helpers can reach them.
 * The context must be an Activity, because isActivityActive, Enquete and the coin dialogs all cast
 * it.
 */
public class EndFunction {
    /**
     * Cast to Activity wherever finishing state is checked or a coin dialog is built, so any other
     * Context type fails at the first such call.
     */
    public final Context                           context;
    /**
     * Id of the content that just ended. It drives the ownership checks, needsCoinPurchase, the
     * share text, the finish-warning decisions, and which listener showErrorDialog attaches.
     */
    public final String                    contentId;
    /**
     * Selects the streaming or the full-download branch in downloadResultListener and
     * downloadingObserver, and is passed to the new viewer under the IsStreaming key.
     */
    public final boolean                                    streaming;
    /**
     * When true, needsCoinPurchase always returns false, so no finish-confirmation warning is
     * shown before opening paid volumes.
     */
    public final boolean                                    coinCheckDisabled;
    public final MGDatabaseManager                          databaseManager;
    public final MGPurchaseContentsManager                  purchaseManager;
    public final MGDownloadServiceManager                   downloadServiceManager;
    public final MGFileManager                              fileManager;
    public final SyncManager                                syncManager;
    /**
     * Its target field is changed at run time: the shared read-next entry overwrites it with
     * nextContentArg, and retryRead overwrites it with lastContentId.
     */
    public final EndFunctionDlgInfo                         dlgInfo;
    public final EnqueteDlgInfo                             enqueteInfo;
    public final RequestInterface                           requestInterface;
    /**
     * Copied into dlgInfo.target when the shared read-next menu entry is chosen, so
     * readClickListener then resolves that id instead of the configured one.
     */
    public final String                                     nextContentArg;
    public final MGDownloadManager                                          downloadManager;
    public final PpvManager                                 ppvManager;
    public final CoinManager                                coinManager;
    public final NetworkConnection networkConnection;
    /**
     * Stays null when the paused-series prompt is shown instead, or when there is nothing to
     * offer. showEndDialog then reports to externalCancelListener instead of showing anything.
     */
    public final Dialog                                     endDialog;
    /**
     * Created by the field initializer, so it binds to the Looper of the thread that constructs
     * EndFunction. Every posted result and callback therefore runs on that thread.
     */
    public final EndFunctionHandler                         handler = new EndFunctionHandler();
    /**
     * Item currently being purchased or downloaded. Listeners read and write it inside
     * synchronized(this). Every handler send method clears it, so a late store or download
     * callback for an abandoned item fails the id match and is ignored.
     */
    public       MGOnlineContentsListItem                      contentsItem = null;
    public       ProgressDialog                                            progressDialog = null;
    /**
     * Set to true when a task is started. Only resetDialogs sets it back to false. While it is
     * true, the click listeners and prepareDownload return at once and canDismiss reports false.
     */
    public       boolean                                     taskRunning = false;
    /**
     * Id remembered by prepareDownload while authentication is in progress; pendingAuthObserver
     * reads it back once the auth result arrives.
     */
    public       String                              pendingContentId = null;
    /**
     * Created lazily by the finish-read menu entry and then reused for later clicks.
     */
    public       Enquete                                     enquete = null;
    public       Dialog                                      purchaseDialog;
    public       Dialog                                      errorDialog;
    /**
     * Set by cancelDownload when the download manager had nothing to cancel. The next connection
     * result then passes through isCancelledCode, which reports a user cancel and resets the flag.
     */
    public       volatile boolean canceling = false;
    /**
     * True only while retryRead runs readClickListener. It lets a FREE target be kept when the
     * current content is the first owned free one.
     */
    public       boolean                                     retrying = false;
    /**
     * Set to the menu target when sharing. doInBackground consumes it once to treat that id as
     * readable (result 1), and retryRead reuses it as the target.
     */
    public       String                              lastContentId = null;
    /**
     * Receives endDialog when the menu is cancelled. It receives null when showEndDialog finds no
     * menu to show.
     */
    public volatile DialogInterface.OnCancelListener         externalCancelListener;
    /**
     * Read only by showPendingDialog, which shows endDialog while this is true and then clears it.
     */
    public       boolean                                     showPending = false;

    /**
     * Parameters for the end menu. target is an item id, the literal "next" (meaning ask the
     * server), or null or empty (no read-next entry). startPos and startIndex are passed to the
     * next viewer, and downloadId is used by downloadClickListener.
     */
    public static class EndFunctionDlgInfo {
        public String                  target;
        public int                                    startPos;
        public String                  startIndex;
        public String                  downloadId;
        /**
         * startPos defaults to -1, and the next viewer receives it as START_POS unchanged.
         */
        public EndFunctionDlgInfo() {
            target = null;
            startPos = -1;
            startIndex = null;
            downloadId = null;
        }
    }

    /**
     * One menu entry. index is its row position in the list dialog, and the dialog's click handler
     * runs the listener whose index equals the clicked row.
     */
    public static class EndFunctionItem {
        public static enum ItemType {
            NEXT,
            SHARE,
            ENQUETE,
            CLOSE,
            CANCEL,
        }

        public final int index;
        public final DialogInterface.OnClickListener listener;

        public EndFunctionItem(int index, final DialogInterface.OnClickListener listener) {
            super();
            this.index = index;
            this.listener = listener;
        }
    }

    /**
     * Survey, mail and tweet links for the end menu. Each non-null URL adds one row to the Enquete
     * dialog, and a null label falls back to a built-in string.
     */
    public static class EnqueteDlgInfo {
        public String                  answerUrl;
        public String                  answerLabel;
        public String                  mailUrl;
        public String                  mailLabel;
        public String                  twitterUrl;

        public EnqueteDlgInfo() {
            answerUrl = null;
            answerLabel = null;
            mailUrl = null;
            mailLabel = null;
            twitterUrl = null;
        }
    }

    /**
     * A list dialog built entirely in the constructor, offering the survey, fan-mail and tweet
     * actions plus a close row. isStart only chooses which close label is used.
     */
    public final static class Enquete {
        public final Context       context;
        public final Dialog                  dialog;
        public final RequestInterface requestInterface;
        public final EnqueteDlgInfo          info;
        public final boolean                              isStart;

        public Enquete(final Context context, final RequestInterface requestInterface, final EnqueteDlgInfo info,
                       final boolean isStart) {
            this.context = context;
            this.info = info;
            this.isStart = isStart;
            this.requestInterface = requestInterface;

            String closeString;
            // isStart only changes the close row's text. Every other row and its action are the
            // same for both cases.
            if (isStart) {
                closeString = context.getString(R.string.enquete_close_start);
            } else {
                closeString = context.getString(R.string.enquete_close_finish);
            }

            // Items and labels are filled in step, and index++ keeps each item's index equal to
            // its row. For example, with answerUrl and twitterUrl set and mailUrl null, the rows
            // are answer=0, twitter=1 and close=2.
            final ArrayList<EnquateDlgItem> items = new ArrayList<EnquateDlgItem>();
            final ArrayList<String> labelList = new ArrayList<String>();
            int index = 0;
            if (info.answerUrl != null) {
                String answerLabel = info.answerLabel;
                if (answerLabel == null) {
                    answerLabel = context.getString(R.string.enquete_answer_enquete);
                }
                labelList.add(answerLabel);
                items.add(new EnquateDlgItem(index++, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Hands the URL to the host, which decides how to open the survey. The
                        // boolean it returns is ignored.
                        requestInterface.startEnquete(info.answerUrl);
                    }
                }));
            }
            if (info.mailUrl != null) {
                String mailLabel = info.mailLabel;
                if (mailLabel == null) {
                    mailLabel = context.getString(R.string.enquete_send_fan_mail);
                }
                labelList.add(mailLabel);
                items.add(new EnquateDlgItem(index++, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        requestInterface.startEnquete(info.mailUrl);
                    }
                }));
            }
            if (info.twitterUrl != null) {
                labelList.add(context.getString(R.string.enquete_twitter));
                items.add(new EnquateDlgItem(index++, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        requestInterface.startTweet(info.twitterUrl);
                    }
                }));
            }
            // The close row is always added last, so even with every URL null the dialog has
            // exactly one row, which finishes the viewer.
            labelList.add(closeString);
            items.add(new EnquateDlgItem(index++, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    requestInterface.finishViewer(RequestInterface.FinishViewerFromType.FROM_CLOSE_BUTTON);
                }
            }));

            // toArray keeps the list order, so row positions in the dialog match the item indices
            // assigned above.
            String[] labels = labelList.toArray(new String[]{});
            AlertDialog ad = new AlertDialog.Builder(context)
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Finds the item whose index equals the tapped row and runs only that
                            // listener; break stops after the first match.
                            for (EnquateDlgItem item : items) {
                                if (item.index == which) {
                                    item.listener.onClick(dialog, which);
                                    break;
                                }
                            }
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                            // Returning true consumes the key, so keys that MGDialogManager marks
                            // as blocking cannot close or affect the dialog.
                            return MGDialogManager.isBlockingKey(keyCode);
                        }
                    })
                    .create();
            // The dialog is tracked by MGDialogManager and made full screen before it is ever
            // shown.
            MGDialogManager.trackDialog(ad, context);
            dialog = ad;
            MGDialogManager.applyKeyListener(dialog);
            WindowUtil.setFullScreen(dialog.getWindow(), true);
        }

        /**
         * Row entry for the Enquete dialog, matched by index in the same way as EndFunctionItem.
         */
        public static class EnquateDlgItem {
            public static enum ItemType {
                ENQUETE,
                MAIL,
                TWITTER,
                CLOSE,
            }

            public final int index;
            public final DialogInterface.OnClickListener listener;

            public EnquateDlgItem(int index, final DialogInterface.OnClickListener listener) {
                super();
                this.index = index;
                this.listener = listener;
            }
        }

        /**
         * Does nothing once the activity is finishing, so a late call cannot show a dialog over a
         * dying window. The window is resized only after show().
         */
        public void show() {
            if (dialog == null) {
                return;
            }
            if (((Activity) context).isFinishing()) {
                return;
            }
            dialog.show();
            MGDialogManager.resizeWindowToScreen(context, dialog.getWindow());
        }

        /**
         * Skipped while the activity is finishing, in the same way as show.
         */
        public void dismiss() {
            if (dialog == null) {
                return;
            }
            if (((Activity) context).isFinishing()) {
                return;
            }
            dialog.dismiss();
        }

        /**
         * Replaces any cancel listener the dialog already had.
         */
        public void setCancelListener(final DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
        }

        /**
         * Reports false when there is no dialog instead of failing.
         */
        public boolean isShowing() {
            return dialog == null ? false : dialog.isShowing();
        }
    }

    /**
     * Cancelling the menu dismisses the survey dialog and the menu through dismissDialogs, which
     * does nothing while an error dialog is up or a task is running. The external listener is then
     * told, with endDialog as its argument.
     */
    public final DialogInterface.OnCancelListener     closeCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            dismissDialogs();
            if (externalCancelListener != null) {
                externalCancelListener.onCancel(endDialog);
            }
        }
    };

    /**
     * Receives purchase and download-request results from the store flow that openContent starts.
     * It maps each result code to a handler message, or on success starts download progress. It
     * returns false on every path.
     */
    public final MGTaskManager.ConnectionNotifyListener connectionListener   = new MGTaskManager.ConnectionNotifyListener() {
        @Override
        public boolean onConnectionNotify(final int commandType, final int resultCode, final String contentsId,
                                          final MGLightContentsListItem extraData,
                                          final List<MGTaskManager.ConnectionNotifyListener.SubContent> subContent) {
            // Synchronized on the EndFunction so contentsItem cannot be cleared by cancelDownload
            // or a handler send method halfway through these checks.
            synchronized (EndFunction.this) {
                // The cancel check comes first. A -7 code, or a pending canceling flag, becomes a
                // user cancel even if the same notification also carries a failure code.
                if (isCancelledCode(EndFunction.this, resultCode)) {
                    Log.e("PUBLIS", "EndFunctionDlg mCheckoutOnConnectionNotify.OnConnectionNotify() Cancel");
                    return false;
                }
                // Ignores notifications of any other command type, and any for a content id other
                // than the item this session is handling, including the case where contentsItem
                // was already cleared.
                if ((commandType != 0)   ||
                        (contentsId == null)                           ||
                        (contentsItem == null)                         ||
                        (!contentsItem.contentsId.equals
                                (contentsId))) {
                    return false;
                }
                // Codes -6 and 5 post message 6 carrying the purchase-failure text. That message
                // shows an error dialog and then sends a purchase error. purchasePositiveListener
                // and onPostExecute use -6 to force this path.
                if ((resultCode == -6)     ||
                        (resultCode == 5)           ) {
                    EndFunctionHandler handler = EndFunction.this.handler;
                    String errorStr = context.getString(R.string.end_function_purchase_fail);
                    handler.clearCurrentItem();
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = errorStr;
                    // Drops any message 6 still queued so that only this newest failure text is
                    // shown.
                    removePendingMessages(EndFunction.this, msg.what);
                    handler.sendMessage(msg);
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail");
                    return false;
                } else if (resultCode == -101) {
                    Log.e("PUBLIS", "EndFunctionDlg mCheckoutOnConnectionNotify.OnConnectionNotify() InAppBilling Cancel");
                    handler.sendUserCanceled();
                    return false;
                } else if (resultCode == -100) {
                    Log.e("PUBLIS", "EndFunctionDlg mCheckoutOnConnectionNotify.OnConnectionNotify() InAppBilling Error");
                    handler.sendPurchaseError();
                    return false;
                }
                // Looks the item up again by id, because the coin-required test below uses the
                // manager's current copy rather than contentsItem.
                MGOnlineContentsListItem li = MGContentsManager.getOnlineItem(contentsId);
                if (li == null) {
                    return false;
                }
                // Non-zero results for coin-required items are mapped one by one. -43 shows the
                // download-error dialog. -28 opens the coin purchase screen. -27 reports a price
                // change. Any other code just sends a purchase error.
                if ((li.isCoinRequired()) &&
                        (resultCode != 0)   ) {
                    EndFunctionHandler handler = EndFunction.this.handler;
                    Message msg;
                    switch (resultCode) {
                        case -43:
                            Log.e("PUBLIS", "EndFunctionDlg mCheckoutOnConnectionNotify.OnConnectionNotify() InAppBilling unavailable content");
                            handler.sendDownloadError(resultCode);
                            break;
                        case -28:
                            Log.e("PUBLIS", "EndFunctionDlg mCheckoutOnConnectionNotify.OnConnectionNotify() InAppBilling Lack of coin");
                            handler.clearCurrentItem();
                            msg = new Message();
                            msg.what = 12;
                            // FALSE reaches message 12 as the KEY_SHOW_COIN_LACK_MESSAGE extra, so
                            // the coin purchase screen opens with that extra set to false.
                            msg.obj = Boolean.FALSE;
                            removePendingMessages(EndFunction.this, msg.what);
                            handler.sendMessage(msg);
                            break;
                        case -27:
                            Log.e("PUBLIS", "EndFunctionDlg mCheckoutOnConnectionNotify.OnConnectionNotify() InAppBilling coin price change");
                            handler.clearCurrentItem();
                            msg = new Message();
                            msg.what = 11;
                            removePendingMessages(EndFunction.this, msg.what);
                            handler.sendMessage(msg);
                            break;
                        default:
                            Log.e("PUBLIS", "EndFunctionDlg mCheckoutOnConnectionNotify.OnConnectionNotify() InAppBilling Purchase Failed");
                            handler.clearCurrentItem();
                            msg = new Message();
                            msg.what = 10;
                            removePendingMessages(EndFunction.this, msg.what);
                            handler.sendMessage(msg);
                            break;
                    }
                    return false;
                }
                // For items that do not need coins, any failure code goes to the download-error
                // dialog, with the code in arg1.
                if (resultCode != 0) {
                    EndFunction.this.handler.sendDownloadError(resultCode);
                    return false;
                }
                // On success, the flow continues as a download start for contentsItem: the
                // progress dialog appears and downloadingObserver is registered.
                downloadResultListener.onDownloadResult(0, contentsItem);
                return false;
            }
        }
    };

    /**
     * Handles the outcome of the store's download request. 2 is treated as a user cancel. 1 asks
     * the host to open the item at once. 0 shows progress and waits for download notifications.
     * Any other value is ignored.
     */
    public final StoreUtils.StartDownloadResultListener downloadResultListener = new StoreUtils.StartDownloadResultListener() {
        @Override
        public void onDownloadResult(final int result, MGOnlineContentsListItem item) {
            if (result == 2) {
                handler.sendUserCanceled();
            } else if (result == 1) {
                handler.sendStartViewer(item.contentsId);
            } else if (result == 0) {
                // Once the activity is finishing, nothing is shown and the download observer is
                // not registered, so later progress for this item is never handled here.
                if (!isActivityActive()) return;
                ensureProgressDialog();
                // Streaming only changes the spinner's text. A full download replaces the dialog
                // with a horizontal bar from 0 to 100 with a cancel button, because
                // downloadingObserver feeds it percentages.
                if (streaming) {
                    progressDialog.setMessage(context.getString(R.string.end_function_prepare_streaming));
                } else {
                    // The old dialog is dismissed before the replacement is created, so only one
                    // progress dialog is left on screen.
                    progressDialog.dismiss();
                    progressDialog = MGDialogManager.createProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(context.getString(R.string.end_function_prepare_downloading));
                    progressDialog.setButton(context.getString(R.string.end_function_cancel), cancelClickListener);
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    MGDialogManager.resizeWindowToScreen(context, progressDialog.getWindow());
                }
                // From here on, back or cancel is allowed, and it routes through
                // progressCancelListener to cancelDownload.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(progressCancelListener);
                // Registered last, after the dialog exists, because the observer may call
                // setProgress on progressDialog.
                downloadServiceManager.addObserver(downloadingObserver);
            }
        }
    };

    /**
     * Back or outside-touch on the download progress dialog cancels the download through
     * cancelDownload.
     */
    public       DialogInterface.OnCancelListener            progressCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            cancelDownload(EndFunction.this);
        }
    };

    /**
     * The progress dialog's cancel button, with the same effect as progressCancelListener.
     */
    public       DialogInterface.OnClickListener             cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            cancelDownload(EndFunction.this);
        }
    };

    /**
     * Stores every collaborator and then builds the end menu. When the current content is the
     * first owned free series entry and the daily episode delivery state in the database is
     * "paused", it shows a prompt to finish the viewer instead and leaves endDialog null.
     * Otherwise a menu is built only if there is a target or at least one survey URL.
     */
    public EndFunction(final Context context, final String contentId,
                       final boolean streaming, final boolean startCoinCheckDisable,
                       final RequestInterface requestInterface, final MGDatabaseManager databaseManager,
                       final MGPurchaseContentsManager purchaseManager,
                       final MGDownloadServiceManager downloadServiceManager,
                       final MGFileManager fileManager,
                       final MGDownloadManager downloadManager,
                       final PpvManager ppvManager,
                       final CoinManager coinManager, final SyncManager syncManager,
                       final NetworkConnection networkConnection,
                       final EndFunctionDlgInfo endFuncDlgInfo,
                       final EnqueteDlgInfo endFuncEnqueteInfo,
                       final String nextContentArg) {
        this.context = context;
        this.contentId = contentId;
        this.streaming = streaming;
        this.coinCheckDisabled = startCoinCheckDisable;
        this.databaseManager = databaseManager;
        this.purchaseManager = purchaseManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.coinManager = coinManager;
        this.ppvManager = ppvManager;

        this.syncManager = syncManager;
        this.networkConnection = networkConnection;

        this.dlgInfo = endFuncDlgInfo;
        this.enqueteInfo = endFuncEnqueteInfo;
        this.requestInterface = requestInterface;
        this.nextContentArg = nextContentArg;

        Dialog d = null;
        final ArrayList<EndFunctionItem> items = new ArrayList<EndFunctionItem>();
        final ArrayList<String> labelList = new ArrayList<String>();
        // queryScalar's result is cast to String and compared with "paused" by calling equals on
        // the literal, so a null result simply fails the test.
        if (isCurrentOwnedFree(contentId) &&
                "paused".equals(
                        (String) databaseManager.queryScalar(
                                "DELIVERY_STATE",
                                "DAILY_EPISODE_SETTING", null, null, true))) {
            final MGDialogManager.TwinBtnAlertDlgListener l = new MGDialogManager.TwinBtnAlertDlgListener() {
                @Override
                public void onResult(final boolean result) {
                    // Only the positive answer finishes the viewer. Negative and cancel both call
                    // onResult(false), which does nothing.
                    if (result) {
                        EndFunction.this.requestInterface.finishViewer(RequestInterface.FinishViewerFromType.OTHER);
                    }
                }
            };
            String title = context.getString(R.string.end_urge_change_series_dialog_title);
            String message = context.getString(R.string.end_urge_change_series_dialog_message);
            String positiveButton = context.getString(R.string.end_urge_change_series_dialog_ok);
            String negativeButton = context.getString(R.string.end_urge_change_series_dialog_cancel);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    l.onResult(true);
                }
            });
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    l.onResult(false);
                }
            });
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    l.onResult(false);
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    return MGDialogManager.isBlockingKey(keyCode);
                }
            });
            // builder.show() can throw BadTokenException when the activity's window is gone. The
            // exception is only printed, and the constructor continues with endDialog null.
            try {
                AlertDialog dialog = builder.show();
                MGDialogManager.trackedAlertDialogs.put(dialog, null);
                MGDialogManager.trackDialog(dialog, context);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        } else {
            // A menu is built only when something besides close would be offered: a non-empty
            // target or at least one survey URL.
            if ((endFuncDlgInfo.target != null && !endFuncDlgInfo.target.equals(""))
                    || endFuncEnqueteInfo.answerUrl != null
                    || endFuncEnqueteInfo.mailUrl != null
                    || endFuncEnqueteInfo.twitterUrl != null) {

                {
                    int index = 0;
                    // The read-next row is offered only if the target item is known, hidden
                    // content, not excluded, either without a hidden tag or already purchased, and
                    // a series purchase item.
                    if (endFuncDlgInfo.target != null && !endFuncDlgInfo.target.equals("")) {
                        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(endFuncDlgInfo.target);
                        if (item != null && item.hiddenContent && !StoreConfig.isExcludedItem(item)
                                && (!item.hasHiddenTag || item.isPurchasedFlag()) && item.shuhoMagazinePurchase) {
                            labelList.add(context.getString(R.string.end_function_read_next_volume));
                            items.add(new EndFunctionItem(index++, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Passes a null view, which readClickListener never reads. It
                                    // then resolves dlgInfo.target as it is.
                                    EndFunction.this.readClickListener.onClick(null);
                                }
                            }));
                        }
                    }
                }

                {
                    // The shared read-next row appears when the current content is the first
                    // downloadable id and the target is not among the owned ids. Choosing it swaps
                    // the target for nextContentArg before reading.
                    boolean sharedNext = false;
                    if (endFuncDlgInfo.target != null && !endFuncDlgInfo.target.equals("")) {
                        List<String> ownedList = databaseManager.getCurrentDownloadableContentIds();
                        String firstDownloadableId = databaseManager.getFirstDownloadableContentId();
                        if (contentId.equals(firstDownloadableId)
                                && !ownedList.contains(endFuncDlgInfo.target)) {
                            sharedNext = true;
                        }
                    }
                    if (sharedNext) {
                        labelList.add(context.getString(R.string.end_function_shared_read_next));
                        // items.size() gives the row position. The first block adds at most one
                        // item at index 0, so the indices stay continuous. For example, with no
                        // read-next row, the shared row is 0, finish-read is 1 and close is 2.
                        items.add(new EndFunctionItem(items.size(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                EndFunction.this.dlgInfo.target = EndFunction.this.nextContentArg;
                                EndFunction.this.readClickListener.onClick(null);
                            }
                        }));
                    }
                }

                {
                    if (endFuncEnqueteInfo.answerUrl != null
                            || endFuncEnqueteInfo.mailUrl != null
                            || endFuncEnqueteInfo.twitterUrl != null) {
                        labelList.add(context.getString(R.string.end_function_finish_read));
                        items.add(new EndFunctionItem(items.size(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Created on first use with isStart false, so its close row uses
                                // the finish label. Later clicks reuse the same instance.
                                if (enquete == null) {
                                    enquete = new Enquete(EndFunction.this.context, EndFunction.this.requestInterface,
                                            enqueteInfo, false);
                                }
                                enquete.show();
                            }
                        }));
                    }
                }

                {
                    // Close is always the last row, so every built menu has at least this entry.
                    labelList.add(context.getString(R.string.end_function_close));
                    items.add(new EndFunctionItem(items.size(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            EndFunction.this.requestInterface.finishViewer(
                                    RequestInterface.FinishViewerFromType.FROM_CLOSE_BUTTON);
                        }
                    }));
                }

                d = new AlertDialog.Builder(context)
                    .setItems(labelList.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Maps the tapped row to the item with the matching index and runs
                            // only that item's listener.
                            for (EndFunctionItem item : items) {
                                if (item.index == which) {
                                    item.listener.onClick(dialog, which);
                                    break;
                                }
                            }
                        }
                        })
                        .setOnCancelListener(closeCancelListener)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                                return MGDialogManager.isBlockingKey(keyCode);
                            }
                        })
                        .create();
                // The key listener is applied and the dialog tracked before the first show.
                // Showing is left to showEndDialog or showPendingDialog.
                MGDialogManager.applyKeyListener(d);
                MGDialogManager.trackDialog(d, context);
                WindowUtil.setFullScreen(d.getWindow(), true);
            }
        }
        // endDialog is final, so it is assigned once here: null when the paused-series prompt was
        // shown or there was nothing to offer, otherwise the list dialog.
        endDialog = d;

    }

    /**
     * The field is volatile, so a listener set from another thread is seen by the cancel
     * callbacks.
     */
    public void setExternalCancelListener(final DialogInterface.OnCancelListener listener) {
        externalCancelListener = listener;
    }

    /**
     * Starts reading the menu target. It shows a loading spinner, waits for authentication if
     * needed, and then runs NextContentTask for "next" or EndFunctionPrepareTask for a concrete
     * id. taskRunning then blocks a repeat until resetDialogs runs.
     */
    public final View.OnClickListener readClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // A second tap while a task is in flight is ignored entirely, including the spinner.
            if (taskRunning) {
                return;
            }
            ensureProgressDialog();
            progressDialog.setMessage(context.getString(R.string.now_loading));
            if (!progressDialog.isShowing()) {
                // The spinner is skipped when the activity is finishing, but the work below still
                // starts.
                if (isActivityActive()) {
                    progressDialog.show();
                    MGDialogManager.resizeWindowToScreen(context, progressDialog.getWindow());
                }
            }
            // During authentication, the click is replayed by readAuthObserver once the auth
            // result arrives. taskRunning stays false meanwhile.
            if (networkConnection.authInProgress) {
                networkConnection.addObserver(readAuthObserver);
                return;
            }
            // dlgInfo.target must be non-null here. The literal "next" means the following id is
            // fetched from the server first.
            if (dlgInfo.target.equals("next")) {
                NextContentTask task = new NextContentTask(context, purchaseManager, nextContentArg);
                // The current content id is sent, and the server's reply becomes the id handed to
                // EndFunctionPrepareTask.
                task.execute(new String[] { contentId });
                taskRunning = true;
            } else {
                EndFunctionPrepareTask task = new EndFunctionPrepareTask();

                final String param;
                String purchaseContentId = null;
                // A shared series id exists as a FREE and a PAY0 variant; pick the one that fits what is owned.
                if (dlgInfo.target.contains("FREE") && dlgInfo.target.contains("SHSA")) {
                    // A FREE series id is kept when retrying from the first owned free content, or
                    // when that FREE id is itself owned. Otherwise every "FREE" in it is replaced
                    // by "PAY0", so a target containing FREE and SHSA that is not owned becomes
                    // the matching PAY0 id.
                    if ((retrying && isCurrentOwnedFree(contentId)) || isFreeOwned(dlgInfo.target)) {
                        purchaseContentId = dlgInfo.target;
                    } else {
                        purchaseContentId = dlgInfo.target.replace("FREE", "PAY0");
                    }
                } else if (dlgInfo.target.contains("PAY0") && dlgInfo.target.contains("SHSA")) {
                    // A PAY0 series id is switched to its FREE twin only if that twin is owned.
                    // Otherwise the PAY0 id is kept.
                    purchaseContentId = dlgInfo.target.replace("PAY0", "FREE");
                    if (!isFreeOwned(purchaseContentId)) {
                        purchaseContentId = dlgInfo.target;
                    }
                } else {
                    purchaseContentId = dlgInfo.target;
                }
                param = purchaseContentId;

                // The resolved id is the only parameter, and doInBackground returns -1 for an
                // empty array.
                task.execute(new String[] { param });
                taskRunning = true;
            }
        }
    };

    /**
     * Same flow as readClickListener but without target resolution. It prepares dlgInfo.downloadId
     * directly and waits for authentication through downloadAuthObserver.
     */
    public final View.OnClickListener                                downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (taskRunning) {
                return;
            }
            ensureProgressDialog();
            progressDialog.setMessage(context.getString(R.string.now_loading));
            if (!progressDialog.isShowing()) {
                if (isActivityActive()) {
                    progressDialog.show();
                    MGDialogManager.resizeWindowToScreen(context, progressDialog.getWindow());
                }
            }
            if (networkConnection.authInProgress) {
                networkConnection.addObserver(downloadAuthObserver);
                return;
            }
            EndFunctionPrepareTask task = new EndFunctionPrepareTask();
            task.execute(new String[] { dlgInfo.downloadId });
            taskRunning = true;
        }
    };

    /**
     * Replays readClickListener after authentication ends. It reacts only to network-connection
     * notifications of the auth-result kind, and data must be an ObserverNotificationInfo.
     */
    public final Observer                             readAuthObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if ((info.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) &&
                    (info.networkConnectionInfo.notifyType
                            == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT)) {
                // Removes itself before acting, so one auth result triggers exactly one replay.
                networkConnection.deleteObserver(this);
                // If the connection manager is still busy, error message 7 is sent instead. That
                // shows the downloading error and resets the dialogs, which also clears
                // taskRunning.
                if (MGConnectionManager.isBusy()) {
                    handler.sendErrorMessage(context.getString(R.string.contents_downloading_error));
                } else {
                    readClickListener.onClick(null);
                }
            }
        }
    };

    /**
     * Same as readAuthObserver, but replays downloadClickListener.
     */
    public final Observer                             downloadAuthObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if ((info.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) &&
                    (info.networkConnectionInfo.notifyType
                            == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT)) {
                networkConnection.deleteObserver(this);
                if (MGConnectionManager.isBusy()) {
                    handler.sendErrorMessage(context.getString(R.string.contents_downloading_error));
                } else {
                    downloadClickListener.onClick(null);
                }
            }
        }
    };

    /**
     * Same as readAuthObserver, but resumes prepareDownload with the id stored in
     * pendingContentId.
     */
    public final Observer                             pendingAuthObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if ((info.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) &&
                    (info.networkConnectionInfo.notifyType
                            == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT)) {
                networkConnection.deleteObserver(this);
                if (MGConnectionManager.isBusy()) {
                    handler.sendErrorMessage(context.getString(R.string.contents_downloading_error));
                } else {
                    prepareDownload(pendingContentId);
                }
            }
        }
    };

    /**
     * Follows download progress for contentsItem only, and ends the wait by starting the viewer or
     * reporting an error. For DOWNLOADED notices, fileIndex carries a result: 0 means success, -11
     * means suspended until the connection returns, and any other value is shown as a download
     * error code.
     */
    public final Observer                             downloadingObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            ObserverNotificationInfo.DownloadingInfo info =
                    ((ObserverNotificationInfo) data).downloadingInfo;
            // Synchronized with cancelDownload and connectionListener, so contentsItem cannot be
            // cleared between the id check and sendStartViewer.
            synchronized (EndFunction.this) {
                if ((contentsItem == null)                                          ||
                        (!contentsItem.contentsId.equals(info.contentsId))  ) {
                    return;
                }
                // When streaming, the viewer may start as soon as file 0 has finished. With
                // streaming on, a DOWNLOADED notice with fileIndex 0 matches none of the branches
                // below.
                if ((streaming)                                                                                               &&
                        (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) &&
                        (info.fileIndex == 0)) {
                    // If the item is not yet complete according to the download manager, the
                    // observer stays registered and waits for a later notice.
                    if (!downloadManager.isDownloaded(contentsItem.contentsId)) {
                        return;
                    }
                    downloadServiceManager.deleteObserver(this);
                    handler.sendStartViewer(contentsItem.contentsId);
                } else if ((!streaming)                                                                                  &&
                        (info.notifyType ==
                                ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) &&
                        (info.fileIndex == 0)) {
                    // A full download starts the viewer only when the DOWNLOADED notice reports
                    // fileIndex 0.
                    downloadServiceManager.deleteObserver(this);
                    handler.sendStartViewer(contentsItem.contentsId);
                } else if ((info.notifyType ==
                        ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED)  &&
                        (info.fileIndex == -11 /* アップコネクションなし */)                           ) {
                    // The observer is removed, and message 6 shows the retry-later text and then
                    // ends in a purchase error reset.
                    downloadServiceManager.deleteObserver(this);
                    final EndFunctionHandler handler = EndFunction.this.handler;
                    final String text = context.getString(R.string.suspend_download_will_retry_when_upconnoction);
                    handler.clearCurrentItem();
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = text;
                    removePendingMessages(EndFunction.this, msg.what);
                    handler.sendMessage(msg);
                } else if ((info.notifyType ==
                        ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED)  &&
                        (info.fileIndex != 0)                                                          ) {
                    // Any other non-zero fileIndex becomes the error code for the download-error
                    // dialog.
                    downloadServiceManager.deleteObserver(this);
                    handler.sendDownloadError(info.fileIndex);
                } else if ((info.notifyType ==
                        ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING)  &&
                        (!streaming)                                                                     &&
                        (progressDialog.isShowing())                                                     &&
                        (info.progress != 0)                                                             ) {
                    // Applies only to non-streaming downloads whose progress dialog is visible. A
                    // progress value of 0 is skipped, so the bar never moves back to empty.
                    progressDialog.setProgress(info.progress);
                }
            }
        }
    };

    /**
     * Brings the end menu back after an error dialog's OK or a download-error confirmation.
     */
    public final DialogInterface.OnClickListener                     showClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            showEndDialog();
        }
    };

    public final DialogInterface.OnCancelListener                    showCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            showEndDialog();
        }
    };

    /**
     * Used when the content already has purchase info, so dismissing the error leaves the menu
     * closed.
     */
    public final DialogInterface.OnClickListener                     noopClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
        }
    };

    public final DialogInterface.OnCancelListener                    noopCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
        }
    };

    /**
     * Declining the price dialog sends a dismiss, which clears contentsItem and resets the
     * dialogs, and then shows the end menu again if it is hidden. endDialog must be non-null.
     */
    public final DialogInterface.OnClickListener                     purchaseNegativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            handler.sendDismiss();
            if (!endDialog.isShowing() && isActivityActive()) {
                endDialog.show();
            }
        }

    };

    public final DialogInterface.OnCancelListener                    purchaseCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            handler.sendDismiss();

            if (!endDialog.isShowing() && isActivityActive()) {
                endDialog.show();
            }
        }
    };

    /**
     * Confirms the price dialog. A coin-required item with no number is failed through
     * connectionListener with code -6 (the purchase-failure text). Any other item is opened
     * through openContent.
     */
    public final DialogInterface.OnClickListener                     purchasePositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            synchronized (EndFunction.this) {
                // Runs synchronized so that contentsItem, which must still be set from
                // onPostExecute, is not cleared between the check and the call.
                if ((contentsItem.isCoinRequired()) &&
                        (contentsItem.getNumberThreadSafe() == null)   ) {
                    connectionListener.onConnectionNotify(0, -6,
                            contentsItem.getContentsId(), null, null);
                } else {
                    openContent(EndFunction.this, contentsItem, streaming);
                }
            }
        }
    };

    /**
     * Opens a share chooser with the ended content's title in a formatted message, followed by the
     * store URL on a new line. contentId must resolve to a known item, or getTitle fails.
     */
    public final View.OnClickListener                                shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String eStoreUrl = context.getString(R.string.share_app_store_url);
            MGOnlineContentsListItem endContent = MGContentsManager.getOnlineItem(contentId);
            final String title = endContent.getTitle();
            final String text = String.format(context.getString(R.string.end_share_dialog_message_text), title)
                    + "\n" + eStoreUrl;
            final Bitmap bitmap = endContent.getCachedCover();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            TextView titleView = new TextView(context);
            titleView.setText(context.getString(R.string.end_share_dialog_title_text));
            titleView.setTextColor(context.getResources().getColor(R.color.default_listview_divider));
            titleView.setPadding(50, 30, 0, 30);
            builder.setCustomTitle(titleView);
            // The row labels come from the share array resource, but every row sends the same
            // plain-text ACTION_SEND chooser; which is ignored.
            builder.setItems(R.array.default_share_sns, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    context.startActivity(Intent.createChooser(intent, null));
                }
            });
            AlertDialog dialog = builder.show();
            // Looks up the platform title divider by its resource name. If the divider exists, it
            // is made clear and one pixel high; otherwise nothing changes.
            View divider = dialog.findViewById(dialog.getContext().getResources()
                    .getIdentifier("android:id/titleDivider", null, null));
            if (divider != null) {
                divider.setBackgroundColor(context.getResources().getColor(R.color.clear));
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                layoutParams.height = 1;
                divider.setLayoutParams(layoutParams);
            }
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    return MGDialogManager.isBlockingKey(keyCode);
                }
            });
            MGDialogManager.trackDialog(dialog, context);
            // Records the menu target so a later doInBackground treats it as readable (result 1),
            // and so retryRead can reuse it.
            lastContentId = dlgInfo.target;
            AnalyticsConfig.action.trackEventDetailed("viewer", "read_more", "proceed_to_share",
                    endContent.getContentsId(), endContent.getTitle(), null, null);
        }

    };

    /**
     * Starts EndFunctionPrepareTask for an arbitrary id with the same guard, spinner and auth wait
     * as the click listeners. During authentication, the id is parked in pendingContentId.
     */
    public final void prepareDownload(final String id) {
        if (taskRunning) {
            return;
        }
        ensureProgressDialog();
        progressDialog.setMessage(context.getString(R.string.now_loading));
        if (!progressDialog.isShowing()) {
            if (isActivityActive()) {
                progressDialog.show();
                MGDialogManager.resizeWindowToScreen(context, progressDialog.getWindow());
            }
        }
        if (networkConnection.authInProgress) {
            pendingContentId = id;
            networkConnection.addObserver(pendingAuthObserver);
            return;

        }
        EndFunctionPrepareTask task = new EndFunctionPrepareTask();
        task.execute(new String[] { id });
        taskRunning = true;
    }

    /**
     * Serializes every outcome on the handler thread. Each send method clears contentsItem and
     * replaces any queued message of the same kind. handleMessage resets dialogs and calls the
     * host according to the message code.
     */
    public final class EndFunctionHandler extends Handler {
        /**
         * Kept so a new user-cancel toast can cancel the previous one instead of stacking.
         */
        public Toast toast = null;

        public EndFunctionHandler() {
            super();
        }

        /**
         * Dismisses and forgets the progress and purchase dialogs only while the activity is
         * active. taskRunning is cleared in every case, which lets the next click start work.
         */
        public final void resetDialogs() {
            if ((progressDialog != null) &&
                    isActivityActive()        ) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if ((purchaseDialog != null) &&
                    isActivityActive()         ) {
                purchaseDialog.dismiss();
                purchaseDialog = null;
            }
            taskRunning = false;
        }

        /**
         * Synchronized with the listeners that read contentsItem, so once this returns their id
         * checks fail for the old item.
         */
        public final void clearCurrentItem() {
            synchronized (EndFunction.this) {
                contentsItem = null;
            }
        }

        /**
         * Posts message 8. That message shows a toast, reopens the menu and then posts a purchase
         * error.
         */
        public void sendUserCanceled() {
            clearCurrentItem();
            Message msg = new Message();
            msg.what = 8;
            removePendingMessages(EndFunction.this, msg.what);
            sendMessage(msg);
        }

        /**
         * Posts message 3, which only runs resetDialogs.
         */
        public void sendDismiss() {
            clearCurrentItem();
            Message msg = new Message();
            msg.what = 3;
            removePendingMessages(EndFunction.this, msg.what);
            sendMessage(msg);
        }

        /**
         * Posts message 5, which calls the host's onPurchaseError and then resets the dialogs.
         */
        public void sendPurchaseError() {
            clearCurrentItem();
            Message msg = new Message();
            msg.what = 5;
            removePendingMessages(EndFunction.this, msg.what);
            sendMessage(msg);
        }

        /**
         * The error code travels in arg1 to message 9's download-error dialog.
         */
        public void sendDownloadError(final int error) {
            clearCurrentItem();
            Message msg = new Message();
            msg.what = 9;
            msg.arg1 = error;
            removePendingMessages(EndFunction.this, msg.what);
            sendMessage(msg);
        }

        /**
         * Posts message 7, which shows the text in a dialog and then resets like message 3.
         */
        public void sendErrorMessage(final String message) {
            clearCurrentItem();
            Message msg = new Message();
            msg.what = 7;
            msg.obj = message;
            removePendingMessages(EndFunction.this, msg.what);
            sendMessage(msg);
        }

        /**
         * Posts message 1, which closes every dialog and asks the host to open the given id.
         */
        public void sendStartViewer(final String contentsId) {
            clearCurrentItem();
            Message msg = new Message();
            msg.what = 1;
            msg.obj = contentsId;
            removePendingMessages(EndFunction.this, msg.what);
            sendMessage(msg);
        }

        /**
         * Dispatches on msg.what. Most branches end by resetting dialogs, directly or through a
         * follow-up purchase-error message. Unknown codes are ignored. Nested calls to
         * handleMessage run inline rather than being queued.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            try {
                switch (msg.what) {
                    case 1: {
                        // Reset comes first, so taskRunning is false and the progress and purchase
                        // dialogs are gone before the host opens the new viewer. For a non-String
                        // obj, the dialogs still close but no viewer starts.
                        resetDialogs();
                        dismissDialogs();
                        if ((msg.obj != null) &&
                                (msg.obj instanceof String)  ) {
                            String id = (String) msg.obj;
                            Bundle b = new Bundle();
                            b.putBoolean("IsStreaming", streaming);
                            // Passes the menu's start position and index unchanged, so startPos
                            // stays -1 unless the host set one.
                            b.putInt("START_POS", dlgInfo.startPos);
                            b.putString("START_INDEX", dlgInfo.startIndex);
                            requestInterface.startViewer(id, b);
                        }
                        break;
                    }

                    case 2: {
                        resetDialogs();
                        dismissDialogs();
                        // Closes all dialogs and asks the host to finish the viewer.
                        requestInterface.finishViewer(RequestInterface.FinishViewerFromType.OTHER);
                        break;
                    }

                    case 3: {
                        resetDialogs();
                        break;
                    }

                    case 4: {
                        resetDialogs();
                        MGDialogManager.SingleBtnAlertDlgListenerWithCancel l
                                = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void onConfirm() {
                                Message message = new Message();
                                message.what = 2;
                                // Called directly instead of being queued, so the finish happens
                                // at once when the alert is confirmed or cancelled.
                                handler.handleMessage(message);
                            }

                            @Override
                            public void onCancel() {
                                onConfirm();
                            }
                        };
                        errorDialog = null;
                        if (isActivityActive()) {
                            errorDialog = MGDialogManager.showSimpleAlertDialog(
                                    context,
                                    context.getString(R.string.end_function_error_fail_content_load_confirm),
                                    context.getString(R.string.reader_ok),
                                    true, l);
                        }
                        // When the activity is finishing, or no alert was created, the cancel path
                        // runs at once, so the viewer is still finished.
                        if (errorDialog == null) {
                            l.onCancel();
                        }
                        if (errorDialog != null) {
                            WindowUtil.setFullScreen(errorDialog.getWindow(), true);
                        }
                        break;
                    }

                    case 5:
                        // The host is told before the reset, while the dialogs are still
                        // referenced.
                        requestInterface.onPurchaseError();
                        resetDialogs();
                        break;

                    case 6: {
                        if (msg.obj instanceof String) {
                            showErrorDialog((String) msg.obj);
                            // The purchase error posted after the dialog resets state and notifies
                            // the host. The dialog's own buttons decide whether the menu returns.
                            sendPurchaseError();
                        }
                        break;
                    }

                    case 7: {
                        if (msg.obj instanceof String) {
                            showErrorDialog((String) msg.obj);
                        }

                        // Handled inline as message 3, so the reset happens in this same pass.
                        Message dismissMsg = new Message();
                        dismissMsg.what = 3;
                        handleMessage(dismissMsg);
                        break;
                    }

                    case 8: {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(context, R.string.user_canceled, Toast.LENGTH_SHORT);
                        if (isActivityActive()) {
                            // The menu and toast appear only while the activity is active. The
                            // purchase error that follows always goes out.
                            showEndDialog();
                            toast.show();
                        }
                        sendPurchaseError();
                        break;
                    }

                    case 9: {
                        MGDialogManager.SingleBtnAlertDlgListener l
                                = new MGDialogManager.SingleBtnAlertDlgListener() {
                            @Override
                            public void onConfirm() {
                                showClickListener.onClick(null, 0);
                            }
                        };
                        errorDialog = null;
                        if (isActivityActive()) {
                            errorDialog = MGDialogManager.showDownloadErrorDialog(
                                    context, msg.arg1, l);
                        }
                        // Without a dialog to confirm, the confirm action runs at once and the end
                        // menu is shown again.
                        if (errorDialog == null) {
                            l.onConfirm();
                        }
                        if (errorDialog != null) {
                            WindowUtil.setFullScreen(errorDialog.getWindow(), true);
                        }

                        sendPurchaseError();
                        break;
                    }
                    case 10: {
                        // Coin purchase failures with no special code end here, with only the
                        // reset and the host notification.
                        sendPurchaseError();
                        break;
                    }
                    case 11: {
                        // The host is notified first, and the dialogs are reset afterwards.
                        requestInterface.onCoinPriceChanged();
                        resetDialogs();
                        break;
                    }
                    case 12: {
                        boolean showCoinLackMessage = false;

                        Intent activity_start_intent = new Intent();
                        // The flag defaults to false when obj is missing or not a Boolean, and is
                        // forwarded under KEY_SHOW_COIN_LACK_MESSAGE.
                        if((msg.obj != null) &&
                                (msg.obj instanceof Boolean)  ) {
                            showCoinLackMessage = ((Boolean)msg.obj).booleanValue();
                        }
                        activity_start_intent.putExtra(
                                "KEY_SHOW_COIN_LACK_MESSAGE",
                                showCoinLackMessage
                        );
                        activity_start_intent.setClass(context, CoinPurchaseActivity.class);
                        context.startActivity(activity_start_intent);
                        sendPurchaseError();
                        break;
                    }
                    default:
                        break;
                }
            } finally {
                // Runs even if a branch throws. It drops any message of the same code queued while
                // this one was handled, so a burst of the same outcome is processed once.
                removePendingMessages(EndFunction.this, msg.what);
            }
        }

        /**
         * Shows a single-button error alert. If the ended content has purchase info, OK and cancel
         * do nothing; otherwise both reopen the end menu. It does nothing while the activity is
         * finishing.
         */
        public final void showErrorDialog(final String message) {
            if (!isActivityActive()) {
                return;
            }

            errorDialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.reader_ok, MGContentsManager.hasPurchaseInfo(contentId)
                            ? noopClickListener
                            : showClickListener)
                    .setOnCancelListener(MGContentsManager.hasPurchaseInfo(contentId)
                            ? noopCancelListener
                            : showCancelListener)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                            return MGDialogManager.isBlockingKey(keyCode);
                        }
                    })
                    .create();
            MGDialogManager.applyKeyListener(errorDialog);
            MGDialogManager.trackDialog(errorDialog, context);
            WindowUtil.setFullScreen(errorDialog.getWindow(), true);
            errorDialog.show();
        }
    }

    /**
     * Asks the server which item follows a given content id. It returns 0 with responseText set to
     * that id, 1 when the server's result code maps to -1, and -1 on any other failure. Subclasses
     * handle the result on the UI thread.
     */
    public static class NextContentTaskBase extends AsyncTask<String, Void, Long> {
        public       String  responseText = null;
        public final Context           context;
        public final MGPurchaseContentsManager purchaseManager;

        public NextContentTaskBase (final Context c, final MGPurchaseContentsManager purchaseManager) {
            super();
            context = c;
            this.purchaseManager = purchaseManager;
        }

        @Override
        public Long doInBackground(final String... params) {
            if (params.length == 0) {
                return -1L;
            }
            String cid = params[0];
            // The content id is appended as the CID query parameter to the connection manager's
            // base URL.
            String url = MGConnectionManager.baseUrl + "?CID=" + cid;
            MGConnectionManager.MGResponse res = MGConnectionManager.request(url,
                    null, null, true, true, null, null, null, 10000,
                    60000, null);
            // A null response or empty body falls through to -1.
            if (res != null &&
                    res.body != null) {
                int result = MGConnectionManager.getResultCode(res.resultCode);
                if (result == 0) {
                    String text = new String(res.body);
                    // The whole body text is used as an item id. The lookup succeeds only when it
                    // names a visible purchasable item, and only then is the text kept.
                    MGOnlineContentsListItem i = findPurchasableItem(text);
                    if (i == null) {
                        return -1L;
                    }
                    responseText = text;
                    return 0L;
                } else if (result == -1) {
                    return 1L;
                }
            }
            return -1L;
        }

        /**
         * Applies the same visibility filter as the constructor's read-next check and
         * doInBackground, except that the series purchase flag is not required.
         */
        public MGOnlineContentsListItem findPurchasableItem(final String result) {
            MGOnlineContentsListItem item = purchaseManager.getOnlineItemSync(result);
            if (item != null                        &&
                    item.hiddenContent && !StoreConfig.isExcludedItem(item)
                    && (!item.hasHiddenTag || item.isPurchasedFlag())) {
                return item;
            }
            return null;
        }
    }

    /**
     * Bridges the server lookup into the normal flow: on 0, the returned id goes to
     * EndFunctionPrepareTask, and every other result ends in an error message that resets
     * taskRunning.
     */
    public class NextContentTask extends NextContentTaskBase {

        public NextContentTask(final Context c, final MGPurchaseContentsManager purchaseManager, final String nextContentArg) {
            super(c, purchaseManager);
        }

        @Override
        public void onPostExecute(final Long result) {
            // taskRunning stays true across the hand-off, because only the follow-up task's
            // outcome resets it.
            if (result == 0) {
                EndFunctionPrepareTask task = new EndFunctionPrepareTask();
                task.execute(new String[] { responseText });
            } else if (result == 1) {
                handler.sendErrorMessage(context.getString(R.string.end_function_tobecontinued));
            } else {
                handler.sendErrorMessage(context.getString(R.string.end_function_error_fail_content_load));
            }
        }
    }

    /**
     * Classifies one content id in the background and then, on the UI thread, picks a
     * confirmation, price, coin or rental path, or opens it. contentsItem is set from its result.
     * Codes: 0 purchased and downloaded, 1 readable without payment, 2 needs purchase, -1 unknown
     * or hidden.
     */
    public class EndFunctionPrepareTask extends AsyncTask<String, Void, Long> {
        public final static int defaultCode = 0;

        public MGOnlineContentsListItem item = null;
        /**
         * Set once the user accepts the finish warning, so that re-running onPostExecute skips the
         * warning.
         */
        public boolean confirmed = false;
        public final EndFunction endFunction = EndFunction.this;

        public EndFunctionPrepareTask() {
            super();
        }

        /**
         * Shows the coin consumption dialog for a series volume. It splits an episode number in
         * square brackets out of the title, and uses the title that asks for finish confirmation
         * when the ended content needs coins. Accepting requests a pre-rental purchase, unless the
         * connection manager is busy.
         */
        public static void showSeriesPurchaseDialog(final EndFunctionPrepareTask task, final CoinInfo coinInfo,
                                                    final boolean fromReadButton) {
            final EndFunction function = task.outerFunction();
            CoinConsumptionDialog.DialogOnClickListener l =
                    new CoinConsumptionDialog.DialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            if (MGConnectionManager.isBusy()) {
                                EndFunction.showConnectError(function);
                                return;
                            }
                            EndFunctionPrepareTask.requestRentalPurchase(task, true, null, coinInfo, fromReadButton);
                        }

                        @Override
                        public void onNegativeClick() {
                            function.handler.sendDismiss();
                        }
                    };
            // Example: title "[12]Chapter" gives episode number "12" and subtitle "Chapter". A
            // title without both brackets keeps its full text and no number.
            String subtitle = task.item.getTitle();
            String numberFormatted;
            int numberOpenPosition = subtitle.indexOf("[");
            int numberClosePosition = subtitle.indexOf("]");
            if ((numberOpenPosition >= 0) &&
                    (numberClosePosition >= 0)    ) {
                numberFormatted = subtitle.substring(numberOpenPosition+1, numberClosePosition);
                subtitle = subtitle.substring(numberClosePosition+1);
            } else {
                numberFormatted = null;
            }
            Resources resources = function.context.getResources();
            String resourceTitle;
            // Checks the ended content, not the target, to choose the title wording.
            if (task.needsCoinPurchase(function.contentId)) {
                resourceTitle = String.format(
                        resources.getString(R.string.coin_dialog_series_purchase_title_with_finish_confirm),
                        task.item.getVolumeFormatted());
            } else {
                resourceTitle = String.format(
                        resources.getString(R.string.coin_dialog_series_purchase_title),
                        task.item.getVolumeFormatted());
            }
            CoinConsumptionDialog.Builder builder
                    = new CoinConsumptionDialog.Builder((Activity) function.context);
            builder.episodeNumber = numberFormatted;
            builder.subtitle = subtitle;
            builder.dialogTitle = resourceTitle;
            builder.ownCoinText = resources.getString(R.string.coin_dialog_own_text);
            builder.ownCoinValue = coinInfo.getGrandTotalText();
            builder.negativeButtonText = resources.getString(R.string.coin_dialog_cancel_button);
            builder.positiveButtonText = resources.getString(R.string.coin_dialog_read_button);
            builder.listener = l;
            final CoinConsumptionDialog dialog = MGDialogManager.showCoinConsumptionDialog(builder);
            dialog.item = task.item;
            // The dialog is enabled explicitly after it is shown.
            dialog.setPositiveEnabled(true);
        }

        /**
         * Asks the PPV manager to post a rental right for contentsItem, which must be non-null.
         * The result code is handed to postPurchaseResult, which on the handler thread opens the
         * content for 0 or shows a download error otherwise.
         */
        public static void requestRentalPurchase(final EndFunctionPrepareTask task, final boolean preRental,
                                                 final String ppvRightCode, final CoinInfo coinInfo,
                                                 final boolean fromReadButton) {
            PpvManager.PostPpvRentalRightListener l = new PpvManager.PostPpvRentalRightListener() {
                @Override
                public void onRentalRightResult(final int resultCode, final PpvRentalRight rental) {
                    EndFunction.postPurchaseResult(task.outerFunction(), resultCode, fromReadButton);
                }
            };
            // The two branches differ only in the first argument passed to postPpvRentalRight.
            if (preRental) {
                EndFunction function = task.outerFunction();
                function.ppvManager.postPpvRentalRight(true, ppvRightCode, function.contentsItem.getExtraText(),
                        task.outerFunction().contentsItem.contentsId, l);
            } else {
                EndFunction function = task.outerFunction();
                function.ppvManager.postPpvRentalRight(false, ppvRightCode, function.contentsItem.getExtraText(),
                        task.outerFunction().contentsItem.contentsId, l);
            }
        }

        /**
         * Returns true when a confirmation is needed before leaving the current content: a known
         * series purchase item with a volume that is not free. Checks are disabled through
         * coinCheckDisabled, and an unknown id gives false.
         */
        public final boolean needsCoinPurchase(final String contentId2) {
            if (coinCheckDisabled) {
                return false;
            }
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId2);
            if (item == null) {
                return false;
            }
            return (item.shuhoMagazinePurchase)  &&
                    (item.getVolume() != null) &&
                    (!item.isFree()) ;
        }

        /**
         * Runs on the UI thread after doInBackground. It stores the classified item as
         * contentsItem and branches on the result. The warning listener re-runs this same method
         * with confirmed set, so the second pass goes straight through to the chosen action.
         */
        @Override
        public void onPostExecute(final Long result) {
            synchronized (EndFunction.this) {
                contentsItem = item;
                // Computed from the ended content, so once the user confirms, the re-entry sees
                // confirmed=true and skips every warning branch.
                final boolean confirmNeeded =
                        (!confirmed)                       &&
                                (needsCoinPurchase(contentId));

                MGDialogManager.TwinBtnAlertDlgListener l
                        = new MGDialogManager.TwinBtnAlertDlgListener() {
                    @Override
                    public void onResult(final boolean accepted) {
                        if (accepted) {
                            confirmed = true;
                            onPostExecute(result);
                        } else {
                            handler.sendDismiss();
                        }
                    }
                };

                // Results 0 and 1 behave identically whether or not streaming is on: warn first if
                // needed, otherwise open through openContent.
                if (result == 0) {
                    if (confirmNeeded) {
                        showWarningDialog(l);
                    } else {
                        openContent(EndFunction.this, item, streaming);
                    }
                    return;
                }

                if ((result == 1)         &&
                        (streaming)    ) {
                    if (confirmNeeded) {
                        showWarningDialog(l);
                    } else {
                        openContent(EndFunction.this, item, streaming);
                    }
                    return;
                }

                if ((result == 1)         &&
                        (!streaming)        ) {
                    if (confirmNeeded) {
                        showWarningDialog(l);
                    } else {
                        openContent(EndFunction.this, item, streaming);
                    }
                    return;
                }

                if (result == 2) {
                    // A busy connection manager ends this attempt with the downloading-error
                    // message, which also resets taskRunning.
                    if (MGConnectionManager.isBusy()) {
                        handler.sendErrorMessage(context.getString(R.string.contents_downloading_error));
                        return;
                    }

                    // Items with stored purchase info go to the rental check using their volume,
                    // which must be a numeric string. A free one that needs confirmation is warned
                    // about first.
                    if (MGContentsManager.hasPurchaseInfo(item.getContentsId())) {
                        if ((confirmNeeded) &&
                                (item.isFree())  ) {
                            showWarningDialog(l);
                        } else {
                            handleRentalStatus(Integer.valueOf(item.getVolume()), false, item);
                        }
                        return;
                    }

                    if (confirmNeeded) {
                        showWarningDialog(l);
                        return;
                    }

                    // Coin-required items: an owned free copy opens directly, or after the finish
                    // warning when the ended content has purchase info and a volume other than
                    // "0". A missing number fails as -6. Otherwise the rental check runs with the
                    // number.
                    if (item.isCoinRequired()) {
                        if (isFreeOwned(item.getContentsId())) {
                            MGOnlineContentsListItem endItem = MGContentsManager.getOnlineItem(contentId);
                            if (endItem == null) {
                                // If the ended content is not known, nothing is shown and
                                // taskRunning stays true.
                                return;
                            }
                            final String volumeOfLastContent = endItem.getVolume();
                            if (MGContentsManager.hasPurchaseInfo(contentId)
                                    && volumeOfLastContent != null
                                    && !volumeOfLastContent.equals("0")) {
                                showFinishWarning(EndFunction.this, false);
                            } else {
                                openContent(EndFunction.this, contentsItem, streaming);
                            }
                            return;
                        }
                        if (item.getNumberThreadSafe() == null) {
                            connectionListener.onConnectionNotify(0, -6,
                                    contentsItem.getContentsId(), null, null);
                            return;
                        }
                        handleRentalStatus(Integer.valueOf(item.getNumberThreadSafe()), true, item);
                        return;
                    }

                    String price = null;
                    // Items with 0 pages show the yen price from the formatted sub code. Otherwise
                    // the sub code is cents, shown in dollars: subCode "250" becomes 250 / 100.0 =
                    // 2.5, formatted by formatDecimal.
                    if (item.getPages() == 0) {
                        price = String.format
                                (context.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_JPY),
                                        item.getSubCodeFormatted());
                    } else {
                        int subprice = Integer.valueOf(item.getSubCode()).intValue();
                        float subpriceUsd = subprice / 100.0F;
                        price = String.format
                                (context.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD),
                                        StringUtils.formatDecimal(subpriceUsd));
                    }

                    // The price confirmation is assigned to purchaseDialog so resetDialogs can
                    // dismiss it. Its buttons go to purchasePositiveListener and
                    // purchaseNegativeListener.
                    purchaseDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.end_function_purchase_confirmation)
                            .setMessage(String.format(context.getString(
                                    R.string.end_function_purchase_confirmation_message),
                                    item.getTitle(), price))
                            .setPositiveButton(R.string.reader_ok,     purchasePositiveListener)
                            .setNegativeButton(R.string.reader_cancel, purchaseNegativeListener)
                            .setOnCancelListener(purchaseCancelListener)
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                                    return MGDialogManager.isBlockingKey(keyCode);
                                }
                            })
                            .create();
                    MGDialogManager.applyKeyListener(purchaseDialog);
                    MGDialogManager.trackDialog(purchaseDialog, context);
                    WindowUtil.setFullScreen(purchaseDialog.getWindow(), true);
                    // Built even when the activity is finishing, but shown only while it is
                    // active.
                    if (isActivityActive()) {
                        purchaseDialog.show();
                    }
                    return;
                }

                // Reached for result -1, or any value not handled above, and reports that the
                // content could not be loaded.
                handler.sendErrorMessage(context.getString(R.string.end_function_error_fail_content_load));
            }
        }

        /**
         * Runs off the UI thread. It only reads the content manager and the ownership flags. The
         * id must resolve to an item that is visible (hidden content, not excluded, hidden tag
         * only if purchased) and whose id equals the request exactly.
         */
        @Override
        public Long doInBackground(final String... params) {
            if (params.length == 0) {
                return -1L;
            }
            String cid = params[0];
            MGOnlineContentsListItem i = MGContentsManager.getOnlineItem(cid);
            if (i != null &&
                    i.hiddenContent && !StoreConfig.isExcludedItem(i)    &&
                    (!i.hasHiddenTag || i.isPurchasedFlag())    &&
                    i.contentsId != null   &&
                    cid.equals(i.contentsId)  ) {
                // Order matters: purchased and downloaded is 0 before purchased is 1, and 2 is
                // reached only for unpurchased items that are neither free without purchase info
                // nor the id remembered from sharing.
                if (i.isPurchasedAndDownloaded()) {
                    item = i;
                    return 0L;
                } else if ((i.isPurchasedFlag()) ||
                        ((i.isFree()) &&
                                (!MGContentsManager.hasPurchaseInfo(cid)))    ||
                        (cid.equals(lastContentId))                           ) {
                    item = i;
                    // The shared id is consumed after one match, so only the next preparation of
                    // that id is forced to 1.
                    lastContentId = null;
                    return 1L;
                } else if (!i.isPurchasedFlag()) {
                    item = i;
                    return 2L;
                }
            }
            return -1L;
        }

        /**
         * Posts the PPV right for contentsItem through the static helper.
         */
        public final void requestPpvCheck(final boolean fromReadButton) {
            EndFunction.requestPpvRight(EndFunction.this, fromReadButton);
        }

        /**
         * For series purchase items, loads rental rights (arguments 1 and 200, with the extra
         * text) and then posts the PPV right. For other items, loads the coin balance and shows a
         * volume coin dialog for read-button flows, or the series dialog otherwise.
         */
        public final void showPurchaseConfirm(final boolean fromReadButton) {
            MGOnlineContentsListItem rentalItem = item;
            if (rentalItem.shuhoMagazinePurchase) {
                // Falls back to the task's item so that getExtraText and the later requestPpvRight
                // calls have a non-null contentsItem.
                if (contentsItem == null) {
                    contentsItem = rentalItem;
                }
                MGContentsManager contentsManager = purchaseManager;
                String extraText = contentsItem.getExtraText();
                PpvManager.GetPpvRentalRightListener listener = new PpvManager.GetPpvRentalRightListener() {
                    @Override
                    public void onRentalRightsResult(final int networkResultCode, final List<PpvRentalRight> rights) {
                        // The fetched rights and network code are not inspected; the post always
                        // follows.
                        EndFunction.requestPpvRight(EndFunction.this, fromReadButton);
                    }
                };
                PpvManager manager = contentsManager.ppvManager;
                manager.getPpvRentalRights(1, 200, new ArrayList<>(), extraText, listener);
                return;
            }

            coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                @Override
                public void onCoinInfo(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo) {
                    // Only a RESULT_OK response with code 0 shows a dialog. Other non-null
                    // responses end silently, which leaves the spinner and taskRunning as they
                    // are. A null response or coin info is only logged.
                    if (response != null && coinInfo != null) {
                        if ((response.result == CoinManager.CoinManagerResult.RESULT_OK) &&
                                (response.code == 0)) {
                            if (fromReadButton) {
                                int grandTotal = coinInfo.getGrandTotal();
                                CoinConsumptionDialog.DialogOnClickListener l =
                                        new CoinConsumptionDialog.DialogOnClickListener() {
                                            @Override
                                            public void onPositiveClick() {
                                                requestPpvCheck(true);
                                            }

                                            @Override
                                            public void onNegativeClick() {
                                                handler.sendDismiss();
                                            }
                                        };
                                Resources resources = context.getResources();
                                CoinConsumptionDialog dialog;
                                // An item number of 0 gets the free-volume title with no coin
                                // balance row. Any other number shows the number, title and grand
                                // total. The number must be a numeric string.
                                if (Integer.valueOf(item.getNumberThreadSafe()).intValue() == 0) {
                                    CoinConsumptionDialog.Builder builder =
                                            new CoinConsumptionDialog.Builder((Activity) context);
                                    builder.dialogTitle = String.format(
                                            resources.getString(R.string.coin_dialog_volume_purchase_title_free),
                                            item.getTitle());
                                    builder.negativeButtonText = resources.getString(R.string.coin_dialog_cancel_button);
                                    builder.positiveButtonText = resources.getString(R.string.coin_dialog_read_button);
                                    builder.listener = l;
                                    // Both variants are built with the positive button off and are
                                    // enabled once shown.
                                    builder.positiveEnabledByDefault = false;
                                    dialog = MGDialogManager.showCoinConsumptionDialog(builder);
                                } else {
                                    CoinConsumptionDialog.Builder builder =
                                            new CoinConsumptionDialog.Builder((Activity) context);
                                    builder.dialogTitle = String.format(
                                            resources.getString(R.string.coin_dialog_volume_purchase_title),
                                            item.getNumberFormatted(), item.getTitle());
                                    builder.ownCoinText = resources.getString(R.string.coin_dialog_own_text);
                                    builder.ownCoinValue = StringUtils.formatInt(grandTotal);
                                    builder.negativeButtonText = resources.getString(R.string.coin_dialog_cancel_button);
                                    builder.positiveButtonText = resources.getString(R.string.coin_dialog_purchase_button);
                                    builder.listener = l;
                                    builder.positiveEnabledByDefault = false;
                                    dialog = MGDialogManager.showCoinConsumptionDialog(builder);
                                }
                                dialog.setPositiveEnabled(true);
                                return;
                            }
                            // Non-read-button flows use the series dialog, which carries the coin
                            // total text.
                            EndFunctionPrepareTask.showSeriesPurchaseDialog(EndFunctionPrepareTask.this, coinInfo,
                                    fromReadButton);
                        }
                        return;
                    }
                    Log.e("PUBLIS",
                            "EndFunctionPrepareTask::requestShowBillingConfirmMessageIfHasEnoughCoins onGetCoinInfo null");
                }
            });
        }

        /**
         * Decides whether a rental right is already held. Volume 0 outside the read button skips
         * the check. With no stored right id, purchase is confirmed. With a busy connection, the
         * stored right is checked offline. Otherwise the server is asked and finalizes on result
         * 0.
         */
        public final void handleRentalStatus(final int volume, final boolean fromReadButton,
                                             final MGOnlineContentsListItem item) {
            if (!fromReadButton && volume == 0) {
                if (MGConnectionManager.isBusy()) {
                    EndFunction.showConnectError(EndFunction.this);
                    return;
                }
                finalizePurchase(fromReadButton);
                return;
            }
            // -1 means no rental right is stored for this item, so purchase confirmation is
            // needed.
            int id = databaseManager.getPpvRentalRightId(item.getContentsId());
            if (id == -1) {
                showPurchaseConfirm(fromReadButton);
                return;
            }
            if (MGConnectionManager.isBusy()) {
                // The offline check only applies to items that are purchased and downloaded.
                // Anything else needs the network, so the connect error is shown.
                if (!item.isPurchasedAndDownloaded()) {
                    EndFunction.showConnectError(EndFunction.this);
                    return;
                }
                PpvRentalRight right = databaseManager.getPpvRentalRight(item.getContentsId());
                Date stopDate = right.getRentalStopDate();
                if (stopDate != null) {
                    Calendar rightCalendar = Calendar.getInstance();
                    rightCalendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                    // Date.compareTo returns 1 only when now is after the stop date. An expired
                    // rental deletes the item and then offers purchase again.
                    if (rightCalendar.getTime().compareTo(stopDate) == 1) {
                        showRentalFinished(item.getContentsId(), item.getTitle(), fromReadButton);
                        return;
                    }
                }

                Date startDate = right.getRentalStartDate();
                // The purchase date is set from the right's start date, or the current time when
                // the right has none, before opening.
                Date aboutToPurchaseDate = startDate == null ? new Date() : startDate;
                purchaseManager.updatePurchaseDate(item, aboutToPurchaseDate);
                finalizePurchase(fromReadButton);
                return;
            }
            purchaseManager.getPpvRentalRight(id,
                    new PpvManager.GetPpvRentalRightListener() {
                        @Override
                        public void onRentalRightsResult(final int resultCode, final List<PpvRentalRight> rental) {
                            if (resultCode == 0) {
                                finalizePurchase(fromReadButton);
                            } else {
                                showPurchaseConfirm(fromReadButton);
                            }
                        }
                    });
        }

        /**
         * Opens contentsItem directly when the ended content's volume is "0" or the ended content
         * is an owned free series id, saving the item first. Otherwise it asks for finish
         * confirmation. If the ended content is unknown, nothing happens.
         */
        public final void finalizePurchase(final boolean fromReadButton) {
            MGOnlineContentsListItem endItem = MGContentsManager.getOnlineItem(contentId);
            if (endItem == null) {
                return;
            }

            if (contentsItem == null) {
                contentsItem = item;
            }

            final String volumeOfLastContent = endItem.getVolume();

            // Example: an ended content with volume "3" that is not an owned FREE series id gets
            // the warning, while volume "0" opens directly.
            if (!((volumeOfLastContent != null && volumeOfLastContent.equals("0"))
                    || isFreeOwned(contentId))) {
                showFinishWarning(EndFunction.this, fromReadButton);
            } else {
                databaseManager.saveContentsListItem(contentsItem);
                openContent(EndFunction.this, contentsItem, streaming);
            }
        }

        /**
         * Deletes the local copy of the expired rental, explains that the rental ended, and offers
         * purchase again after OK. The deletion callback does nothing.
         */
        public final void showRentalFinished(final String contentId, final String contentTitle,
                                             final boolean fromReadButton) {
            purchaseManager.deleteContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                @Override
                public void onDeleted() {
                }
            });

            String msg = String.format(
                context.getString(R.string.content_rental_finished),
                contentTitle);
            MGDialogManager.showSingleBtnAlertDialog(context, msg,
                context.getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        showPurchaseConfirm(fromReadButton);
                    }
                });
        }

        /**
         * The listener decides the outcome. onPostExecute passes one that re-runs with
         * confirmed=true or sends a dismiss.
         */
        public final void showWarningDialog(final MGDialogManager.TwinBtnAlertDlgListener l) {
            final String msg = context.getString(R.string.finish_viewer_warning_dlg_msg);
            final String pos = context.getString(R.string.finish_viewer_warning_dlg_finish);
            final String neg = context.getString(R.string.dialog_cancel);
            MGDialogManager.showTwinBtnAlertDialog(context, msg,
                    pos, neg, l);
        }

        /**
         * Lets the static helpers reach the EndFunction that owns this task.
         */
        private EndFunction outerFunction() {
            return EndFunction.this;
        }
    }

    /**
     * Callbacks the host viewer implements to open content, finish, react to purchase errors and
     * price changes, and open survey or tweet URLs.
     */
    public static interface RequestInterface {
        public static enum FinishViewerFromType {
            FROM_CLOSE_BUTTON,
            OTHER,
        }

        public void startViewer(String contentsId, Bundle extras);
        public void onPurchaseError();
        public void onContentSelected(String contentId);
        public void onCoinPriceChanged();
        public boolean startEnquete(String url);
        public void finishViewer(FinishViewerFromType conditions);
        public boolean startTweet(String url);
    }

    /**
     * Dismissal is refused while an error dialog is visible or a task is running, so the menu
     * cannot close under an in-flight flow.
     */
    public boolean canDismiss() {
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                return false;
            }
        }
        return !taskRunning;
    }

    /**
     * Casts the context, so a non-Activity context fails here.
     */
    public final boolean isActivityActive() {
        return !((Activity) context).isFinishing();
    }

    /**
     * ProgressDialogを用意する。
     * 既に生成済みの場合、何もしない。
     */
    public final void ensureProgressDialog() {
        if (progressDialog != null) { return; }

        // Other code replaces progressDialog (downloadResultListener, cancelDownload) or nulls it
        // (resetDialogs), so the next call may create a new non-cancelable spinner.
        progressDialog = MGDialogManager.createProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Closes the survey dialog and the end menu, but only when canDismiss allows it and the
     * activity is active. Progress, purchase and error dialogs are left to resetDialogs.
     */
    public void dismissDialogs() {
        if (!canDismiss()) {
            return;
        }
        if ((enquete != null)            &&
                (enquete.isShowing()) &&
                (isActivityActive())    ) {
            enquete.dismiss();
        }
        if ((endDialog != null)              &&
                (endDialog.isShowing()) &&
                (isActivityActive())            ) {
            endDialog.dismiss();
        }
    }

    /**
     * True only for ids that are in the downloadable list and contain both "FREE" and "SHSA". The
     * database list is queried on every call.
     */
    public final boolean isFreeOwned(final String contentId) {
        return databaseManager.getCurrentDownloadableContentIds().contains(contentId)
                && contentId.contains("FREE")
                && contentId.contains("SHSA");
    }

    /**
     * Narrows isFreeOwned to the id that is first in the downloadable list.
     */
    public final boolean isCurrentOwnedFree(final String contentId) {
        if (!isFreeOwned(contentId)) {
            return false;
        }
        return contentId.equals(databaseManager.getFirstDownloadableContentId());
    }

    /**
     * Returns false at once when there is no end menu, even if another dialog is showing.
     * Otherwise it checks each dialog in turn until one is visible.
     */
    public boolean isAnyDialogShowing() {
        if (endDialog == null) {
            return false;
        }
        boolean isShowing = endDialog.isShowing();
        if ((!isShowing) &&
                (enquete != null)    ) {
            isShowing = enquete.isShowing();
        }
        if ((!isShowing)        &&
                (purchaseDialog != null)) {
            isShowing = purchaseDialog.isShowing();
        }
        if ((!isShowing)         &&
                (progressDialog != null)    ) {
            isShowing = progressDialog.isShowing();
        }
        if ((!isShowing)      &&
                (errorDialog != null)    ) {
            isShowing = errorDialog.isShowing();
        }
        return isShowing;
    }

    /**
     * Shows the end menu only when no other dialog is visible, the activity is active and
     * showPending is set. It clears showPending after showing.
     */
    public void showPendingDialog() {
        if ((isAnyDialogShowing()) ||
                (!isActivityActive())  ||
                (!showPending)            ) {
            return;
        }
        endDialog.show();
        showPending = false;
    }

    /**
     * Retargets the read to lastContentId and reads with retrying set. The flag covers only the
     * synchronous part of onClick, so if authentication defers the read, the replay runs with
     * retrying false.
     */
    public void retryRead() {
        retrying = true;
        dlgInfo.target = lastContentId;
        readClickListener.onClick(null);
        retrying = false;
    }

    /**
     * With no menu, the external cancel listener is told, with a null dialog, so the host can
     * finish on its own. Otherwise the menu is shown and resized, but only while the activity is
     * active.
     */
    public void showEndDialog() {
        if (endDialog == null) {
            if (externalCancelListener != null) {
                externalCancelListener.onCancel(null);
            }
            return;
        }
        if (!isActivityActive()) {
            return;
        }
        endDialog.show();
        MGDialogManager.resizeWindowToScreen(context, endDialog.getWindow());
    }

    /**
     * Stops the download for contentsItem. The observer is removed first so no more progress
     * arrives. If the download manager found the download, a user cancel is sent at once.
     * Otherwise canceling is set, so the next connection result becomes the cancel, and a
     * non-cancelable "canceling" spinner replaces the progress dialog.
     */
    public static void cancelDownload(final EndFunction ctx) {
        synchronized (ctx) {
            if (ctx.contentsItem != null) {
                String cid = ctx.contentsItem.contentsId;
                ctx.downloadServiceManager.deleteObserver(ctx.downloadingObserver);
                // The return value decides the path: true means the download was found and
                // stopped, so the cancel can be reported now.
                boolean found = ctx.downloadManager.cancelDownload(cid);
                if (found) {
                    ctx.handler.sendUserCanceled();
                } else {
                    ctx.canceling = true;
                    if (ctx.isActivityActive()) {
                        ctx.progressDialog.dismiss();
                        ctx.progressDialog = MGDialogManager.createProgressDialog(ctx.context);
                        ctx.progressDialog.setMessage(ctx.context.getString(R.string.end_function_canceling));
                        ctx.progressDialog.setCancelable(false);
                        ctx.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Resizing and showing are posted to the handler, so they run in a later
                        // pass of its looper rather than inside the cancel callback.
                        ctx.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MGDialogManager.resizeWindowToScreen(ctx.context, ctx.progressDialog.getWindow());
                                ctx.progressDialog.show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Opens an item. Free series items with a URL link tag go to the web viewer after the current
     * viewer is finished. Every other item goes through the store price handling, whose results
     * come back through connectionListener and downloadResultListener. item must be non-null on
     * the store path.
     */
    public static void openContent(final EndFunction ctx, final MGOnlineContentsListItem item,
                                   final boolean readStreaming) {
        boolean opened = false;
        // The web route needs all four conditions. Without a URL link tag, even a free series item
        // falls back to the store path.
        if (item != null &&
                item.shuhoMagazinePurchase   &&
                item.getVolume() != null  &&
                item.isFree()     ) {
            String url = item.getFirstTagName(SLIM_CONFIG.TagGroupType.URL_LINK);
            if (url != null) {
                if ((ctx.progressDialog != null) &&
                        (ctx.progressDialog.isShowing())  ) {
                    // The spinner is dismissed here because the handler reset does not run on this
                    // route.
                    ctx.progressDialog.dismiss();
                }
                if (ctx.requestInterface != null) {
                    ctx.requestInterface.finishViewer(
                            RequestInterface.FinishViewerFromType.OTHER);
                }
                MGWebViewer.launch(ctx.context, item, ctx.databaseManager, url);
                opened = true;
            }
        }
        if (!opened) {
            // The host is told which content was chosen before the store flow starts.
            ctx.requestInterface.onContentSelected(item.getContentsId());
            MGTaskManager.ConnectionNotifyListener listener
                    = ctx.connectionListener;
            final boolean openPageBasedContent =
                    MGContentsManager.isImageBasedContent(item.contentsId);
            // The plan carries the streaming choice, the item's free subscription flag and whether
            // it is image-based. A true return means the item can be opened now, so the viewer
            // starts without waiting for a download.
            if (StoreUtils.handlePriceButtonWithoutListener(
                    ctx.context, item, ctx.purchaseManager, ctx.databaseManager, ctx.syncManager,
                    listener, new DownloadPlan(readStreaming, item.isFreeSubscription(),
                    openPageBasedContent, true),
                    false, false, ctx.fileManager, ctx.downloadResultListener, false,
                    false, null, MGPurchaseContentsManager.PurchaseProcess.PURCHASE_CONTINUATIONS_FROM_VIEWER)) {
                ctx.handler.sendStartViewer(item.contentsId);
            }
        }
    }

    /**
     * Posts the rental result to the handler thread. On 0, contentsItem is opened if it is still
     * set. Any other code shows the download-error dialog.
     */
    public static void postPurchaseResult(final EndFunction ctx, final int resultCode,
                                          final boolean fromReadButton) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (resultCode == 0) {
                    if (ctx.contentsItem != null) {
                        openContent(ctx, ctx.contentsItem, ctx.streaming);
                    }
                } else {
                    ctx.handler.sendDownloadError(resultCode);
                }
            }
        };
        ctx.handler.post(r);
    }

    /**
     * Posts the PPV right for contentsItem with its volume; contentsItem must be non-null. The
     * listener is built from ctx and fromReadButton.
     */
    public static void requestPpvRight(final EndFunction ctx, final boolean fromReadButton) {
        PpvManager ppvManager = ctx.ppvManager;
        MGOnlineContentsListItem item = ctx.contentsItem;
        ppvManager.postPpvRights(item.contentsId, item.getVolume(), new EndFunction$15(ctx, fromReadButton));
    }

    /**
     * Chooses the analytics action by whether the shortage concerns a volume or an episode, and
     * reports the item's id and title.
     */
    public static void logCoinShortage(final EndFunction ctx, final String category, final boolean isVolume,
                                       final MGOnlineContentsListItem item) {
        final String actionId =
                (isVolume
                        ? "confirm_shortage_of_coin"
                        : "confirm_shortage_of_coin_for_episode");
        AnalyticsConfig.action.trackEvent(actionId, category, item.getContentsId(),
                                                item.getTitle(), null, null);
    }

    /**
     * Shows the connection error with a detail code appended. OK sends a dismiss, which resets the
     * dialogs and clears taskRunning.
     */
    public static void showConnectError(final EndFunction ctx) {
        final String msg = MGDialogManager.formatMessageWithDetail(
                ctx.context.getString(R.string.connect_error_msg), "L09");
        MGDialogManager.showSingleBtnAlertDialog(ctx.context, msg,
                ctx.context.getResources().getString(R.string.dialog_ok),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        ctx.handler.sendDismiss();
                    }
                });
    }

    /**
     * Asks before leaving the current content. Confirming opens contentsItem; cancelling sends a
     * dismiss, which resets the dialogs.
     */
    public static void showFinishWarning(final EndFunction ctx, final boolean fromReadButton) {
        final String msg = ctx.context.getString(R.string.finish_viewer_warning_dlg_msg);
        final String pos = ctx.context.getString(R.string.finish_viewer_warning_dlg_finish);
        final String neg = ctx.context.getString(R.string.dialog_cancel);
        MGDialogManager.showTwinBtnAlertDialog(ctx.context, msg,
                pos, neg, new MGDialogManager.TwinBtnAlertDlgListener() {
                    @Override
                    public void onResult(final boolean result) {
                        if (result) {
                            openContent(ctx, ctx.contentsItem, ctx.streaming);
                        } else {
                            ctx.handler.sendDismiss();
                        }
                    }
                });
    }

    /**
     * Chooses the analytics action by whether the coin read came from the read button.
     */
    public static void logCoinRead(final EndFunction ctx, final String category,
                                   final String label, final String purchaseType,
                                   final boolean fromReadButton) {
        final String actionId = (fromReadButton
                                 ? "read_by_coin"
                                 : "read_episode_by_coin");
        AnalyticsConfig.action.trackEvent(actionId, category, label, purchaseType, null,
                                                null);
    }

    /**
     * Treats code -7, or a pending canceling flag, as a user cancel. It sends the cancel, clears
     * the flag and returns true, so callers stop handling the notification.
     */
    public static boolean isCancelledCode(final EndFunction ctx, final int resultCode) {
        if ((resultCode == -7) ||
                (ctx.canceling)                                      ) {
            ctx.handler.sendUserCanceled();
            ctx.canceling = false;
            return true;
        }
        return false;
    }

    /**
     * Synchronized on the EndFunction, the same lock the listeners use. It removes queued messages
     * with this code so that a send or a finished handleMessage leaves no stale copy behind.
     */
    public static void removePendingMessages(final EndFunction ctx, final int what) {
        synchronized (ctx) {
            if (ctx.handler.hasMessages(what)) {
                ctx.handler.removeMessages(what);
            }
        }
    }

}
