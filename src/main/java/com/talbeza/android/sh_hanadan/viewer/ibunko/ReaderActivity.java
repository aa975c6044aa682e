/*
 * Shows one purchased, streamed or look-inside book in a BookPageView and runs the menus,
 * downloads, purchase dialogs, advertisements and end-of-book flow around it. onCreate takes its
 * managers from the application, binds the layout views and calls setOpenedItem. setOpenedItem
 * resolves the content item, waiting for a running contents sync if needed, then calls
 * initBookPageView. That method applies viewer settings, wires observers, builds a container that
 * matches the file format, sets up advertisement deployments and opens the book at the saved
 * resume reference. Observers and worker threads report through numbered uiHandler messages, which
 * run on the main thread. Pause, stop and destroy save the reading position and last-read info,
 * and on finishing they clean up look-inside files and PPV state.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talbeza.android.util.StringConcat;

import com.talbeza.android.ibunko.BookColor;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.ConvertColorTbl;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.LastReadContentInfo;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManagerBlockingKeyListener;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRights;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.series.SeriesScreenActivity;
import com.talbeza.android.sh_hanadan.store.ImplExtendActionInterfaceForActivity;
import com.talbeza.android.sh_hanadan.store.SeriesActivity;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.util.ContentPermissionUtil;
import com.talbeza.android.sh_hanadan.util.DownloadErrDialogUtils;
import com.talbeza.android.sh_hanadan.util.ShareUtils;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.viewer.ViewerStarter;
import com.talbeza.android.sh_hanadan.viewer.common.ActivityOrientationController;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_hanadan.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_hanadan.viewer.common.EndFunction;
import com.talbeza.android.sh_hanadan.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_hanadan.viewer.common.IndexDialog;
import com.talbeza.android.sh_hanadan.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_hanadan.viewer.common.ViewMenuUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerConfig;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil.DeleteContentsAfterDeletionListener;
import com.talbeza.android.sh_hanadan.viewer.ibunko.container.PublisFixedLayoutEpubContainer;
import com.talbeza.android.sh_hanadan.viewer.ibunko.container.PublisPreRenderedContainer;
import com.talbeza.android.sh_hanadan.viewer.ibunko.epub.EpubPageSwitcherDialog;
import com.talbeza.android.sh_hanadan.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGLayerView;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.PopupOptionMenu;
import com.talbeza.android.sh_hanadan.widget.TapAreaIndicator;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ScreenUtils;
import com.talbeza.android.util.ViewUtil;
import com.talbeza.android.util.WindowUtil;
import com.talbeza.bookreader.AdvertisementDeployment;
import com.talbeza.bookreader.AdvertisementViewProvider;
import com.talbeza.bookreader.Axis;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.Configuration;
import com.talbeza.bookreader.CustomViewHiddenCallback;
import com.talbeza.bookreader.CustomViewListener;
import com.talbeza.bookreader.MarginSet;
import com.talbeza.bookreader.ResultCallback;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.EpubPublicationContainer;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Keeps nearly all state in public fields, so the ReaderActivity* helper objects created with
 * `this` and the static helper methods below can read and change it. Most fields stay null until
 * onCreate has found a content id and setOpenedItem has run.
 */
public class ReaderActivity extends CustomActivity {
    /**
     * These seven action strings are broadcast with setPackage(getPackageName()), so only
     * receivers in this app get them. createIntentFilter registers all seven, and isErrorAction
     * picks out the four DETECT_ actions.
     */
    public static final String SHOW_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_hanadanReaderActivity.ACTION_SHOW_LOADING_DIALOG");
    public static final String DISMISS_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_hanadanReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
    public static final String CLOSE_ACTIVITY_ACTION = new String("com.talbeza.android.sh_hanadanReaderActivity.ACTION_CLOSE_ACTIVITY");
    public static final String DETECT_EMPTY_SPACE_ACTION = new String("com.talbeza.android.sh_hanadanReaderActivity.ACTION_DETECT_EMPTY_SPACE");
    public static final String DETECT_BAD_CONTENT_ACTION = new String("com.talbeza.android.sh_hanadanReaderActivity.ACTION_DETECT_BAD_CONTENT");
    public static final String DETECT_NO_SUCH_FILE_ACTION = new String("com.talbeza.android.sh_hanadanReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String("com.talbeza.android.sh_hanadanReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");
    /**
     * Together with the managers below, filled from PBApplication in onCreate. If the intent has
     * no CONTENT_ID, onCreate finishes before this point, and onDestroy then skips observer
     * removal because purchaseContentsManager is still null.
     */
    public MGDatabaseManager databaseManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGFileManager fileManager;
    public MGAccountManager accountManager;
    public MGContentsManager contentsManager;
    public Button backPageHistoryButton;
    public MGDownloadServiceManager downloadServiceManager;
    public MGDownloadManager downloadManager;
    public AlertDialog startDialog;
    public MGDialogManager loadingDialogManager;
    public ImageButton beforeButton;
    public BroadcastReceiver viewerBroadcastReceiver;
    public ImageButton nextButton;
    public ViewAnimator beforeNextAnimator;
    /**
     * Observable network connection from the application; onPause pauses its sync and onResume
     * resumes it, while onStart unblocks it.
     */
    public NetworkConnection networkConnection20;
    public MGOnlineContentsListItem contentsItem;
    public PpvManager ppvManager;
    public Container container;
    public SyncManager syncManager;
    public CoinManager coinManager;
    /**
     * Holds the value of application.getDid(), and serverUrlSub holds getAppDeviceId(); both are
     * passed through unchanged to content validation, path, decryption and container calls.
     */
    public String serverUrl;
    public String serverUrlSub;
    public BookPageView bookPageView;
    /**
     * Reset to -1 when a book is opened and again in onDestroy; volatile because it may be read
     * from threads other than the main one.
     */
    public volatile int lastPageIndex;
    public ViewAnimator topMenuAnimator;
    /**
     * Created in initBookPageView for the current content id and read by message 5,
     * createEndFunction and onPause; volatile so a value written on one thread is seen on another.
     */
    public volatile EndFunctionUtils endFunctionUtils;
    public ViewAnimator bottomMenuAnimator;
    public ActivityOrientationController orientationController;
    public ViewAnimator popupMenuAnimator;
    public View customView;
    public CustomViewHiddenCallback customViewCallback;
    /**
     * One toggle runnable used both to show and to hide the menus: each run flips the top and
     * bottom animators, and for PPV content the before/next animator too.
     */
    public Runnable menuHideRunnable;
    public Context context;
    public ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;
    public View coverView;
    public ProgressBar progressBar;
    public Observer downloadObserver;
    public Button priceButton;
    public Observer contentsListObserver;
    public Button optionMenuButton;
    public Observer contentsListReceivedObserver;
    public CustomProgressBarLayout prepareProgressLayout;
    public Observer endFunctionObserver;
    public TextView titleView;
    public Observer containerReadyObserver;
    public SeekBar seekBar;
    public Observer contentsStatusObserver;
    public ProgressBar seekProgressBar;
    public Observer syncObserver;
    /**
     * Any value other than TO_LEFT, null included, makes isReverseDirection true, which reverses
     * the seek bar mapping.
     */
    public BookInfoUtils.PageDirection pageDirection;
    /**
     * True only when the content is neither PPV nor PPV rental; when false, resume positions go to
     * pendingResumeData instead of the database.
     */
    public boolean endFunctionEnabledFlag;
    /**
     * Resume position kept in memory rather than written to the database; rebuilt from
     * savedInstanceState in onCreate and written back out in onSaveInstanceState.
     */
    public MGDatabaseManager.ResumePageData pendingResumeData;
    public AdvertisementItem startPageAd;
    public AdvertisementItem endPageAd;
    public boolean advertisementShown;
    public PBApplication application;
    /**
     * Durations in milliseconds; the auto-hide delay used by showMenu and the seek bar listener is
     * a separate literal of 5000 ms.
     */
    public int menuFadeInDuration = 500;
    public int menuDisplayDuration = 2000;
    public int menuFadeOutDuration = 500;
    public RelativeLayout mainLayout = null;
    public LinearLayout tapAreaLayout = null;
    public TapAreaIndicator tapAreaIndicator = null;
    /**
     * Once true, showTapAreaIndicator returns at once, so the indicator appears at most once per
     * activity; it is also set in advance when a sync is running at open time.
     */
    public boolean tapIndicatorShown = false;
    /**
     * Two cached purchase dialogs: buyDialog for the primary flow and lookInsideBuyDialog for the
     * look-inside flow. showBuyDialog reuses each one until updatePriceAndDismissBuyDialogs nulls
     * it.
     */
    public ContentBuyDlg buyDialog = null;
    public ContentBuyDlg lookInsideBuyDialog = null;
    public PageSwitcherDialogInterface pageSwitcherDialog = null;
    /**
     * Set by startViewerAndFinish so that onDestroy leaves the static BookMarkDialog data alone
     * for the viewer being started.
     */
    public boolean viewerFinished = false;
    public boolean isPpvContent;
    public boolean isPpvRentalContent;
    public boolean seriesButtonsSetUp;
    public boolean nextRequested;
    public boolean previousRequested;
    /**
     * Main-thread handler whose message `what` codes 1 to 20 select actions in handleMessage;
     * other threads and observers send messages here instead of touching views.
     */
    public final Handler uiHandler;
    public final FileSystemContainerUtils.NotifyDownloadTargetInterface downloadTargetInterface;
    /**
     * Separate handler that only schedules menuHideRunnable, so removeCallbacks on it cannot
     * cancel uiHandler work.
     */
    public final Handler handler20;
    public View menuView;
    /**
     * Image views that onPause clears animations and drawables from when the activity is
     * finishing, then empties.
     */
    public final HashMap<String, ImageView> imageViews;
    /**
     * Starts true and is set false in executeResumeProcess and true in onPause; handleFatalError
     * calls finish() only when this is false.
     */
    public volatile boolean isPaused;
    public ExtendUriAction extendUriAction;
    public boolean shouldShowPageDialog;
    /**
     * Keyed by ids "content_koukoku_<index>" built in initBookPageView; adViewProvider looks views
     * up here by deployment id.
     */
    public HashMap<String, AdvertisementItem> koukokuItems;
    public String koukokuParam;
    public final WebViewClient webViewClient;
    public boolean isBootingContent;
    /**
     * Read from the IsStreaming, isLookInside and network state; volatile because download
     * callbacks may touch them off the main thread.
     */
    public volatile boolean isStreaming;
    public volatile boolean isLookInside;
    /**
     * Starts true and is updated by notifyChangeDownloadState: DISCONNECT results set it false and
     * successful or start notifications set it true. onTargetChanged reads it to choose between a
     * DISCONNECT notice and a download attempt.
     */
    public volatile boolean isNetworkConnected;
    public PublisPreferenceManager preferenceManager;
    public volatile EndFunction endFunction;
    public volatile EndFunction.Enquete enquete;
    public boolean isFinishingFromEnd;
    public boolean endFunctionEnabled;
    public CustomViewListener customViewListener;
    public ReaderMenuGenerator menuGenerator;
    public final Observer networkObserver3;
    /**
     * Set from the look-inside license's urlPrefix in initBookPageView.
     */
    public volatile String licenseCode;
    /**
     * Guarded by synchronizing on the list itself: networkObserver3 drains it on reconnect and
     * onPause clears it.
     */
    public final ArrayList<String> pendingDownloadIds;
    public final DownloadErrDialogUtils downloadErrDialogUtils;
    /**
     * Single-thread executor for look-inside file fetches from message 17; created by
     * applyViewerSettings or executeResumeProcess and shut down and nulled in onPause.
     */
    public ExecutorService executorService;
    public final ContentBuyDlg.RequestInterface buyRequestInterface;
    public final EndFunction.RequestInterface endFunctionRequestInterface;
    public final EpubBookMarkDialog.EpubBookMarkDialogInterface bookMarkInterface;
    public AdvertisementViewProvider adViewProvider;

    /**
     * Builds the handlers and listener objects as final or initial fields. Their bodies use fields
     * that onCreate sets later, so none of them may run before onCreate has bound the views and
     * managers.
     */
    public ReaderActivity() {
        new LinkedList<>();
        this.isPpvContent = false;
        this.isPpvRentalContent = false;
        this.seriesButtonsSetUp = false;
        this.nextRequested = false;
        this.previousRequested = false;
        // Created without an explicit Looper, so it binds to the looper of the constructing
        // thread, which is the main thread when the framework creates the activity.
        this.uiHandler = new Handler() {
            // Clamps values above 100 to 100 and hides the bar on completion; for example 120 is
            // shown as 100 and the bar disappears, while 40 only sets the progress.
            public final void updateDownloadProgress(int percentage) {
                if (percentage > 100) {
                    percentage = 100;
                }
                ReaderActivity.this.progressBar.setProgress(percentage);
                if (percentage == 100) {
                    ReaderActivity.this.progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void handleMessage(Message msg) {
                // Messages are dropped once the activity is finishing, so no case runs against
                // views that are being torn down.
                if (msg == null) {
                    return;
                }
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                switch (msg.what) {
                    // Message 1 hides the menus: it acts only while the top animator shows the
                    // main menu, flips the animators away, and refreshes the seek bar.
                    case 1: {
                        ReaderActivity activity = ReaderActivity.this;
                        View view = activity.topMenuAnimator.getCurrentView();
                        if (view == null || view.getId() != R.id.reader_mainmenu) {
                            break;
                        }
                        activity.topMenuAnimator.showNext();
                        activity.bottomMenuAnimator.showNext();
                        if (activity.isPpvContent) {
                            activity.beforeNextAnimator.showNext();
                        }
                        activity.updatePageSeekBar();
                        break;
                    }
                    // Message 2 is the loading check, queued with zero delay by initBookPageView
                    // and removed by message 3 when loading ends first. Content viewable in the
                    // viewer only clears isBootingContent. Other content is validated, and the
                    // dialog path goes on only for results 0 and -1.
                    case 2: {
                        ReaderActivity.this.hideMenu();
                        ReaderActivity activity = ReaderActivity.this;
                        if (activity.context == null) {
                            break;
                        }
                        MGOnlineContentsListItem item = activity.contentsItem;
                        if (item == null) {
                            Log.e("PUBLIS", "ReaderActivity:onHandleLoadingTimeout() item is null");
                            break;
                        }
                        if (ReaderUtils.isViewableInViewer(item)) {
                            activity.isBootingContent = false;
                            break;
                        }
                        MGOnlineContentsListItem modeItem = activity.contentsItem;
                        BookInfoUtils.FileMode mode = BookInfoUtils.getFileMode(modeItem, modeItem.renewableCount);
                        int ret = ReaderUtils.validateContent(activity.getContentId(), activity.fileManager, activity.purchaseContentsManager, activity.serverUrl, activity.serverUrlSub, mode);
                        if (ret != 0 && ret != -1) {
                            break;
                        }
                        // The show broadcast goes out on every pass, but a progress dialog is
                        // created only when none exists, so a repeated message does not stack
                        // dialogs.
                        Intent i = new Intent(ReaderActivity.SHOW_LOADING_DIALOG_ACTION);
                        i.setPackage(activity.getPackageName());
                        activity.sendBroadcast(i);
                        if (activity.loadingDialogManager != null) {
                            break;
                        }
                        // The text is the boot message while isBootingContent is still true, for
                        // example on first open, and the plain loading message otherwise.
                        String message = activity.isBootingContent ? activity.getString(R.string.MSG_DURING_BOOT) : activity.getString(R.string.MSG_LOADING);
                        MGDialogManager manager = activity.loadingDialogManager = new MGDialogManager(activity.context);
                        // Dialog creation failures from memory, a null reference, a missing
                        // resource or inflation all go to handleFatalError, which closes the
                        // viewer.
                        try {
                            manager.showProgressDialog(null, message, false);
                            break;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            activity.handleFatalError();
                            break;
                        } catch (NullPointerException e2) {
                            e2.printStackTrace();
                            activity.handleFatalError();
                            break;
                        } catch (Resources.NotFoundException e3) {
                            e3.printStackTrace();
                            activity.handleFatalError();
                            break;
                        } catch (InflateException e4) {
                            e4.printStackTrace();
                            activity.handleFatalError();
                            break;
                        }
                    }
                    // Message 3 ends loading and is sent by requestFinishLoading; it does nothing
                    // while the page view is still analyzing, so a later 3 must arrive once
                    // analysis is done.
                    case 3: {
                        ReaderActivity activity = ReaderActivity.this;
                        if (activity.bookPageView.isAnalyzing()) {
                            break;
                        }
                        // Removing any pending 2 stops the loading dialog from appearing after
                        // loading has already finished.
                        activity.uiHandler.removeMessages(2);
                        activity.dismissLoadingDialog();
                        // In vertical scroll mode the indicator is created hidden, but
                        // tapIndicatorShown is still set, so it never shows later in this
                        // activity.
                        if (ReaderUtils.isVerticalScroll(activity.contentsItem)) {
                            activity.showTapAreaIndicator(false);
                            break;
                        }
                        boolean isComic = ReaderUtils.isViewableInViewer(activity.contentsItem);
                        Config config = Config.getInstance();
                        boolean showIndicator;
                        // The first open per category, comic or novel, reads true and at once
                        // stores false, so the tap-area hint is shown once for each category
                        // across launches.
                        if (isComic) {
                            showIndicator = config.getBoolean("comic_show_tap_page_move_area_indicator", Boolean.TRUE);
                            config.put("comic_show_tap_page_move_area_indicator", Boolean.FALSE);
                        } else {
                            showIndicator = config.getBoolean("novel_show_tap_page_move_area_indicator", Boolean.TRUE);
                            config.put("novel_show_tap_page_move_area_indicator", Boolean.FALSE);
                        }
                        activity.showTapAreaIndicator(showIndicator);
                        break;
                    }
                    case 4:
                        ReaderActivity.this.updatePageSeekBar();
                        break;
                    // Message 5 shows the end-of-book dialog. During a sync it registers
                    // endFunctionObserver, under one config setting, and stops; that observer
                    // sends 5 again when the list arrives from the network. Without prepared
                    // end-function data it only marks isFinishingFromEnd, under the same setting.
                    case 5: {
                        ReaderActivity activity = ReaderActivity.this;
                        if (activity.purchaseContentsManager.isSyncInProgress()) {
                            if (ViewerConfig.DEFAULT_END_FUNCTION_DIALOG == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                activity.purchaseContentsManager.addObserver(activity.endFunctionObserver);
                            }
                            return;
                        }
                        if (!activity.endFunctionUtils.prepared) {
                            if (ViewerConfig.DEFAULT_END_FUNCTION_DIALOG == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                activity.isFinishingFromEnd = true;
                            }
                            return;
                        }
                        String contentId = activity.getContentId();
                        if (contentId == null) {
                            Log.e("PUBLIS", "ReaderActivity:handleMessage contentId is null");
                            return;
                        }
                        // createEndFunction returns without building anything when endFunction
                        // already exists or the layer info cannot be read, hence the null check
                        // that follows.
                        activity.createEndFunction(contentId);
                        if (activity.endFunction == null) {
                            return;
                        }
                        // The dialog is not shown again while one of its dialogs is already up;
                        // the menu is hidden only after a successful show.
                        if (!activity.endFunction.isAnyDialogShowing()) {
                            try {
                                activity.endFunction.showEndDialog();
                            } catch (OutOfMemoryError e5) {
                                e5.printStackTrace();
                                activity.handleFatalError();
                                return;
                            } catch (NullPointerException e6) {
                                e6.printStackTrace();
                                activity.handleFatalError();
                                return;
                            } catch (Resources.NotFoundException e7) {
                                e7.printStackTrace();
                                activity.handleFatalError();
                                return;
                            } catch (InflateException e8) {
                                e8.printStackTrace();
                                activity.handleFatalError();
                                return;
                            }
                            activity.hideMenu();
                        }
                        break;
                    }
                    // Message 6 shows the questionnaire dialog. It is built only once, from the
                    // layer bytes, and only when the parsed layer items fill the dialog info;
                    // otherwise the message is a no-op. Later 6 messages reuse the existing
                    // instance.
                    case 6: {
                        if (ReaderActivity.this.enquete == null) {
                            EndFunction.EnqueteDlgInfo info = new EndFunction.EnqueteDlgInfo();
                            byte[] enqueteData = ReaderActivity.this.endFunctionUtils.loadLayerBytes(true);
                            boolean isExecutingEnquete = false;
                            if (enqueteData != null) {
                                try {
                                    ArrayList<MGLayerView.MGLayerItem> list = MGLayerView.parseLayerItems(enqueteData, 0, true);
                                    if (MGLayerView.fillEnqueteDialogInfo(list, info)) {
                                        isExecutingEnquete = true;
                                    }
                                } catch (JSONException e9) {
                                    e9.printStackTrace();
                                }
                            }
                            if (!isExecutingEnquete) {
                                return;
                            }
                            ReaderActivity activity = ReaderActivity.this;
                            activity.enquete = new EndFunction.Enquete(activity, activity.endFunctionRequestInterface, info, true);
                            // Cancelling brings the menu back and drops the instance, so the next
                            // 6 parses the layer data again.
                            activity.enquete.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ReaderActivity.this.showMenu();
                                    ReaderActivity.this.enquete = null;
                                }
                            });
                        }
                        try {
                            ReaderActivity.this.enquete.show();
                        } catch (OutOfMemoryError e10) {
                            e10.printStackTrace();
                            ReaderActivity.this.handleFatalError();
                            return;
                        } catch (NullPointerException e11) {
                            e11.printStackTrace();
                            ReaderActivity.this.handleFatalError();
                            return;
                        } catch (Resources.NotFoundException e12) {
                            e12.printStackTrace();
                            ReaderActivity.this.handleFatalError();
                            return;
                        } catch (InflateException e13) {
                            e13.printStackTrace();
                            ReaderActivity.this.handleFatalError();
                            return;
                        }
                        ReaderActivity.this.hideMenu();
                        break;
                    }
                    // Message 7 carries download progress. DOWNLOADED with a result other than -11
                    // forces 100 and hides the bar. Other notify types show info.progress.
                    // DOWNLOADED with -11 leaves the bar as it is. Every case is also passed to
                    // notifyChangeDownloadState.
                    case 7: {
                        ObserverNotificationInfo.DownloadingInfo info2 = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
                        ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType = info2.notifyType;
                        ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType2 = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
                        if (notifyType == notifyType2 && info2.result != -11) {
                            updateDownloadProgress(100);
                        } else if (notifyType != notifyType2) {
                            updateDownloadProgress(info2.progress);
                        }
                        ReaderActivity.notifyChangeDownloadState(ReaderActivity.this, info2);
                        break;
                    }
                    // Message 8 closes a showing end-function dialog and drops the instance, so
                    // createEndFunction builds a new one next time.
                    case 8:
                        if (ReaderActivity.this.endFunction != null && ReaderActivity.this.endFunction.isAnyDialogShowing()) {
                            ReaderActivity.this.endFunction.dismissDialogs();
                            ReaderActivity.this.endFunction = null;
                        }
                        break;
                    case 9:
                        if (ReaderActivity.this.enquete != null && ReaderActivity.this.enquete.isShowing()) {
                            ReaderActivity.this.enquete.dismiss();
                            ReaderActivity.this.enquete = null;
                        }
                        break;
                    // Message 10 reapplies all viewer settings, then asks the page view to lay the
                    // book out again so new fonts, margins or colors take effect.
                    case 10:
                        ReaderActivity.this.applyViewerSettings();
                        ReaderActivity.this.bookPageView.requestAnalysis();
                        break;
                    // Messages 11 and 12 carry the two download notify types that do not move the
                    // progress bar; they only update the container's download state.
                    case 11:
                    case 12: {
                        ObserverNotificationInfo.DownloadingInfo info3 = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
                        ReaderActivity.notifyChangeDownloadState(ReaderActivity.this, info3);
                        break;
                    }
                    // Message 13 is sent when a download event arrives but the container is not a
                    // PublisFileSystemContainerInterface, and it reports a missing file.
                    case 13:
                        ReaderActivity.this.contentCheckUtil.showErrorDialog(R.string.reader_no_such_file_error);
                        break;
                    // Message 14 stops the running download for info.contentsId; onTargetChanged
                    // sends it when the new target is not already pending.
                    case 14: {
                        ObserverNotificationInfo.DownloadingInfo info4 = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
                        ReaderActivity.this.downloadManager.stopDownload(info4.contentsId);
                        break;
                    }
                    // Message 15 opens the look-inside purchase dialog: usePrimaryDialog is false,
                    // so lookInsideBuyDialog is used, and purchaseDirectly is false.
                    case 15: {
                        String contentId3 = ReaderActivity.this.getContentId();
                        if (contentId3 == null) {
                            return;
                        }
                        boolean isPageBased = MGContentsManager.isImageBasedContent(contentId3);
                        ReaderActivity.showBuyDialog(ReaderActivity.this, contentId3, isPageBased, false, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER, false);
                        break;
                    }
                    case 16: {
                        ReaderActivity activity = ReaderActivity.this;
                        ViewMenuUtils.setSeekBarBackground(activity.context, activity.seekBar, activity.pageDirection);
                        break;
                    }
                    // Message 17 carries a content path from requestContentsDownload and runs the
                    // fetch on the single worker thread. While paused the executor is null, so the
                    // request is logged and dropped.
                    case 17: {
                        String contentPath = (String) msg.obj;
                        ReaderActivity activity = ReaderActivity.this;
                        ExecutorService executor = activity.executorService;
                        if (executor == null) {
                            Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() mExecutorService is null");
                            break;
                        }
                        executor.execute(new ReaderActivityLookInsideDownloadRunnable(activity, contentPath));
                        break;
                    }
                    case 18:
                        ReaderActivity.this.dismissLoadingDialog();
                        break;
                    case 19:
                        ReaderActivity.this.backPageHistoryButton.setEnabled(true);
                        break;
                    // Message 20 takes the content id from the launch intent's CONTENT_ID, not
                    // from contentsItem.
                    case 20: {
                        ReaderActivity activity = ReaderActivity.this;
                        CoinBonusEventTools.instance.fetchReadingBonus(activity, activity.coinManager, activity.getIntent().getStringExtra("CONTENT_ID"));
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // Bridges the file-system containers and the download manager: the container asks whether
        // a file is present and reports which file it needs next.
        this.downloadTargetInterface = new FileSystemContainerUtils.NotifyDownloadTargetInterface() {
            @Override
            public boolean isTargetDownloadable(String path) {
                String contentId = ReaderActivity.this.getContentId();
                if (contentId == null) {
                    Log.e("PUBLIS", "ReaderActivity:requestSpecificDownloadTarget$checkIsTargetDownloaded() contentId is null");
                    return false;
                }
                StringBuilder stringBuilder = new StringBuilder(contentId).append(File.separatorChar).append(path);
                if (ReaderActivity.this.fileManager.exists(stringBuilder.toString())) {
                    return true;
                }
                return false;
            }

            @Override
            public void onTargetChanged(String target) {
                ReaderActivity activity = ReaderActivity.this;
                if (activity.downloadManager == null) {
                    return;
                }
                if (activity.contentsItem == null) {
                    Log.e("PUBLIS", "ReaderActivity:NotifyDownloadTargetInterface$requestSpecificDownloadTarget() item is null");
                    return;
                }
                Container container = activity.container;
                if (container != null && container instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface) {
                    FileSystemContainerUtils.PublisFileSystemContainerInterface publisPfsc = (FileSystemContainerUtils.PublisFileSystemContainerInterface) container;
                    if (activity.isLookInside) {
                        MGOnlineContentsListItem item = activity.contentsItem;
                        if (item != null && !item.hasStatusFlags(24)) {
                            activity.requestContentsDownload(target);
                            return;
                        }
                    }
                    if (!activity.isNetworkConnected) {
                        publisPfsc.onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType.DISCONNECT, target);
                        return;
                    }
                    String contentId = activity.getContentId();
                    if (!activity.downloadManager.downloadServiceManager.isPendingDownload(contentId, target, true)) {
                        ObserverNotificationInfo.DownloadingInfo msgInfo = new ObserverNotificationInfo.DownloadingInfo();
                        msgInfo.contentsId = contentId;
                        activity.sendDownloadMessage(14, msgInfo);
                        publisPfsc.onDownloadNotify(FileSystemContainerUtils.DownloadNotifyType.FAIL_CHANGE_REQUEST, target);
                    }
                    return;
                }
                // Reached only when the container is null or not a
                // PublisFileSystemContainerInterface; it reports the missing-file error through
                // message 13.
                activity.uiHandler.sendEmptyMessage(13);
            }
        };
        this.handler20 = new Handler();
        this.menuView = null;
        this.imageViews = new HashMap<>();
        this.isPaused = true;
        this.extendUriAction = null;
        this.shouldShowPageDialog = true;
        this.koukokuItems = new HashMap<>();
        this.koukokuParam = null;
        this.webViewClient = new ReaderActivityExtensionSchemeWebViewClient(this);
        this.isBootingContent = false;
        this.isStreaming = false;
        this.isLookInside = false;
        this.isNetworkConnected = true;
        this.preferenceManager = null;
        this.endFunction = null;
        this.enquete = null;
        this.isFinishingFromEnd = false;
        this.endFunctionEnabled = false;
        // Handles full-screen video requests from the page view by laying the view over
        // mainLayout; only one custom view exists at a time.
        this.customViewListener = new CustomViewListener() {
            public AlertDialog errorDialog = null;

            @Override
            public void onHideCustomView() {
                ReaderActivity activity = ReaderActivity.this;
                View view = activity.customView;
                if (view == null) {
                    return;
                }
                RelativeLayout layout = activity.mainLayout;
                if (layout != null) {
                    layout.removeView(view);
                }
                ReaderActivity.this.customViewCallback.onCustomViewHidden();
                ReaderActivity.this.customView = null;
                ReaderActivity.this.customViewCallback = null;
            }

            @Override
            public void onShowCustomView(@NonNull View view, @NonNull CustomViewHiddenCallback callback) {
                // Offline, any earlier error dialog is replaced by a fresh one with detail code
                // L09, and the callback is told at once that nothing is shown.
                if (MGConnectionManager.isOffline()) {
                    if (this.errorDialog != null && this.errorDialog.isShowing()) {
                        this.errorDialog.dismiss();
                    }
                    ReaderActivity activity = ReaderActivity.this;
                    this.errorDialog = MGDialogManager.showSimpleAlertDialog(activity.context,
                            MGDialogManager.formatMessageWithDetail(activity.getString(R.string.contents_downloading_error), "L09"),
                            activity.getString(R.string.reader_ok), true, null);
                    callback.onCustomViewHidden();
                    return;
                }
                // A second request while one overlay is up is rejected through its callback, so
                // the first overlay is never replaced.
                if (ReaderActivity.this.customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // Expects the supplied view to be a FrameLayout whose focused child is the
                // VideoView; both are sized to fill the parent, with the video centred by gravity
                // 17.
                FrameLayout layout = (FrameLayout) view;
                layout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                layout.setForegroundGravity(16);
                VideoView videoView = (VideoView) layout.getFocusedChild();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
                lp.gravity = 17;
                videoView.setLayoutParams(lp);
                ReaderActivity.this.customView = layout;
                layout.setClickable(true);
                ReaderActivity.this.customViewCallback = callback;
                RelativeLayout mainLayout = ReaderActivity.this.mainLayout;
                if (mainLayout != null) {
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(-1, -1);
                    mainLayout.addView(ReaderActivity.this.customView, lp2);
                }
            }
        };
        this.menuGenerator = null;
        // On a NETWORK_CONNECTED notice, requests every path queued in pendingDownloadIds and
        // empties the list while holding its lock. requestContentsDownload only posts a message,
        // so it does not block while the lock is held.
        this.networkObserver3 = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;
                if (notifyInfo.type != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                    return;
                }
                if (notifyInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    synchronized (ReaderActivity.this.pendingDownloadIds) {
                        for (String downloadId : ReaderActivity.this.pendingDownloadIds) {
                            ReaderActivity.this.requestContentsDownload(downloadId);
                        }
                        ReaderActivity.this.pendingDownloadIds.clear();
                    }
                }
            }
        };
        this.licenseCode = null;
        this.pendingDownloadIds = new ArrayList<>();
        this.downloadErrDialogUtils = new DownloadErrDialogUtils();
        this.executorService = null;
        // Callbacks from the cached purchase dialogs: completion restarts the viewer for the
        // bought content, a coin price change refreshes the label and drops both dialogs, and
        // dismissal finishes this viewer.
        this.buyRequestInterface = new ContentBuyDlg.RequestInterface() {
            @Override
            public void onPurchaseComplete(String contentId, Bundle configBundle) {
                ReaderActivity.startViewerAndFinish(ReaderActivity.this, contentId, configBundle);
            }

            @Override
            public void onPurchaseStarted(String contentId) {
                MGContentsManager.getOnlineItem(contentId);
            }

            @Override
            public void onCoinPriceChanged() {
                ReaderActivity.updatePriceAndDismissBuyDialogs(ReaderActivity.this);
            }

            @Override
            public void onDismissed() {
                ReaderActivity.this.finish();
            }

            @Override
            public void onPurchaseFailed() {
            }
        };
        // Callbacks from the end-of-book dialogs. Both startViewer and finishViewer dismiss and
        // drop endFunction before leaving, so no dialog outlives the activity. The close event is
        // logged only for the close button.
        this.endFunctionRequestInterface = new EndFunction.RequestInterface() {
            @Override
            public void startViewer(String contentId, Bundle configBundle) {
                ReaderActivity.this.endFunction.dismissDialogs();
                ReaderActivity.this.endFunction = null;
                ReaderActivity.startViewerAndFinish(ReaderActivity.this, contentId, configBundle);
            }

            @Override
            public void onContentSelected(String contentId) {
                MGContentsManager.getOnlineItem(contentId);
            }

            @Override
            public void onCoinPriceChanged() {
                ReaderActivity.updatePriceAndDismissBuyDialogs(ReaderActivity.this);
            }

            @Override
            public void finishViewer(EndFunction.RequestInterface.FinishViewerFromType finishType) {
                ReaderActivity.this.endFunction.dismissDialogs();
                ReaderActivity.this.endFunction = null;
                if (finishType == EndFunction.RequestInterface.FinishViewerFromType.FROM_CLOSE_BUTTON) {
                    ReaderActivity.this.sendCloseEvent();
                }
                ReaderActivity.this.finish();
            }

            @Override
            public void onPurchaseError() {
            }

            // Both hooks return false, so this viewer does not take over the share or
            // questionnaire actions the end function offers.
            @Override
            public boolean startTweet(String contentId) {
                return false;
            }

            @Override
            public boolean startEnquete(String content) {
                return false;
            }
        };
        // Lets the bookmark dialog ask this viewer for its readiness, an ACS bookmark URI and a
        // bookmark item for the current page.
        this.bookMarkInterface = new EpubBookMarkDialog.EpubBookMarkDialogInterface() {
            @Override
            public boolean canClose() {
                return ReaderActivity.this.isBookPageViewReady();
            }

            @Override
            public void requestUri(ResultCallback<Uri> callback) {
                ReaderActivity.this.bookPageView.requestAcsBookmark(callback);
            }

            // For EPUB content with a bookmark, it fills contentId and pageRef, setting the three
            // extras to -1. While analysis is running, page is -1, and onPause later drops such
            // bookmarks. Novels store a percentage, for example page 3 of 5 gives 3*100/4 = 75.
            // Other content stores the raw page number.
            @Override
            public BookMarkListItem findBookmarkItem(String acsBookmark) {
                ReaderActivity viewer = ReaderActivity.this;
                BookMarkListItem item = new BookMarkListItem();
                int pageNo = viewer.getCurrentPageNumber();
                if (BookInfoUtils.isEpubFileMode(viewer.contentsItem) && acsBookmark != null) {
                    item.contentId = viewer.getContentId();
                    item.extra1 = -1;
                    item.extra2 = -1;
                    item.extra3 = -1;
                    item.pageRef = acsBookmark;
                }
                if (!viewer.bookPageView.isAnalyzing()) {
                    if (BookInfoUtils.getCategory(viewer.contentsItem) == BookInfoUtils.Category.NOVEL) {
                        int progressAt100Percent = 0;
                        int max = viewer.bookPageView.getTotalPageCount();
                        // With one page or none the divisor would be zero, so the percentage stays
                        // 0; the result is then clamped to 0–100.
                        if (max > 1) {
                            progressAt100Percent = (pageNo * 100) / (max - 1);
                        }
                        item.page = Math.min(Math.max(0, progressAt100Percent), 100);
                    } else {
                        item.page = pageNo;
                    }
                } else {
                    item.page = -1;
                }
                item.bookmarkDate = new Date().getTime();
                ViewerUtil.truncateBookMarkTime(item);
                return item;
            }

            @Override
            public BookMarkListItem getNewBookmark() {
                return null;
            }
        };
        // Returns the view for a deployment id: the start and end page items, or a
        // content_koukoku_ item from koukokuItems; unknown ids get null.
        this.adViewProvider = new AdvertisementViewProvider() {
            @Override
            public View getAdvertisementView(AdvertisementDeployment deployment, int width, int height) {
                String id = deployment.id;
                if (id.equals("startpage_ad")) {
                    return ReaderActivity.this.startPageAd.getView();
                }
                if (id.equals("endpage_ad")) {
                    return ReaderActivity.this.endPageAd.getView();
                }
                if (id.startsWith("content_koukoku_")) {
                    return ReaderActivity.this.koukokuItems.get(id).getView();
                }
                return null;
            }
        };
    }

    /**
     * Builds a filter for the seven viewer actions plus the system SCREEN_ON broadcast.
     */
    public static final IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SHOW_LOADING_DIALOG_ACTION);
        filter.addAction(DISMISS_LOADING_DIALOG_ACTION);
        filter.addAction(CLOSE_ACTIVITY_ACTION);
        filter.addAction(DETECT_EMPTY_SPACE_ACTION);
        filter.addAction(DETECT_BAD_CONTENT_ACTION);
        filter.addAction(DETECT_NO_SUCH_FILE_ACTION);
        filter.addAction(DETECT_UNCERTAIN_ERROR_ACTION);
        filter.addAction("android.intent.action.SCREEN_ON");
        return filter;
    }

    /**
     * True only for the four DETECT_ error actions; an empty action is not an error.
     */
    public static boolean isErrorAction(Intent i) {
        String action = i.getAction();
        if (action.length() == 0) {
            return false;
        }
        if (action.equals(DETECT_EMPTY_SPACE_ACTION)) {
            return true;
        }
        if (action.equals(DETECT_BAD_CONTENT_ACTION)) {
            return true;
        }
        if (action.equals(DETECT_NO_SUCH_FILE_ACTION)) {
            return true;
        }
        return action.equals(DETECT_UNCERTAIN_ERROR_ACTION);
    }

    /**
     * Converts a download notification into a container notice. FINISH_FILE becomes
     * FINISH_DOWNLOAD. START_FILE becomes CONNECTED. DOWNLOADED with -11 becomes
     * FAIL_CHANGE_REQUEST, a failing result becomes DISCONNECT, and success gives no notice. Each
     * branch also updates isNetworkConnected. Other notify types are ignored.
     */
    public static void notifyChangeDownloadState(ReaderActivity activity, ObserverNotificationInfo.DownloadingInfo info) {
        if (activity.contentsItem == null) {
            Log.e("PUBLIS", "ReaderActivity:notifyChangeDownloadState() item is null");
        } else if (activity.container == null) {
            Log.e("PUBLIS", "ReaderActivity:notifyChangeDownloadState() container is not initialized");
        } else {
            FileSystemContainerUtils.DownloadNotifyType type = null;
            ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType = info.notifyType;
            if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                type = FileSystemContainerUtils.DownloadNotifyType.FINISH_DOWNLOAD;
            } else if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                if (info.result == -11) {
                    activity.isNetworkConnected = true;
                    type = FileSystemContainerUtils.DownloadNotifyType.FAIL_CHANGE_REQUEST;
                } else if (!activity.isSuccessResult(info.result)) {
                    activity.isNetworkConnected = false;
                    type = FileSystemContainerUtils.DownloadNotifyType.DISCONNECT;
                } else {
                    activity.isNetworkConnected = true;
                }
            } else if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE) {
                activity.isNetworkConnected = true;
                type = FileSystemContainerUtils.DownloadNotifyType.CONNECTED;
            }
            if (type != null) {
                Container container = activity.container;
                // A notice for a container that is not a file-system container is treated as a
                // missing file through message 13.
                if (!(container instanceof FileSystemContainerUtils.PublisFileSystemContainerInterface)) {
                    activity.uiHandler.sendEmptyMessage(13);
                } else {
                    FileSystemContainerUtils.PublisFileSystemContainerInterface publisPfsc = (FileSystemContainerUtils.PublisFileSystemContainerInterface) container;
                    // The page view is told only when the container accepted the finished file; a
                    // trailing ".enc" is cut off, so "p1.xhtml.enc" is reported as "p1.xhtml".
                    if (type == FileSystemContainerUtils.DownloadNotifyType.FINISH_DOWNLOAD) {
                        String filePath = info.fileName;
                        if (filePath != null && publisPfsc.onDownloadNotify(type, filePath)) {
                            String path;
                            if (info.fileName.endsWith(".enc")) {
                                String encPath = info.fileName;
                                path = encPath.substring(0, encPath.length() - 4);
                            } else {
                                path = info.fileName;
                            }
                            activity.bookPageView.onDownloadFinished(path);
                        }
                    }
                    String target = publisPfsc.getCurrentTarget();
                    // After a DOWNLOADED result of -7, which is also reported as DISCONNECT, the
                    // container's current target is requested again when its file is still
                    // missing.
                    if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                            && info.result == -7) {
                        String contentId = activity.getContentId();
                        if (target != null) {
                            StringBuilder builder = new StringBuilder(contentId).append(File.separatorChar).append(target);
                            if (!activity.fileManager.exists(builder.toString())) {
                                activity.requestContentsDownload(target);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens at most one purchase dialog at a time: if either cached dialog is showing, the call
     * does nothing. Coin-priced items skip the dialog and call buy() when purchaseDirectly is set,
     * or readMore() otherwise; other items show the dialog. A cached dialog keeps the arguments it
     * was built with until updatePriceAndDismissBuyDialogs clears it.
     */
    public static void showBuyDialog(ReaderActivity activity, String contentId, boolean isPageBased, boolean usePrimaryDialog,
            MGPurchaseContentsManager.PurchaseProcess process, boolean purchaseDirectly) {
        ContentBuyDlg dlg = activity.buyDialog;
        if (dlg == null || !dlg.isShowing()) {
            ContentBuyDlg dlg1 = activity.lookInsideBuyDialog;
            if (dlg1 == null || !dlg1.isShowing()) {
                try {
                    if (usePrimaryDialog) {
                        if (activity.buyDialog == null) {
                            activity.buyDialog = new ContentBuyDlg(activity, contentId, isPageBased,
                                    activity.purchaseContentsManager, activity.downloadManager,
                                    activity.downloadServiceManager, activity.fileManager, activity.databaseManager,
                                    activity.syncManager, activity.coinManager, activity.networkConnection20,
                                    activity.buyRequestInterface, usePrimaryDialog, process);
                        }
                        if (activity.contentsItem.isCoinRequired()) {
                            if (purchaseDirectly) {
                                activity.buyDialog.buy();
                                return;
                            }
                            activity.buyDialog.readMore();
                            return;
                        }
                        activity.buyDialog.showDialog();
                    } else {
                        if (activity.lookInsideBuyDialog == null) {
                            activity.lookInsideBuyDialog = new ContentBuyDlg(activity, contentId, isPageBased,
                                    activity.purchaseContentsManager, activity.downloadManager,
                                    activity.downloadServiceManager, activity.fileManager, activity.databaseManager,
                                    activity.syncManager, activity.coinManager, activity.networkConnection20,
                                    activity.buyRequestInterface, usePrimaryDialog, process);
                        }
                        if (activity.contentsItem.isCoinRequired()) {
                            if (purchaseDirectly) {
                                activity.lookInsideBuyDialog.buy();
                                return;
                            }
                            activity.lookInsideBuyDialog.readMore();
                            return;
                        }
                        activity.lookInsideBuyDialog.showDialog();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    activity.handleFatalError();
                } catch (NullPointerException e1) {
                    e1.printStackTrace();
                    activity.handleFatalError();
                } catch (Resources.NotFoundException e2) {
                    e2.printStackTrace();
                    activity.handleFatalError();
                } catch (InflateException e3) {
                    e3.printStackTrace();
                    activity.handleFatalError();
                }
            }
        }
    }

    public static void handleExtensionScheme(ReaderActivity activity, String scheme) {
        ExtensionSchemeUtils.doUriAction(activity, scheme, new ReaderActivityUriActionListener(activity, scheme));
    }

    /**
     * Runs at most once per activity and only for PPV content: the flag is cleared either way, and
     * the front advertisement dialog is created only when the reader is on page 1. The tap
     * indicator's auto-hide callback calls it.
     */
    public static void showStartDialogIfNeeded(ReaderActivity activity) {
        if (!activity.isFinishing() && activity.isPpvContent && activity.shouldShowPageDialog) {
            if (activity.getCurrentPageNumber() != 1) {
                activity.shouldShowPageDialog = false;
            } else {
                activity.startDialog = ViewerUtil.createFrontViewerAdDialog(activity, activity.contentsItem, activity.webViewClient, new ReaderActivityStartDialogCancelListener(activity));
                activity.shouldShowPageDialog = false;
            }
        }
    }

    /**
     * Gives endFunctionUtils its prepared listener and starts loading next-content data; for PPV
     * content it also hands the same utils to the purchase manager, and onPause clears that link
     * when finishing.
     */
    public static void prepareEndFunction(ReaderActivity activity) {
        if (activity.endFunctionUtils != null) {
            activity.endFunctionUtils.prepareListener = new ReaderActivityEndFunctionPreparedListener(activity);
            if (activity.isPpvContent) {
                activity.purchaseContentsManager.endFunctionUtils = activity.endFunctionUtils;
            }
            activity.endFunctionUtils.prepareNextContent();
        }
    }

    /**
     * Starts the viewer for another content and always finishes this one, even when the item
     * lookup returns null; viewerFinished keeps the static bookmark state for the new viewer.
     */
    public static void startViewerAndFinish(ReaderActivity activity, String contentId, Bundle configBundle) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item != null) {
            ViewerStarter.startViaDummyActivity(activity, item, configBundle, activity.databaseManager, activity.purchaseContentsManager);
        }
        activity.viewerFinished = true;
        activity.finish();
    }

    /**
     * Shows the price button only in look-inside mode, choosing the coin or currency label. It
     * then dismisses and nulls both cached purchase dialogs, so the next showBuyDialog builds them
     * again with fresh prices.
     */
    public static void updatePriceAndDismissBuyDialogs(ReaderActivity activity) {
        if (activity.priceButton != null && activity.getContentId() != null) {
            if (!activity.isLookInside) {
                activity.priceButton.setVisibility(8);
            } else {
                activity.priceButton.setVisibility(0);
                if (activity.contentsItem.isCoinRequired()) {
                    activity.updateCoinPriceLabel(activity.contentsItem);
                } else {
                    activity.updatePriceLabel(activity.contentsItem);
                }
            }
        }
        ContentBuyDlg dlg = activity.lookInsideBuyDialog;
        if (dlg != null && dlg.isShowing()) {
            activity.lookInsideBuyDialog.dismissDialog();
        }
        activity.lookInsideBuyDialog = null;
        ContentBuyDlg dlg1 = activity.buyDialog;
        if (dlg1 != null && dlg1.isShowing()) {
            activity.buyDialog.dismissDialog();
        }
        activity.buyDialog = null;
    }

    /**
     * Builds the end function if needed and runs its read action as if it had been clicked,
     * passing a null view; requestPreviousContents does the same with the download action.
     */
    public static void requestNextContents(ReaderActivity activity, String contentId) {
        activity.createEndFunction(contentId);
        if (activity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestNextContents fail to create EndFunctionDialog");
        } else {
            activity.endFunction.readClickListener.onClick(null);
        }
    }

    public static void requestPreviousContents(ReaderActivity activity, String contentId) {
        activity.createEndFunction(contentId);
        if (activity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestPreviousContents fail to create EndFunctionDialog");
        } else {
            activity.endFunction.downloadClickListener.onClick(null);
        }
    }

    /**
     * Requests garbage collection and broadcasts the dismiss-loading and close-activity actions.
     * It finishes directly only when the activity is not paused.
     */
    public final void handleFatalError() {
        System.gc();
        Intent dismissIntent = new Intent(DISMISS_LOADING_DIALOG_ACTION);
        dismissIntent.setPackage(getPackageName());
        sendBroadcast(dismissIntent);
        Intent closeIntent = new Intent(CLOSE_ACTIVITY_ACTION);
        closeIntent.setPackage(getPackageName());
        sendBroadcast(closeIntent);
        ((PBApplication) getApplication()).startProcessing();
        if (!this.isPaused) {
            finish();
        }
    }

    /**
     * Pushes stored preferences and config values into the page view configuration, the window and
     * the shared Config. It expects contentsItem and preferenceManager to be set already, and is
     * called on open and again by message 10.
     */
    public final void applyViewerSettings() {
        MGOnlineContentsListItem item = contentsItem;
        BookInfoUtils.FileMode mode = BookInfoUtils.getFileMode(item, item.renewableCount);
        BookInfoUtils.Category category = BookInfoUtils.getCategory(contentsItem);
        if (ReaderUtils.isVerticalScroll(contentsItem)) {
            bookPageView.getConfiguration().setPageAlignmentDirection(Axis.VERTICAL);
        } else {
            bookPageView.getConfiguration().setPageAlignmentDirection(Axis.HORIZONTAL);
        }
        Config config = Config.getInstance();
        Bitmap loadingImage = null;
        CustomConfig cc = (CustomConfig) config.getWithDefault("syscfg", null);
        int slideDuration = 0;
        // With no stored "syscfg", default colors come from a six-int resource array, foreground
        // RGB then background RGB. The result is stored so later calls reuse it.
        if (cc == null) {
            cc = new CustomConfig();
            int[] defaultColor = getResources().getIntArray(R.array.default_fixed_colors);
            BookColor fore = new BookColor();
            BookColor back = new BookColor();
            fore.red = defaultColor[0];
            fore.green = defaultColor[1];
            fore.blue = defaultColor[2];
            back.red = defaultColor[3];
            back.green = defaultColor[4];
            back.blue = defaultColor[5];
            cc.primaryIndex = ConvertColorTbl.toArgb(fore);
            cc.secondaryIndex = ConvertColorTbl.toArgb(back);
            cc.tertiaryIndex = 0;
            cc.quaternaryIndex = 0;
            cc.label = "";
            config.put("syscfg", cc);
        }
        // Reflowable text gets the font families, font face, font size, margins and stored colors;
        // other content gets no gaps and zero margins so pages fill the view.
        if (ReaderUtils.isSupportedForCategory(mode, category)) {
            bookPageView.getConfiguration().setHeaderFontFamily("ORyuminPr6N-Regular");
            bookPageView.getConfiguration().setStandardFontFamily("ORyuminPr6N-Regular");
            bookPageView.getConfiguration().setSerifFontFamily("ORyuminPr6N-Regular");
            bookPageView.getConfiguration().setSansSerifFontFamily("OShinGoPr6N-Regular");
            Configuration configuration = bookPageView.getConfiguration();
            // A missing preference is filled from its default and written back. Font value 0
            // selects AUTHOR, 2 selects SANS_SERIF, and any other value, 1 included, selects
            // SERIF.
            Integer intValue = (Integer) preferenceManager.get(R.string.setting_key_font);
            if (intValue == null) {
                intValue = (Integer) preferenceManager.defaultValue(R.string.setting_key_font);
                preferenceManager.set(R.string.setting_key_font, intValue);
            }
            switch (intValue.intValue()) {
                case 0:
                    configuration.setFontFace(Configuration.FontFace.AUTHOR);
                    break;
                case 2:
                    configuration.setFontFace(Configuration.FontFace.SANS_SERIF);
                    break;
                default:
                    configuration.setFontFace(Configuration.FontFace.SERIF);
                    break;
            }
            Configuration sizeConfiguration = bookPageView.getConfiguration();
            Integer fontSize = (Integer) preferenceManager.get(R.string.setting_key_fontsize_percent);
            if (fontSize == null) {
                fontSize = (Integer) preferenceManager.defaultValue(R.string.setting_key_fontsize_percent);
                preferenceManager.set(R.string.setting_key_fontsize_percent, fontSize);
            }
            sizeConfiguration.setFontSize(fontSize);
            bookPageView.getConfiguration().setMargin(new MarginSet(5, 16, 5, 16));
            bookPageView.getConfiguration().setForegroundColor(cc.primaryIndex);
            bookPageView.getConfiguration().setBackgroundColor(cc.secondaryIndex);
        } else {
            bookPageView.getConfiguration().setInterpageSpace(0);
            bookPageView.getConfiguration().setMargin(new MarginSet(0, 0, 0, 0));
        }
        config.put("background", cc.tertiaryIndex);
        config.put("background_index", cc.quaternaryIndex);
        config.putIfChanged("bgfile", cc.label);
        Config dispConfig = Config.getInstance();
        // Picks title and adjoined-page flags by FileMode ordinal. Most listed modes hide the
        // title and the gutter; the case-8 mode does so only when the category is not NOVEL; every
        // other mode shows the title.
        switch (mode.ordinal()) {
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
                dispConfig.put("disp_title", Boolean.FALSE);
                dispConfig.put("disp_adjoined", Boolean.TRUE);
                bookPageView.getConfiguration().setGutterDisplayMode(Configuration.GutterDisplayMode.INVISIBLE);
                break;
            case 8:
                if (category == BookInfoUtils.Category.NOVEL) {
                    dispConfig.put("disp_title", Boolean.TRUE);
                    dispConfig.put("disp_adjoined", Boolean.FALSE);
                    break;
                }
                dispConfig.put("disp_title", Boolean.FALSE);
                dispConfig.put("disp_adjoined", Boolean.TRUE);
                bookPageView.getConfiguration().setGutterDisplayMode(Configuration.GutterDisplayMode.INVISIBLE);
                break;
            default:
                dispConfig.put("disp_title", Boolean.TRUE);
                dispConfig.put("disp_adjoined", Boolean.FALSE);
                break;
        }
        config.put("hasReadingBonus", contentsItem.getAuthorName() != null);
        SettingViewerActivity.currentActivity = this;
        if (contentsItem == null) {
            Log.e("PUBLIS", "ReaderActivity:updatePageViewDefaultColor() item is null");
        } else {
            if (!ReaderUtils.isSupportedForCategory(mode, category)) {
                bookPageView.getConfiguration().setBackgroundColor(-1);
                bookPageView.getConfiguration().setBackgroundColor(-1);
            }
            // Non-EPUB content with usedefaultcolor off uses the stored colorback with full alpha
            // forced, for example 0x123456 becomes 0xff123456; everything else gets -1, which is
            // opaque white.
            if (!BookInfoUtils.isEpubFileMode(contentsItem) && !Config.getInstance().getBoolean("usedefaultcolor", Boolean.TRUE)) {
                bookPageView.getConfiguration()
                        .setBlankSpaceColor(0xff000000 | ((Integer) Config.getInstance().getWithDefault("colorback", -1)).intValue());
            } else {
                bookPageView.getConfiguration().setBlankSpaceColor(-1);
            }
            if (BookInfoUtils.isEpubFileMode(contentsItem)) {
                MGOnlineContentsListItem epubItem = contentsItem;
                BookInfoUtils.FileMode epubMode = BookInfoUtils.getFileMode(epubItem, epubItem.renewableCount);
                // Only EPUB content viewable in the viewer, or the EACH_ENC mode, fetches files on
                // demand, so only it gets a loading image, the network observer and the fetch
                // executor.
                if (ReaderUtils.isViewableInViewer(contentsItem) || epubMode == BookInfoUtils.FileMode.FILEMODE_EPUB_EACH_ENC) {
                    if (epubMode != BookInfoUtils.FileMode.FILEMODE_EPUB_OMF
                            && epubMode != BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_OMF) {
                        bookPageView.getConfiguration().setBackgroundColor(
                                context.getResources().getColor(R.color.viewer_epub_loading_image_background));
                    } else {
                        bookPageView.getConfiguration().setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                    Configuration configuration = bookPageView.getConfiguration();
                    // If the loading asset cannot be opened or decoded, loadingImage stays null
                    // and is passed to the configuration as is.
                    try {
                        InputStream stream = getAssets().open("image/loading_middle.png");
                        BufferedInputStream bufferedStream = new BufferedInputStream(stream);
                        try {
                            loadingImage = BitmapFactory.decodeStream(bufferedStream);
                        } finally {
                            stream.close();
                            bufferedStream.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    configuration.setLoadingImage(loadingImage);
                    networkConnection20.addObserver(networkObserver3);
                    // executeResumeProcess creates an executor only when this one is null, so the
                    // first resume after opening does not create a second one.
                    executorService = Executors.newSingleThreadExecutor(new ReaderActivityContentsFetchThreadFactory(this));
                }
                if (epubMode == BookInfoUtils.FileMode.FILEMODE_EPUB3) {
                    bookPageView.getConfiguration().setUserStyleSheet("video::-webkit-media-controls-panel {display: none}");
                }
            }
        }
        // Any non-zero double-spread preference selects two-page landscape spreads; zero selects a
        // single scrollable page.
        boolean doubleSpread = ((Integer) preferenceManager.get(R.string.setting_key_doublespread)).intValue() != 0;
        Config.getInstance().put("disp_synthetic_spread", doubleSpread);
        BookPageView view = bookPageView;
        if (view != null) {
            if (doubleSpread) {
                view.getConfiguration().setLandscapeSyntheticSpread(Configuration.LandscapeSyntheticSpread.DOUBLE);
            } else {
                view.getConfiguration().setLandscapeSyntheticSpread(Configuration.LandscapeSyntheticSpread.SINGLE_SCROLLABLE);
            }
        }
        WindowUtil.setFullScreen(getWindow(), !config.getBoolean("disp_statusbar", Boolean.FALSE));
        ReaderSettingsDlg dlg = new ReaderSettingsDlg();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness;
        int pageAnimation;
        // Non-comic content takes brightness and animation from the novel settings; -1 means no
        // slide duration, though setPageAnimation still maps it to SLIDE. Comic content uses
        // SCROLL for vertical scroll, the slide animation otherwise, and a fixed 250 ms duration.
        if (!ReaderUtils.isViewableInViewer(contentsItem)) {
            brightness = config.getInteger(getString(R.string.setting_key_novel_brightness), 50).intValue();
            pageAnimation = dlg.getAnimationForButtonId(dlg.getPageAnimButtonId());
            config.put("pageanim", pageAnimation);
            if (pageAnimation != -1) {
                slideDuration = config.getInteger("slideanimspeed",
                        context.getResources().getInteger(R.integer.viewer_pageanim_speed_normal));
            }
        } else {
            brightness = config.getInteger(getString(R.string.setting_key_comic_brightness), 50).intValue();
            if (ReaderUtils.isVerticalScroll(contentsItem)) {
                pageAnimation = BookPageView.PageAnimationType.SCROLL.ordinal();
            } else {
                pageAnimation = ReaderSettingsDlg.slidePageAnimation;
            }
            slideDuration = 250;
        }
        // The window brightness is overridden only when the follow-system setting is not 1. The
        // percentage becomes a fraction, for example 50 gives 0.5, and 0 is raised to 0.01.
        if (config.getInteger(getString(R.string.setting_key_follow_system_brightness), Integer.valueOf(1)).intValue() != 1) {
            lp.screenBrightness = brightness / 100.0f;
            if (lp.screenBrightness <= 0.0f) {
                lp.screenBrightness = 0.01f;
            }
            getWindow().setAttributes(lp);
        }
        setPageAnimation(pageAnimation);
        bookPageView.setSlideAnimationDuration(slideDuration);
    }

    /**
     * Called once the content item is known; it reads the launch extras, wires observers and
     * listeners, builds the container and opens the book. Observers created here are removed in
     * onDestroy.
     */
    public final void initBookPageView(final String contentId, Intent i) {
        applyViewerSettings();
        String cTitle = i.getStringExtra("CONTENT_TITLE");
        this.isStreaming = i.getBooleanExtra("IsStreaming", false);
        this.isLookInside = i.getBooleanExtra("isLookInside", false);
        this.isBootingContent = true;
        i.getStringExtra("START_INDEX");
        i.getIntExtra("START_POS", -1);
        this.isPpvContent = i.getBooleanExtra("IS_PPV_CONTENT", false);
        this.isPpvRentalContent = i.getBooleanExtra("IS_PPV_RENTAL_CONTENT", false);
        this.koukokuParam = i.getStringExtra("CONTENT_KOUKOKU");
        this.downloadServiceManager.statusText = "";
        this.contentsManager.setCurrentContents(contentId);
        MGOnlineContentsListItem item = this.contentsItem;
        BookInfoUtils.FileMode mode = BookInfoUtils.getFileMode(item, item.renewableCount);
        // PPV and PPV rental content keep resume data in memory only; see saveResumePage and
        // onActivityResult.
        this.endFunctionEnabledFlag = !this.isPpvContent && !this.isPpvRentalContent;
        if (ViewerUtil.getReaderMenuType(this.contentsItem) == ViewerUtil.ReaderMenuType.READING_BONUS) {
            this.bottomMenuAnimator.setVisibility(View.GONE);
        }
        // Streaming content shows a progress bar fed by download notifications for this content id
        // only.
        if (this.isStreaming) {
            this.downloadObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) arg;
                    if (notifyInfo.type != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        return;
                    }
                    ObserverNotificationInfo.DownloadingInfo dinfo = notifyInfo.downloadingInfo;
                    ObserverNotificationInfo.DownloadingInfo.NotifyType status = dinfo.notifyType;
                    if (!dinfo.contentsId.equals(contentId)) {
                        return;
                    }
                    // Maps notify-type ordinals to handler messages: 0 and 1 go to 7, 2 goes to 12
                    // and 3 goes to 11. With ordinal 1 and result 0 the observer removes itself
                    // because nothing more is expected.
                    switch (status.ordinal()) {
                        case 0:
                            ReaderActivity.this.sendDownloadMessage(7, notifyInfo.downloadingInfo);
                            break;
                        case 1:
                            ReaderActivity.this.sendDownloadMessage(7, notifyInfo.downloadingInfo);
                            if (notifyInfo.downloadingInfo.result == 0) {
                                ReaderActivity.this.downloadServiceManager.deleteObserver(this);
                            }
                            break;
                        case 2:
                            ReaderActivity.this.sendDownloadMessage(12, notifyInfo.downloadingInfo);
                            break;
                        case 3:
                            ReaderActivity.this.sendDownloadMessage(11, notifyInfo.downloadingInfo);
                            break;
                        default:
                            Log.e("PUBLIS", "ReaderActivity:error unknown notifyType" + status);
                            break;
                    }
                }
            };
            this.downloadServiceManager.addObserver(this.downloadObserver);
            this.progressBar.setProgress(this.contentsItem.getRetryCount());
            if (this.isLookInside) {
                this.progressBar.setVisibility(View.GONE);
            } else {
                this.progressBar.setVisibility(View.VISIBLE);
            }
            // When the item is in none of the downloading or waiting states, the observer is
            // removed and a completed DOWNLOADED message (progress 100, result 0) is posted, so
            // the bar fills and hides.
            if (!this.contentsItem.matchesStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean matches(MGOnlineContentsListItem listItem) {
                    return listItem.isContentsDownloading() || listItem.isDownloadNotifyWaiting() || listItem.isDownloadWaiting() || listItem.isDownloadingLookinside() || listItem.isLookinsideDownloadNotifyWaiting();
                }
            })) {
                this.downloadServiceManager.deleteObserver(this.downloadObserver);
                ObserverNotificationInfo.DownloadingInfo dinfo = new ObserverNotificationInfo.DownloadingInfo();
                dinfo.contentsId = contentId;
                dinfo.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
                dinfo.progress = 100;
                dinfo.result = 0;
                sendDownloadMessage(7, dinfo);
            }
            this.contentsStatusObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                    if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                        return;
                    }
                    ObserverNotificationInfo.ContentsStatusInfo contentsStatusInfo = info.contentsStatusInfo;
                    if (!contentsStatusInfo.contentsId.equals(contentId)) {
                        return;
                    }
                    // Once the content is purchased and downloaded and no download is running, the
                    // observer removes itself and hides the bar through uiHandler, so the view
                    // change runs on the handler's thread.
                    if (contentsStatusInfo.status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED
                            && !ReaderActivity.this.downloadManager.isDownloading(contentId)) {
                        o.deleteObserver(this);
                        ReaderActivity.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ReaderActivity.this.progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            this.purchaseContentsManager.addObserver(this.contentsStatusObserver);
        }
        // While a contents sync is running, the prepare overlay stays visible until a contents
        // list arrives from the network.
        if (this.purchaseContentsManager.isSyncInProgress()) {
            this.prepareProgressLayout.setVisibility(View.VISIBLE);
            this.contentsListReceivedObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                    if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    if (info.contentsListReceivedInfo.fromNetwork) {
                        ReaderActivity.this.purchaseContentsManager.deleteObserver(this);
                        ReaderActivity.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ReaderActivity.this.prepareProgressLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            };
            this.purchaseContentsManager.addObserver(this.contentsListReceivedObserver);
        }
        // Both observers react only to a contents list that arrived from the network and remove
        // themselves on that event, so each fires at most once per registration.
        this.endFunctionObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }
                if (info.contentsListReceivedInfo.fromNetwork) {
                    ReaderActivity.this.purchaseContentsManager.deleteObserver(this);
                    if (ReaderActivity.this.endFunctionEnabled) {
                        ReaderActivity.this.uiHandler.sendEmptyMessage(5);
                    }
                }
            }
        };
        this.containerReadyObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }
                if (info.contentsListReceivedInfo.fromNetwork) {
                    ReaderActivity.this.purchaseContentsManager.deleteObserver(this);
                    ReaderActivity.prepareEndFunction(ReaderActivity.this);
                }
            }
        };
        this.titleView.setText(cTitle);
        this.lastPageIndex = -1;
        this.contentsItem.getCoverBitmap();
        // Marking the indicator as shown during a sync keeps the tap-area hint from appearing in
        // this session.
        if (this.purchaseContentsManager.isSyncInProgress()) {
            this.tapIndicatorShown = true;
        }
        ContentCheckUtil.ContentCheckUtilForViewer checkUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this, this.fileManager, this.purchaseContentsManager, contentId);
        this.contentCheckUtil = checkUtil;
        // When the content check deletes the files, the viewer broadcasts the no-such-file action
        // and closes.
        checkUtil.listener = new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            @Override
            public void onDeleteFinished() {
                Intent intent = new Intent(ReaderActivity.DETECT_NO_SUCH_FILE_ACTION);
                intent.setPackage(ReaderActivity.this.getPackageName());
                ReaderActivity.this.sendBroadcast(intent);
                ReaderActivity.this.finish();
            }
        };
        this.endFunctionUtils = new EndFunctionUtils(this, contentId, this.purchaseContentsManager, this.fileManager, this.serverUrl, this.serverUrlSub, checkUtil);
        BookInfoUtils.Category vCategory = BookInfoUtils.getCategory(this.contentsItem);
        ArrayList<BookMarkListItem> bookmarks = new ArrayList<>();
        // Loads the static bookmark dialog state for this content; onDestroy resets it unless
        // viewerFinished is set.
        BookMarkDialog.initData(contentId, mode, vCategory, bookmarks, this.bookMarkInterface, this.purchaseContentsManager, this.databaseManager, this.syncManager);
        EpubBookMarkDialog.dialogInterface = this.bookMarkInterface;
        SyncConfig.SyncType syncType = SyncConfig.SyncType.CONTENT;
        // If a content sync is running, bookmarks are reloaded once the sync reports the state
        // with ordinal 1; otherwise they are loaded at once.
        if (this.syncManager.isSyncing(syncType)) {
            this.syncObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    if (((SyncNotifyData) arg).state.ordinal() == 1) {
                        ReaderActivity.this.syncManager.removeObserver(this);
                        String acid = ReaderActivity.this.getContentId();
                        BookMarkDialog.bookmarks.clear();
                        BookMarkDialog.databaseManager.loadBookMarks(BookMarkDialog.bookmarks, acid);
                    }
                }
            };
            this.syncManager.addSyncObserver(this.syncObserver, syncType);
        } else {
            String acid = getContentId();
            BookMarkDialog.bookmarks.clear();
            BookMarkDialog.databaseManager.loadBookMarks(BookMarkDialog.bookmarks, acid);
        }
        // Look-inside mode has no option menu button but shows the price button, which opens the
        // purchase flow.
        if (!this.isLookInside) {
            this.optionMenuButton.setVisibility(View.VISIBLE);
            this.optionMenuButton.setOnClickListener(new ReaderActivityMenuKeyClickListener(this));
        }
        if (this.isLookInside) {
            this.priceButton.setVisibility(0);
            MGOnlineContentsListItem priceItem = this.contentsItem;
            if (priceItem != null) {
                if (priceItem.isCoinRequired()) {
                    updateCoinPriceLabel(this.contentsItem);
                } else {
                    updatePriceLabel(this.contentsItem);
                }
            }
            this.priceButton.setOnClickListener(new ReaderActivityPriceButtonClickListener(this));
        }
        this.menuHideRunnable = new Runnable() {
            @Override
            public void run() {
                ReaderActivity.this.closePopupOptionMenu();
                ReaderActivity.this.topMenuAnimator.showNext();
                ReaderActivity.this.bottomMenuAnimator.showNext();
                if (ReaderActivity.this.isPpvContent) {
                    ReaderActivity.this.beforeNextAnimator.showNext();
                }
            }
        };
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps page numbers between 1 and the total page count.
            public final int clampPage(int page) {
                return Math.max(1, Math.min(ReaderActivity.this.bookPageView.getTotalPageCount(), page));
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                if (!fromUser) {
                    return;
                }
                // Forward mode: progress 0 is page 1. Reverse mode: progress counts from the
                // right, so with 10 pages progress 0 is page 10 and progress 9 is page 1.
                int nPageNo = ReaderActivity.this.isReverseDirection() ? clampPage(ReaderActivity.this.bookPageView.getTotalPageCount() - progress) : clampPage(progress + 1);
                ReaderActivity.this.updatePageIndicator(nPageNo);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                // While the thumb is dragged, the menu must not auto-hide; on release the 5-second
                // hide timer is armed again and the view jumps to the chosen page.
                ReaderActivity.this.handler20.removeCallbacks(ReaderActivity.this.menuHideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                ReaderActivity.this.handler20.postDelayed(ReaderActivity.this.menuHideRunnable, 5000L);
                int nPageNo = ReaderActivity.this.isReverseDirection() ? clampPage(ReaderActivity.this.bookPageView.getTotalPageCount() - seekBar.getProgress())
                        : clampPage(seekBar.getProgress() + 1);
                ReaderActivity.this.bookPageView.goPageAtNumber(nPageNo, null);
            }
        });
        if (ReaderUtils.isVerticalScroll(this.contentsItem)) {
            this.seekBar.setVisibility(View.GONE);
            this.seekProgressBar.setVisibility(View.GONE);
        }
        // Queues the loading check behind the work now on the main thread; a message 3 that
        // arrives first cancels it.
        this.uiHandler.sendEmptyMessageDelayed(2, 0L);
        this.bookPageView.setAnalysisListener(new ReaderActivityAnalysisListener(this));
        this.bookPageView.setPageChangeListener(new ReaderActivityPageChangeListener(this));
        this.bookPageView.setEndOfBookListener(new ReaderActivityEndOfBookListener(this));
        this.bookPageView.setTapEventListener(new ReaderActivityTapEventListener(this));
        this.bookPageView.setMaxClampedScale(12.0f);
        this.bookPageView.setLinkAreaHighlightViewProvider(new ReaderActivityLinkAreaHighlightViewProvider(this));
        this.bookPageView.setCustomViewListener(this.customViewListener);
        // Container by format: EPUB3 or JPEG uses the pre-rendered container, paginated formats
        // are decrypted and read from a zip working directory, and all others use the fixed-layout
        // container. An IOException shows an error with detail code L10 and stops without opening
        // the book.
        try {
            MGOnlineContentsListItem containerItem = this.contentsItem;
            BookInfoUtils.FileMode mode2 = BookInfoUtils.getFileMode(containerItem, containerItem.renewableCount);
            if (ReaderUtils.isEpub3OrJpegFormat(this.contentsItem)) {
                this.container = new PublisPreRenderedContainer(this.purchaseContentsManager, this.fileManager, this.serverUrl, this.serverUrlSub, mode2, contentId, this.downloadTargetInterface, this.contentCheckUtil);
            } else if (ReaderUtils.isPaginatedFormat(this.contentsItem)) {
                String workDir = ReaderUtils.getFullPath2(contentId, this.fileManager, this.purchaseContentsManager, this.serverUrl, this.serverUrlSub, mode2);
                ReaderUtils.decryptHtmlFile(contentId, this.fileManager, this.purchaseContentsManager, this.serverUrl, this.serverUrlSub, mode2);
                this.container = new ReflowableEpubZipContainer(workDir);
            } else {
                this.container = new PublisFixedLayoutEpubContainer(this.purchaseContentsManager, this.fileManager, this.serverUrl, this.serverUrlSub, mode2, contentId, this.downloadTargetInterface, this.contentCheckUtil);
            }
        } catch (IOException e4) {
            e4.printStackTrace();
            Log.e("PUBLIS", "ReaderActivity:initBookPageView() fail generate container");
            MGDialogManager.showSimpleAlertDialog(this.context,
                    MGDialogManager.formatMessageWithDetail(getString(R.string.contents_downloading_error), "L10"),
                    getString(R.string.reader_ok), true, new ReaderActivityContainerErrorDialogListener(this));
            return;
        }
        // Look-inside mode needs a license with a preview permission; a missing license or missing
        // permission data finishes the viewer.
        if (this.isLookInside) {
            MGContentsManager mgContentsManager = this.purchaseContentsManager;
            MGContentsManager.LoadLicenseSortMode sortMode = MGContentsManager.LoadLicenseSortMode.NONE;
            MGContentsManager.MGLicense mGLicense = MGContentsManager.loadLicenseFromFiles(contentId, mgContentsManager.primaryKey, mgContentsManager.secondaryKey, mgContentsManager.fileManager, sortMode);
            if (mGLicense == null) {
                Log.e("PUBLIS", "ReaderActivity:onCreate license is null");
                finish();
                return;
            }
            this.licenseCode = mGLicense.urlPrefix;
            // Permission type ordinals: 0 and 1 set the preview id from the epub_index or index
            // permission, 2 limits the preview page count, and 5 needs nothing. Any other type
            // finishes the viewer.
            switch (ContentPermissionUtil.getPermissionType(mGLicense).ordinal()) {
                case 0: {
                    String epubIndex = ContentPermissionUtil.getIndexPermission(mGLicense, MGContentsManager.MGLicensePermissionType.epub_index);
                    if (epubIndex == null || epubIndex.length() == 0) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing epub_index in license");
                        finish();
                        return;
                    }
                    ((EpubPublicationContainer) this.container).setPreviewId(epubIndex);
                    break;
                }
                case 1: {
                    String index = ContentPermissionUtil.getIndexPermission(mGLicense, MGContentsManager.MGLicensePermissionType.index);
                    if (index == null || index.length() == 0) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing index in license");
                        finish();
                        return;
                    }
                    ((EpubPublicationContainer) this.container).setPreviewId(index);
                    break;
                }
                case 2: {
                    int[] epubLastPage = ContentPermissionUtil.getEpubLastPageRange(mGLicense);
                    if (epubLastPage == null) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing epub_last_page in license");
                        finish();
                        return;
                    }
                    // The page range is inclusive, so a range of [1, 20] allows 20 preview pages.
                    this.bookPageView.getConfiguration().setContentsPreviewPageCount((epubLastPage[1] - epubLastPage[0]) + 1);
                    break;
                }
                case 5:
                    break;
                default:
                    Log.e("PUBLIS", "ReaderActivity:onCreate nothing permission in license");
                    finish();
                    return;
            }
        }
        // Advertisements are placed only for EPUB3 or JPEG content. The start and end URLs are
        // stored in Config as "" when missing and treated as absent here.
        boolean hasAdvertisement = false;
        if (ReaderUtils.isEpub3OrJpegFormat(this.contentsItem)) {
            Config config = Config.getInstance();
            String strStartUrl = this.contentsItem.getFirstTagName(SLIM_CONFIG.TagGroupType.AD_URL_FIRST_PAGE_IN_VIEWER);
            if (strStartUrl == null) {
                strStartUrl = "";
            }
            config.put("startpage_url", strStartUrl);
            if (strStartUrl.equals("")) {
                strStartUrl = null;
            }
            Config endConfig = Config.getInstance();
            String strEndUrl = this.contentsItem.getFirstTagName(SLIM_CONFIG.TagGroupType.AD_URL_IN_VIEWER);
            if (strEndUrl == null) {
                strEndUrl = "";
            }
            endConfig.put("endpage_url", strEndUrl);
            if (strEndUrl.equals("")) {
                strEndUrl = null;
            }
            if (strStartUrl != null || strEndUrl != null || this.koukokuParam != null) {
                ArrayList<String> deploymentsList = new ArrayList<>();
                if (strStartUrl != null) {
                    deploymentsList.add("{ID:\"startpage_ad\", afterPage:0}");
                    this.startPageAd = new AdvertisementItem(strStartUrl);
                }
                // CONTENT_KOUKOKU holds "position,url" entries separated by '|'; position is "top", "end" or a page number
                if (!TextUtils.isEmpty(this.koukokuParam)) {
                    // For "top,u1|3,u2|end,u3|x,u4" the positions are 0, 3 and -1, and "x" is
                    // skipped after its NumberFormatException. Entries without exactly two
                    // comma-separated parts are ignored.
                    String[] koukokuList = this.koukokuParam.split(Pattern.quote("|"), 0);
                    for (int index = 0; index < koukokuList.length; index++) {
                        String[] koukoku = koukokuList[index].split(Pattern.quote(","), 0);
                        if (koukoku.length == 2) {
                            int numberOfAfterPage;
                            if (koukoku[0].equals("top")) {
                                numberOfAfterPage = 0;
                            } else if (koukoku[0].equals("end")) {
                                numberOfAfterPage = -1;
                            } else {
                                try {
                                    numberOfAfterPage = Integer.parseInt(koukoku[0]);
                                } catch (NumberFormatException e2) {
                                    e2.printStackTrace();
                                    continue;
                                }
                            }
                            // Positions below -1 are dropped. Novels use a limit of 0, so only top
                            // and end entries stay; other content may not go past its spine
                            // length.
                            if (numberOfAfterPage >= -1) {
                                int maxPageNumber;
                                if (BookInfoUtils.getCategory(this.contentsItem) == BookInfoUtils.Category.NOVEL) {
                                    Log.e("PUBLIS", "ReaderActivity:getOriginalMaxPageNumberOfComic(). content is novel");
                                    maxPageNumber = 0;
                                } else {
                                    Container bookContainer = this.container;
                                    if (bookContainer != null) {
                                        maxPageNumber = ((EpubPublication) bookContainer.getPublication()).getSpineList().length;
                                    } else {
                                        Log.e("PUBLIS", "ReaderActivity:getOriginalMaxPageNumberOfComic(). container is null");
                                        maxPageNumber = 0;
                                    }
                                }
                                if (maxPageNumber >= numberOfAfterPage) {
                                    // Ids include the entry index, for example
                                    // "content_koukoku_1", which matches the key in koukokuItems
                                    // and the prefix adViewProvider checks.
                                    String adId = StringConcat.concatWithInt("content_koukoku_", index);
                                    deploymentsList.add("{ID:\"" + adId + "\", afterPage:" + numberOfAfterPage + "}");
                                    this.koukokuItems.put(adId, new AdvertisementItem(koukoku[1]));
                                }
                            }
                        }
                    }
                }
                if (strEndUrl != null) {
                    deploymentsList.add("{ID:\"endpage_ad\", afterPage:-1}");
                    this.endPageAd = new AdvertisementItem(strEndUrl);
                }
                // The placeholder becomes the list's toString form, for example
                // "{version:1,advertisements:[{ID:\"startpage_ad\", afterPage:0},
                // {ID:\"endpage_ad\", afterPage:-1}]}".
                this.bookPageView.setAdvertisementDeployments("{version:1,advertisements:DISPLAY_AD_LIST}"
                        .replaceFirst("DISPLAY_AD_LIST", deploymentsList.toString()));
                this.bookPageView.setAdvertisementViewProvider(this.adViewProvider);
                hasAdvertisement = true;
            }
        }
        // The scroll direction is a static setting on the advertisement web view: false for
        // vertical scroll content and true otherwise. Without advertisements, both deployments and
        // provider are cleared.
        if (hasAdvertisement) {
            if (ReaderUtils.isVerticalScroll(this.contentsItem)) {
                AdvertisementView.AdvertisementWebView.setScrollDirection(false);
            } else {
                AdvertisementView.AdvertisementWebView.setScrollDirection(true);
            }
        } else {
            this.bookPageView.setAdvertisementDeployments(null);
            this.bookPageView.setAdvertisementViewProvider(null);
        }
        // Resumes from the stored page reference; a null or empty reference opens the book at its
        // default position.
        String pageReference = ViewerUtil.getResumePageData(this.databaseManager, this.isLookInside, contentId).pageRef;
        Uri url = pageReference != null && !pageReference.equals("") ? Uri.parse(pageReference) : null;
        try {
            this.bookPageView.openBook(this.container, url);
        } catch (OutOfMemoryError e3) {
            MGDialogManager.showSimpleAlertDialog(this.context, getString(R.string.error_oom), getString(R.string.reader_ok), true,
                    new ReaderActivityOutOfMemoryDialogListener(this));
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_ONCHANGE_OTHER_APP");
        filter.addAction("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_RESTART_RENDERING");
        // Registered only after a successful open; onDestroy unregisters it when the field is
        // non-null.
        registerReceiver(this.viewerBroadcastReceiver = new ReaderActivityViewerActionReceiver(this), filter);
    }

    public final boolean isMainMenuShown() {
        View view = this.topMenuAnimator.getCurrentView();
        if (view == null) {
            return false;
        }
        if (view.getId() == R.id.reader_mainmenu) {
            return true;
        }
        return false;
    }

    /**
     * Only TO_LEFT counts as forward; every other direction reverses the seek bar mapping.
     */
    public boolean isReverseDirection() {
        return this.pageDirection != BookInfoUtils.PageDirection.TO_LEFT;
    }

    /**
     * Warns before closing only for non-rental PPV content that has a volume and is not free PPV.
     */
    public final boolean needsFinishWarning() {
        if (!this.isPpvContent || this.isPpvRentalContent) {
            return false;
        }
        if (this.contentsItem.getVolume() == null || this.contentsItem.isFreePpv()) {
            return false;
        }
        return true;
    }

    public boolean isBookPageViewReady() {
        return this.bookPageView != null;
    }

    public boolean isPopupOptionMenuShown() {
        return this.popupMenuAnimator.getCurrentView().getId() == R.id.popup_option_menu_area;
    }

    /**
     * Handler.hasMessages matches the object by identity, so only the same DownloadingInfo
     * instance already queued under this id is skipped.
     */
    public void sendDownloadMessage(int id, ObserverNotificationInfo.DownloadingInfo notifyState) {
        if (!this.uiHandler.hasMessages(id, notifyState)) {
            Message msg = Message.obtain(this.uiHandler, id, notifyState);
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Acts only while the main menu is up; any pending auto-hide is cancelled and the toggle runs
     * at once.
     */
    public final void hideMenu() {
        if (!isMainMenuShown()) {
            return;
        }
        this.handler20.removeCallbacks(this.menuHideRunnable);
        this.handler20.post(this.menuHideRunnable);
    }

    /**
     * Skips a path whose String object is already queued under message 17; the fetch itself runs
     * on the executor.
     */
    public final void requestContentsDownload(String contentPath) {
        if (!this.uiHandler.hasMessages(17, contentPath)) {
            Message message = new Message();
            message.what = 17;
            message.obj = contentPath;
            this.uiHandler.sendMessage(message);
        }
    }

    /**
     * If the menu is hidden, the toggle is posted at once to show it; if it is shown, the pending
     * hide is cancelled. Either way a hide is posted for 5 seconds later and the seek bar is
     * refreshed.
     */
    public final void showMenu() {
        if (this.topMenuAnimator.getCurrentView() == null) {
            return;
        }
        if (isMainMenuShown()) {
            this.handler20.removeCallbacks(this.menuHideRunnable);
        } else {
            this.handler20.post(this.menuHideRunnable);
        }
        this.handler20.postDelayed(this.menuHideRunnable, 5000L);
        this.uiHandler.sendEmptyMessage(4);
    }

    /**
     * Records the current page and optional ACS bookmark. PPV content keeps it in
     * pendingResumeData; others write it to the database together with a finish-reading flag that
     * is true only outside look-inside once the end was reached.
     */
    public final void saveResumePage(String acsBookmark) {
        int pageNo = getCurrentPageNumber();
        MGDatabaseManager.ResumePageData resumeData = new MGDatabaseManager.ResumePageData(pageNo, -1, -1, -1, acsBookmark);
        if (!this.endFunctionEnabledFlag) {
            this.pendingResumeData = resumeData;
            return;
        }
        String contentId = getContentId();
        ViewerUtil.saveResumePageData(this.databaseManager, this.isLookInside, contentId, resumeData);
        this.databaseManager.saveFinishReading(contentId, !this.isLookInside && this.endFunctionEnabled);
    }

    /**
     * Skips saving while analysis is running. Non-EPUB content saves the page number at once; EPUB
     * content saves asynchronously when a bookmark URI comes back, and nothing is saved for a null
     * URI. It always returns true.
     */
    public final boolean saveCurrentPosition() {
        if (this.bookPageView.isAnalyzing()) {
            return true;
        }
        if (!BookInfoUtils.isEpubFileMode(this.contentsItem)) {
            saveResumePage(null);
            return true;
        }
        this.bookPageView.requestAcsBookmark(new ResultCallback<Uri>() {
            @Override
            public void accept(@Nullable Uri uri) {
                if (uri != null) {
                    ReaderActivity.this.saveResumePage(uri.toString());
                }
            }
        });
        return true;
    }

    /**
     * Logs a close event with the content id, title and current page as a string; nothing is
     * logged before the page view exists.
     */
    public final void sendCloseEvent() {
        if (this.bookPageView == null) {
            return;
        }
        AnalyticsConfig.action.trackEventDetailed("viewer", "viewer_action", "close", this.contentsItem.getContentsId(), this.contentsItem.getTitle(), String.valueOf(getCurrentPageNumber()), null);
    }

    public void closePopupOptionMenu() {
        if (isPopupOptionMenuShown()) {
            this.popupMenuAnimator.showNext();
        }
    }

    /**
     * During a contents sync, opening is handed to an observer built with the id and intent;
     * otherwise a missing item finishes the viewer and a found item is opened at once.
     */
    public final void setOpenedItem(String contentId, Intent i) {
        if (this.purchaseContentsManager.isSyncInProgress()) {
            this.contentsListObserver = new ReaderActivityContentsListOpenObserver(this, contentId, i);
            this.purchaseContentsManager.addObserver(this.contentsListObserver);
        } else {
            this.contentsItem = MGContentsManager.getOnlineItem(contentId);
            if (this.contentsItem == null) {
                Log.e("PUBLIS", "ReaderActivity:setOpendItem item is null");
                finish();
                return;
            }
            initBookPageView(contentId, i);
        }
    }

    /**
     * Purchased items with sub code "0" show the free label, and other purchased items show the
     * bought label. With page value 0 the formatted sub code is used; with 1 the sub code is
     * divided by 100, so "350" becomes 3.5. Any other value shows "***".
     */
    public final void updatePriceLabel(MGOnlineContentsListItem item) {
        if (item.isPurchased() && item.getSubCode().equals("0")) {
            this.priceButton.setText(getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (item.isPurchased()) {
            this.priceButton.setText(getString(R.string.MGV_ALREADY_BOUGHT));
        } else if (item.getPages() == 0) {
            this.priceButton.setText(String.format(getString(R.string.price_format_JPY), item.getSubCodeFormatted()));
        } else if (1 == item.getPages()) {
            Float price = Integer.valueOf(item.getSubCode()).intValue() / 100.0F;
            this.priceButton.setText(String.format(getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD),
                    StringUtils.formatDecimal(price.floatValue())));
        } else {
            this.priceButton.setText("***");
        }
    }

    /**
     * Purchased items with number "0" show free and other purchased items show bought. A null
     * number shows the cannot-purchase text and disables the button; otherwise the formatted coin
     * price is shown.
     */
    public final void updateCoinPriceLabel(MGOnlineContentsListItem item) {
        if (item.isPurchased() && item.getNumberThreadSafe() != null && item.getNumberThreadSafe().equals("0")) {
            this.priceButton.setText(getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (item.isPurchased()) {
            this.priceButton.setText(getString(R.string.MGV_ALREADY_BOUGHT));
        } else if (item.getNumberThreadSafe() == null) {
            this.priceButton.setText(this.context.getString(R.string.coin_price_impossible_purchase));
            this.priceButton.setEnabled(false);
        } else {
            this.priceButton.setText(String.format(getString(R.string.coin_price), item.getNumberFormatted()));
        }
    }

    public final void showFinishWarningDialog(MGDialogManager.TwinBtnAlertDlgListener listener) {
        MGDialogManager.showTwinBtnAlertDialog(this, getString(R.string.finish_viewer_warning_dlg_msg), getString(R.string.finish_viewer_warning_dlg_finish), getString(R.string.dialog_cancel), listener);
    }

    /**
     * Creates the indicator on first use and never shows it in look-inside mode. Its auto-hide
     * callback then checks whether the PPV start dialog should appear.
     */
    public final void showTapAreaIndicator(boolean showIndicator) {
        if (this.tapIndicatorShown) {
            return;
        }
        this.tapIndicatorShown = true;
        if (this.tapAreaIndicator == null) {
            this.tapAreaIndicator = new TapAreaIndicator(ReaderUtils.isHorizontalScroll(this.contentsItem), ReaderUtils.isPaginatedFormat(this.contentsItem), this.tapAreaLayout);
        }
        boolean visible = !this.isLookInside && showIndicator;
        this.tapAreaIndicator.showForDirection(this.context, true, visible, this.pageDirection, ReaderUtils.isVerticalScroll(this.contentsItem));
        this.tapAreaIndicator.autoHideListener = new TapAreaIndicator.OnAutoHideListener() {
            @Override
            public void onAutoHide() {
                ReaderActivity.showStartDialogIfNeeded(ReaderActivity.this);
            }
        };
    }

    /**
     * Maps a stored index to an animation type: -1 and the SLIDE ordinal give SLIDE. Unknown
     * values retry with ReaderSettingsDlg.defaultPageAnimation.
     */
    public final void setPageAnimation(int pageAnimationIndex) {
        BookPageView.PageAnimationType type;
        if (pageAnimationIndex == -1 || pageAnimationIndex == BookPageView.PageAnimationType.SLIDE.ordinal()) {
            type = BookPageView.PageAnimationType.SLIDE;
        } else if (pageAnimationIndex == BookPageView.PageAnimationType.CURL.ordinal()) {
            type = BookPageView.PageAnimationType.CURL;
        } else if (pageAnimationIndex == BookPageView.PageAnimationType.SCROLL.ordinal()) {
            type = BookPageView.PageAnimationType.SCROLL;
        } else {
            setPageAnimation(ReaderSettingsDlg.defaultPageAnimation);
            return;
        }
        this.bookPageView.setPageAnimationType(type);
    }

    /**
     * When analysis is done, the seek bar spans 0 to total-1 with progress mirrored in reverse
     * mode; for page 3 of 10 that is 2 forward or 7 reverse. During analysis a spinner replaces it
     * once, because the visibility check skips repeats.
     */
    public void updatePageSeekBar() {
        int pageNo = getCurrentPageNumber();
        if (this.seekBar != null && !ReaderUtils.isVerticalScroll(this.contentsItem)) {
            if (!this.bookPageView.isAnalyzing()) {
                this.seekProgressBar.setVisibility(View.GONE);
                this.seekBar.setEnabled(true);
                int maxPage = this.bookPageView.getTotalPageCount();
                this.seekBar.setMax(Math.max(0, maxPage - 1));
                if (isReverseDirection()) {
                    this.seekBar.setProgress(maxPage - pageNo);
                } else {
                    this.seekBar.setProgress(pageNo - 1);
                }
                updatePageIndicator(pageNo);
            } else if (this.seekProgressBar.getVisibility() != 0) {
                this.seekProgressBar.setVisibility(View.VISIBLE);
                this.seekBar.setMax(0);
                this.seekBar.setEnabled(false);
                try {
                    this.menuView = ViewMenuUtils.createSliderThumb(this.context, -1, -1, this.seekBar, this.menuView);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    handleFatalError();
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                    handleFatalError();
                } catch (Resources.NotFoundException e3) {
                    e3.printStackTrace();
                    handleFatalError();
                } catch (InflateException e4) {
                    e4.printStackTrace();
                    handleFatalError();
                }
            }
        }
    }

    /**
     * Rebuilds the slider thumb label for the given page and total, reusing menuView; layout
     * failures of the four kinds end the viewer.
     */
    public final void updatePageIndicator(int nPageNo) {
        try {
            this.menuView = ViewMenuUtils.createSliderThumb(this.context, nPageNo, Math.max(0, this.bookPageView.getTotalPageCount()), this.seekBar, this.menuView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            handleFatalError();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
            handleFatalError();
        } catch (Resources.NotFoundException e3) {
            e3.printStackTrace();
            handleFatalError();
        } catch (InflateException e4) {
            e4.printStackTrace();
            handleFatalError();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Request 1 returns from the series screen: result 4 with a different selected id prepares
     * that content's download through the end function. Request 0 returns from the bookmark
     * dialog, and a null result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 4 && data != null) {
                String currentId = getContentId();
                String selectedId = data.getStringExtra("selected_content_id");
                if (selectedId != null && !selectedId.equals(currentId)) {
                    createEndFunction(currentId);
                    if (this.endFunction == null) {
                        Log.e("PUBLIS", "ReaderActivity:requestSelectedContents fail to create EndFunctionDialog");
                    } else {
                        this.endFunction.prepareDownload(selectedId);
                    }
                }
            }
            return;
        }
        if (requestCode == 0 && data == null) {
            return;
        }
        // Posted so the jump and save run later on the handler's thread. Missing extras default to
        // -2. EPUB content without a PageReference is ignored; EPUB content with one jumps there
        // before the data is saved or kept pending.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String pageReference = data.getStringExtra("PageReference");
                int startWord = data.getIntExtra("StartWord", -2);
                int startLine = data.getIntExtra("StartLine", -2);
                int nextImagePageCount = data.getIntExtra("NextImagePageCount", -2);
                if (BookInfoUtils.isEpubFileMode(ReaderActivity.this.contentsItem)) {
                    if (pageReference == null) {
                        return;
                    }
                    ReaderActivity.this.bookPageView.goPageAtReference(Uri.parse(pageReference), null);
                }
                MGDatabaseManager.ResumePageData resumeData = new MGDatabaseManager.ResumePageData(-1, startLine, startWord,
                        nextImagePageCount, pageReference);
                ReaderActivity activity = ReaderActivity.this;
                if (activity.endFunctionEnabledFlag) {
                    ViewerUtil.saveResumePageData(activity.databaseManager, activity.isLookInside, ReaderActivity.this.getContentId(), resumeData);
                } else {
                    activity.pendingResumeData = resumeData;
                }
                ReaderActivity.this.uiHandler.sendEmptyMessage(4);
            }
        });
    }

    /**
     * Back does nothing until the item is loaded and also while a contents sync runs. PPV content
     * that needs a warning asks first and closes only on the positive button.
     */
    @Override
    public void onBackPressed() {
        if (this.contentsItem == null) {
            return;
        }
        getContentId();
        if (needsFinishWarning()) {
            showFinishWarningDialog(new MGDialogManager.TwinBtnAlertDlgListener() {
                @Override
                public void onResult(boolean positive) {
                    if (!positive) {
                        return;
                    }
                    ReaderActivity.this.sendCloseEvent();
                    ReaderActivity.this.finish();
                }
            });
            return;
        }
        if (this.purchaseContentsManager.isSyncInProgress()) {
            return;
        }
        sendCloseEvent();
        super.onBackPressed();
    }

    /**
     * Indicator bars are resized for the new screen, and the page switcher is closed because its
     * layout belongs to the old configuration.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TapAreaIndicator indicator = this.tapAreaIndicator;
        if (indicator != null) {
            indicator.resizeBars(this.context);
        }
        PageSwitcherDialogInterface switcherDialog = this.pageSwitcherDialog;
        if (switcherDialog != null) {
            switcherDialog.dismiss();
            this.pageSwitcherDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String contentId = intent.getStringExtra("CONTENT_ID");
        // After recreation, the extras saved by onSaveInstanceState are copied back onto the
        // intent, and the saved position becomes pendingResumeData with -1 for missing values.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NEED_OVERRIDE_INTENT")) {
            Intent newIntent = getIntent();
            newIntent.putExtra("CONTENT_ID", savedInstanceState.getString("CONTENT_ID"));
            newIntent.putExtra("CONTENT_TITLE", savedInstanceState.getString("CONTENT_TITLE"));
            newIntent.putExtra("isLookInside", savedInstanceState.getBoolean("isLookInside"));
            newIntent.putExtra("IS_PPV_CONTENT", savedInstanceState.getBoolean("IS_PPV_CONTENT"));
            newIntent.putExtra("IS_PPV_RENTAL_CONTENT", savedInstanceState.getBoolean("IS_PPV_RENTAL_CONTENT"));
            newIntent.putExtra("IsStreaming", savedInstanceState.getBoolean("IsStreaming"));
            newIntent.putExtra("START_INDEX", savedInstanceState.getString("START_INDEX"));
            newIntent.putExtra("START_POS", savedInstanceState.getInt("START_POS"));
            newIntent.putExtra("CONTENT_KOUKOKU", savedInstanceState.getString("CONTENT_KOUKOKU"));
            setIntent(newIntent);
            intent = getIntent();
            int currentPage = savedInstanceState.getInt("PageNo", -1);
            int startLine = savedInstanceState.getInt("StartLine", -1);
            int startWord = savedInstanceState.getInt("StartWord", -1);
            int nextImagePageCount = savedInstanceState.getInt("NextImagePageCount", -1);
            String url = savedInstanceState.getString("PageReference", "");
            this.pendingResumeData = new MGDatabaseManager.ResumePageData(currentPage, startLine, startWord, nextImagePageCount, url);
        } else {
            MGContentsManager.getOnlineItem(contentId);
        }
        super.onCreate(savedInstanceState);
        // Without a content id nothing can be opened; the managers stay null, which onDestroy
        // checks for.
        if (contentId == null) {
            Log.e("PUBLIS", "ReaderActivity:onCreate cid is null");
            finish();
            return;
        }
        this.isLookInside = intent.getBooleanExtra("isLookInside", false);
        this.isPpvContent = intent.getBooleanExtra("IS_PPV_CONTENT", false);
        Config.getInstance().put("CurrentContentId", contentId);
        this.context = this;
        this.application = (PBApplication) getApplication();
        this.databaseManager = this.application.getMGDatabaseManager();
        this.purchaseContentsManager = this.application.getMGPurchaseContentsManager();
        this.fileManager = this.application.getMGFileManager();
        this.accountManager = this.application.getMGAccountManager();
        // contentsManager and purchaseContentsManager refer to the same purchase-contents manager
        // object.
        this.contentsManager = this.application.getMGPurchaseContentsManager();
        this.downloadServiceManager = this.application.getMGDownloadServiceManager();
        this.downloadManager = this.application.getMGDownloadManager();
        this.preferenceManager = PublisPreferenceManager.getInstance();
        this.networkConnection20 = this.application.getNetworkConnection();
        this.ppvManager = this.application.getPpvManager();
        this.syncManager = this.application.getSyncManager();
        this.coinManager = this.application.getCoinManager();
        this.serverUrl = this.application.getDid();
        this.serverUrlSub = this.application.getAppDeviceId();
        ActivitySettingUtils.registerActivity(this);
        this.orientationController = new ActivityOrientationController(this);
        this.extendUriAction = new ExtendUriAction(this);
        this.extendUriAction.setManagers(this.purchaseContentsManager, this.databaseManager, this.downloadManager, this.downloadServiceManager, this.fileManager, this.accountManager, this.syncManager, this.coinManager);
        this.extendUriAction.actionListener = new ImplExtendActionInterfaceForActivity(this, this.purchaseContentsManager, this.coinManager);
        // The views must be bound before setOpenedItem, because initBookPageView writes to them at
        // once.
        setContentView(R.layout.reader_activity);
        this.mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        this.mainLayout.setBackgroundColor(this.context.getResources().getColor(R.color.white));
        FrameLayout rl = (FrameLayout) findViewById(R.id.reader_glarea);
        this.tapAreaLayout = (LinearLayout) findViewById(R.id.tap_area_indicator);
        this.topMenuAnimator = (ViewAnimator) findViewById(R.id.reader_top_animator);
        this.bottomMenuAnimator = (ViewAnimator) findViewById(R.id.reader_bottom_animator);
        this.popupMenuAnimator = (ViewAnimator) findViewById(R.id.popup_option_menu_animator);
        this.nextButton = (ImageButton) findViewById(R.id.next_button);
        // Both arrow buttons start INVISIBLE, so they keep their layout space.
        this.nextButton.setVisibility(View.INVISIBLE);
        this.beforeButton = (ImageButton) findViewById(R.id.before_button);
        this.beforeButton.setVisibility(View.INVISIBLE);
        this.beforeNextAnimator = (ViewAnimator) findViewById(R.id.reader_before_next_animator);
        this.backPageHistoryButton = (Button) findViewById(R.id.reader_btn_back_page_history);
        this.bookPageView = (BookPageView) findViewById(R.id.reader_area);
        // A black cover view is added to the reading area and kept invisible.
        this.coverView = new View(this);
        this.coverView.setBackgroundColor(0xff000000);
        rl.addView(this.coverView);
        this.coverView.setVisibility(View.INVISIBLE);
        this.progressBar = (ProgressBar) findViewById(R.id.reader_progress_bar);
        this.prepareProgressLayout = (CustomProgressBarLayout) findViewById(R.id.reader_prepare_progress);
        this.titleView = (TextView) findViewById(R.id.reader_title);
        this.seekBar = (SeekBar) findViewById(R.id.reader_seekbar);
        this.seekProgressBar = (ProgressBar) findViewById(R.id.reader_seek_progress);
        this.priceButton = (Button) findViewById(R.id.reader_price);
        this.optionMenuButton = (Button) findViewById(R.id.option_menu_button);
        setOpenedItem(contentId, intent);
    }

    /**
     * Builds the menu generator on first use. PPV content gets the PPV menu with settings hidden
     * in vertical scroll, look-inside gets no menu, and other content gets the reader menu with
     * contents, index and pages shown by menu type. The tweet item is always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.menuGenerator == null) {
            this.menuGenerator = new ReaderMenuGenerator(this, this.contentsItem, this.isLookInside, this.isPpvContent);
        }
        ReaderMenuGenerator generator = this.menuGenerator;
        boolean result = true;
        if (generator.isPpvContent) {
            generator.activity.getMenuInflater().inflate(R.menu.ppv_option_menu, menu);
            MenuItem item = menu.findItem(R.id.reader_setting);
            if (item != null) {
                if (ReaderUtils.isVerticalScroll(generator.item)) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }
            }
            generator.optionMenu = (PopupOptionMenu) generator.activity.findViewById(R.id.option_menu_list);
            generator.optionMenu.setMenuActionListener(new ReaderMenuGenerator.PpvMenuActionListener(generator));
        } else if (generator.isLookInside) {
            result = false;
        } else {
            generator.activity.getMenuInflater().inflate(R.menu.reader_option_menu, menu);
            ViewerUtil.ReaderMenuType menuType = ViewerUtil.getReaderMenuType(generator.item);
            if (menuType == ViewerUtil.ReaderMenuType.CONTENTS) {
                menu.findItem(R.id.reader_contents).setVisible(true);
                menu.findItem(R.id.reader_index).setVisible(false);
            } else if (menuType == ViewerUtil.ReaderMenuType.READING_BONUS) {
                menu.findItem(R.id.reader_contents).setVisible(false);
                menu.findItem(R.id.reader_index).setVisible(false);
                menu.findItem(R.id.reader_pages).setVisible(false);
            } else if (menuType == ViewerUtil.ReaderMenuType.NONE) {
                menu.findItem(R.id.reader_contents).setVisible(false);
                menu.findItem(R.id.reader_index).setVisible(false);
            } else {
                menu.findItem(R.id.reader_contents).setVisible(false);
                menu.findItem(R.id.reader_index).setVisible(true);
            }
            MenuItem tweetItem = menu.findItem(R.id.reader_tweet);
            if (tweetItem != null) {
                tweetItem.setVisible(false);
            }
            generator.optionMenu = (PopupOptionMenu) generator.activity.findViewById(R.id.option_menu_list);
            generator.optionMenu.setMenuActionListener(new ReaderMenuGenerator.ReaderMenuActionListener(generator));
        }
        return result;
    }

    /**
     * Frees the page view, saves Config and removes every observer and the receiver registered
     * while open. The static bookmark state is cleared unless another viewer was started by
     * startViewerAndFinish.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BookPageView view = this.bookPageView;
        if (view != null) {
            view.destroy();
        }
        Config.getInstance().save();
        if (!this.viewerFinished) {
            BookMarkDialog.initData(null, null, null, null, null, null, null, null);
            EpubBookMarkDialog.dialogInterface = null;
        }
        // managers are only set once onCreate found a content id
        if (this.purchaseContentsManager != null) {
            this.downloadServiceManager.deleteObserver(this.downloadObserver);
            this.purchaseContentsManager.deleteObserver(this.contentsListObserver);
            this.purchaseContentsManager.deleteObserver(this.contentsListReceivedObserver);
            this.purchaseContentsManager.deleteObserver(this.endFunctionObserver);
            this.purchaseContentsManager.deleteObserver(this.containerReadyObserver);
            this.purchaseContentsManager.deleteObserver(this.contentsStatusObserver);
            this.syncManager.removeSyncObserver(this.syncObserver, SyncConfig.SyncType.CONTENT);
        }
        BroadcastReceiver receiver = this.viewerBroadcastReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        this.lastPageIndex = -1;
        this.handler20.removeCallbacks(this.menuHideRunnable);
        ShareUtils.imageShare = false;
    }

    /**
     * Back (key code 4) first closes the popup menu outside look-inside, then any full-screen
     * video overlay; only otherwise does the default handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (4 == keyCode) {
            if (!this.isLookInside && isPopupOptionMenuShown()) {
                closePopupOptionMenu();
                hideMenu();
                return true;
            }
            if (this.customView != null) {
                this.customViewListener.onHideCustomView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Menu (key code 82) outside look-inside closes an open popup and shows the main menu;
     * otherwise it shows the main menu without auto-hide and opens the popup.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (82 == keyCode && !this.isLookInside) {
            if (isPopupOptionMenuShown()) {
                closePopupOptionMenu();
                showMenu();
            } else {
                if (!isMainMenuShown()) {
                    this.topMenuAnimator.showNext();
                    this.bottomMenuAnimator.showNext();
                    if (this.isPpvContent) {
                        this.beforeNextAnimator.showNext();
                    }
                } else {
                    this.handler20.removeCallbacks(this.menuHideRunnable);
                }
                if (!isPopupOptionMenuShown()) {
                    this.popupMenuAnimator.showNext();
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A new intent is only logged; the book already open stays open.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.w("PUBLIS", "ReaderActivity:onNewIntent() not use start viewer quicly");
    }

    /**
     * Closes the popup and hides the menu first. Each item then opens its screen or dialog, and
     * failures of the four kinds go to handleFatalError. It always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        closePopupOptionMenu();
        hideMenu();
        switch (item.getItemId()) {
            case R.id.all_tale: {
                // The series screen gets getThumbnailKey() as its title and getExtraText() as
                // KEY_WORK_ID_TOKEN, and its result comes back under request code 1.
                String serieTitle = this.contentsItem.getThumbnailKey();
                String serieId = this.contentsItem.getExtraText();
                Intent intent = new Intent();
                intent.setClass(this, SeriesActivity.class);
                intent.putExtra("title", serieTitle);
                intent.putExtra("KEY_WORK_ID_TOKEN", serieId);
                intent.putExtra("from_content_id", this.contentsItem.contentsId);
                intent.putExtra("from_content_title", this.contentsItem.getTitle());
                intent.putExtra("from_viewer", true);
                if (this.isPpvContent && !this.contentsItem.isFreePpv()) {
                    intent.putExtra("viewing_ppv_content", true);
                }
                startActivityForResult(intent, 1);
                break;
            }
            case R.id.reader_bookmark: {
                // Bookmarks, index and settings are refused with a short toast while analysis is
                // running, because there is no stable page yet.
                if (this.bookPageView.isAnalyzing()) {
                    Toast.makeText(this.context, getString(R.string.bookmark_cannot_save), 0).show();
                    break;
                }
                Intent bookmarkIntent = new Intent();
                bookmarkIntent.setPackage(getPackageName());
                bookmarkIntent.setClass(this, EpubBookMarkDialog.class);
                try {
                    startActivityForResult(bookmarkIntent, 0);
                    break;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    handleFatalError();
                    break;
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                    handleFatalError();
                    break;
                } catch (Resources.NotFoundException e3) {
                    e3.printStackTrace();
                    handleFatalError();
                    break;
                } catch (InflateException e4) {
                    e4.printStackTrace();
                    handleFatalError();
                    break;
                }
            }
            case R.id.reader_contents:
            case R.id.reader_index: {
                if (this.bookPageView.isAnalyzing()) {
                    Toast.makeText(this.context, getString(R.string.bookmark_cannot_save), 0).show();
                    break;
                }
                IndexDialog indexDialog = new IndexDialog(this.context, this.contentsItem, new ReaderActivityIndexListCreater(this), this.syncManager);
                indexDialog.adoptionListener = new ReaderActivityIndexAdoptionListener(this);
                try {
                    indexDialog.show();
                    break;
                } catch (OutOfMemoryError e5) {
                    e5.printStackTrace();
                    handleFatalError();
                    break;
                } catch (NullPointerException e6) {
                    e6.printStackTrace();
                    handleFatalError();
                    break;
                } catch (Resources.NotFoundException e7) {
                    e7.printStackTrace();
                    handleFatalError();
                    break;
                } catch (InflateException e8) {
                    e8.printStackTrace();
                    handleFatalError();
                    break;
                }
            }
            case R.id.reader_pages: {
                EpubPageSwitcherDialog pageSwitcherDlg = new EpubPageSwitcherDialog(this, this.bookPageView);
                this.pageSwitcherDialog = pageSwitcherDlg;
                pageSwitcherDlg.show();
                this.pageSwitcherDialog.setOnDismissListener(new ReaderActivityPageSwitcherDismissListener(this));
                break;
            }
            case R.id.reader_rot_ctrl:
                this.orientationController.updateOrientation();
                break;
            case R.id.reader_setting: {
                if (this.bookPageView.isAnalyzing()) {
                    Toast.makeText(this.context, getString(R.string.bookmark_cannot_save), 0).show();
                    break;
                }
                Intent setIntent = new Intent();
                setIntent.setClass(this, SettingViewerActivity.class);
                MGOnlineContentsListItem modeItem = this.contentsItem;
                // Picks the settings screen by file mode: novel settings for plain EPUB and
                // EACH_ENC, fixed-layout settings for the fixed and OMF modes, EPUB3 by category,
                // and the general screen otherwise.
                BookInfoUtils.FileMode fmode = BookInfoUtils.getFileMode(modeItem, modeItem.renewableCount);
                if (fmode == BookInfoUtils.FileMode.FILEMODE_EPUB) {
                    setIntent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
                } else if (fmode == BookInfoUtils.FileMode.FILEMODE_EPUB_EACH_ENC) {
                    setIntent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
                } else if (fmode == BookInfoUtils.FileMode.FILEMODE_EPUB_FIXEDLAYOUT) {
                    setIntent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
                } else if (fmode == BookInfoUtils.FileMode.FILEMODE_EPUB_OMF) {
                    setIntent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
                } else if (fmode == BookInfoUtils.FileMode.FILEMODE_EPUB_TEXT_FIXEDLAYOUT) {
                    setIntent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
                } else if (fmode == BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_OMF) {
                    setIntent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
                } else if (fmode == BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_FIXEDLAYOUT) {
                    setIntent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
                } else if (fmode == BookInfoUtils.FileMode.FILEMODE_EPUB3) {
                    if (BookInfoUtils.getCategory(this.contentsItem) == BookInfoUtils.Category.NOVEL) {
                        setIntent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
                    } else {
                        setIntent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
                    }
                } else {
                    setIntent.putExtra("data", R.xml.setting_viewer_top);
                }
                setIntent.putExtra("asDialog", true);
                // Flag 65536 is the Intent flag that suppresses the activity transition animation.
                setIntent.setFlags(65536);
                try {
                    startActivity(setIntent);
                } catch (OutOfMemoryError e9) {
                    e9.printStackTrace();
                    handleFatalError();
                    break;
                } catch (NullPointerException e10) {
                    e10.printStackTrace();
                    handleFatalError();
                    break;
                } catch (Resources.NotFoundException e11) {
                    e11.printStackTrace();
                    handleFatalError();
                    break;
                } catch (InflateException e12) {
                    e12.printStackTrace();
                    handleFatalError();
                    break;
                }
                hideMenu();
                break;
            }
            case R.id.reader_tweet:
                ExternalAppUtils.startSelectExternalApp(this.context, null, "twitter");
                hideMenu();
                break;
            case R.id.share: {
                // The share text is the start message, the title and the end message, then a
                // newline and the store URL ending in the content id.
                String contentTitle = this.contentsItem.getTitle();
                Bitmap thumbnailBitmap = this.contentsItem.getCoverBitmap();
                String contentStoreUrl = getString(R.string.share_app_store_url_for_viewer) + this.contentsItem.contentsId;
                String shareContent = StringConcat.concat(StringConcat.concat(getString(R.string.share_msg_start),
                        contentTitle, getString(R.string.share_msg_end)), "\n", contentStoreUrl);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView title = new TextView(this);
                title.setText(getString(R.string.series_share_dialog_title_text));
                title.setTextColor(ContextCompat.getColor(this, R.color.dark_text_color_primary));
                title.setTextSize(2, 17.0f);
                int pxTitlePaddingLeft = (int) (getResources().getDisplayMetrics().scaledDensity * 24.0f);
                int pxTitlePaddingVertical = (int) (getResources().getDisplayMetrics().scaledDensity * 16.0f);
                title.setPadding(pxTitlePaddingLeft, pxTitlePaddingVertical, 0, pxTitlePaddingVertical);
                builder.setCustomTitle(title);
                builder.setItems(R.array.default_share_sns, new ReaderActivityShareChoiceClickListener(this, this, shareContent, thumbnailBitmap, contentStoreUrl));
                AlertDialog alert = builder.show();
                View divider = alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                if (divider != null) {
                    divider.setBackgroundColor(ContextCompat.getColor(this, R.color.dividers));
                }
                alert.setOnKeyListener(new MGDialogManagerBlockingKeyListener());
                MGDialogManager.trackDialog(alert, this);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Saves state on every pause. Open dialogs are marked for reshowing, finish loading is
     * requested, bookmarks without a page are removed, the position is saved, the fetch executor
     * is stopped and last-read info is recorded. Further cleanup runs only when finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.isPaused = true;
        this.networkConnection20.pauseSync();
        this.syncManager.paused = true;
        PageSwitcherDialogInterface switcherDialog = this.pageSwitcherDialog;
        if (switcherDialog != null) {
            switcherDialog.dismiss();
            this.pageSwitcherDialog = null;
        }
        TapAreaIndicator indicator = this.tapAreaIndicator;
        if (indicator != null) {
            indicator.dismiss();
            this.tapAreaIndicator = null;
        }
        if (this.endFunction != null) {
            EndFunction function = this.endFunction;
            Dialog dialog = function.endDialog;
            if (dialog != null && dialog.isShowing()) {
                function.showPending = true;
            }
        }
        if (this.contentsItem != null) {
            requestFinishLoading();
        } else {
            // Without an item yet, the finish-loading work is left to a runnable posted with its
            // own handler.
            Handler handler = new Handler();
            handler.post(new ReaderActivityContentsItemWaitRunnable(this, handler));
        }
        // Bookmarks saved during analysis have page -1 and are removed here, unless a content sync
        // is running.
        if (!this.syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            ArrayList<BookMarkListItem> bookmarks = BookMarkDialog.bookmarks;
            if (bookmarks != null && bookmarks.size() != 0) {
                boolean allPagesKnown = true;
                for (BookMarkListItem item : bookmarks) {
                    if (item.page == -1) {
                        allPagesKnown = false;
                    }
                }
                if (!allPagesKnown) {
                    ArrayList<BookMarkListItem> removed = new ArrayList<>();
                    Iterator<BookMarkListItem> iterator = bookmarks.iterator();
                    while (iterator.hasNext()) {
                        BookMarkListItem item = iterator.next();
                        if (item.page != -1) {
                            continue;
                        }
                        removed.add(item);
                        iterator.remove();
                    }
                    BookMarkDialog.bookmarks = bookmarks;
                }
            }
        }
        saveCurrentPosition();
        ExecutorService executor = this.executorService;
        if (executor != null) {
            executor.shutdownNow();
            this.executorService = null;
        }
        synchronized (this.pendingDownloadIds) {
            this.pendingDownloadIds.clear();
        }
        this.networkConnection20.deleteObserver(this.networkObserver3);
        if (this.customView != null) {
            this.customViewListener.onHideCustomView();
        }
        if (this.contentsItem != null) {
            boolean reachedEnd = this.endFunctionEnabled;
            String nextContentId = this.endFunctionUtils != null ? this.endFunctionUtils.nextContentId : null;
            String itemId = this.contentsItem.contentsId;
            // Ids starting with "SHSA" that contain "PAY" or "FREE" count as episodes, for example
            // "SHSA_PAY_001"; all others count as volumes.
            int contentKind = itemId.startsWith("SHSA") && (itemId.contains("PAY") || itemId.contains("FREE"))
                    ? SeriesScreenActivity.ContentKind.EPISODE.value : SeriesScreenActivity.ContentKind.VOLUME.value;
            String workId = this.databaseManager.getPreferences().getString("APPDATA_KEY_WORK_ID_OF_VIEWING_CONTENT", null);
            if (workId == null) {
                Log.e("PUBLIS", "ReaderActivity:saveLastReadContentsInfoToDB() workId is null.");
            } else {
                LastReadContentInfo info = new LastReadContentInfo(workId, contentKind, this.contentsItem.contentsId, reachedEnd, nextContentId);
                this.databaseManager.saveLastReadContentWithTransaction(info);
            }
        }
        // When finishing, look-inside files are deleted for items with the flags tested by
        // hasStatusFlags(24). PPV content clears its cancelled markers, deletes current PPV rights
        // for a cancelled non-rental item and deletes the content files.
        if (isFinishing()) {
            ViewerUtil.clearLastViewedContentId(this.databaseManager);
            dismissLoadingDialog();
            String contentId = getContentId();
            if (this.isLookInside) {
                MGOnlineContentsListItem item = this.contentsItem;
                if (item != null && item.hasStatusFlags(24)) {
                    this.downloadManager.deleteLookInsideFiles(contentId);
                }
            }
            if (this.isPpvContent) {
                this.purchaseContentsManager.endFunctionUtils = null;
                if (this.isPpvRentalContent) {
                    String rentalId = ViewerUtil.getCancelledRentalPpvContentId(this.databaseManager);
                    if (rentalId != null && rentalId.equals(contentId)) {
                        ViewerUtil.clearCancelledRentalPpv(this.databaseManager);
                    }
                } else {
                    String ppvId = ViewerUtil.getCanceledPpvContentId(this.databaseManager);
                    if (ppvId != null && ppvId.equals(contentId)) {
                        ViewerUtil.clearCanceledPpv(this.databaseManager);
                        PpvRights rights = this.ppvManager.getCurrentPpvRights();
                        if (rights != null) {
                            int rightsId = rights.getRightId();
                            this.ppvManager.deletePpvRights(rightsId, new ReaderActivityPpvRightsDeletedListener(this));
                        }
                    }
                }
                MGOnlineContentsListItem item = this.contentsItem;
                if (item != null) {
                    item.isFreePpv();
                }
                MGPurchaseContentsManager manager = this.purchaseContentsManager;
                manager.deleteContents(contentId, new DeleteContentsAfterDeletionListener(manager, contentId));
            }
            for (ImageView view : this.imageViews.values()) {
                AnimationUtils.clearViewAnimation(view);
                ViewUtil.releaseDrawable(view);
            }
            this.imageViews.clear();
            SettingViewerActivity.currentActivity = null;
            ActivitySettingUtils.unregisterActivity(this);
            System.gc();
        }
        Config.getInstance().save();
    }

    /**
     * Fills the popup option menu for the current orientation. Returning false keeps the framework
     * from showing its own options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ReaderMenuGenerator generator = this.menuGenerator;
        if (generator.isPpvContent) {
            boolean isLandscape = ScreenUtils.isLandscape(generator.activity);
            generator.optionMenu.populate(menu, isLandscape);
        } else if (!generator.isLookInside) {
            MenuItem rotationCtrl = menu.findItem(R.id.reader_rot_ctrl);
            if (rotationCtrl != null) {
                rotationCtrl.setVisible(ScreenUtils.canRotate(generator.activity));
            }
            boolean isLandscape = ScreenUtils.isLandscape(generator.activity);
            generator.optionMenu.populate(menu, isLandscape);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.networkConnection20.resumeSync();
        this.syncManager.resume();
        executeResumeProcess();
    }

    /**
     * Saves the launch extras and any pending resume position so onCreate can rebuild the intent
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NEED_OVERRIDE_INTENT", true);
        Intent intent = getIntent();
        outState.putString("CONTENT_ID", intent.getStringExtra("CONTENT_ID"));
        outState.putString("CONTENT_TITLE", intent.getStringExtra("CONTENT_TITLE"));
        outState.putBoolean("isLookInside", intent.getBooleanExtra("isLookInside", false));
        outState.putBoolean("IS_PPV_CONTENT", intent.getBooleanExtra("IS_PPV_CONTENT", false));
        outState.putBoolean("IS_PPV_RENTAL_CONTENT", intent.getBooleanExtra("IS_PPV_RENTAL_CONTENT", false));
        outState.putBoolean("IsStreaming", intent.getBooleanExtra("IsStreaming", false));
        outState.putString("START_INDEX", intent.getStringExtra("START_INDEX"));
        outState.putInt("START_POS", intent.getIntExtra("START_POS", -1));
        outState.putString("CONTENT_KOUKOKU", intent.getStringExtra("CONTENT_KOUKOKU"));
        if (this.pendingResumeData != null) {
            outState.putInt("PageNo", this.pendingResumeData.page);
            outState.putInt("StartLine", this.pendingResumeData.extra1);
            outState.putInt("StartWord", this.pendingResumeData.extra2);
            outState.putInt("NextImagePageCount", this.pendingResumeData.extra3);
            outState.putString("PageReference", this.pendingResumeData.pageRef);
        }
    }

    /**
     * Each start refreshes the contents list for this id and registers extendUriAction again,
     * which onStop removed.
     */
    @Override
    public void onStart() {
        super.onStart();
        BookPageView view = this.bookPageView;
        if (view != null) {
            view.onStart();
        }
        this.purchaseContentsManager.initHandlerThreads();
        this.networkConnection20.unblock();
        registerContentsListItemIfNecessary();
    }

    @Override
    public void onStop() {
        super.onStop();
        BookPageView view = this.bookPageView;
        if (view != null) {
            view.onStop();
        }
        ExtendUriAction action = this.extendUriAction;
        if (action != null) {
            UriAction.extendInterfaces.remove(action);
        }
    }

    public final ObserverNotificationInfo.DownloadingInfo createDownloadingInfo(String contentId, String filePath,
            ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType) {
        ObserverNotificationInfo.DownloadingInfo info = new ObserverNotificationInfo.DownloadingInfo();
        info.contentsId = contentId;
        info.fileName = filePath;
        info.progress = 100;
        info.notifyType = notifyType;
        return info;
    }

    /**
     * Does nothing if an end function already exists or the layer info cannot be read. The target
     * is the next content id only after preparation finished, else "". downloadId is the first
     * entry of getAuthors(), or "" when there is none.
     */
    public final void createEndFunction(String contentId) {
        if (this.endFunction != null) {
            return;
        }
        EndFunction.EndFunctionDlgInfo dlgInfo = new EndFunction.EndFunctionDlgInfo();
        EndFunction.EnqueteDlgInfo enqueteInfo = new EndFunction.EnqueteDlgInfo();
        if (!this.endFunctionUtils.readLayerInfo(dlgInfo, enqueteInfo)) {
            return;
        }
        String strNextCid = this.endFunctionUtils.prepared && this.endFunctionUtils.nextContentId != null ? this.endFunctionUtils.nextContentId : "";
        String[] otherCids = this.contentsItem.getAuthors();
        String strFirstCid = otherCids != null && otherCids.length > 0 ? otherCids[0] : "";
        dlgInfo.target = strNextCid;
        dlgInfo.downloadId = strFirstCid;
        boolean isPageBased = MGContentsManager.isImageBasedContent(contentId);
        this.endFunction = new EndFunction(this, getContentId(), isPageBased, this.isPpvRentalContent, this.endFunctionRequestInterface, this.databaseManager, this.purchaseContentsManager, this.downloadServiceManager, this.fileManager, this.downloadManager, this.ppvManager, this.coinManager, this.syncManager, this.networkConnection20, dlgInfo, enqueteInfo, this.serverUrl);
        // Cancelling the end dialog shows the menu and drops the instance so it can be built
        // again.
        this.endFunction.externalCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ReaderActivity.this.showMenu();
                ReaderActivity.this.endFunction = null;
            }
        };
    }

    public void requestFinishLoading() {
        this.uiHandler.sendEmptyMessage(3);
    }

    /**
     * After a share, it shows the continue-reading dialog, calling its cancel listener directly if
     * no dialog was created. Share modes 7, 8 and 9 log one of three labels. It then restores the
     * fetch executor and reshows pending end or questionnaire dialogs unless a purchase is in
     * progress.
     */
    public final void executeResumeProcess() {
        if (isFinishing()) {
            Log.e("PUBLIS", "ReaderActivity:executeResumeProcess() activity is finishing");
            return;
        }
        if (ShareUtils.imageShare) {
            ReaderActivityRetryReadDialogListener cancelListener = new ReaderActivityRetryReadDialogListener(this);
            if (MGDialogManager.showTwinBtnAlertDialogWithCancel(this, getString(R.string.shared_read_dialog_title_text), getString(R.string.reader_ok), null, true, cancelListener) == null) {
                cancelListener.onCancel();
            }
            int shareType = ShareUtils.shareMode;
            String shareAction = shareType != 7 ? shareType != 8 ? shareType != 9 ? null : "share_on_line" : "share_on_facebook"
                    : "share_on_twitter";
            if (shareAction != null) {
                AnalyticsConfig.AnalyticsActionInterface analytics = AnalyticsConfig.action;
                MGOnlineContentsListItem item = this.contentsItem;
                analytics.trackEventDetailed("viewer", "read_more_by_share", shareAction, item.contentsId, item.getTitle(), null, null);
            }
            ShareUtils.imageShare = false;
        }
        this.isPaused = false;
        MGOnlineContentsListItem resumeItem = this.contentsItem;
        if (this.executorService == null && resumeItem != null && BookInfoUtils.isEpubFileMode(resumeItem)) {
            BookInfoUtils.FileMode resumeMode = BookInfoUtils.getFileMode(resumeItem, resumeItem.renewableCount);
            if (ReaderUtils.isViewableInViewer(resumeItem) || resumeMode == BookInfoUtils.FileMode.FILEMODE_EPUB_EACH_ENC) {
                this.networkConnection20.addObserver(this.networkObserver3);
                this.executorService = Executors.newSingleThreadExecutor(new ReaderActivityContentsFetchThreadFactory(this));
            }
        }
        ContentBuyDlg dlg = this.buyDialog;
        if (dlg == null || !dlg.purchasing) {
            ContentBuyDlg dlg1 = this.lookInsideBuyDialog;
            if (dlg1 == null || !dlg1.purchasing) {
                if (this.endFunction != null && !this.isPpvContent) {
                    this.endFunction.showPendingDialog();
                }
                if (this.enquete != null) {
                    EndFunction.Enquete currentEnquete = this.enquete;
                    if (!currentEnquete.isShowing()) {
                        currentEnquete.show();
                    }
                }
            }
        }
    }

    public final void registerContentsListItemIfNecessary() {
        String contentId = getContentId();
        if (contentId == null) {
            Log.e("PUBLIS", "ReaderActivity: registerContentsListItemIfNecessary() contentId is null");
            finish();
        } else {
            this.purchaseContentsManager.requestContentsListByCid(contentId, new ReaderActivityEndFunctionContentsListListener(this), false);
        }
        ExtendUriAction action = this.extendUriAction;
        if (action != null) {
            UriAction.addExtendInterface(action);
        }
    }

    /**
     * Dismisses the progress dialog and resets any zoom to 1.0. The dismiss broadcast is sent even
     * when no dialog existed.
     */
    public final void dismissLoadingDialog() {
        MGDialogManager manager = this.loadingDialogManager;
        if (manager != null) {
            manager.dismissProgressDialog();
            this.loadingDialogManager = null;
            if (this.bookPageView.getScale() != 1.0F) {
                this.bookPageView.setScale(1.0F);
            }
            if (isBookPageViewReady()) {
                this.isBootingContent = false;
            }
        }
        Intent i = new Intent(DISMISS_LOADING_DIALOG_ACTION);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * Uses the loaded item first, then the CurrentContentId stored in Config by onCreate, then the
     * launch intent.
     */
    public String getContentId() {
        MGOnlineContentsListItem item = this.contentsItem;
        if (item != null) {
            return item.getContentsId();
        }
        String res = (String) Config.getInstance().getWithDefault("CurrentContentId", null);
        if (res != null) {
            return res;
        }
        return getIntent().getStringExtra("CONTENT_ID");
    }

    /**
     * With a two-page spread it returns the lower number, so pages [4, 5] give 4; it returns 0
     * when no page numbers are available.
     */
    public final int getCurrentPageNumber() {
        int[] pages = this.bookPageView.getCurrentPageNumbers();
        int page = 0;
        if (pages != null) {
            int min = Integer.MAX_VALUE;
            for (int p : pages) {
                min = Math.min(p, min);
            }
            page = min;
        }
        return page;
    }

    /**
     * Only 0 counts as success; every other download result, -7 and -11 included, counts as a
     * failure here.
     */
    public final boolean isSuccessResult(int returnValue) {
        return returnValue == 0;
    }

    /**
     * Wraps one advertisement URL and builds its view on first request; later calls return the
     * same view without loading the URL again.
     */
    public class AdvertisementItem {
        public AdvertisementView adView = null;
        public final String url;

        public AdvertisementItem(String url) {
            this.url = url;
        }

        public AdvertisementView getView() {
            if (adView == null) {
                // Builds a full-size web view that uses the viewer's WebViewClient and has no
                // footer, then starts loading the URL.
                AdvertisementView view = new AdvertisementView(ReaderActivity.this.context, null);
                view.setWebViewClient(ReaderActivity.this.webViewClient);
                view.setRawWebViewLayout();
                view.hideFooter();
                view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                adView = view;
                view.loadUrl(url);
            }
            return adView;
        }
    }
}
