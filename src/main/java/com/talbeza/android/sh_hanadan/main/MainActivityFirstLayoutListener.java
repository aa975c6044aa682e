/*
 * Runs the main activity's one-time setup after the loop view pager's first layout. onLayout
 * unregisters itself and posts the work to the activity handler, checking isFinishing both before
 * posting and when the work runs. The posted work hides the splash view and shows the drawer. It
 * decides whether owned contents need the obsolete-format erase, starting or deferring
 * MainActivityEraseObsoleteFormatTask. It then enlarges the pager by the header height, sets up
 * the store page's title bar, and requests or skips the startup dialogs in
 * MainDialogManager.INSTANCE: latest viewed content, install coin bonus and series selection.
 * Finally, it opens any pending URI.
 */
package com.talbeza.android.sh_hanadan.main;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.pagerview.PagerFragment;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.util.ViewUtil;
import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;

import java.io.File;
import java.util.ArrayList;

/** アクティビティの初期化処理 */
public class MainActivityFirstLayoutListener implements OnLayoutCatchableLoopViewPager.OnLayoutListener {

    public final MainActivity activity;

    public MainActivityFirstLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayout(OnLayoutCatchableLoopViewPager view, boolean changed, int left, int top, int right, int bottom) {
        // Clearing the listener first makes this one-shot, so later layout passes of the pager do
        // not repeat the setup.
        view.setOnLayoutListener(null);

        if (activity.isFinishing()) return;
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the posted runnable, because the activity may start
                // finishing between the post and the run.
                if (activity.isFinishing()) return;

                // スプラッシュ画面を閉じる
                if (activity.splashView != null) {
                    // The splash view is released and its field set to null. The null check skips
                    // this block when the splash is already gone.
                    activity.splashView.setVisibility(View.GONE);
                    ViewUtil.releaseView(activity.splashView);
                    activity.splashView = null;
                }

                // ドロワーレイアウトを見える状態にする
                activity.drawerLayout.setVisibility(View.VISIBLE);

                // コンテンツリストを読み込む
                ArrayList<ContentsInfo> contentsList = new ArrayList<ContentsInfo>();
                // The returned count, not the list size, decides below whether any owned contents
                // exist to check.
                int loadedContentsCount = activity.databaseManager.loadContentsList(contentsList, null);

                // 全ての所持コンテンツを対象に非対応フォーマットチェックを行う
                boolean isCheckedObsoleteFormat = true;
                String checkedObsoleteFormatList =
                        activity.databaseManager.getPreferences().getString("CHECKED_OBSOLETE_FORMAT_LIST", null);
                // 要チェックフォーマットリストがない場合はスキップする
                if (SLIM_CONFIG.FALLBACK_VALUES[0] == null || loadedContentsCount == 0) {
                    isCheckedObsoleteFormat = false;
                }
                else {
                    // チェック済みコンテンツリストがnullの場合は、
                    // 1つ以上の所持コンテンツがあるのでチェック実行
                    if (checkedObsoleteFormatList != null) {
                        String[] array = checkedObsoleteFormatList.split(",", 0);
                        if (array[0] == null) {
                            // 解析不能な場合は再チェック
                        }
                        else {
                            String[] obsoleteFormatList = SLIM_CONFIG.FALLBACK_VALUES;
                            for (String obsoleteFormat : obsoleteFormatList) {
                                // contains tests the whole stored string, not the split entries.
                                if (!checkedObsoleteFormatList.contains(obsoleteFormat)) {
                                    // 要チェックの未対応フォーマットがあったので再チェック
                                    isCheckedObsoleteFormat = true;
                                    break;
                                }
                                // 要チェックの未対応フォーマットなし
                                isCheckedObsoleteFormat = false;
                            }
                        }
                    }
                }

                if (isCheckedObsoleteFormat) {
                    // 特殊処理画面の表示を開始
                    activity.dialogManager = new MGDialogManager(activity);
                    activity.dialogManager.showProgressDialog(null,
                            activity.getString(R.string.MSG_DLG_OLD_DATA_DELETING_ON_UPDATE), false);

                    boolean isExecuted;
                    // The task is started here only when a sync is already pending. Otherwise one
                    // callback is registered with the sync manager and both observed managers, and
                    // MainActivityRefreshStatesRunnable is posted with it.
                    if (activity.hasPendingSync()) {
                        // 同期処理が既に進行中の場合
                        isExecuted = true;
                    }
                    else {
                        // contentsList goes to the observer, which hands it to the erase task once
                        // it sees a pending sync.
                        MainActivityEraseAfterSyncObserver syncCallBack = new MainActivityEraseAfterSyncObserver(activity, contentsList);
                        activity.syncManager.addListener(syncCallBack);

                        // Observer設定
                        activity.purchaseContentsManager.addObserver(syncCallBack);
                        activity.downloadServiceManager.addObserver(syncCallBack);

                        activity.handler.post(new MainActivityRefreshStatesRunnable(activity, syncCallBack));
                        isExecuted = false;
                    }

                    if (isExecuted) {
                        activity.asyncTask = new MainActivityEraseObsoleteFormatTask(activity);
                        // The erase runs off the UI thread while the progress dialog stays up; the
                        // list is the single varargs argument.
                        activity.asyncTask.execute(contentsList);
                    }
                }
                else {
                    // When no check is needed, the format list is still saved, matching what the
                    // task does after erasing.
                    activity.saveCheckedObsoleteFormatList();
                }

                // ヘッダ領域の高さをリストビューに保存
                if (!activity.featureEnabled) {
                    activity.selectedPosition = activity.headerView.getHeight();
                    activity.loopViewPager.setLayoutParams(
                            new LinearLayout.LayoutParams(activity.loopViewPager.getWidth(),
                                                          activity.loopViewPager.getHeight() + activity.selectedPosition));
                    activity.featureEnabled = true;
                }

                // ストアのタイトルバー位置を初期化
                PagerFragment pagerFragment = activity.pagerAdapter.getCurrentFragment();
                if (pagerFragment != null) {
                    // The current fragment's view must be a StoreScreenBaseView, or this cast
                    // throws ClassCastException.
                    StoreScreenBaseView storeScreenBaseView = (StoreScreenBaseView)pagerFragment.mView;
                    storeScreenBaseView.setHandler(new MainActivityHeaderOffsetHandler(activity));
                    storeScreenBaseView.setTitlebarHeight(activity.selectedPosition);
                    // A header with a negative y, moved above the top, starts the title bar in the
                    // false state. A y of 0 or more starts it in the true state.
                    if (activity.headerView.getY() < 0) {
                        storeScreenBaseView.setTitlebarState(false);
                    } else {
                        storeScreenBaseView.setTitlebarState(true);
                    }
                }

                // URIで指定されたコンテンツを開く機能の有効化
                boolean hasUri = false;
                // When a pending URI can be handled, the latest-viewed dialog is skipped. The URI
                // itself is opened at the end unless touch is blocked.
                if (activity.pendingUri != null) {
                    String rawUri = activity.pendingUri.toString();
                    UriAction uriAction = new UriAction(activity);
                    hasUri = uriAction.canHandle(rawUri);
                }
                if (hasUri) {
                    MainDialogManager.INSTANCE.requestSkipDialog(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT);
                }
                else {
                    String lastId = activity.databaseManager.getPreferences().getString("last_viewed_content_id", null);
                    String ppvId = ViewerUtil.getCanceledPpvContentId(activity.databaseManager);
                    String rentalId = ViewerUtil.getCancelledRentalPpvContentId(activity.databaseManager);

                    // レンタルが優先される
                    boolean isRental = false;
                    // A cancelled rental id wins over a cancelled PPV id, which wins over the last
                    // viewed id. For example, with all three set, the rental id is used and
                    // isRental is true.
                    if (rentalId != null) {
                        lastId = rentalId;
                        isRental = true;
                    } else if (ppvId != null) {
                        lastId = ppvId;
                    }
                    if (lastId == null) {
                        MainDialogManager.INSTANCE.requestSkipDialog(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT);
                    } else {
                        // コンテンツのディレクトリを取得、削除されている場合はダイアログを表示しない
                        String dirPath = MGFileManager.toFullPath(lastId, false);

                        // コンテンツが削除されている場合
                        // 最終参照コンテンツがダウンロードされていない場合があるので一応チェック
                        boolean dirExists = false;
                        // The content counts as present only if its directory exists and holds at
                        // least one file that isContentFile accepts. A null from listFiles counts
                        // as absent.
                        if (MGFileManager.exists(dirPath)) {
                            File dirFile = new File(dirPath);
                            File[] fileArray = dirFile.listFiles();
                            if (fileArray != null) {
                                for (File src : fileArray) {
                                    if (MGFileManager.isContentFile(src.getAbsolutePath(), false)) {
                                        dirExists = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!dirExists) {
                            // When the content is absent, the dialog is skipped and all three
                            // stored ids are cleared, so the same content is not offered on later
                            // starts.
                            MainDialogManager.INSTANCE.requestSkipDialog(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT);
                            ViewerUtil.clearLastViewedContentId(activity.databaseManager);
                            ViewerUtil.clearCanceledPpv(activity.databaseManager);
                            ViewerUtil.clearCancelledRentalPpv(activity.databaseManager);
                        } else {
                            // コンテンツがダウンロードされている場合のみ最終参照したコンテンツを表示
                            MainActivityLatestViewedContentDialog dialog = new MainActivityLatestViewedContentDialog(activity, lastId, isRental, MainDialogManager.INSTANCE);
                            // Only downloaded content reaches this point; the dialog is requested
                            // through the shared manager like the other startup dialogs.
                            MainDialogManager.INSTANCE.requestShowDialog(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT, dialog);
                        }
                    }
                }

                // コイン獲得イベントの処理
                final CoinBonusEventTools coinTools = CoinBonusEventTools.instance;

                // インストール時のコインイベント
                boolean isNeedInstallEvent = true;
                MGDatabaseManager databaseManager = activity.databaseManager;
                // A missing database manager leaves isNeedInstallEvent true, so the install bonus
                // is offered. A stored value other than exactly "TRUE" (case-sensitive) also keeps
                // it true.
                if (databaseManager == null) {
                    Log.e("PUBLIS", "CoinBonusEventTools::isNeedInstallEventForBonusCoin() return = true"
                            + ", Do not know need because MGDatabaseManager is null");
                } else {
                    String alreadyGetInstallBonusCoin =
                            databaseManager.getPreferences().getString("ALREADY_GET_INSTALL_BONUS_COIN", null);
                    if (alreadyGetInstallBonusCoin != null) {
                        isNeedInstallEvent = !alreadyGetInstallBonusCoin.equals("TRUE");
                    }
                }
                // コインイベントの状態から判定
                if (isNeedInstallEvent) {
                    final MainDialogManager dialogManager = MainDialogManager.INSTANCE;
                    MainDialogManager.ShowDialogInterface coinDialogCallback = new MainActivityInstallBonusCoinDialog(activity, coinTools, dialogManager);
                    dialogManager.requestShowDialog(MainDialogConfig.MainDialogType.COIN_FOR_FIRST_INSTALL, coinDialogCallback);
                } else {
                    // The sequential sign-in coin check is requested only on this branch, after
                    // the install bonus has been skipped.
                    MainDialogManager.INSTANCE.requestSkipDialog(MainDialogConfig.MainDialogType.COIN_FOR_FIRST_INSTALL);
                    //　シーケンシャルサインインでコインをもらうかの判定
                    activity.requestSequenceSigninCoinDialog();
                }

                boolean isDailyContentSeriesRequestSkipped = true;
                // The flag ends false only when there is no first downloadable content id, which
                // leads to the select-series dialog. Otherwise that dialog is skipped and the
                // daily-episode items load directly.
                if (activity.databaseManager.getFirstDownloadableContentId() == null) {
                    isDailyContentSeriesRequestSkipped = false;
                }

                if (isDailyContentSeriesRequestSkipped) {
                    MainDialogManager.INSTANCE.requestSkipDialog(MainDialogConfig.MainDialogType.SELECT_SERIES);
                    activity.loadDailyEpisodeItems();
                } else {
                    activity.requestSelectSeriesDialog(false);
                }

                // A pending URI is opened only when touch input is not blocked.
                if (!activity.touchBlocked) {
                    activity.openPendingUri();
                }
            }
        });
    }

}
