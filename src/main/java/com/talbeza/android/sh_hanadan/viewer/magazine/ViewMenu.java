/*
 * Builds and drives the reader's menu chrome: the top and bottom animators that flip the main menu
 * in and out, the page seek bar, the download progress bar and the look-inside price button. The
 * constructor wires these views from rootView. Depending on whether a download or a contents-list
 * sync is running, it creates observers whose callbacks hand UI work to handler by message or
 * post. handler's what codes 0, 1 and 2 hide the menu, show the loading dialog and apply download
 * progress. Showing the menu schedules hideRunnable on hideHandler five seconds later, and
 * dragging the seek bar suspends and re-arms that timer.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ViewMenuUtils;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;

import java.util.Observable;
import java.util.Observer;

public class ViewMenu implements View.OnClickListener {

    public final ViewAnimator bottomAnimator;
    public final ViewAnimator topAnimator;
    public final ViewAnimator optionMenuAnimator;
    public final ProgressBar progressBar;
    public final Button priceButton;
    public final SeekBar seekBar;
    public final CustomProgressBarLayout prepareProgress;
    public final Button optionMenuButton;

    /**
     * createSliderThumb receives the current thumb and its return value replaces it, so this field
     * always holds the thumb last built.
     */
    public View sliderThumb = null;
    public LinearLayout tapAreaIndicator = null;
    /**
     * Created by the first what-1 message and reused while it is still showing.
     */
    public ProgressDialog loadingDialog = null;
    public final Context context;
    public final MGViewerActivity viewerActivity;
    public final View rootView;
    /**
     * Set when the option menu's page item opens the dialog, and set back to null when that dialog
     * is dismissed.
     */
    public PageSwitcherDialog pageSwitcherDialog = null;
    /**
     * Both observers are created under the ViewMenu lock and set themselves back to null under the
     * same lock when the download is over, so a null field means none is pending.
     */
    public Observer downloadObserver = null;
    public DataSetObserver listObserver = null;
    /**
     * Tracks whether listObserver is registered with streamingObserver; listObserver only
     * unregisters itself when this is true.
     */
    public boolean listObserverRegistered = false;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the ViewMenu; the observer callbacks route their UI changes through it.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                // what 0 flips both animators only when the main menu is the current top view, so
                // a repeated message cannot bring the menu back.
                case 0:
                    // メインメニューを非表示にする
                    ViewAnimator viewAnimator = topAnimator;
                    View v = viewAnimator.getCurrentView();
                    if (v != null && v.getId() == R.id.reader_mainmenu) {
                        topAnimator.showNext();
                        bottomAnimator.showNext();
                    }
                    break;
                case 1:
                    if (context != null) {
                        // A dialog that is already showing is kept, so repeated what-1 messages do
                        // not stack dialogs; the new one is indeterminate and cannot be cancelled.
                        if (loadingDialog == null || !loadingDialog.isShowing()) {
                            String msgText = context.getString(R.string.MSG_LOADING);
                            loadingDialog = ProgressDialog.show(context, null, msgText, true, false);
                        }
                    }
                    break;
                // what 2 expects a DownloadingInfo in msg.obj; a DOWNLOADED notice is forced to
                // 100 so the bar hides whatever progress value the notice carries.
                case 2:
                    ObserverNotificationInfo.DownloadingInfo downloadingInfo =
                            (ObserverNotificationInfo.DownloadingInfo)msg.obj;
                    if (downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType
                            .DOWNLOADINGINFO_DOWNLOADED) {
                        updateDownloadProgress(ViewMenu.this, 100);
                    } else {
                        updateDownloadProgress(ViewMenu.this, downloadingInfo.progress);
                    }
                    break;
                default:
            }
        }
    };

    /**
     * A separate handler for the auto-hide timer only, so removeCallbacks(hideRunnable) never
     * touches the messages of handler.
     */
    public final Handler hideHandler = new Handler();

    /**
     * メインメニューを非表示にする
     */
    public final Runnable hideRunnable = new Runnable() {
        public void run() {
            hideMenu();
        }
    };

    /**
     * 共通ビューの生成
     * @param viewerActivity
     * @param rootView
     */
    public ViewMenu(final MGViewerActivity viewerActivity, View rootView) {
        this.context = viewerActivity;
        this.viewerActivity = viewerActivity;
        this.rootView = rootView;

        //表示領域を非表示
        View readerArea = rootView.findViewById(R.id.reader_area);
        readerArea.setVisibility(View.GONE);

        tapAreaIndicator = (LinearLayout)rootView.findViewById(R.id.tap_area_indicator);

        topAnimator = (ViewAnimator)rootView.findViewById(R.id.reader_top_animator);

        bottomAnimator = (ViewAnimator)rootView.findViewById(R.id.reader_bottom_animator);

        optionMenuAnimator = (ViewAnimator)rootView.findViewById(R.id.popup_option_menu_animator);

        progressBar = (ProgressBar) rootView.findViewById(R.id.reader_progress_bar);

        priceButton = (Button)rootView.findViewById(R.id.reader_price);

        prepareProgress = (CustomProgressBarLayout) rootView.findViewById(R.id.reader_prepare_progress);

        seekBar = (SeekBar) rootView.findViewById(R.id.reader_seekbar);

        optionMenuButton = (Button) rootView.findViewById(R.id.option_menu_button);

        ContentsInfo currentContentsInfo = viewerActivity.purchaseContentsManager.getCurrentContentsInfo();
        String title = (String) Config.getInstance().get("CurrentContentTitle");
        // With no title the activity is asked to finish, but the seek bar setup after this if-else
        // still runs.
        if (title == null) {
            Log.e("PUBLIS", "ViewMenu::buildViewMenu() title is null");
            viewerActivity.finish();
        } else {
            //ツールバー：タイトル
            TextView bararea = (TextView)rootView.findViewById(R.id.reader_title);
            bararea.setText(title);

            //シークバー
            totalPageNum = viewerActivity.pageManager.getTotalPageNum();

            //プログレスバーの表示
            if (viewerActivity.downloadManager.isDownloading(viewerActivity.contentId)) {

                // 本の情報を取得する
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(currentContentsInfo.contentId);
                if (item != null) {
                    if (MGConnectionManager.isOffline()
                            || viewerActivity.downloadManager.isDownloading(currentContentsInfo.contentId)) {
                        // The bar starts from the item's retry count, not from zero.
                        progressBar.setProgress(item.getRetryCount());
                        progressBar.setVisibility(View.VISIBLE);

                        /* ダウンロード進捗状況のObserver生成 */
                        synchronized (this) {
                            if (downloadObserver == null) {
                                downloadObserver = new Observer() {
                                    @Override
                                    public void update(Observable observable, Object data) {
                                        ObserverNotificationInfo observerNotificationInfo =
                                                (ObserverNotificationInfo) data;

                                        /* 現在ProgressBarが表示されているコンテンツのダウンロードじゃないとreturn */
                                        if (observerNotificationInfo.type !=
                                                ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                                            return;
                                        }

                                        // Notices for any other content are dropped, so one
                                        // observer only ever moves this bar.
                                        if (!viewerActivity.contentId.equals(
                                                observerNotificationInfo.downloadingInfo.contentsId)) {
                                            return;
                                        }

                                        ObserverNotificationInfo.DownloadingInfo downloadingInfo =
                                                observerNotificationInfo.downloadingInfo;

                                        if (downloadingInfo.notifyType ==
                                                ObserverNotificationInfo.DownloadingInfo.NotifyType
                                                        .DOWNLOADINGINFO_DOWNLOADING) {

                                            // Only a higher value is forwarded, so late or
                                            // repeated notices never move the bar backwards; for
                                            // example, with the bar at 40 a notice of 35 is
                                            // dropped.
                                            if (progressBar.getProgress() < downloadingInfo.progress) {
                                                Message msg = Message.obtain(handler, 2,
                                                        downloadingInfo);
                                                handler.sendMessage(msg);
                                            }
                                        } else if (downloadingInfo.notifyType ==
                                                ObserverNotificationInfo.DownloadingInfo.NotifyType
                                                        .DOWNLOADINGINFO_DOWNLOADED) {
                                            // A DOWNLOADED notice whose fileIndex is -11 is
                                            // ignored, and the observer stays registered.
                                            if (downloadingInfo.fileIndex == -11) {
                                                return;
                                            }
                                            // On completion the bar is driven to 100 through what
                                            // 2. The observer then removes itself from
                                            // downloadServiceManager and clears its field.
                                            Message msg = Message.obtain(handler, 2, downloadingInfo);
                                            handler.sendMessage(msg);

                                            synchronized (ViewMenu.this) {
                                                viewerActivity.downloadServiceManager.deleteObserver(this);
                                                downloadObserver = null;
                                            }
                                        }
                                    }
                                };
                            }
                            if (listObserver == null) {
                                listObserver = new DataSetObserver() {
                                    @Override
                                    public void onChanged() {
                                        // Runs on any data-set change; while the content is still
                                        // downloading it does nothing. Once the download stops, it
                                        // reports completion with a synthesized DOWNLOADED notice
                                        // at 100.
                                        if (viewerActivity.downloadManager.isDownloading(viewerActivity.contentId)) {
                                            return;
                                        }

                                        ObserverNotificationInfo.DownloadingInfo downloadingInfo =
                                                new ObserverNotificationInfo.DownloadingInfo();
                                        downloadingInfo.progress = 100;
                                        downloadingInfo.notifyType =
                                                ObserverNotificationInfo.DownloadingInfo.NotifyType
                                                        .DOWNLOADINGINFO_DOWNLOADED;
                                        Message msg = Message.obtain(handler, 2, downloadingInfo);
                                        handler.sendMessage(msg);

                                        synchronized (ViewMenu.this) {
                                            // Unregisters only if it was marked registered, then
                                            // clears the field so a later construction can build a
                                            // fresh observer.
                                            if (listObserverRegistered) {
                                                viewerActivity.streamingObserver.unregisterObserver(this);
                                                listObserverRegistered = false;
                                            }
                                            listObserver = null;
                                        }
                                    }
                                };
                            }
                        }
                    }
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // 最新のコンテンツリストの取得が必要な場合には、取得完了を待って課金ボタンを表示する
            if (viewerActivity.purchaseContentsManager.isSyncInProgress()) {
                prepareProgress.setVisibility(View.VISIBLE);
                viewerActivity.purchaseContentsManager.addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) data;

                        if (observerNotificationInfo.type !=
                                ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                            // 関心のある通知でなかったらreturn
                            return;
                        }

                        if (observerNotificationInfo.contentsListReceivedInfo.fromNetwork) {
                            /* Observer登録解除 */
                            viewerActivity.purchaseContentsManager.deleteObserver(this);
                            // The hide runs through handler, on the thread that built the menu,
                            // not on the notifying thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 取得完了したらプログレス表示を非表示に
                                    prepareProgress.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                });
            }

            // In look-inside mode the price button is hidden during a sync and set up once a
            // network list arrives. Without a sync it is set up at once, but only if the content
            // has an online item. Outside look-inside mode the button stays hidden.
            if (viewerActivity.lookInside) {
                if (viewerActivity.purchaseContentsManager.isSyncInProgress()) {
                    priceButton.setVisibility(View.GONE);

                    viewerActivity.purchaseContentsManager.addObserver(new Observer() {
                        @Override
                        public void update(Observable observable, Object data) {
                            ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) data;

                            if (observerNotificationInfo.type !=
                                    ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                                // 関心のある通知でなかったらreturn
                                return;
                            }

                            // The observer deregisters itself before posting, so the button is set
                            // up once per sync.
                            if (observerNotificationInfo.contentsListReceivedInfo.fromNetwork) {
                                /* Observer登録解除 */
                                viewerActivity.purchaseContentsManager.deleteObserver(this);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupPurchaseButton();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // 課金ボタンの設定
                    if (MGContentsManager.getOnlineItem(currentContentsInfo.contentId) != null) {
                        setupPurchaseButton();
                    }
                }
            } else {
                priceButton.setVisibility(View.GONE);
            }

            // The option menu button exists only outside look-inside mode.
            if (!viewerActivity.lookInside) {
                optionMenuButton.setVisibility(View.VISIBLE);
                optionMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View decorView = viewerActivity.getWindow().getDecorView();
                        // A synthetic MENU key press and release on the decor view, so this button
                        // takes the same path as the hardware menu key.
                        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
                    }
                });
            }

            // bindingType 0 gives a TO_LEFT seek bar background, and any other value gives
            // TO_RIGHT.
            ViewMenuUtils.setSeekBarBackground(viewerActivity, seekBar,
                    viewerActivity.purchaseContentsManager.getCurrentContentsInfo().bindingType == 0 ?
                                                                        BookInfoUtils.PageDirection.TO_LEFT :
                                                                        BookInfoUtils.PageDirection.TO_RIGHT);
        }

        //シークバーのドラッグ（変更）
        seekBar.setMax(totalPageNum - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (viewerActivity.isFinishing()) {
                    return;
                }

                // setProgress from updateSeekBarPosition arrives here with fromUser false and is
                // skipped, so only drags redraw the thumb.
                if (!fromUser) {
                    return;
                }

                int pageNum = 0;
                // bindingType 1 reverses the scale: with max 119, progress 0 is page 120 and
                // progress 119 is page 1. Otherwise progress 0 is page 1.
                if (viewerActivity.purchaseContentsManager.getCurrentContentsInfo().bindingType == 1) {
                    pageNum = seekBar.getMax() - progress + 1;
                } else {
                    pageNum = (progress + 1);
                }

                ViewMenu.this.sliderThumb = ViewMenuUtils.createSliderThumb(context, pageNum, totalPageNum,
                                 ViewMenu.this.seekBar, ViewMenu.this.sliderThumb);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if (viewerActivity.isFinishing()) {
                    return;
                }
                // 自動非表示の解除
                hideHandler.removeCallbacks(hideRunnable);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (viewerActivity.isFinishing()) {
                    return;
                }
                // 合わせて自動非表示を再設定
                hideHandler.postDelayed(hideRunnable, 5000);

                // 指定ページへ移動
                ContentsInfo currentContentsInfo = viewerActivity.purchaseContentsManager.getCurrentContentsInfo();
                int seekBarProgress = seekBar.getProgress();
                int nPageNo = seekBarProgress;
                // Cover type 3 shifts the target up by one, so progress 0 requests page 1; this
                // uses lookInsideCoverType in look-inside mode and the content's coverType
                // otherwise. Other cover types request the progress value as it is.
                if (viewerActivity.pageManager.isLookInside() ? viewerActivity.pageManager.lookInsideCoverType == 3 :
                                                      currentContentsInfo.coverType == 3) {
                    nPageNo = nPageNo + 1;
                }
                viewerActivity.glView.glHandler.requestPageTransition(nPageNo, false);
            }
        });
    }

    /**
     * Values above 100 are clamped, so 130 becomes 100. The bar hides at 100, or as soon as the
     * content is no longer downloading, whatever the value. It is static so handler can call it
     * with the enclosing instance.
     */
    public static void updateDownloadProgress(ViewMenu viewMenu, int progress) {
        if (progress > 100) {
            progress = 100;
        }
        viewMenu.progressBar.setProgress(progress);
        if (progress == 100 || !viewMenu.viewerActivity.downloadManager.isDownloading(viewMenu.viewerActivity.contentId)) {
            viewMenu.progressBar.setVisibility(View.GONE);
        }
    }

    public void pause() {
    }

    public void dispose() {
    }

    @Override
    public void onClick(View view) {
    }

    /********************************************************************************
     * 現在のコンテンツの課金状態・コイン課金状態についての課金ボタンの情報を設定する
     ********************************************************************************/
    public final void setupPurchaseButton() {
        // The online item is read once, and the click listener keeps that same item, so new
        // purchase state needs another call to this method.
        ContentsInfo currentContentsInfo = viewerActivity.purchaseContentsManager.getCurrentContentsInfo();
        final MGOnlineContentsListItem listItem = MGContentsManager.getOnlineItem(currentContentsInfo.contentId);
        // The button is shown even when there is no item; it then gets no new label and its clicks
        // do nothing.
        priceButton.setVisibility(View.VISIBLE);
        if (listItem != null) {
            if (listItem.isCoinRequired()) {
                updateCoinPriceLabel(listItem);
            } else {
                updatePriceLabel(listItem);
            }
        }
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listItem == null) {
                    return;
                }
                // Purchased or free items set pendingFlag true and unpurchased ones set it false.
                // Both mark the request as from the look-inside viewer and replace any queued
                // message 50 with one due now, so rapid taps leave a single request.
                if (listItem.isPurchasedFlag() || listItem.isFree()) {
                    // 購入済み or 0円作品の場合
                    MgvGLSurfaceView.GLHandler glHandler = viewerActivity.glView.glHandler;
                    glHandler.pendingFlag = true;
                    glHandler.pendingPurchaseProcess = MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER;
                    glHandler.cancelMessage(50);
                    glHandler.enqueue(50, 0L);
                } else {
                    // 未購入の場合
                    MgvGLSurfaceView.GLHandler glHandler = viewerActivity.glView.glHandler;
                    glHandler.pendingFlag = false;
                    glHandler.pendingPurchaseProcess = MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER;
                    glHandler.cancelMessage(50);
                    glHandler.enqueue(50, 0L);
                }
                // Each tap that has an item is tracked, whichever branch ran.
                AnalyticsConfig.action.trackEvent("viewer",
                        "look_inside_purchase",
                        listItem.contentsId, listItem.getTitle(), null, null);
            }
        });
    }

    /**
     * 現在のメインメニューの表示状態(表示状態でtrue)を返す
     * @return
     */
    public boolean isMainMenuVisible() {
        // The top animator flips between the main menu and another child, so the menu counts as
        // visible only when its view is current; an animator with no current view reads as hidden.
        final View view = topAnimator.getCurrentView();
        if (view == null) {
            return false;
        }
        return (view.getId() == R.id.reader_mainmenu);
    }

    public boolean isPopupOptionMenuShown() {
        return optionMenuAnimator.getCurrentView().getId() == R.id.popup_option_menu_area;
    }

    /**
     * メインメニューを非表示にする
     */
    public void hideMenu() {
        if (!isMainMenuVisible()) {
            return;
        }
        // Hiding is skipped while the popup option menu is open, so the main menu stays up beneath
        // it.
        if (isPopupOptionMenuShown()) {
            return;
        }
        topAnimator.showNext();
        bottomAnimator.showNext();
        // Drops any pending auto-hide, since the menu is already gone.
        hideHandler.removeCallbacks(hideRunnable);
    }

    /**
     * ポップアップメニューを非表示にする
     */
    public void hidePopupOptionMenu() {
        if (isPopupOptionMenuShown()) {
            optionMenuAnimator.showNext();
        }
    }

    /**
     * Labels are checked in order. A purchased item with subCode "0" shows the free label, and any
     * other purchased item shows already-bought. Otherwise getPages picks the format: 0 uses the
     * JPY string with the formatted subCode, 1 the USD string, and any other value shows ***.
     */
    public final void updatePriceLabel(MGOnlineContentsListItem listItem) {
        if (listItem.isPurchasedFlag() && listItem.getSubCode().equals("0")) {
            priceButton.setText(viewerActivity.getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (listItem.isPurchasedFlag()) {
            // 購入済みのコンテンツ
            priceButton.setText(viewerActivity.getString(R.string.MGV_ALREADY_BOUGHT));
        } else if (listItem.getPages() == 0) {
            priceButton.setText(String.format(viewerActivity.getString(R.string.price_format_JPY),
                                              listItem.getSubCodeFormatted()));
        } else if (1 == listItem.getPages()) {
            // subCode is read as hundredths, so "1250" becomes 12.5 before formatDecimal; a
            // subCode that is not an integer makes Integer.valueOf throw NumberFormatException.
            Float fPrice = (float) Integer.valueOf(listItem.getSubCode()) / 100;
            priceButton.setText(String.format(viewerActivity.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD),
                                              StringUtils.formatDecimal(fPrice)));
        } else {
            // otherwise
            priceButton.setText("***");
        }
    }

    /**
     * Same order as updatePriceLabel, keyed on the coin number. A purchased item with number "0"
     * shows free, and other purchased items show already-bought. An unpurchased item shows the
     * coin price, or the impossible-purchase label if it has no number.
     */
    public final void updateCoinPriceLabel(MGOnlineContentsListItem listItem) {
        if (listItem.isPurchasedFlag() && listItem.getNumberThreadSafe() != null && listItem.getNumberThreadSafe().equals("0")) {
            priceButton.setText(viewerActivity.getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (listItem.isPurchasedFlag()) {
            // 購入済みのコンテンツ
            priceButton.setText(viewerActivity.getString(R.string.MGV_ALREADY_BOUGHT));
        } else {
            if (listItem.getNumberThreadSafe() == null) {
                priceButton.setText(context.getString(R.string.coin_price_impossible_purchase));
                // The button is disabled along with the impossible-purchase label.
                priceButton.setEnabled(false);
            } else {
                priceButton.setText(String.format(viewerActivity.getString(R.string.coin_price), listItem.getNumberFormatted()));
            }
        }
    }

    /**
     * メインメニューを表示し、自動非表示を行う
     * 自動非表示待ちの場合は表示時間を延長する
     */
    public  void showMenuAutoHide() {
        // A hidden menu is flipped in; a visible one has its pending hide cancelled. Either way a
        // fresh five-second hide is posted, so each call extends the display.
        if (!isMainMenuVisible()) {
            topAnimator.showNext();
            bottomAnimator.showNext();
        } else {
            // 自動非表示の解除
            hideHandler.removeCallbacks(hideRunnable);
        }
        // 自動非表示の延長
        hideHandler.postDelayed(hideRunnable, 5000);
    }

    /**
     * Set from pageManager in the constructor and read by the seek bar callbacks and when building
     * the thumb.
     */
    public int totalPageNum;

    public void updateSeekBarPosition(int page) {
        int cursorPage;
        if (viewerActivity.pageManager.isLookInside()) {
            int displayMode = viewerActivity.glView.nativeGetDisplayMode();
            // Landscape scroll forces display mode 0 for the page conversion.
            if (viewerActivity.isLandscapeScroll()) {
                displayMode = 0;
            }

            // 立ち読みページから実ページへ変換する
            MGPageManager pageManager = viewerActivity.pageManager;
            ContentsInfo lookInsideContentsInfo = pageManager.activity.purchaseContentsManager.getCurrentContentsInfo();
            // Without contents info, cursorPage -1 fails the range check below and the thumb is
            // left as it was.
            if (lookInsideContentsInfo == null) {
                Log.e("PUBLIS", "MGPageManager#getLookInsideConvertRealPage ContentsInfo is null");
                cursorPage = -1;
            } else {
                cursorPage = pageManager.bindingInfo.getLookInsidePage(lookInsideContentsInfo.pageCount, page,
                        displayMode, pageManager.lookInsideCoverType);
            }

            ContentsInfo currentContentsInfo = viewerActivity.purchaseContentsManager.getCurrentContentsInfo();
            int coverType = viewerActivity.pageManager.lookInsideCoverType;
            int nDisplayMode = viewerActivity.glView.nativeGetDisplayMode();
            if (viewerActivity.isLandscapeScroll()) {
                nDisplayMode = 0;
            }

            // Turns the page into seek-bar progress by cover type. 0 keeps it. 1 subtracts one
            // only for bindingType 0 outside display mode 1, and 2 does the same for bindingType
            // 1. 3 always subtracts one, and any other type resets to 0. For example, type 3 with
            // page 5 gives progress 4.
            switch (coverType) {
                case 0:
                    break;
                case 1:
                    page -= (currentContentsInfo.bindingType == 0 &&
                             nDisplayMode != 1) ? 1 : 0;
                    break;
                case 2:
                    page -= (currentContentsInfo.bindingType == 1 &&
                             nDisplayMode != 1) ? 1 : 0;
                    break;
                case 3:
                    page -= 1;
                    break;
                default:
                    page = 0;
                    break;
            }
            // The bar is set only on a change, and that call reaches onProgressChanged with
            // fromUser false, which is ignored there.
            if (seekBar.getProgress() != page) {
                seekBar.setProgress(page);
            }
        } else {
            int displayMode = viewerActivity.glView.nativeGetDisplayMode();
            int convertPageMode = !viewerActivity.isLandscapeScroll() ? displayMode : 0;
            // Outside look-inside mode the thumb's real page comes from getConvertRealPage, and
            // only cover type 3 shifts the bar by one.
            cursorPage = viewerActivity.pageManager.getConvertRealPage(page, convertPageMode);
            int contentsType = viewerActivity.purchaseContentsManager.getCurrentContentsInfo().coverType;
            page = (contentsType == 3) ? page - 1 : page;
            page = (contentsType == 0) ? page : page;
            if (seekBar.getProgress() != page) {
                seekBar.setProgress(page);
            }
        }

        // The thumb is redrawn only for a page within 1..pageCount; with 40 pages, a cursorPage of
        // 0 or 41 leaves the old thumb.
        if (cursorPage >= 1
                && cursorPage <= viewerActivity.purchaseContentsManager.getCurrentContentsInfo().pageCount) {
            sliderThumb = ViewMenuUtils.createSliderThumb(context, cursorPage, totalPageNum, seekBar,
                                                       sliderThumb);
        }
    }

    /**
     * Waits for a network contents list like the look-inside block in the constructor, but keeps a
     * content id. The posted setup is skipped if the activity has moved to another content by the
     * time it runs.
     */
    public static class PurchaseButtonSetupObserver implements Observer {
        public final ViewMenu menu;
        public final String contentId;

        public PurchaseButtonSetupObserver(ViewMenu viewMenu, String contentId) {
            this.menu = viewMenu;
            this.contentId = contentId;
        }

        /**
         * Once the synced contents list has arrived, the price button of the look-inside viewer is set
         * up again for the content, on the menu's thread.
         */
        @Override // java.util.Observer
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                return;
            }
            if (!info.contentsListReceivedInfo.fromNetwork) {
                return;
            }
            this.menu.viewerActivity.purchaseContentsManager.deleteObserver(this);
            this.menu.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (contentId.equals(menu.viewerActivity.contentId)) {
                        menu.setupPurchaseButton();
                    }
                }
            });
        }
    }
}
