/*
 * Runs the page viewer: an OpenGL surface draws pages through native calls, and the activity pulls
 * its shared managers from the application object, tracks streaming downloads and routes touch,
 * gesture and key input to layers, menus, web views or the GL handler. onCreate reads the launch
 * extras, builds managers and prepares the bookmark dialog. onResume restores GL and loads the
 * content through initContent the first time. onPause stops sound, sync and queued GL messages,
 * saves reading progress and may release GL, with initMGVIfNeed and finishMGVIfNeed paired through
 * releaseGlOnPause and glSuspended. When a contents sync is running, one-shot observers defer
 * bookmark and pay-per-view dialog setup until the list arrives from the network, and
 * StreamingObserver fans download progress out to the page switcher and menu list.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.LastReadContentInfo;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.series.SeriesScreenActivity;
import com.talbeza.android.sh_hanadan.store.ImplExtendActionInterfaceForActivity;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.util.ShareUtils;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_hanadan.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil.DeleteContentsAfterDeletionListener;
import com.talbeza.android.sh_hanadan.widget.PopupOptionMenu;
import com.talbeza.android.sh_hanadan.widget.TapAreaIndicator;
import com.talbeza.android.util.ScreenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;

public class MGViewerActivity extends CustomActivity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {
    public static final int DEFAULT_INDEX = 0;
    public        GestureDetector          gestureDetector;
    /**
     * Nulled in onDestroy; initMGVIfNeed and finishMGVIfNeed only log when it is null.
     */
    public        MgvGLSurfaceView         glView;
    /**
     * Starts true so input handlers ignore events until onResume clears it, and onPause sets it
     * again as its first step.
     */
    public        boolean                  paused = true;
    /**
     * Decides whether finishMGVIfNeed destroys GL at the end of onPause; initMGVIfNeed sets it
     * true on each resume, and onPause sets it back to false when the activity is not finishing
     * and content is already loaded.
     */
    public        boolean                  releaseGlOnPause = false;
    /**
     * True after finishMGVIfNeed destroyed GL, so the next initMGVIfNeed rebuilds it with initGl
     * and clears the flag.
     */
    public        boolean                  glSuspended = false;

    public        MGPurchaseContentsManager purchaseContentsManager;
    public        ImplExtendActionInterfaceForActivity actionInterface;
    public        PpvManager               ppvManager;
    public        MGPageManager            pageManager;
    public        MGDatabaseManager        databaseManager;
    public        MGViewManager            viewManager;
    public        MGFileManager            fileManager;
    public        MGAccountManager         accountManager;
    public        MGDownloadManager        downloadManager;
    public        MGDownloadServiceManager downloadServiceManager;
    public        NetworkConnection        networkConnection;
    public        SyncManager              syncManager;
    public        CoinManager              coinManager;
    public        MGSoundManager           soundManager;
    public        ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;
    /**
     * Mirror of the viewer settings, refilled by applyPreferences and pushed whole to native code.
     */
    public        MGPreference             preference;
    /**
     * -1 means no locked orientation is recorded; applyOrientation fills it from the current
     * configuration when rotation lock is on and resets it to -1 when lock is off.
     */
    public        int                      savedOrientation = -1;
    public        ActivityManager.MemoryInfo memoryInfo;
    /**
     * Code of the last fresh key press, or -1; onKeyUp acts only on an up event that matches it,
     * and onPause resets it.
     */
    public        int                      lastKeyCode;
    public        String                   did;
    public        String                   deviceId;
    // 存在を確認済みのコンテンツ内ファイル名の一覧
    public        ArrayList<String>        recentFiles;
    public        boolean                  bookmarkEnabled;

    /**
     * Taken from the CONTENT_ID extra only when still null at onCreate; observers compare incoming
     * notifications against it.
     */
    public        volatile String                   contentId = null;
    /**
     * True while the content is neither purchased-and-downloaded nor a downloaded preview;
     * updateStreaming recomputes it, and the download and status observers set it false when the
     * download completes.
     */
    public        volatile boolean                  streaming = false;
    public        volatile boolean                  lookInside = false;
    /**
     * Notified on every finished download file; the page switcher and menu list register with it
     * only while streaming.
     */
    public        final StreamingObserver           streamingObserver = new StreamingObserver();
    public        boolean                   touchBlocked;  //端末の検出したタッチイベントを破棄する
    public        ExtendUriAction extendUriAction = null;

    /**
     * Non-null once the content-check error dialog has been shown, so isValidContentFile shows it
     * at most once.
     */
    public        Dialog dialog = null;
    public        MGDatabaseManager.ResumePageData resumePageData;
    /**
     * Page number from the START_POS extra, -1 when absent; initContent converts it to a native
     * page index once and resets it to -1.
     */
    public        int                      startPosition = -1;
    /**
     * Set at the end of each full onResume and never cleared; the restart-rendering broadcast
     * requires it, and initContent checks it for free episode content.
     */
    public        boolean                  resumed = false;
    /**
     * Full-screen black layer stacked above the GL view, hidden initially.
     */
    public        View                     blackOverlay;
    public        TapAreaIndicator         tapAreaIndicator = null;
    /**
     * Records that a contents sync was already running when the activity was created.
     */
    public        boolean                  syncRequested = false;
    public        boolean                  ppvContent = false;
    public        boolean                  ppvRentalContent = false;
    public        AlertDialog              alertDialog;
    /**
     * Starts true; showPpvDialogIfNeeded clears it once it has decided, so the pay-per-view dialog
     * is considered at most once per activity.
     */
    public        boolean                  ppvDialogPending = true;
    /**
     * Both one-shot observers are kept in fields so onDestroy can remove them if their network
     * list never arrived.
     */
    public        Observer                 ppvObserver = null;
    public        Observer                 bookmarkObserver = null;
    /** MGWebView が表示中(表示アニメーション中を含む)か */
    public        boolean                  webViewShown = false;
    /** タップ領域の案内を表示済みか */
    public        boolean                  tapAreaIndicatorShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PBApplication app = (PBApplication)this.getApplication();

        Intent intent = getIntent();
        // A contentId already set on this instance is kept; the extra fills it only when empty.
        if (contentId == null) {
            contentId = intent.getStringExtra("CONTENT_ID");
        }
        String title = intent.getStringExtra("CONTENT_TITLE");
        streaming    = intent.getBooleanExtra("IsStreaming", false);
        lookInside   = intent.getBooleanExtra("isLookInside", false);
        // START_POS is consumed: the extra is overwritten with -1 and the intent stored back with
        // setIntent, so later reads of getIntent() in this instance no longer carry the start
        // page.
        startPosition = intent.getIntExtra("START_POS", -1);
        intent.putExtra("START_POS",-1);
        ppvContent   = intent.getBooleanExtra("IS_PPV_CONTENT", false);
        ppvRentalContent = intent.getBooleanExtra("IS_PPV_RENTAL_CONTENT", false);
        setIntent(intent);

        purchaseContentsManager = app.getMGPurchaseContentsManager();
        databaseManager         = app.getMGDatabaseManager();
        fileManager             = app.getMGFileManager();
        accountManager          = app.getMGAccountManager();
        downloadManager         = app.getMGDownloadManager();
        syncManager             = app.getSyncManager();
        coinManager             = app.getCoinManager();
        ppvManager              = app.getPpvManager();
        viewManager             = new MGViewManager(this, purchaseContentsManager);

        ActivitySettingUtils.registerActivity(this);
        // The GL surface is the content view; the black overlay and the views the view manager
        // adds go on top of it.
        glView = new MgvGLSurfaceView(this);
        glView.setBackgroundColor(Color.TRANSPARENT);
        setContentView(glView);

        blackOverlay = new LinearLayout(this);
        blackOverlay.setBackgroundColor(Color.BLACK);
        blackOverlay.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addContentView(blackOverlay, params);
        // The activity is its own gesture and double-tap listener; onTouchEvent feeds events to
        // the detector.
        this.gestureDetector = new GestureDetector(this);

        downloadServiceManager = app.getMGDownloadServiceManager();
        did                    = app.getDid();
        deviceId               = app.getAppDeviceId();
        preference = new MGPreference();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs only while the init flag is unset: it seeds three display flags as shown and
        // rotation lock as off, then sets the flag, so later user choices are not overwritten on
        // the next launch.
        if (!pref.getBoolean(getString(R.string.MGV_ID_PREFERENCE_INIT), false)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_YUBI), true);
            editor.putBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_AMI),  true);
            editor.putBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_PAGE), true);
            editor.putBoolean(getString(R.string.MGV_ID_PREFERENCE_SCREEN_ROTATE_LOCK), false);
            editor.putBoolean(getString(R.string.MGV_ID_PREFERENCE_INIT), true);
            editor.commit();
        }
        applyPreferences();  // set parameters to preference and set it to native
        // MGPageManager is created after applyPreferences has filled preference.
        pageManager = new MGPageManager(this);

        lastKeyCode = -1;
        memoryInfo = new ActivityManager.MemoryInfo();
        // メディアプレイヤーへの音量設定は端末の音量ボタンから行う
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        networkConnection = app.getNetworkConnection();

        // 設定画面の表示変更のための通知を受け取る用意をする
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_ONCHANGE_OTHER_APP");
        filter.addAction("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_RESTART_RENDERING");

        // Both registrations are undone in onDestroy.
        registerReceiver(settingReceiver, filter);
        PublisPreferenceManager.getInstance().addObserver(settingObserver);

        // 現在開いているコンテンツの情報を保存する
        Config config = Config.getInstance();
        // Config records the open content; onPause, showPpvDialogIfNeeded and webViewClient read
        // CurrentContentId back from Config instead of using the field.
        config.putIfChanged("CurrentContentId", contentId);
        config.putIfChanged("CurrentContentTitle", title);
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item != null) {
            config.putIfChanged("hasReadingBonus", (item.getAuthorName() != null));
        }

        // ブックマークを有効にするかどうかセットする
        bookmarkEnabled = ! ppvContent && ! ppvRentalContent && ! ViewerUtil.isFreeShsaContent(contentId);

        // ブックマークリストを読み込む
        final ArrayList<BookMarkListItem> bookmarkList = new ArrayList<BookMarkListItem>();
        // The bookmark list is loaded once here and shared by both initialization branches below,
        // including the deferred observer.
        databaseManager.loadBookMarks(bookmarkList, contentId);

        // During a sync the online item may be missing or stale, so initialization waits for the
        // next contents-list notification from the network; with no sync it runs now if the item
        // exists and is skipped when it does not.
        if (purchaseContentsManager.isSyncInProgress()) {
            // 最新のアイテム情報を取得するので、取得完了後にダイアログを初期化する。
            bookmarkObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                    if (notificationInfo.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    if (notificationInfo.contentsListReceivedInfo.fromNetwork) {
                        // 再度呼ばれないようにobserverを解除する
                        purchaseContentsManager.deleteObserver(this);

                        if (isFinishing()) {
                            return;
                        }

                        MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentId);
                        if (onlineItem == null) {
                            return;
                        }

                        // ブックマークダイアログを初期化する
                        BookMarkDialog.initData(contentId, BookInfoUtils.getFileMode(onlineItem, onlineItem.renewableCount), BookInfoUtils.getCategory(onlineItem),
                                bookmarkList, bookMarkInterface, purchaseContentsManager, databaseManager, syncManager);
                    }
                }
            };
            purchaseContentsManager.addObserver(bookmarkObserver);
        }
        else if (item != null) {
            // 即座にブックマークダイアログを初期化する
            BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(item, item.renewableCount);
            BookMarkDialog.initData(contentId, fileMode, BookInfoUtils.getCategory(item),
                    bookmarkList, bookMarkInterface, purchaseContentsManager, databaseManager, syncManager);
        }

        // Guide用のStamp、Hatch画像の初期化もここで行う。
        loadGuideResources();

        // Checked a second time after the bookmark setup and guide loading; only the flag is set
        // here.
        if (purchaseContentsManager.isSyncInProgress()) {
            syncRequested = true;
        }

        // The extend-URI handler gets the same managers and reports to actionInterface; onStart
        // registers it with UriAction and onStop removes it.
        this.actionInterface = new ImplExtendActionInterfaceForActivity(this, purchaseContentsManager, coinManager);

        // 拡張スキームを処理するためのインスタンスを生成する
        this.extendUriAction = new ExtendUriAction(this);
        this.extendUriAction.setManagers(purchaseContentsManager, databaseManager,
                downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
        this.extendUriAction.actionListener = actionInterface;

    }
    /**
     * Records that a content file exists, keyed by its last path segment; the split is on runs of
     * slashes, so "a//b/c.jpg" yields "c.jpg" and same-named files in different folders count as
     * one. Returns true when the name is already listed or the full path exists, and false for
     * null or a missing file. With more than 40 names held, the oldest is dropped before adding,
     * so the list peaks at 41 entries. It shares the activity lock with initContent, which must
     * have created the list first.
     */
    public synchronized boolean addRecentFile(String filename) {
        if (filename == null) {
            return false;
        }
        String[] fileNodes = filename.split("[/]+");
        String   file      = fileNodes[fileNodes.length - 1];
        for (String fn : recentFiles) {
            if (file.equals(fn)) {
                // 既に追加済み
                return true;
            }
        }
        if (fileManager.exists(filename)) { // fileが存在する場合、リストに登録する
            if (recentFiles.size() > 40) {
                recentFiles.remove(0);
            }
            recentFiles.add(file);
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * True only when the native display mode is 1 and double-spread is off; bookmark and
     * close-analytics code then treat the display mode as 0, and double taps and multi-touch are
     * ignored.
     */
    public boolean isLandscapeScroll() {
        return glView.nativeGetDisplayMode() == 1 && preference.mUseLandscapeScroll;
    }
    /**
     * Every file passes until initContent creates contentCheckUtil. After that, the name is
     * expanded with toFullPath and checked; an IOException returns false and shows a one-time
     * error dialog whose OK finishes the viewer, and the viewer finishes at once if that dialog
     * could not be created.
     */
    public boolean isValidContentFile(String filename) {
        if (contentCheckUtil == null) {
            return true;
        }
        boolean valid = false;
        String path = MGFileManager.toFullPath(filename, false);
        try {
            valid = contentCheckUtil.isContentAvailable(path);
        } catch (IOException e) {
            e.printStackTrace();
            // エラーダイアログは一度だけ表示する
            if (dialog == null) {
                MGDialogManager.SingleBtnAlertDlgListener listener = new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        MGViewerActivity.this.finish();
                    }
                };
                if ((dialog = MGDialogManager.showSingleBtnAlertDialog(this,
                        getString(R.string.reader_uncertain_error),
                        getString(R.string.reader_ok), listener)) == null) {
                    finish();
                }
            }
        }
        return valid;
    }
    public int getScreenHeight() {
        return this.getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getScreenWidth() {
        return this.getWindowManager().getDefaultDisplay().getWidth();
    }

    public String getAppDeviceId() {
        return ((PBApplication) getApplication()).getAppDeviceId();
    }

    /**
     * Dispatches on plain integer request and result codes; any activity that returns here must
     * use the same values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1 sends view-manager event 4. Result 2 carries a touch point that is queued to
        // the GL handler as message 39, after any pending 39 is cancelled so only the newest point
        // stays, and the touch is marked as forwarded. Result 3 closes the viewer.
        if (requestCode == 1) {
            viewManager.sendEvent(4, 0);
            if (resultCode == 2) {
                int touchX = intent.getIntExtra("touch_x", -1);
                int touchY = intent.getIntExtra("touch_y", -1);
                // -1 is the default for a missing extra; the point is used only when both
                // coordinates are present.
                if (-1 != touchX && -1 != touchY) {
                    MgvGLSurfaceView.GLHandler glHandler = glView.glHandler;
                    glHandler.untouchX = touchX;
                    glHandler.untouchY = touchY;
                    glHandler.cancelMessage(39);
                    glHandler.enqueue(39, 0);
                }
                viewManager.touchForwarded = true;
            } else if (resultCode == 3) {
                finish();
            }
        } else if (requestCode == 2) {
            viewManager.sendEvent(5, 0);
            if (resultCode == 3) {
                finish();
            }
        } else if (requestCode == 3) {
            viewManager.hideViewMenu();
            boolean screenRotateLock = preference.mScreenRotateLock;
            applyPreferences();
            if (screenRotateLock != preference.mScreenRotateLock) {
                applyOrientation();
            }
        } else if (requestCode == 4) {
            // Result 1 pushes a history entry of type 1 and jumps to move_page, which is 1-based,
            // so move_page 5 becomes native page 4. Any other result pops the newest entry and
            // returns to its page only if it is of type 0 and differs from the current page; a
            // null or empty history leaves the page unchanged.
            if (resultCode == 1) {
                MGContentsManager contentsManager = purchaseContentsManager;
                intent.getIntExtra("current_id", 1);
                ArrayList<MGLinkHistory> linkHistory = contentsManager.linkHistory;
                if (linkHistory != null) {
                    MGLinkHistory history = new MGLinkHistory();
                    history.type = 1;
                    linkHistory.add(history);
                    contentsManager.linkHistory.size();
                }
                MGNativeManager.nativeSetCurrentPage(intent.getIntExtra("move_page", 1) - 1);
                glView.glHandler.requestLoadPage(0, false);
            } else {
                MGContentsManager contentsManager = purchaseContentsManager;
                ArrayList<MGLinkHistory> linkHistory = contentsManager.linkHistory;
                MGLinkHistory history;
                if (linkHistory != null && linkHistory.size() != 0) {
                    history = linkHistory.get(linkHistory.size() - 1);
                    linkHistory.remove(linkHistory.size() - 1);
                } else {
                    history = null;
                }
                if (history != null && history.type == 0) {
                    if (glView.nativePage != history.pageIndex) {
                        MGNativeManager.nativeSetCurrentPage(history.pageIndex);
                        glView.glHandler.requestLoadPage(0, false);
                    }
                }
            }
        } else if (requestCode == 5 && intent != null && intent.hasExtra("PageNo")) {
            int pageNo = intent.getIntExtra("PageNo", 0);
            int pageIndex = purchaseContentsManager.convertPageNumber(pageNo);
            if (glView.firstLoad) {
                glView.nativePage = pageIndex;
            } else {
                glView.glHandler.requestPageTransition(pageIndex, true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (tapAreaIndicator != null) {
            tapAreaIndicator.resizeBars(this);
        }
        viewManager.showViewMenu();
        viewManager.refreshLayout();
        viewManager.handler.sendEmptyMessageDelayed(22, 500L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In preview mode no menu is built and the super result is returned. Otherwise the XML
        // menu is inflated, popup list clicks are routed to ViewerOptionMenu.onItemSelected, and
        // the tweet item is hidden.
        boolean s = super.onCreateOptionsMenu(menu);
        if (!lookInside) {
            ViewerOptionMenu optionMenu = viewManager.optionMenu;
            optionMenu.activity.getMenuInflater().inflate(R.menu.mgviewer_option_menu, menu);
            optionMenu.menu = menu;
            optionMenu.popupOptionMenu = (PopupOptionMenu) optionMenu.activity.findViewById(R.id.option_menu_list);
            optionMenu.popupOptionMenu.setMenuActionListener(optionMenu::onItemSelected);
            MenuItem tweetItem = optionMenu.menu.findItem(R.id.reader_tweet);
            if (tweetItem != null) {
                tweetItem.setVisible(false);
            }
            s = true;
        }
        return s;
    }
    @Override
    public void onDestroy() {
        unregisterReceiver(settingReceiver);
        PublisPreferenceManager.getInstance().deleteObserver(settingObserver);
        purchaseContentsManager.deleteObserver(ppvObserver);
        purchaseContentsManager.deleteObserver(bookmarkObserver);
        {
            // The bookmark dialog's static data is cleared only when GL never finished
            // initializing.
            if (glView == null || !glView.glInitialized.get()) {
                BookMarkDialog.initData(null, null, null, null, null, null, null, null);
            }
        }
        SettingViewerActivity.currentActivity = null;

        // 画像共有フラグをクリアする
        ShareUtils.imageShare = false;
        if (recentFiles != null) {
            recentFiles.clear();
            recentFiles = null;
        }

        // The GL view's callbacks and the field are cleared, so later lifecycle code sees null.
        if (glView != null) {
            glView.touchHandler = null;
            glView.endFunction = null;
            glView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (paused) {
            return true;
        }
        int     dmode = glView.viewMode;
        boolean handled = false;
        if ((dmode == 0 || 1 == dmode) && !viewManager.getViewMenu().isMainMenuVisible()) {
            MGLayerView layerView = viewManager.layerView;
            handled = layerView.layerEnabled && layerView.dispatchLayerEvent(2, e);
        }
        if (handled) {
            return true;
        }
        if (isLandscapeScroll()) {
            return true;
        }
        glView.glHandler.setTapTarget((int)e.getX(), (int)e.getY(), 2);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (paused) {
            return true;
        }

        // Only a fresh press is remembered; auto-repeats keep the earlier code, so the final
        // key-up still matches.
        if (event != null && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            lastKeyCode = keyCode;
        }
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return super.onKeyDown(keyCode, event);
        }

        boolean handled;
        if (viewManager.hasSlideControlView() && viewManager.getSlideControlView().isShown()) {
            handled = viewManager.slideControlView.handleKey(keyCode);
        } else if (!viewManager.getViewMenu().isMainMenuVisible()) {
            if (viewManager.hasFirstWebView() && viewManager.getFirstWebView().isVisible()) {
                // A visible web view takes every key while the menu is hidden, whatever its own
                // return value.
                viewManager.firstWebView.webView.onKeyDown(keyCode, event);
                handled = true;
            } else if (!viewManager.hasSecondWebView() || !viewManager.getSecondWebView().isVisible()) {
                handled = false;
            } else {
                viewManager.secondWebView.webView.onKeyDown(keyCode, event);
                handled = true;
            }
        } else {
            // ViewMenu表示中は方向キーと決定キーのみViewMenuで処理する
            ViewMenu viewMenu = viewManager.viewMenu;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    handled = viewMenu.rootView.onKeyDown(keyCode, event);
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        if (handled) {
            return true;
        }

        else if (purchaseContentsManager != null && purchaseContentsManager.hasCurrentContents() && glView.onKeyDown(keyCode, event)) {
            return true;
        }

        else if (KeyEvent.KEYCODE_BACK == keyCode) {

            // ViewMenuが出ているならViewMenuを非表示にするだけ
            if (!lookInside && viewManager.getViewMenu().isPopupOptionMenuShown()) {
                viewManager.getViewMenu().hidePopupOptionMenu();
                viewManager.getViewMenu().hideMenu();
                return true;
            }

            // Non-pay-per-view and rental content logs the close and takes the default Back
            // handling with no warning. For pay-per-view content, an unknown item waits while a
            // sync may still bring it; otherwise it closes directly. An item with no volume or a
            // free item also closes directly, and anything else asks for confirmation.
            if (!ppvContent || ppvRentalContent) {
                // 警告を出さずに閉じる
                sendCloseAnalytics();
                super.onKeyDown(keyCode, event);
                return true;
            }

            // 以下有料コンテンツの処理
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
            if (item == null) {
                if (purchaseContentsManager.isSyncInProgress()) {
                    return true;
                }
                sendCloseAnalytics();
                finish();
                return true;
            }
            if (item.getVolume() == null) {
                sendCloseAnalytics();
                finish();
                return true;
            }
            if (item.isFree()) {
                sendCloseAnalytics();
                finish();
                return true;
            }
            // Only the OK button logs and finishes; cancel keeps the viewer open.
            MGDialogManager.showTwinBtnAlertDialog(this,
                    getString(R.string.finish_viewer_warning_dlg_msg),
                    getString(R.string.finish_viewer_warning_dlg_finish),
                    getString(R.string.dialog_cancel),
                    new MGDialogManager.TwinBtnAlertDlgListener() {
                        @Override
                        public void onResult(boolean pressedOkButton) {
                            if (pressedOkButton) {
                                sendCloseAnalytics();
                                finish();
                            }
                        }
                    }
            );
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (paused) {
            return true;
        }

        boolean valid = (-1 != lastKeyCode) && (keyCode == lastKeyCode) && (KeyEvent.ACTION_UP == event.getAction());

        if (valid) {
            lastKeyCode = -1;
        }
        else {
            // 対応するkeyDownのないkeyUpは無視する
            return true;
        }

        // Menu key outside preview: an open popup is closed and the menu set to auto-hide.
        // Otherwise the top and bottom bars are flipped in if hidden, or their pending auto-hide
        // is cancelled if shown, and the option popup is flipped in.
        if (KeyEvent.KEYCODE_MENU == keyCode && !lookInside) {
            if (viewManager.getViewMenu().isPopupOptionMenuShown()) {
                viewManager.getViewMenu().hidePopupOptionMenu();
                viewManager.getViewMenu().showMenuAutoHide();
            } else {
                ViewMenu viewMenu = viewManager.getViewMenu();
                if (!viewMenu.isMainMenuVisible()) {
                    viewMenu.topAnimator.showNext();
                    viewMenu.bottomAnimator.showNext();
                } else {
                    viewMenu.handler.removeCallbacks(viewMenu.hideRunnable);
                }
                if (!viewMenu.isPopupOptionMenuShown()) {
                    viewMenu.optionMenuAnimator.showNext();
                }
            }
            return true;
        }

        boolean handled;
        // Same routing order as onKeyDown, but the slide control answers through shouldPassKey and
        // the web views through their own handleKey.
        if (viewManager.hasSlideControlView() && viewManager.getSlideControlView().isShown()) {
            handled = viewManager.slideControlView.shouldPassKey(keyCode);
        } else if (!viewManager.getViewMenu().isMainMenuVisible()) {
            if (viewManager.hasFirstWebView() && viewManager.getFirstWebView().isVisible()) {
                viewManager.firstWebView.handleKey(keyCode, event);
                handled = true;
            } else if (!viewManager.hasSecondWebView() || !viewManager.getSecondWebView().isVisible()) {
                handled = false;
            } else {
                viewManager.secondWebView.handleKey(keyCode, event);
                handled = true;
            }
        } else {
            ViewMenu viewMenu = viewManager.viewMenu;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    handled = viewMenu.rootView.onKeyUp(keyCode, event);
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        if (handled) {
            return true;
        }

        else if (purchaseContentsManager != null && purchaseContentsManager.hasCurrentContents() && glView.onKeyUp(keyCode, event)) {
            return true;
        }

        else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back reaching this point goes to the default up handling; onKeyDown has already
            // decided whether the viewer closes.
            super.onKeyUp(keyCode, event);
            return true;
        }

        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {
        if (paused) {
            return;
        }

        int dmode = glView.viewMode;
        if (dmode == 0) {
            if (!viewManager.getViewMenu().isMainMenuVisible()) {
                MGLayerView layerView = viewManager.layerView;
                if (layerView.layerEnabled) {
                    layerView.dispatchLayerEvent(3, e);
                }
            }
        } else if (1 == dmode) {
            MGLayerView layerView = viewManager.layerView;
            if (layerView.layerEnabled) {
                layerView.dispatchLayerEvent(3, e);
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item goes to the option menu, and the item always counts as handled.
        viewManager.optionMenu.onItemSelected(item);
        return true;
    }
    @Override
    public void onPause() {
        // Set first so input and broadcast handlers treat the activity as paused during the rest
        // of teardown.
        paused = true;
        // onResume or initContent registers these again, but only while streaming.
        downloadServiceManager.deleteObserver(downloadObserver);
        purchaseContentsManager.deleteObserver(contentsStatusObserver);
        super.onPause();

        // Detaches the page switcher and menu-list streaming observers that onResume registers.
        // listObserverRegistered, guarded by the menu's lock, keeps each register matched by one
        // unregister.
        ViewMenu vm = viewManager.viewMenu;
        if (vm != null) {
            PageSwitcherDialog psd = vm.pageSwitcherDialog;
            if (psd != null && psd.observer != null) {
                psd.activity.streamingObserver.unregisterObserver(psd.observer);
                psd.observer = null;
            }
            synchronized (vm) {
                if (vm.listObserver != null && vm.listObserverRegistered) {
                    vm.viewerActivity.streamingObserver.unregisterObserver(vm.listObserver);
                    vm.listObserverRegistered = false;
                }
                if (vm.downloadObserver != null) {
                    vm.viewerActivity.downloadServiceManager.deleteObserver(vm.downloadObserver);
                }
            }
        }
        soundManager.stopAll();
        networkConnection.pauseSync();
        syncManager.paused = true;
        glView.onPause();
        // Queued GL messages 1 to 4 and 6 to 8 are cancelled; other codes stay queued.
        glView.glHandler.cancelMessage(1);
        glView.glHandler.cancelMessage(2);
        glView.glHandler.cancelMessage(3);
        glView.glHandler.cancelMessage(4);
        glView.glHandler.cancelMessage(6);
        glView.glHandler.cancelMessage(7);
        glView.glHandler.cancelMessage(8);
        // Cleared so a key-up arriving after the resume, without its own down, is ignored.
        lastKeyCode = -1;

        // The live native page is read only after content has loaded, and it is copied into
        // glView.nativePage so a reload starts there; otherwise the stored page is used. The
        // finish record marks the tail page only outside preview mode.
        if (purchaseContentsManager.hasCurrentContents()) {
            boolean isTailPage = false;
            int currentPageNum = 0;
            if(glView.contentLoaded.get()) {
                currentPageNum = MGNativeManager.nativeGetCurrentPage();
                glView.nativePage = currentPageNum;
            } else {
                currentPageNum = glView.nativePage;
            }

            if (!lookInside && pageManager.isLogicalTailPage(currentPageNum, glView.nativeGetDisplayMode())) {
                isTailPage = true;
            }
            databaseManager.saveFinishReading(contentId, isTailPage);
        }

        // 最後にStream Muteを解除する
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);

        if (tapAreaIndicator != null) {
            tapAreaIndicator.dismiss();
            tapAreaIndicator = null;
        }
        // The kind comes from the id stored in Config: ids starting with SHSA that also contain
        // PAY or FREE are episodes, and all others are volumes.
        String currentContentId = (String)Config.getInstance().getWithDefault("CurrentContentId", null);
        SeriesScreenActivity.ContentKind contentsKind;
        // contentIdからVolumeかEpisodeかを決定する
        {
            boolean validType = currentContentId.startsWith("SHSA") && (currentContentId.contains("PAY")||currentContentId.contains("FREE"));
            contentsKind = (validType)? SeriesScreenActivity.ContentKind.EPISODE: SeriesScreenActivity.ContentKind.VOLUME;
        }
        //最後に開いたコンテンツ情報をDBに保存
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(currentContentId);
        // The last-read record needs both the online item and the work id from preferences; if
        // either is missing it only logs. The first listed author is stored, or an empty string
        // when there is none.
        if (item == null) {
            Log.e("PUBLIS", "MGViewerActivity::saveLastReadContentsInfoToDB() item is null.");
        } else {
            String workId = databaseManager.getPreferences().getString("APPDATA_KEY_WORK_ID_OF_VIEWING_CONTENT", null);
            if (workId == null) {
                Log.e("PUBLIS", "MGViewerActivity::saveLastReadContentsInfoToDB() workId is null.");
            } else{
                String authorName = "";
                if (item.getAuthors().length > 0) {
                    authorName = item.getAuthors()[0];
                }
                LastReadContentInfo lastReadInfo = new LastReadContentInfo(workId, contentsKind.value, currentContentId, false, authorName);
                databaseManager.saveLastReadContentWithTransaction(lastReadInfo);
            }
        }

        // When finishing, GL is released by finishMGVIfNeed and the last-viewed id is cleared. For
        // pay-per-view content, a stored cancel marker is cleared when it names this content; for
        // a purchase, the current rights are also deleted with an empty callback. The local copy
        // is then deleted.
        if(isFinishing()){
            ActivitySettingUtils.unregisterActivity(this);
            releaseGlOnPause = true;
            ViewerUtil.clearLastViewedContentId(databaseManager);
            if (ppvContent) {
                if (ppvRentalContent) {
                    String rentalContentId = ViewerUtil.getCancelledRentalPpvContentId(databaseManager);
                    if (rentalContentId != null && rentalContentId.equals(contentId)) {
                        ViewerUtil.clearCancelledRentalPpv(databaseManager);
                    }
                } else {
                    String ppvContentId = ViewerUtil.getCanceledPpvContentId(databaseManager);
                    if (ppvContentId != null && ppvContentId.equals(contentId)) {
                        ViewerUtil.clearCanceledPpv(databaseManager);
                        if (ppvManager.getCurrentPpvRights() != null) {
                            int rightsId = ppvManager.getCurrentPpvRights().getRightId();
                            ppvManager.deletePpvRights(rightsId, new PpvManager.DeletePpvRightsListener() {
                                @Override
                                public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
                                }
                            });
                        }
                    }
                }
                MGOnlineContentsListItem ppvItem = MGContentsManager.getOnlineItem(contentId);
                if (ppvItem != null) {
                    ppvItem.isFree();
                }
                purchaseContentsManager.deleteContents(contentId,
                        new DeleteContentsAfterDeletionListener(purchaseContentsManager, contentId));
            }
        } else {
            // GLのコンテンツ読み込みが済んでいる場合は解放しない
            boolean loaded;
            // contentLoaded is read under the surface view's shared static read lock. If content
            // is not loaded, releaseGlOnPause keeps the true value set by initMGVIfNeed, and GL is
            // destroyed.
            MgvGLSurfaceView.readLock.lock();
            try {
                loaded = glView.contentLoaded.get();
            } finally {
                MgvGLSurfaceView.readLock.unlock();
            }
            if (loaded) {
                releaseGlOnPause = false;
            }
        }

        // Must run last, after every path above has settled releaseGlOnPause.
        finishMGVIfNeed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean s = super.onPrepareOptionsMenu(menu);
        if (!lookInside) {
            ViewerOptionMenu optionMenu = viewManager.optionMenu;
            MenuItem rotateItem = menu.findItem(R.id.reader_rot_ctrl);
            if (rotateItem != null) {
                rotateItem.setVisible(ScreenUtils.canRotate(optionMenu.activity));
            }
            boolean landscape = ScreenUtils.isLandscape(optionMenu.activity);
            optionMenu.popupOptionMenu.populate(menu, landscape);
            s = true;
        }
        return s;
    }

    @Override
    public void onResume() {
        // Cleared before any other work so input is accepted again.
        paused = false;

        super.onResume();

        // Rebuilds GL released by the previous onPause and arms releaseGlOnPause for the next
        // pause; it runs even when the activity is finishing.
        initMGVIfNeed();

        if(isFinishing()) {
            Log.e("PUBLIS", "MGViewerActivity::onResume() activity is finishing");
            return;
        }
        // After an image share, GL message 53 is queued once, with any pending copy cancelled
        // first. Share modes 7, 8 and 9 are logged with their label plus the content id and title,
        // and the flag is cleared so this runs once per share.
        if (ShareUtils.imageShare) {
            MgvGLSurfaceView.GLHandler glHandler = glView.glHandler;
            glHandler.cancelMessage(53);
            glHandler.enqueue(53, 0L);
            String snsKey = null;
            switch (ShareUtils.shareMode) {
                case 7:
                    snsKey = "share_on_twitter";
                    break;
                case 8:
                    snsKey = "share_on_facebook";
                    break;
                case 9:
                    snsKey = "share_on_line";
                    break;
            }
            if (snsKey != null) {
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                if(item != null) {
                    AnalyticsConfig.action.trackEventDetailed("viewer", "read_more_by_share", snsKey, item.getContentsId(), item.getTitle(), null, null);
                }
            }
            ShareUtils.imageShare = false;
        }
        // Settings may have changed while the viewer was in the background, so they are applied
        // again on each resume.
        applyPreferences();

        // Each resume gives the sound manager a new single-thread executor.
        soundManager.executor = Executors.newSingleThreadExecutor(soundManager.newThreadFactory());

        // If content is not loaded yet, the first time initContent loads it and any failure closes
        // the viewer. On later resumes the content is made current again, sync is resumed and
        // streaming recomputed, and the download and status observers are added only while
        // streaming.
        if (!glView.contentLoaded.get()) {
            if (glView.firstLoad) {
                if (!initContent()) {
                    // 該当するコンテンツを表示できない場合は閲覧画面を閉じる
                    finish();
                    return;
                }
            }
            else {
                purchaseContentsManager.setCurrentContents(contentId);
                networkConnection.resumeSync();
                syncManager.resume();

                updateStreaming();
                if (this.streaming) {
                    downloadServiceManager.addObserver(downloadObserver);
                    purchaseContentsManager.addObserver(contentsStatusObserver);
                }
            }
        }
        glView.onResume();

        glView.glHandler.postWithArg(9, 0);

        // Registers again the observers that onPause removed: the page switcher gets a new
        // observer and the menu list its stored one, both only while streaming. The progress bar
        // is hidden when not streaming.
        ViewMenu viewMenu = viewManager.viewMenu;
        if (viewMenu != null) {
            PageSwitcherDialog psd = viewMenu.pageSwitcherDialog;
            if (psd != null) {
                if (psd.activity.streaming) {
                    psd.observer = psd.newStreamingObserver();
                    psd.activity.streamingObserver.registerObserver(psd.observer);
                }
            }

            if (!viewMenu.viewerActivity.streaming) {
                viewMenu.progressBar.setVisibility(View.GONE);
            }
            if (viewMenu.viewerActivity.streaming) {
                synchronized (viewMenu) {
                    if (viewMenu.listObserver != null && !viewMenu.listObserverRegistered) {
                        viewMenu.viewerActivity.streamingObserver.registerObserver(viewMenu.listObserver);
                        viewMenu.listObserverRegistered = true;
                    }
                    if (viewMenu.downloadObserver != null) {
                        viewMenu.viewerActivity.downloadServiceManager.addObserver(viewMenu.downloadObserver);
                    }
                }
            }
        }
        resumed = true;
        ViewerUtil.updateSoundMute(this);
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {
    }
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (paused) {
            return true;
        }

        int     dmode   = glView.viewMode;
        boolean handled = false;
        if ((dmode == 0 || 1 == dmode) && !viewManager.getViewMenu().isMainMenuVisible()) {
            MGLayerView layerView = viewManager.layerView;
            handled = layerView.layerEnabled && layerView.dispatchLayerEvent(1, e);
        }
        if (handled) {
            return true;
        }
        if (dmode == 0 || 1 == dmode) {
            // タップ位置によるページ送り
            switch (ViewerUtil.getTapPageMoveDirection(this, e.getX(), e.getY(), false)) {
                case LEFT:
                    if (1 == dmode)  {
                        this.glView.glHandler.requestApplyMode(0);
                    }
                    this.glView.glHandler.postWithArg(26, 0);
                    return true;
                case RIGHT:
                    if (1 == dmode)  {
                        this.glView.glHandler.requestApplyMode(0);
                    }
                    this.glView.glHandler.postWithArg(27, 0);
                    return true;
                default: break;
            }
        }

        if (2 != dmode && 10 != dmode) {
            if (dmode == 0) {
                if (viewManager.getViewMenu().isMainMenuVisible()) {
                    viewManager.hideViewMenu();
                } else {
                    viewManager.showViewMenu();
                }
            }
            else if (1 == dmode) {
                if (viewManager.getViewMenu().isMainMenuVisible()) {
                    viewManager.hideViewMenu();
                } else {
                    viewManager.showViewMenu();
                }
            }
            else if (7 == dmode) {
                if (viewManager.getSlideControlView().isShown()) {
                    viewManager.hideSlideControl(true);
                } else {
                    viewManager.showSlideControl(true);
                }
            }
        }
        else {
            glView.glHandler.setTapTarget((int)e.getX(), (int)e.getY(), 1);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        networkConnection.unblock();
        purchaseContentsManager.initHandlerThreads();

        UriAction.addExtendInterface(this.extendUriAction);
    }
    @Override
    public void onStop(){
        // テキストサイズの状態を保存する
        if (viewManager.hasFirstWebView()) {
            if (viewManager.getFirstWebView().textSize == WebSettings.TextSize.LARGEST) {
                databaseManager.savePreferenceString("TEXT_FONTSIZE", "L");
            } else {
                databaseManager.savePreferenceString("TEXT_FONTSIZE", "N");
            }
        }
        // Only the listed view-manager messages are cancelled; other codes, such as 22 from
        // onConfigurationChanged, can still arrive.
        MGViewManager.VMHandler handler = viewManager.handler;
        handler.cancelPendingMessage(1);
        handler.cancelPendingMessage(2);
        handler.cancelPendingMessage(4);
        handler.cancelPendingMessage(5);
        handler.cancelPendingMessage(6);
        handler.cancelPendingMessage(7);
        handler.cancelPendingMessage(8);
        handler.cancelPendingMessage(9);
        handler.cancelPendingMessage(19);
        handler.cancelPendingMessage(18);
        handler.cancelPendingMessage(21);
        handler.cancelPendingMessage(20);
        super.onStop();

        UriAction.extendInterfaces.remove(this.extendUriAction);
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (paused) {
            return true;
        }
        int action = e.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            if (tapAreaIndicator != null) {
                tapAreaIndicator.handler.removeCallbacks(tapAreaIndicator.hideRunnable);
                tapAreaIndicator.fadeOut();
                showPpvDialogIfNeeded();
            }
        }

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            viewManager.getViewMenu().hidePopupOptionMenu();
        }

        if (touchBlocked) {
            return true;
        }
        if (e.getPointerCount() >= 2 && isLandscapeScroll()) {
            return true;
        }
        if (gestureDetector.onTouchEvent(e)) {
            return true;
        }
        return glView.touchHandler.onTouchEvent(e);
    }

    /**
     * Copies the stored settings into preference, pushes the whole object to native code, then
     * applies window brightness; it runs in onCreate, in onResume and after request 3 returns.
     */
    public final void applyPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        preference.mShowYubiIcon      = pref.getBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_YUBI), true);
        preference.mShowAmiAmi        = pref.getBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_AMI),  true);
        preference.mShowPageNum       = pref.getBoolean(getString(R.string.MGV_ID_PREFERENCE_IS_SHOW_PAGE), true);

        preference.mScreenRotateLock = pref.getBoolean(getString(R.string.MGV_ID_PREFERENCE_SCREEN_ROTATE_LOCK), false);

        // Landscape scrolling follows the double-spread setting: it is used when double-spread is
        // off.
        preference.mUseLandscapeScroll = isDoubleSpreadOff();

        MGNativeManager.nativeSetPreference(preference);

        Config config = Config.getInstance();
        // A follow-system value other than 1 applies the stored comic brightness as a percentage:
        // 50 (the default) gives 0.5 and 0 gives 0.01, as explained below.
        int brightness = config.getInteger(getString(R.string.setting_key_follow_system_brightness), Integer.valueOf(1)).intValue();
        if (brightness != 1) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.screenBrightness = config.getInteger(getString(R.string.setting_key_comic_brightness), Integer.valueOf(50)).intValue() / 100.0f;
            if (attr.screenBrightness <= 0.0f) {
                // 0以下の場合は一番暗い状態の0.01を設定する
                attr.screenBrightness = 0.01f;
            }
            getWindow().setAttributes(attr);
        }
    }
    /**
     * Content orientation 1 forces landscape and 2 forces portrait. Otherwise, with rotation lock
     * on and nothing saved, the current landscape or portrait orientation is saved and requested,
     * and a saved value is reused later. With lock off, savedOrientation returns to -1 and no
     * orientation is requested.
     */
    public void applyOrientation() {
        ContentsInfo linfo = purchaseContentsManager.getCurrentContentsInfo();
        int              orientation = linfo.screenOrientation;
        if (1 == orientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (2 == orientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            int rotation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            if (preference.mScreenRotateLock) {
                rotation = savedOrientation;
                // ロックされているとき
                if (-1 == rotation) {
                    // ロックされた向きが未保存の場合は現在の表示状態から決める
                    int current = getResources().getConfiguration().orientation;
                    if (Configuration.ORIENTATION_LANDSCAPE == current) {
                        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    else if (Configuration.ORIENTATION_PORTRAIT == current) {
                        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    else {
                        rotation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    }
                }
            }
            else {
                savedOrientation = -1;
            }
            if (-1 != savedOrientation) {
                setRequestedOrientation(rotation);
            }
        }
    }
    /**
     * Destroys GL only when releaseGlOnPause is still set, marking glSuspended and clearing the
     * flag; otherwise glSuspended is simply cleared.
     */
    void finishMGVIfNeed() {
        if (glView == null) {
            Log.e("PUBLIS", "MGViewerActivity::finshMGVIfNeed() mGLView is null");
        }
        else if (!releaseGlOnPause) {
            glSuspended = false;
        }
        else {
            glView.destroyGl();
            glSuspended = true;
            releaseGlOnPause = false;
        }
    }
    /**
     * Counterpart of finishMGVIfNeed, called from onResume: it arms the release flag and rebuilds
     * GL if the previous pause destroyed it.
     */
    private void initMGVIfNeed() {
        if (glView == null){
            Log.e("PUBLIS", "MGViewerActivity::initMGVIfNeed() mGLView is null");
            releaseGlOnPause = false;
        }
        else {
            releaseGlOnPause = true;

            if (glSuspended){
                // Pause時に解放したものを復元する
                glView.initGl();
                glSuspended = false;
            }
        }
    }

	/* Returns whether the content was successfully set to be current. */
	public boolean initContent() {
        // Each step must succeed in order or false is returned, and onResume then finishes the
        // viewer: make the content current with format 1, build the content checker whose delete
        // callback finishes, reset recentFiles, pick the start page, set binding and preview info,
        // then hand the content to GL and attach the streaming observers.
        if (isFinishing()) {
            return false;
        }

		if (!purchaseContentsManager.setCurrentContents(contentId)) {
            return false;
        }
        updateStreaming();
		ContentsInfo currentContentsInfo = purchaseContentsManager.getCurrentContentsInfo();
		if (currentContentsInfo.contentFormat != 1) {
			return false;
		}
		contentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this, fileManager, purchaseContentsManager, contentId);
		contentCheckUtil.listener = new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
			@Override
			public void onDeleteFinished() {
				finish();
			}
		};

        // Shares the activity lock with addRecentFile; each loaded content starts with a fresh
        // list.
        synchronized (this) {
            if (recentFiles != null) {
                recentFiles.clear();
                recentFiles = null;
            }
            recentFiles = new ArrayList<String>();
        }

        // A start position from the intent is converted once through convertPageNumber into the
        // native start page and then consumed.
        if (startPosition != -1) {
            int pageIndex = purchaseContentsManager.convertPageNumber(startPosition);
            glView.nativePage = pageIndex;
            startPosition = -1;
        }
        else if (!resumed && ViewerUtil.isFreeShsaContent(contentId)) {
            int pageIndex = purchaseContentsManager.convertPageNumber(startPosition);
            glView.nativePage = pageIndex;
        }

        // 綴じ情報を設定する
        ContentsInfo bindingContentsInfo = purchaseContentsManager.getCurrentContentsInfo();
        boolean bindingSet;
        if (bindingContentsInfo == null) {
            Log.e("PUBLIS", "MGPageManager#setBindingInfo ContentsInfo is null ");
            bindingSet = false;
        } else {
            // Binding info is built from the content's cover type and binding type; a null result
            // fails the load.
            pageManager.bindingInfo = pageManager.createBindingInfo(bindingContentsInfo.coverType, bindingContentsInfo.bindingType);
            pageManager.currentContents = bindingContentsInfo;
            if (pageManager.bindingInfo != null) {
                bindingSet = true;
            } else {
                Log.e("PUBLIS", "MGPageManager#setBindingInfo BindingInfo is null ");
                bindingSet = false;
            }
        }
        if (!bindingSet) {
            return false;
        }

        // 試し読みの情報を設定する
        ContentsInfo lookInsideContentsInfo = purchaseContentsManager.getCurrentContentsInfo();
        MGContentsManager.LookInsideType lookInsideType;
        if (lookInsideContentsInfo == null) {
            lookInsideType = MGContentsManager.LookInsideType.ERROR;
        } else {
            // Preview bounds are refreshed with the content keys; -2 at either end means no
            // preview permission. For example, pages 3 to 10 give PERMISSION_TYPE, and a start of
            // -2 gives NO_PERMISSION_TYPE.
            MGContentsManager.updateLookInsideInfo(lookInsideContentsInfo, purchaseContentsManager.primaryKey,
                    purchaseContentsManager.secondaryKey, purchaseContentsManager.fileManager);
            if (lookInsideContentsInfo.lookInsideStartPage != -2 && lookInsideContentsInfo.lookInsideEndPage != -2) {
                lookInsideType = MGContentsManager.LookInsideType.PERMISSION_TYPE;
            } else {
                lookInsideType = MGContentsManager.LookInsideType.NO_PERMISSION_TYPE;
            }
        }
        if (lookInsideType == MGContentsManager.LookInsideType.ERROR) {
            Log.e("PUBLIS", "MGPageManager#setLookInsideInfo lookInsideType is error ");
            return false;
        }
        pageManager.lookInsideEnabled = lookInside;
        pageManager.lookInsideType = lookInsideType;

        // In preview mode the preview page count must be positive. The cover type is replaced only
        // when both head and tail pages are known (>= 0), but a missing ContentsInfo or unknown
        // page still counts as success.
        if (pageManager.isLookInside()) {
            int totalPermisNum = pageManager.activity.purchaseContentsManager.getLookInsidePageCount();
            boolean replaced;
            if (totalPermisNum <= 0) {
                Log.e("PUBLIS", "MGPageManager#replaceLookInsideTotalPageAndCoverType totalPermisNum smaller than 0");
                replaced = false;
            } else {
                pageManager.setLookInsideDummyCoverType(totalPermisNum);
                if (pageManager.setLookInsideDummyCoverType(totalPermisNum)) {
                    ContentsInfo replaceContentsInfo = pageManager.activity.purchaseContentsManager.getCurrentContentsInfo();
                    if (replaceContentsInfo == null) {
                        Log.e("PUBLIS", "MGPageManager#setLookInsideReplaceTotalPageNum ContentsInfo is null");
                    } else if (pageManager.lookInsideHeadPage >= 0 && pageManager.lookInsideTailPage >= 0) {
                        pageManager.bindingCoverType = pageManager.bindingInfo.getLookInsidePage(replaceContentsInfo.pageCount,
                                totalPermisNum, pageManager.lookInsideHeadPage, pageManager.lookInsideTailPage);
                    } else {
                        Log.e("PUBLIS", "MGPageManager#setLookInsideReplaceTotalPageNum cannot specified page");
                    }
                    replaced = true;
                } else {
                    replaced = false;
                }
            }
            if (!replaced) {
                return false;
            }
        }

        // GL loads the content last; the streaming observers attach only after that succeeds.
        if (!glView.setContents()) {
            return false;
        }
        if (streaming) {
            downloadServiceManager.addObserver(downloadObserver);
            purchaseContentsManager.addObserver(contentsStatusObserver);
        }
        return true;
	}

    public final void updateStreaming() {
        // An unknown item counts as not streaming.
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        this.streaming = item != null && !item.isPurchasedAndDownloaded() && !item.isLookinsideDownloaded();
    }

    /**
     * Applies only to pay-per-view content, at or after the logical tail page; a call on an
     * earlier page ends the chance for this activity. A known item gets the dialog now. An unknown
     * item during a sync registers a one-shot observer that builds the dialog from the network
     * list. With neither an item nor a sync, the flag stays set and a later touch can try again.
     */
    public void showPpvDialogIfNeeded() {
        if (isFinishing()) {
            return;
        }
        if (!ppvContent) {
            return;
        }
        if (!ppvDialogPending) {
            return;
        }
        if (glView.nativePage < pageManager.getLogicalTailPage()) {
            ppvDialogPending = false;
            return;
        }
        final String currentContentId = (String) Config.getInstance().getWithDefault("CurrentContentId", null);
        if (currentContentId == null) {
            return;
        }
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(currentContentId);
        if (item != null) {
            // The cancel listener clears alertDialog, so UriActionResultListener only cancels a
            // dialog that is still held.
            alertDialog = ViewerUtil.createFrontViewerAdDialog(this, item, webViewClient, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    MGViewerActivity.this.alertDialog = null;
                }
            });
        } else {
            if (!purchaseContentsManager.isSyncInProgress()) {
                return;
            }
            // An observer already waiting for the list means the dialog is already scheduled.
            if (ppvObserver != null) {
                return;
            }
            // 一覧の取得完了後にダイアログを表示する
            ppvObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
                    if (notificationInfo.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    if (notificationInfo.contentsListReceivedInfo.fromNetwork) {
                        purchaseContentsManager.deleteObserver(this);
                        if (isFinishing()) {
                            return;
                        }
                        MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(currentContentId);
                        if (onlineItem == null) {
                            return;
                        }
                        alertDialog = ViewerUtil.createFrontViewerAdDialog(MGViewerActivity.this, onlineItem, webViewClient,
                                new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                MGViewerActivity.this.alertDialog = null;
                            }
                        });
                    }
                }
            };
            purchaseContentsManager.addObserver(ppvObserver);
        }
        ppvDialogPending = false;
    }

    /**
     * Logs the close with the page in view: the native page is converted to a real page, using
     * display mode 0 during landscape scrolling. A page above the count skips logging, and a page
     * below 1 is sent without a label, so real page 12 is sent as "12".
     */
    public void sendCloseAnalytics() {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item == null) {
            return;
        }
        int currentPage = MGNativeManager.nativeGetCurrentPage();
        int nativeDisplayMode = glView.nativeGetDisplayMode();
        int displayMode = isLandscapeScroll() ? 0 : nativeDisplayMode;
        int logicalPage = pageManager.getConvertRealPage(currentPage, displayMode);
        if (logicalPage > purchaseContentsManager.getCurrentContentsInfo().pageCount) {
            return;
        }
        String pageLabel = logicalPage >= 1 ? String.valueOf(logicalPage) : null;
        AnalyticsConfig.action.trackEventDetailed("viewer", "viewer_action", "close", contentId, item.getTitle(), pageLabel, null);
    }

	/**
	 * Uploads stamp bitmaps to native slots 0 to numStamps-1 and one hatch bitmap to slot 0. It
	 * then builds a new layer view, replaces the sound manager after detaching the old one, and
	 * re-enables touch.
	 */
	public void loadGuideResources() {
		if (isFinishing()) {
			return;
		}

		/* Load stamp resources. */
		int numStamps = 13;
		MGNativeManager.nativeInitGLStamp(numStamps);
		setGuideStamp(0, R.drawable.guide_icn_text);
		setGuideStamp(1, R.drawable.guide_icn_move_page);
		setGuideStamp(2, R.drawable.guide_icn_inline_video);
		setGuideStamp(3, R.drawable.guide_icn_video);
		setGuideStamp(4, R.drawable.guide_icn_sound);
		setGuideStamp(5, R.drawable.guide_icn_bgm);
		setGuideStamp(6, R.drawable.guide_icn_slide_show);
		setGuideStamp(7, R.drawable.guide_icn_webto);
		setGuideStamp(8, R.drawable.guide_icn_mapto);
		setGuideStamp(9, R.drawable.guide_icn_telto);
		setGuideStamp(10, R.drawable.guide_icn_tweet);
		setGuideStamp(11, R.drawable.guide_icn_contentto);
		setGuideStamp(12, R.drawable.guide_icn_storeto);

		/* Load hatch resource. */
		MGNativeManager.nativeInitGLHatch(1);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled     = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// inScaled false keeps the bitmap at its own pixel size instead of screen density;
		// ARGB_8888 makes getPixels return one 32-bit ARGB int per pixel, row by row, with pitch
		// holding the height.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_bg, options);
		final int width = bitmap.getWidth();
		final int pitch = bitmap.getHeight();
		int[] buffer    = new int[width * pitch];
		bitmap.getPixels(buffer, 0, width, 0, 0, width, pitch);

		MGNativeManager.nativeSetGLHatch(buffer, width, pitch, 0);
		// The pixels already sit in the int array, so the bitmap is recycled right away.
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
        }

        viewManager.layerView = new MGLayerView(viewManager.activity, viewManager.purchaseManager);
        if (soundManager != null) {
            soundManager.viewerActivity = null;
            soundManager = null;
        }
		soundManager = new MGSoundManager(this);
        touchBlocked = false;
    }

	public final boolean isDoubleSpreadOff() {
		final PublisPreferenceManager preferenceManager = PublisPreferenceManager.getInstance();
		// A double-spread value of 0 means off, and any other value counts as on.
		int mode = ((Integer)preferenceManager.get(R.string.setting_key_doublespread)).intValue();
		return mode == 0;
	}

    /**
     * Acts on setting keys sent as Integer resource ids and ignores other data. A double-spread
     * change that no longer matches preference posts GL message 48. Turning sound off stops
     * everything if channel 1 or 2 is playing.
     */
    public final Observer settingObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (!(data instanceof Integer)) {
                return;
            }
            switch ((Integer)data) {
            case R.string.setting_key_doublespread:
                if (preference.mUseLandscapeScroll != isDoubleSpreadOff()) {
                    glView.glHandler.postWithArg(48, 0);
                }
                break;
            case R.string.setting_key_sound:
                if (!ViewerUtil.isSoundOn()) {
                    if (soundManager.isChannelPlaying(1) || soundManager.isChannelPlaying(2)) {
                        soundManager.stopAll();
                    }
                }
                break;
            default:
                break;
            }
        }
    };
    /**
     * The other-app change pauses GL rendering only while this activity is paused. The restart
     * action resumes rendering only while paused and after at least one full resume.
     */
    public final BroadcastReceiver settingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_ONCHANGE_OTHER_APP")) {
                if (paused) {
                    glView.onPauseGl();
                }
            }
            else if (intent.getAction().equals("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_RESTART_RENDERING")) {
                if (paused && resumed) {
                    glView.onResumeGl();
                }
            }
        }
    };
    /**
     * Only status changes for this content matter. Once it is purchased and downloaded and no
     * service download of it is running, streaming ends and the streaming listeners are flushed.
     */
    public final Observer contentsStatusObserver = new Observer() {
        /**
         * コンテンツの状態が変化した場合に呼ばれる
         */
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
            if (notificationInfo.type != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.ContentsStatusInfo statusInfo = notificationInfo.contentsStatusInfo;

            // check notification to current reading contents
            if (!statusInfo.contentsId.equals(contentId)) {
                return;
            }
            if (statusInfo.status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                if (!downloadManager.isDownloadingInService(contentId)) {
                    streaming = false;
                    streamingObserver.flushObservers();
                }
            }
        }
    };
    /**
     * Each finished file flushes the streaming listeners, and calls are ignored once the activity
     * is finishing. For this content, DOWNLOADED with fileIndex 0 ends streaming, -11 and -7 are
     * ignored, and any other value shows a download error dialog on the UI thread with that value.
     */
    public final Observer downloadObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (isFinishing()) return;
            final ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
            if (notificationInfo.type != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.DownloadingInfo downloadingInfo = notificationInfo.downloadingInfo;
            final ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType = downloadingInfo.notifyType;

            if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                onFinishFile();
            } else if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_START_FILE) {
                onStartFile();
            } else if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED){
                if (contentId.equals(downloadingInfo.contentsId)) {
                    if (downloadingInfo.fileIndex == -11
                            || downloadingInfo.fileIndex == -7) {
                        return;
                    }
                    if (downloadingInfo.fileIndex == 0) {
                        // DLが終わった場合
                        streaming = false;
                    } else {
                        // エラーの場合はエラーダイアログを表示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MGDialogManager.showDownloadErrorDialog(MGViewerActivity.this,
                                        notificationInfo.downloadingInfo.fileIndex, null);
                            }

                        });
                    }
                }
            }
        }

        private void onStartFile() {
        }

        private void onFinishFile() {
           streamingObserver.flushObservers();
        }
    };

    /**
     * Builds a bookmark for the page in view: the native page is mapped to a real page index, with
     * display mode 0 during landscape scrolling. Only pages 1 to pageCount get a bookmark, and
     * anything else returns null. extra1 keeps the displayed page, page keeps convertNativePage's
     * number, and the description is the page label, a space and the page, such as the label
     * followed by " 5".
     */
    public final BookMarkDialog.BookMarkDialogInterface bookMarkInterface = new BookMarkDialog.BookMarkDialogInterface() {
        @Override
        public BookMarkListItem getNewBookmark() {
            BookMarkListItem item = new BookMarkListItem();
            int currentPage = MGNativeManager.nativeGetCurrentPage();
            int displayMode = glView.nativeGetDisplayMode();
            if (isLandscapeScroll()) {
                displayMode = 0;
            }
            ContentsInfo info = pageManager.activity.purchaseContentsManager.getCurrentContentsInfo();
            int displayPage;
            if (info == null) {
                Log.e("PUBLIS", "MGPageManager#getConvertDisplayIncludeHeadAndTailPage ContentsInfo is null");
                displayPage = -1;
            } else {
                displayPage = pageManager.bindingInfo.getRealPageIndex(info.pageCount, currentPage, displayMode);
            }
            if (displayPage >= 1 && displayPage <= purchaseContentsManager.getCurrentContentsInfo().pageCount) {
                int pageNumber = purchaseContentsManager.convertNativePage(currentPage);
                item.contentId = purchaseContentsManager.getCurrentContentsInfo().contentId;
                item.extra1 = displayPage;
                item.page = pageNumber;
                item.description = getString(R.string.reader_page) + " " + displayPage;
                item.bookmarkDate = new Date().getTime();
                ViewerUtil.truncateBookMarkTime(item);
            } else {
                item = null;
            }
            return item;
        }

        @Override
        public boolean canClose() {
            return true;
        }
    };

    /**
     * Holds names of files changed by streaming, starting empty.
     */
    public static class StreamingDataInfo {
        public ArrayList<String> modifiedFiles;

        public StreamingDataInfo() {
            modifiedFiles = new ArrayList<String>();
        }
    }

    /**
     * DataSetObservable whose flush tolerates unregistering during notification: an observer that
     * unregisters while being notified is queued in pendingUnregisters and removed after
     * notifyChanged returns.
     */
    public class StreamingObserver extends DataSetObservable {
        // 通知中に解除要求された observer は通知後に解除する
        public volatile boolean notifying = false;
        public final ArrayList<DataSetObserver> pendingUnregisters = new ArrayList<DataSetObserver>();

        @Override
        public synchronized void registerObserver(DataSetObserver observer) {
            super.registerObserver(observer);
        }

        @Override
        public synchronized void unregisterObserver(DataSetObserver observer) {
            if (notifying) {
                pendingUnregisters.add(observer);
                return;
            }
            super.unregisterObserver(observer);
        }

        /**
         * The lock is held through the whole notify. Java monitors are reentrant, so an observer
         * unregistering from its callback on this thread gets in and sees notifying set, while
         * other threads wait until the flush ends.
         */
        public void flushObservers() {
            synchronized (this) {
                notifying = true;
                notifyChanged();
                notifying = false;
                synchronized (this) {
                    for (DataSetObserver observer : pendingUnregisters) {
                        super.unregisterObserver(observer);
                    }
                    pendingUnregisters.clear();
                }
            }
        }

        @Override
        public synchronized void unregisterAll() {
            super.unregisterAll();
        }
    }

    /**
     * Decodes a drawable at its own pixel size as ARGB_8888 and copies it into an int array with
     * row stride equal to the width. The array goes to native stamp slot id and the bitmap is then
     * recycled; a 48×48 icon gives 2304 ints.
     */
    public final void setGuideStamp(int id, int resource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled     = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource, options);
        final int width = bitmap.getWidth();
        final int pitch = bitmap.getHeight();
        int[] buffer    = new int[width * pitch];
        bitmap.getPixels(buffer, 0, width, 0, 0, width, pitch);
        MGNativeManager.nativeSetGLStamp(buffer, width, pitch, id);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Takes over every URL load in the pay-per-view dialog's web view, always returning true. The
     * URL is checked against the content in Config. URLs the app cannot act on open through an
     * external ACTION_VIEW intent, actions that keep the viewer open run at once, and actions that
     * close it run only after the confirmation dialog's OK. Results go to UriActionResultListener.
     */
    public final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            if (MGViewerActivity.this.isFinishing()) {
                // Activityが終了中の場合は何も処理しない
                return true;
            }

            final Uri uri = Uri.parse(url);

            String currentContentId = (String)Config.getInstance().getWithDefault("CurrentContentId", null);
            if (currentContentId == null) {
                Log.e("PUBLIS", "MGViewerActivity::mAdWebViewClient#shouldOverrideUrlLoading contentId is null");
                return true;
            }
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(currentContentId);
            ExtensionSchemeUtils.checkUriAction(MGViewerActivity.this, url, item, ppvContent, ppvRentalContent, new ExtensionSchemeUtils.CheckUriActionListener() {
                @Override
                public void onCheckResult(boolean canAction, final boolean finishable) {
                    if (!canAction) {
                        Intent airIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(airIntent);
                    } else if (!finishable) {
                        // コンテンツを閉じずに実行できる拡張スキーム
                        ExtensionSchemeUtils.doUriAction(MGViewerActivity.this, url, new UriActionResultListener(MGViewerActivity.this, url));
                    } else {
                        // 実行前に終了確認ダイアログを表示する
                        MGDialogManager.showTwinBtnAlertDialog(MGViewerActivity.this,
                                getString(R.string.finish_viewer_warning_dlg_msg),
                                getString(R.string.finish_viewer_warning_dlg_finish),
                                getString(R.string.dialog_cancel),
                                new MGDialogManager.TwinBtnAlertDlgListener() {
                                    @Override
                                    public void onResult(boolean pressedOkButton) {
                                        if (pressedOkButton) {
                                            ExtensionSchemeUtils.doUriAction(MGViewerActivity.this, url, new UriActionResultListener(MGViewerActivity.this, url));
                                        }
                                    }
                                }
                        );
                    }
                }
            });

            return true;
        }
    };
}
