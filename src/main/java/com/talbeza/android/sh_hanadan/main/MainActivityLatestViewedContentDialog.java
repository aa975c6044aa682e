/*
 * Shows the last-viewed-content prompt for contentId after locating its list item. If
 * MGContentsManager already has the item, it decides at once. Otherwise it shows a cancelable
 * loading spinner and either waits, through an Observer, for a content list sync in progress, or
 * loads the item on a background AsyncTask. Each path ends the same way: a paid volume with
 * purchase info that was not opened from the list goes to checkPpv, and anything else goes to
 * showLatestViewedContentDialog. Paths that end without a prompt report LATEST_VIEWED_CONTENT as
 * not showing.
 */
package com.talbeza.android.sh_hanadan.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

public class MainActivityLatestViewedContentDialog implements MainDialogManager.ShowDialogInterface {
    public final MainActivity activity;
    public final String contentId;
    /**
     * When true, the PPV check is skipped and the prompt is shown directly.
     */
    public final boolean fromList;
    public final MainDialogManager dialogManager;

    public MainActivityLatestViewedContentDialog(MainActivity activity,
                    String contentId,
                    boolean fromList,
                    MainDialogManager dialogManager) {
        this.activity = activity;
        this.contentId = contentId;
        this.fromList = fromList;
        this.dialogManager = dialogManager;
    }

    @Override
    public void show() {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item != null) {
            // Decision shared by all three paths. Only an item with purchase info, not opened from
            // the list, with a volume and not free goes through checkPpv. For example, a free
            // item, or any item reached from the list, goes straight to the prompt.
            if (MGContentsManager.hasPurchaseInfo(contentId)) {
                if (!fromList && item.getVolume() != null && !item.isFree()) {
                    // PPVの場合は状態を確認する
                    // PPVが有りの場合にダイアログ表示を行う
                    MainActivity.checkPpv(activity, item);
                } else {
                    MainActivity.showLatestViewedContentDialog(activity, item, fromList);
                }
            } else {
                MainActivity.showLatestViewedContentDialog(activity, item, fromList);
            }
        } else {
            // The task is built before the observer and the cancel listener because both capture
            // it. The observer starts it when the synced list still lacks the item, and cancelling
            // the spinner calls cancel(true) on it.
            final AsyncTask<Void, Void, MGOnlineContentsListItem> loadTask = new AsyncTask<Void, Void, MGOnlineContentsListItem>() {
                @Override
                protected MGOnlineContentsListItem doInBackground(Void... params) {
                    return loadItem();
                }

                @Override
                protected void onPostExecute(MGOnlineContentsListItem item) {
                    //キャンセルされていたら終了
                    if (isCancelled()) {
                        dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT, false);
                        return;
                    }
                    //アクティビティ内に居なければ終了
                    if (activity.isFinishing()) {
                        dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT, false);
                        return;
                    }

                    // ダイアログクローズ処理
                    if (activity.progressDialog != null) {
                        // The spinner is dismissed and the field cleared before any prompt, so the
                        // activity holds no stale progress dialog.
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }
                    if (item != null) {
                        // 最終閲覧ダイアログ表示
                        if (MGContentsManager.hasPurchaseInfo(contentId)) {
                            if (!fromList && item.getVolume() != null && !item.isFree()) {
                                // PPVの場合は状態を確認する
                                // PPVが有りの場合にダイアログ表示を行う
                                MainActivity.checkPpv(activity, item);
                            } else {
                                MainActivity.showLatestViewedContentDialog(activity, item, fromList);
                            }
                        } else {
                            MainActivity.showLatestViewedContentDialog(activity, item, fromList);
                        }
                    } else {
                        // The spinner is already gone and no prompt follows, so the status is
                        // reset to not showing.
                        dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT, false);
                    }


                }

                private MGOnlineContentsListItem loadItem() {
                    //優先順位を落とす
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    // This runs on a pool thread lowered to minimum priority, so the blocking
                    // fetch competes less with the UI thread.
                    MGOnlineContentsListItem item = activity.purchaseContentsManager.getOnlineItemSync(contentId);
                    return item;
                }
            };
            final Observer observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Every notification delivered here must carry an ObserverNotificationInfo;
                    // other payload types fail this cast.
                    ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                    if (info.type == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        ObserverNotificationInfo.ContentsListReceivedInfo listReceivedInfo = info.contentsListReceivedInfo;
                        // Only a list received from the network ends the wait; other list
                        // notifications keep the observer registered. The observer removes itself
                        // first, so a later notification cannot run this block again.
                        if (listReceivedInfo != null && listReceivedInfo.fromNetwork) {
                            activity.purchaseContentsManager.deleteObserver(this);
                            if (activity.isFinishing()) {
                                dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT, false);
                                return;
                            }
                            // 書籍リスト展開完了時
                            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                            //ようやくコンテンツが見つかった
                            if (item != null) {
                                // ダイアログクローズ処理
                                if (activity.progressDialog != null) {
                                    activity.progressDialog.dismiss();
                                    activity.progressDialog = null;
                                }
                                // 最終閲覧ダイアログ表示
                                if (MGContentsManager.hasPurchaseInfo(contentId)) {
                                    if (!fromList && item.getVolume() != null && !item.isFree()) {
                                        // PPVの場合は状態を確認する
                                        // PPVが有りの場合にダイアログ表示を行う
                                        MainActivity.checkPpv(activity, item);
                                    } else {
                                        MainActivity.showLatestViewedContentDialog(activity, item, fromList);
                                    }
                                } else {
                                    MainActivity.showLatestViewedContentDialog(activity, item, fromList);
                                }
                            } else {
                                //ローカルデータに見つからなければASYNCTASKで再取得
                                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            };
            String message = activity.getString(R.string.MSG_LOADING);
            // Cancelling the spinner undoes both waiting paths at once. Once the task is cancelled
            // and the observer is unregistered, neither path can show a prompt afterwards.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //読み込みタスクのキャンセルを行う
                    loadTask.cancel(true);
                    //リスナーを削除
                    activity.purchaseContentsManager.deleteObserver(observer);
                    //ProgressDialogをnullに
                    activity.progressDialog = null;
                    //キャンセル時はダイアログを表示しない
                    dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT, false);
                }
            };
            // activity.progressDialog holds only one spinner, so an earlier one is dismissed
            // before it is replaced; otherwise the old one would stay on screen.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            activity.progressDialog =
                    MGDialogManager.createProgressDialogWithMessage
                            (activity, message, true, cancelListener);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.show();

            //同期が必要ならコンテンツリストの受信完了を待つ
            if (activity.purchaseContentsManager.isSyncInProgress()) {
                // The observer re-checks the cache once the network list arrives and falls back to
                // the task only if the item is still absent; with no sync running, the task starts
                // at once on the thread pool.
                activity.purchaseContentsManager.addObserver(observer);
            } else {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
