package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.ViewerStarter;
import com.talbeza.android.sh_hanadan.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_hanadan.viewer.common.EndFunction;
import com.talbeza.android.sh_hanadan.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerConfig;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.viewer.magazine.amoad.AMoAdView;
import com.talbeza.android.sh_hanadan.widget.TapAreaIndicator;
import com.talbeza.android.util.WindowUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The constructor casts its Context to MGViewerActivity, so the view can only be built from that
 * activity; most behaviour reads and writes that activity's managers and fields directly.
 */
public class MgvGLSurfaceView extends GLSurfaceView {
    /**
     * Static, so one lock is shared by every instance in the process; the native calls are static
     * too, which is why one view's write-locked teardown also excludes any other view's renderer,
     * loaders and handler messages.
     */
    public static final ReadWriteLock rwLock;
    public static final Lock readLock;
    public static final Lock writeLock;
    /**
     * Last page handled by onDrawFrame. setContents sets -2 so the first frame takes the
     * first-display branch (menu auto-hide and tap indicator); onResume and resetPageAndRender set
     * -1 so the next frame takes the ordinary page-change branch even when the page has not moved.
     */
    public int lastPage;
    /**
     * Last page seen by GLHandler message 1 or 47; setContents resets it to -1 so the next message
     * 1 treats any non-negative current page as a change and refreshes seek bar, end dialogs and
     * ad display.
     */
    public int nativePage;
    /**
     * Purchase dialog used when showContentBuy is called with onStore true; created lazily and
     * kept for reuse until dismissBuyDialogs sets it back to null.
     */
    public ContentBuyDlg buyDialog;
    /**
     * Counterpart of buyDialog for showContentBuy calls with onStore false, such as the
     * look-inside tail page; showContentBuy refuses to open either dialog while the other is
     * showing.
     */
    public ContentBuyDlg buyDialog2;
    /**
     * Single-thread loader executor, replaced by createExecutor (onResume, onResumeGl,
     * showModeChanging) and shut down by destroyExecutor; it is read and replaced only under
     * executorLock.
     */
    public ExecutorService executor;
    /**
     * Set by initGl and cleared by destroyGl, both under the write lock; every renderer callback,
     * loader, handler message and observer callback checks it under the read lock before making
     * any native call, so none of them touch native state after destroyGl.
     */
    public final AtomicBoolean glInitialized = new AtomicBoolean(false);
    /**
     * True once setContents has opened the content, until destroyGl releases the native state.
     */
    public final AtomicBoolean contentLoaded = new AtomicBoolean(false);
    /**
     * True until the first successful setContents.
     */
    public boolean firstLoad = true;
    /**
     * Set by setContents and onSurfaceCreated. While set, loadSimplePage loads common panes
     * (sizeType 2) for as long as native reports a common pane load; the first call that finds
     * none pending clears the flag and loads nothing, so ordinary pages start on the following
     * request.
     */
    public boolean needsReload = false;
    /**
     * At most one pane load is in flight. Each load* method returns early while this is set. It is
     * cleared by finishLoading, by a loader that finds native torn down or stopping or fails to
     * read its file, by submitLoader on a shut-down executor, and by the waitForLoaders timeout.
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Checked in onSurfaceChanged: once the surface's orientation matches the activity's screen
     * orientation it is cleared and message 32 is posted, which calls activity.onPause.
     */
    public boolean resizePending = false;
    /**
     * Chosen by setContents from isNeedDisplayLargeImageResolution; it selects size type 1 instead
     * of 2 for page paths, the large instead of medium dimensions for native, and large
     * placeholder images in the common pane loader.
     */
    public boolean largeImage = false;
    //MgvRendererは別スレッドなので、レンダリング中の排他に使う
    public final ReentrantLock renderLock = new ReentrantLock();
    /**
     * Serialises executor creation, shutdown and submission so that submitLoader never hands work
     * to an executor that destroyExecutor is shutting down in parallel; waitForLoaders is called
     * outside this lock so the lock is not held while sleeping.
     */
    public final ReentrantLock executorLock = new ReentrantLock();
    /**
     * End-of-book dialog controller, built by GLHandler message 40; it is set to null when its
     * dialog is cancelled, when message 1 finds the page has left the logical tail page, and by
     * onContentSelected.
     */
    public EndFunction endFunction = null;
    /**
     * Questionnaire dialog built by message 41 from enqueteInfo; set to null on cancel or when
     * message 1 dismisses it after leaving the tail page. onResume shows it again if it exists and
     * is hidden.
     */
    public EndFunction.Enquete enquete = null;
    /**
     * Ad view created once in the constructor and given glHandler; message 54 shows it and message
     * 55 hides it.
     */
    public AMoAdView adView = null;
    /**
     * True once the ad view's layout has been added to the activity by message 54, which prevents
     * adding the same layout a second time; deactivateAdView and message 55 do nothing while it is
     * false.
     */
    public boolean adViewActive = false;
    /**
     * While true, load* methods return immediately, loaders skip their work and clear loading,
     * handleMessage discards every message and observers do not retry. It is written only under
     * the write lock, so once closeViewer's lock section ends no read-locked section is still
     * running with the old value.
     */
    public final AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * Observer for waiting simple, slide, index and index-title panes (kinds 0, 3, 4 and 5);
     * volatile because loaders read it on the executor thread while the main thread registers and
     * unregisters it.
     */
    public volatile StreamingDataSetObserver streamObserver = null;
    /**
     * Observer for waiting wide panes (kind 1), filled by loader mode 7; kept separate from
     * streamObserver so a wide wait does not overwrite a simple-view wait.
     */
    public volatile StreamingDataSetObserver streamObserver2 = null;
    /**
     * True means the next onPause should pause GL and the executor and the next onResume should
     * resume them. setUseGLPause(false) clears it before starting another activity so GL and the
     * executor survive that pause; onResume sets it back to true at its end, and
     * onPauseGl/onResumeGl use the opposite sense as a guard.
     */
    public boolean paused = true;
    /**
     * Set by onContentSelected just before it finishes the activity to open another content.
     */
    public boolean finishing = false;
    /**
     * Purchase outcomes from ContentBuyDlg: completion reopens the viewer on the bought content,
     * failure and price changes clear stopping (the price change also drops both dialogs), a
     * started purchase runs closeViewer so nothing loads meanwhile, and dismissal finishes the
     * activity.
     */
    public ContentBuyDlg.RequestInterface buyDialogCallback = new ContentBuyDlg.RequestInterface() {
        @Override
        public void onPurchaseComplete(String contentId, Bundle bundle) {
            MgvGLSurfaceView.onContentSelected(MgvGLSurfaceView.this, contentId, bundle);
        }

        @Override
        public void onPurchaseFailed() {
            resetStopping();
        }

        @Override
        public void onPurchaseStarted(String contentId) {
            closeViewer(MgvGLSurfaceView.this);
        }

        @Override
        public void onCoinPriceChanged() {
            dismissBuyDialogs(MgvGLSurfaceView.this);
        }

        @Override
        public void onDismissed() {
            activity.finish();
        }
    };
    /**
     * Callbacks from EndFunction. Starting another viewer or finishing closes any end dialog
     * first; startEnquete and startTweet clear the GL pause flags before leaving the activity so
     * returning does not need GL to be rebuilt.
     */
    public EndFunction.RequestInterface endFunctionCallback = new EndFunction.RequestInterface() {
        @Override
        public void startViewer(String contentId, Bundle bundle) {
            // Closes any end dialog before onContentSelected tears down native state and finishes
            // the activity.
            if (endFunction.isAnyDialogShowing()) {
                endFunction.dismissDialogs();
            }
            MgvGLSurfaceView.onContentSelected(MgvGLSurfaceView.this, contentId, bundle);
        }

        @Override
        public void onPurchaseError() {
            resetStopping();
        }

        @Override
        public void onContentSelected(String contentId) {
            closeViewer(MgvGLSurfaceView.this);
        }

        @Override
        public void onCoinPriceChanged() {
            dismissBuyDialogs(MgvGLSurfaceView.this);
        }

        @Override
        public boolean startEnquete(String url) {
            Intent intent = new Intent(activity, MGBrowserActivity.class);
            intent.putExtra("url", url);
            // Keeps GL and the executor alive across the pause caused by opening the browser
            // activity; releaseGlOnPause is cleared for the same reason on the activity side.
            setUseGLPause(false);
            activity.releaseGlOnPause = false;
            Bundle extra = new Bundle();
            extra.putBoolean("fullscreen", true);
            intent.putExtra("extra", extra);
            activity.startActivity(intent);
            return true;
        }

        @Override
        public void finishViewer(EndFunction.RequestInterface.FinishViewerFromType type) {
            if (endFunction.isAnyDialogShowing()) {
                endFunction.dismissDialogs();
            }
            // Only a finish coming from the close button is reported through sendCloseAnalytics;
            // other finish sources close silently.
            if (type == EndFunction.RequestInterface.FinishViewerFromType.FROM_CLOSE_BUTTON) {
                activity.sendCloseAnalytics();
            }
            activity.finish();
        }

        @Override
        public boolean startTweet(String text) {
            // Same pause handling as startEnquete so returning from the external app finds the GL
            // surface and loader thread intact; always reports that the action was handled.
            setUseGLPause(false);
            activity.releaseGlOnPause = false;
            ExternalAppUtils.startSelectExternalApp(activity, text, "twitter");
            return true;
        }
    };
    public final MGViewerActivity activity;
    /**
     * View mode copied from nativeGetViewMode on every frame. It starts at 6, and
     * GLHandler.requestRender drops unforced renders while it is 6, so only forced renders run
     * until the first frame reports a real mode; onKeyUp and onDrawFrame also branch on it.
     */
    public int viewMode;
    public MGNativeTouchHandler touchHandler;
    /**
     * Handler on the main looper; UI work and the numbered messages handled in
     * GLHandler.handleMessage all run through it, with parameters passed in its fields.
     */
    public final GLHandler glHandler;
    public final MgvRenderer renderer;

    static {
        // The native library is loaded when the class initialises, before any native method can
        // run, and the shared locks are created there so the static load methods can use them
        // without an instance.
        System.loadLibrary("mgv");
        rwLock = new ReentrantReadWriteLock();
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
    }

    /**
     * Builds the native state first (under the write lock), then installs the renderer in
     * on-demand mode; the ad view is created last with glHandler so its callbacks reach the main
     * looper handler.
     */
    public MgvGLSurfaceView(Context context) {
        super(context);
        activity = (MGViewerActivity) context;
        // The write lock is reentrant, so initGl's own write lock nests inside this one.
        writeLock.lock();
        try {
            // Mode 6 until the first frame replaces it with the native view mode; see
            // requestRender for why.
            viewMode = 6;
            touchHandler = new MGNativeMultiTouchHandler(activity);
            glHandler = new GLHandler(Looper.getMainLooper());
            initGl();
        } finally {
            writeLock.unlock();
        }
        // The renderer is installed only after glInitialized is true, so the first
        // onSurfaceCreated does not return early and does initialise native GL.
        renderer = new MgvRenderer();
        setRenderer(renderer);
        // Frames are drawn only on request: each onDrawFrame schedules the next request through
        // glHandler.requestLoadPage, using the delay nativeLoop returns.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        adView = new AMoAdView(activity, activity.viewManager.getLayerView());
        adView.setHandler(glHandler);
    }

    /**
     * Clears all native panes only when no loader is in flight; message 28 uses the false result
     * to retry every 50 ms until loading is clear.
     */
    public static boolean cleanUpIfNotLoading(MgvGLSurfaceView view) {
        if (!view.loading.get()) {
            MGNativeManager.nativeCleanUpAllPane();
            return true;
        }
        return false;
    }

    /**
     * Turns a native simple-view request into a pane load. sizeType 0 is an ordinary page and
     * sizeType 2 a common pane, chosen by needsReload. With firstLoad true only common panes load,
     * and isSyncLoad runs the loader on the calling thread and waits for native decryption instead
     * of using the executor.
     */
    public static void loadSimplePage(MgvGLSurfaceView view, int panelPosition, boolean isSyncLoad, boolean firstLoad) {
        readLock.lock();
        try {
            // One load at a time: a call that finds stopping or loading set is dropped, and native
            // repeats the request on a later frame.
            if (view.stopping.get() || view.loading.get()) {
                return;
            }
            int sizeType;
            // Common-pane phase: it continues while native says a common pane is loading; the
            // first call that finds none clears needsReload and returns without loading, so the
            // ordinary page is loaded on the next request.
            if (view.needsReload) {
                if (!MGNativeManager.nativeIsLoadingCommonPane()) {
                    view.needsReload = false;
                    return;
                }
                sizeType = 2;
            } else {
                sizeType = 0;
            }
            // The firstLoad calls from onSurfaceCreated only load common panes; an ordinary page
            // request is left for the normal frame loop.
            if (firstLoad && sizeType != 2) {
                return;
            }
            MGViewerActivity activity = view.activity;
            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(activity.memoryInfo);
            ActivityManager.MemoryInfo memoryInfo = activity.memoryInfo;
            //しきい値を上方修正して低メモリを判定する
            memoryInfo.threshold = (long) (memoryInfo.threshold * 1.2);
            // Example: a threshold of 104857600 bytes becomes 125829120; with 115343360 bytes
            // available the load is refused and native receives 112640 and 122880, both in KiB.
            // loading is not set, so the request can be made again later.
            if (memoryInfo.availMem < memoryInfo.threshold) {
                MGNativeManager.nativeNotifyLowMemory((int) (memoryInfo.availMem / 1024L),
                        (int) (memoryInfo.threshold / 1024L));
                return;
            }
            String path;
            boolean isSlideView;
            // Size type 1 is used for large-image content and 2 otherwise; in look-inside mode the
            // panel position is first mapped to the real page and the path is recomputed from that
            // page.
            if (sizeType == 0) {
                if (view.largeImage) {
                    path = activity.purchaseContentsManager.getPageFilePath(panelPosition, 1);
                } else {
                    path = activity.purchaseContentsManager.getPageFilePath(panelPosition, 2);
                }
                if (activity.pageManager.isLookInside()) {
                    int page = activity.pageManager.convertLookInsideLoadPage(panelPosition);
                    path = view.largeImage ? activity.purchaseContentsManager.getPageFilePath(page, 1)
                            : activity.purchaseContentsManager.getPageFilePath(page, 2);
                }
                isSlideView = false;
            } else {
                // Only panel 1 has a common image file. Panel 0, or panel 1 whose file is missing,
                // gets an empty path, and loader mode 2 then reads a bundled placeholder instead
                // (a loading image for index 0, a dummy image otherwise).
                if (panelPosition == 1) {
                    path = activity.purchaseContentsManager.getCommonImagePath(panelPosition);
                    if (!activity.fileManager.exists(path)) {
                        path = new String("");
                    }
                } else {
                    path = new String("");
                }
                isSlideView = true;
            }
            // When streaming, tryDownloadForMissing may queue a wait loader for an ordinary page
            // that is not available yet; in that case nothing else happens here and loading stays
            // clear.
            if ((!activity.streaming || !view.tryDownloadForMissing(panelPosition, sizeType, isSlideView, path))
                    && path != null) {
                // A non-empty path with no file on disk is reported to native with true as third
                // argument and no loader runs; an empty path or an existing file continues to a
                // real load.
                if (path.length() != 0 && !activity.fileManager.exists(path)) {
                    MGNativeManager.nativeReceiveRequestSimpleView(panelPosition, isSlideView, true);
                } else {
                    // loading is set before native is told and before the loader is created so no
                    // other load can start in between; finishLoading or a loader failure clears it
                    // again.
                    view.loading.set(true);
                    MGNativeManager.nativeReceiveRequestSimpleView(panelPosition, isSlideView, false);
                    MgvLoader loader = view.new MgvLoader(panelPosition, sizeType, path);
                    if (isSyncLoad) {
                        // Runs on the calling thread, which already holds the read lock;
                        // ReentrantReadWriteLock lets the same thread take the read lock again
                        // inside run.
                        loader.run();
                        MGNativeManager.nativeWaitPaneEncryptedFinished();
                    } else {
                        view.submitLoader(loader);
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Loads a wide pane, always from the large (size type 1) file. With streaming and a file for
     * which addRecentFile returns false, a mode 7 loader places loading placeholders and records
     * the wait; otherwise missing files fall back to the dummy large path and then to an empty
     * path.
     */
    public static void loadWidePage(MgvGLSurfaceView view, int panelPosition) {
        readLock.lock();
        try {
            if (view.stopping.get() || view.loading.get()) {
                return;
            }
            MGViewerActivity activity = view.activity;
            String path = activity.purchaseContentsManager.getPageFilePath(panelPosition, 1);
            if (activity.pageManager.isLookInside()) {
                int page = activity.pageManager.convertLookInsideLoadPage(panelPosition);
                path = activity.purchaseContentsManager.getPageFilePath(page, 1);
            }
            if (activity.streaming && !activity.addRecentFile(path)) {
                //未ダウンロードの場合はダウンロード完了を待つ
                view.loading.set(true);
                // Both branches tell native the request is taken and send view event 1 before the
                // loader starts; finishLoading sends event 2 when the load ends.
                MGNativeManager.nativeReceiveRequestWideView(panelPosition, false);
                activity.viewManager.sendEvent(1, 0);
                view.submitLoader(view.new MgvLoader(panelPosition, 7, path));
                return;
            }
            if (!activity.fileManager.exists(path)) {
                path = activity.purchaseContentsManager.getDummyLargePath();
                if (!activity.fileManager.exists(path)) {
                    path = new String("");
                }
            }
            view.loading.set(true);
            MGNativeManager.nativeReceiveRequestWideView(panelPosition, false);
            activity.viewManager.sendEvent(1, 0);
            view.submitLoader(view.new MgvLoader(panelPosition, 1, path));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Loads a slide pane. When streaming and addRecentFile returns false only a mode 8 wait loader
     * is queued, with loading left clear and native not notified; a missing file loads nothing.
     */
    public static void loadSlidePage(MgvGLSurfaceView view, int panelPosition) {
        readLock.lock();
        try {
            if (view.stopping.get() || view.loading.get()) {
                return;
            }
            MGViewerActivity activity = view.activity;
            String path = activity.purchaseContentsManager.getPagePath(panelPosition);
            if (activity.streaming && !activity.addRecentFile(path)) {
                view.submitLoader(view.new MgvLoader(panelPosition, 8, path));
                return;
            }
            if (activity.fileManager.exists(path)) {
                view.loading.set(true);
                MGNativeManager.nativeReceiveRequestSlideView(panelPosition);
                view.submitLoader(view.new MgvLoader(panelPosition, 3, path));
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Loads an index pane; the path is the same in both cases and only the size type differs: 5
     * when native is loading the index title pane, 4 otherwise.
     */
    public static void loadIndexPage(MgvGLSurfaceView view, int panelPosition) {
        readLock.lock();
        try {
            if (view.stopping.get() || view.loading.get()) {
                return;
            }
            MGViewerActivity activity = view.activity;
            String path;
            int sizeType;
            if (MGNativeManager.nativeIsLoadingIndexTitlePane()) {
                path = activity.purchaseContentsManager.getIndexPath(panelPosition);
                sizeType = 5;
            } else {
                path = activity.purchaseContentsManager.getIndexPath(panelPosition);
                sizeType = 4;
            }
            if (activity.streaming && !activity.addRecentFile(path)) {
                MGNativeManager.nativeReceiveRequestIndexView(panelPosition);
                // Maps the pane type to its waiting loader mode: title pane 5 becomes 9 and index
                // pane 4 becomes 10. Native is notified, but loading stays clear because these
                // loaders only record the wait.
                int timing = sizeType == 5 ? 9 : 10;
                view.submitLoader(view.new MgvLoader(panelPosition, timing, path));
                return;
            }
            if (activity.fileManager.exists(path)) {
                view.loading.set(true);
                MGNativeManager.nativeReceiveRequestIndexView(panelPosition);
                view.submitLoader(view.new MgvLoader(panelPosition, sizeType, path));
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Called by loaders at the end of a successful load. It sends view event 2, queues an
     * immediate unforced render, and clears loading last, after the render request is queued; a
     * second call while loading is clear does nothing.
     */
    public static void finishLoading(MgvGLSurfaceView view) {
        if (view.loading.get()) {
            view.activity.viewManager.sendEvent(2, 0);
            view.glHandler.requestLoadPage(0, false);
            view.loading.set(false);
        }
    }

    /**
     * Blocks new work while a purchase or other content switch proceeds: stopping is set under the
     * write lock so read-locked work in flight finishes first, then in-flight loaders are waited
     * for (about one second at most). The page is saved, but GL and the executor stay up so
     * resetStopping can resume viewing.
     */
    public static void closeViewer(MgvGLSurfaceView view) {
        writeLock.lock();
        try {
            view.stopping.set(true);
        } finally {
            writeLock.unlock();
        }
        // Waits only on the loading flag, so a loader that has been queued but not yet started is
        // not waited for; it later sees stopping and clears loading itself.
        view.waitForLoaders();
        if (view.activity.streaming) {
            view.activity.downloadServiceManager.deleteObserver(view.activity.downloadObserver);
            view.activity.purchaseContentsManager.deleteObserver(view.activity.contentsStatusObserver);
        }
        view.saveCurrentPage(MGNativeManager.nativeGetCurrentPage());
    }

    /**
     * Switches to another content: the page is saved while native state still exists, observers
     * are removed, the loader thread is stopped before native is released, then the new viewer is
     * started (only if the item is known) and this activity finishes.
     */
    public static void onContentSelected(MgvGLSurfaceView view, String contentId, Bundle bundle) {
        view.endFunction = null;
        view.saveCurrentPage(MGNativeManager.nativeGetCurrentPage());
        view.unregisterObservers();
        view.destroyExecutor();
        view.destroyGl();
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item != null) {
            MGViewerActivity activity = view.activity;
            ViewerStarter.startViaDummyActivity(activity, item, bundle, activity.databaseManager, activity.purchaseContentsManager);
        }
        view.finishing = true;
        view.activity.finish();
    }

    /**
     * Clears stopping first (which may finish the activity), then restores the price button for
     * the current content and closes both purchase dialogs; the fields are set to null so
     * showContentBuy builds fresh dialogs next time.
     */
    public static void dismissBuyDialogs(MgvGLSurfaceView view) {
        view.resetStopping();
        if (view.activity.isFinishing()) {
            return;
        }
        String contentId = view.activity.contentId;
        ViewMenu menu = view.activity.viewManager.viewMenu;
        if (menu != null && menu.priceButton != null) {
            // Outside look-inside the buy button is hidden. During a pending sync it also stays
            // hidden until the ViewMenu.PurchaseButtonSetupObserver observer updates it.
            if (!menu.viewerActivity.lookInside) {
                menu.priceButton.setVisibility(View.GONE);
            } else if (!menu.viewerActivity.purchaseContentsManager.isSyncInProgress()) {
                menu.priceButton.setVisibility(View.VISIBLE);
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                if (item != null) {
                    if (item.isPurchased()) {
                        menu.setupPurchaseButton();
                    } else {
                        menu.setupPurchaseButton();
                    }
                }
            } else {
                //同期完了後に購入ボタンを更新する
                menu.priceButton.setVisibility(View.GONE);
                menu.viewerActivity.purchaseContentsManager.addObserver(new ViewMenu.PurchaseButtonSetupObserver(menu, contentId));
            }
        }
        // Dismisses only dialogs that are showing, but both references are set to null whether or
        // not they were shown.
        if (view.buyDialog2 != null && view.buyDialog2.isShowing()) {
            view.buyDialog2.dismissDialog();
        }
        view.buyDialog2 = null;
        if (view.buyDialog != null && view.buyDialog.isShowing()) {
            view.buyDialog.dismissDialog();
        }
        view.buyDialog = null;
    }

    /**
     * Hands a loader to the executor; if the executor has been shut down the loader never runs, so
     * loading is cleared here, otherwise it would stay set and block every load* method until a
     * waitForLoaders timeout.
     */
    public final void submitLoader(MgvLoader loader) {
        executorLock.lock();
        try {
            if (executor.isShutdown()) {
                loading.set(false);
            } else {
                executor.execute(loader);
            }
        } finally {
            executorLock.unlock();
        }
    }

    /**
     * Lifts the stop set by closeViewer. If the activity is already finishing it is finished again
     * and nothing is posted; otherwise message 9 is posted after 50 ms, which requests a render so
     * native can ask for panes again.
     */
    public final void resetStopping() {
        writeLock.lock();
        try {
            stopping.set(false);
        } finally {
            writeLock.unlock();
        }
        if (activity.isFinishing()) {
            activity.finish();
            return;
        }
        glHandler.postDelayed(9, 50);
    }

    /**
     * Interrupts any running loader and drops queued ones with shutdownNow, then waits up to about
     * one second for loading to clear. The shut-down executor stays referenced, so later
     * submissions clear loading instead of running; a null executor returns without waiting.
     */
    public final void destroyExecutor() {
        executorLock.lock();
        try {
            if (executor == null) {
                return;
            }
            executor.shutdownNow();
        } finally {
            executorLock.unlock();
        }
        waitForLoaders();
    }

    /**
     * Each call replaces the executor reference with a new single thread at minimum priority, so
     * loaders run one at a time in submission order and yield to UI and rendering work.
     */
    public final void createExecutor() {
        executorLock.lock();
        try {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });
        } finally {
            executorLock.unlock();
        }
    }

    /**
     * Can be called more than once: only the first call after initGl finalizes the native window
     * and releases native state. The write lock makes it wait until no renderer callback, loader
     * or handler message is inside its read section.
     */
    public void destroyGl() {
        writeLock.lock();
        try {
            if (glInitialized.get()) {
                glInitialized.set(false);
                contentLoaded.set(false);
                nativeWindowFinalize();
                MGNativeManager.releaseMgv();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Setting the fields to null makes registerObservers create fresh observers, so any page a
     * removed observer was waiting for is dropped.
     */
    public final void unregisterObservers() {
        if (streamObserver != null) {
            activity.streamingObserver.unregisterObserver(streamObserver);
            streamObserver = null;
        }
        if (streamObserver2 != null) {
            activity.streamingObserver.unregisterObserver(streamObserver2);
            streamObserver2 = null;
        }
    }

    /**
     * Reads the saved position from the database when bookmarks are enabled, or from the
     * activity's in-memory copy otherwise; with no record it returns 1, and a stored value is
     * converted to a native page number.
     */
    public int getResumePage() {
        MGDatabaseManager.ResumePageData data;
        if (activity.bookmarkEnabled) {
            data = ViewerUtil.getResumePageData(activity.databaseManager, activity.lookInside, activity.contentId);
        } else {
            data = activity.resumePageData;
        }
        if (data == null) {
            return 1;
        }
        return activity.purchaseContentsManager.convertNativePage(data.extra1);
    }

    /**
     * Acquires native state and initialises the native window at the activity's screen size;
     * destroyGl releases both, and glInitialized tracks which of the two ran last.
     */
    public void initGl() {
        writeLock.lock();
        try {
            MGNativeManager.acquireMgv();
            nativeWindowInitialize(activity.getScreenWidth(), activity.getScreenHeight());
            glInitialized.set(true);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Uses large images when the medium image width is smaller than the shorter screen side.
     * Example: a 1080x1920 portrait screen with medium width 960 gives 960 < 1080, so large images
     * are used; with width 1200 the landscape-scroll preference decides. Throws when no content is
     * current.
     */
    public final boolean isNeedDisplayLargeImageResolution() {
        ContentsInfo info = activity.purchaseContentsManager.getCurrentContentsInfo();
        if (info == null) {
            throw new IllegalStateException("MgvGLSurfaceView#isNeedDisplayLargeImageResolution() ContentInfo is null");
        }
        boolean sizeCheck;
        if (activity.getScreenWidth() < activity.getScreenHeight()) {
            sizeCheck = info.mediumImageWidth < activity.getScreenWidth();
        } else {
            sizeCheck = info.mediumImageWidth < activity.getScreenHeight();
        }
        if (sizeCheck) {
            return true;
        }
        return activity.preference.mUseLandscapeScroll;
    }

    /**
     * Only for ordinary simple pages (size type 0, not slide view) with a non-null path for which
     * addRecentFile returns false: a mode 6 loader is queued to record the wait on streamObserver
     * and true is returned, without setting loading.
     */
    public final boolean tryDownloadForMissing(int panelPosition, int sizeType, boolean isSlideView, String localPanelPath) {
        if (sizeType == 0 && localPanelPath != null && !isSlideView && !activity.addRecentFile(localPanelPath)) {
            submitLoader(new MgvLoader(panelPosition, 6, localPanelPath));
            return true;
        }
        return false;
    }

    /**
     * Pauses the loader thread and GL only when the flag says they are running, so a repeated call
     * does nothing; onResumeGl reverses it.
     */
    public void onPauseGl() {
        if (!paused) {
            destroyExecutor();
            super.onPause();
            paused = true;
        }
    }

    /**
     * Mirror of onPauseGl: a new executor is created and GL resumed only from the paused state, so
     * repeated calls do not create extra executors.
     */
    public void onResumeGl() {
        if (paused) {
            createExecutor();
            super.onResume();
            paused = false;
        }
    }

    /**
     * Opens the current content in native code and prepares the view for it; returns false and
     * finishes the activity when the local image cannot be created or a look-inside book has no
     * pages. synchronized keeps two calls (for example message 14 and a direct call) from
     * interleaving.
     */
    public synchronized boolean setContents() {
        ContentsInfo contentInfo = activity.purchaseContentsManager.getCurrentContentsInfo();
        if (contentInfo == null) {
            throw new IllegalStateException("MgvGLSurfaceView::setContents() ContentInfo is null");
        }
        if (!activity.purchaseContentsManager.createLocalImage(contentInfo)) {
            activity.finish();
            return false;
        }
        if (isNeedDisplayLargeImageResolution()) {
            largeImage = true;
        }
        // The license bytes and two key candidates are passed to native; key2 is null when the app
        // has no device id, and then only two attempts are made.
        byte[] logicalName = activity.purchaseContentsManager.getLicenseBytes(contentInfo.contentId);
        byte[] key1 = ((PBApplication) activity.getApplication()).getDid().getBytes();
        String deviceId = activity.getAppDeviceId();
        byte[] key2 = (deviceId != null) ? deviceId.getBytes() : null;
        if (contentInfo.isDaily) {
            int[] mids = new int[contentInfo.dailyPageList.size()];
            for (int i = 0; i < contentInfo.dailyPageList.size(); i++) {
                mids[i] = contentInfo.dailyPageList.get(i).intValue();
            }
            // Each attempt runs only if the previous one returned false: an empty key array first,
            // then key1, then key2 if present. The result of the last attempt is not checked.
            if (!nativeSetContent(mids, contentInfo.pageCount, contentInfo.startPage, contentInfo.bindingType,
                    contentInfo.mediumImageWidth, contentInfo.mediumImageHeight,
                    contentInfo.largeImageWidth, contentInfo.largeImageHeight, logicalName, new byte[0])) {

                if (!nativeSetContent(mids, contentInfo.pageCount, contentInfo.startPage, contentInfo.bindingType,
                        contentInfo.mediumImageWidth, contentInfo.mediumImageHeight,
                        contentInfo.largeImageWidth, contentInfo.largeImageHeight, logicalName, key1)) {

                    if (null != key2)
                        nativeSetContent(mids, contentInfo.pageCount, contentInfo.startPage, contentInfo.bindingType,
                                contentInfo.mediumImageWidth, contentInfo.mediumImageHeight,
                                contentInfo.largeImageWidth, contentInfo.largeImageHeight, logicalName, key2);
                }
            }
        } else {
            // Look-inside content replaces its page count with the preview page total and starts
            // at the look-inside head page; a count of zero or less finishes the activity.
            if (activity.pageManager.isLookInside()) {
                contentInfo.pageCount = activity.pageManager.getTotalPageNum();
                if (contentInfo.pageCount <= 0) {
                    activity.finish();
                    return false;
                }
                // Large-image content passes the large dimensions both as the normal and as the
                // wide size, so native uses one resolution for both.
                if (largeImage) {
                    setContentHelper(contentInfo.pageCount, activity.pageManager.lookInsideHeadPage, contentInfo.bindingType,
                            contentInfo.largeImageWidth, contentInfo.largeImageHeight,
                            contentInfo.largeImageWidth, contentInfo.largeImageHeight,
                            logicalName, key1, key2);
                } else {
                    setContentHelper(contentInfo.pageCount, activity.pageManager.lookInsideHeadPage, contentInfo.bindingType,
                            contentInfo.mediumImageWidth, contentInfo.mediumImageHeight,
                            contentInfo.largeImageWidth, contentInfo.largeImageHeight,
                            logicalName, key1, key2);
                }
            } else if (largeImage) {
                setContentHelper(contentInfo.pageCount, contentInfo.startPage, contentInfo.bindingType,
                        contentInfo.largeImageWidth, contentInfo.largeImageHeight,
                        contentInfo.largeImageWidth, contentInfo.largeImageHeight,
                        logicalName, key1, key2);
            } else {
                setContentHelper(contentInfo.pageCount, contentInfo.startPage, contentInfo.bindingType,
                        contentInfo.mediumImageWidth, contentInfo.mediumImageHeight,
                        contentInfo.largeImageWidth, contentInfo.largeImageHeight,
                        logicalName, key1, key2);
            }
            // Picks the starting page: the saved resume page, except that content never opened
            // before with binding type 0 starts at page 0.
            int resumePage = getResumePage();
            MGDatabaseManager db = activity.databaseManager;
            db.acquireDatabase();
            int savedPage;
            try {
                savedPage = db.getResumePage(contentInfo.contentId).extra1;
            } finally {
                db.releaseDatabase();
            }
            //未閲覧の場合は先頭から表示する
            if (-1 == savedPage && contentInfo.bindingType == 0) {
                resumePage = 0;
            }
            // Out-of-range values leave native on the start page passed to setContentHelper.
            // Example: with 20 pages, 19 is applied, while 20 or -1 are ignored.
            if (-1 < resumePage && resumePage < contentInfo.pageCount) {
                MGNativeManager.nativeSetCurrentPage(resumePage);
            }
        }

        // Streaming content gets fresh observers, so no wait recorded for earlier content remains.
        if (activity.streaming) {
            unregisterObservers();
            registerObservers();
        }
        int mWidth = MGNativeManager.nativeGetSimpleViewWidth();
        int mHeight = MGNativeManager.nativeGetSimpleViewHeight();
        activity.viewManager.setSimpleViewSize(mWidth, mHeight);
        ViewMenu vm = activity.viewManager.getViewMenu();
        vm.updateSeekBarPosition(MGNativeManager.getCurrentPage());
        // Link history starts empty for each opened content: the index is reset and the list
        // replaced with a new one.
        activity.purchaseContentsManager.setLinkHistoryIndex(0);
        MGContentsManager contentsManager = activity.purchaseContentsManager;
        ArrayList<MGLinkHistory> linkHistory = contentsManager.linkHistory;
        if (linkHistory != null && linkHistory.size() > 0) {
            contentsManager.linkHistory.clear();
            contentsManager.linkHistory = null;
        }
        contentsManager.linkHistory = new ArrayList<>();

        // Arms the first-display work: common panes reload, the next frame sees lastPage -2 and
        // takes the first-display branch, and the next message 1 sees a page change.
        needsReload = true;
        lastPage = -2;
        nativePage = -1;

        WindowUtil.setFullScreen(activity.getWindow(), true);
        // Daily content is forced to portrait; other content uses the activity's own orientation
        // rule.
        if (contentInfo.isDaily) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.applyOrientation();
        }
        // Outside look-inside, the layer view prepares the next content; if a sync is in progress
        // this is deferred until a contents list arrives from the network, and the observer then
        // removes itself so it runs once.
        if (!activity.lookInside) {
            if (activity.purchaseContentsManager.isSyncInProgress()) {
                activity.purchaseContentsManager.addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                        if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                            return;
                        }
                        if (info.contentsListReceivedInfo.fromNetwork) {
                            activity.purchaseContentsManager.deleteObserver(this);
                            activity.viewManager.getLayerView().prepareNextContent();
                        }
                    }
                });
            } else {
                activity.viewManager.getLayerView().prepareNextContent();
            }
        }
        // Daily content is switched to view mode 12 through message 13; other content gets a
        // forced render right away through message 1.
        if (contentInfo.isDaily) {
            glHandler.requestApplyMode(12);
        } else {
            glHandler.requestLoadPage(0, true);
        }
        // Marks the first successful open; contentLoaded then stays true until destroyGl clears
        // it.
        firstLoad = false;
        contentLoaded.set(true);
        return true;
    }

    /**
     * Same key order as the daily branch of setContents: empty key array, then key1, then key2
     * when not null; each later attempt runs only when the earlier one returns false.
     */
    public final void setContentHelper(int contentPages, int currentPage, int readingDirection, int width, int height,
            int wideWidth, int wideHeight, byte[] logicalName, byte[] key1, byte[] key2) {
        if (!nativeSetContent(contentPages, currentPage, readingDirection, width, height,
                wideWidth, wideHeight, logicalName, new byte[0])) {

            if (!nativeSetContent(contentPages, currentPage, readingDirection, width, height,
                    wideWidth, wideHeight, logicalName, key1)) {

                if (null != key2)
                    nativeSetContent(contentPages, currentPage, readingDirection, width, height,
                            wideWidth, wideHeight, logicalName, key2);
            }
        }
    }

    /**
     * Converts the native page number to the stored page numbering before saving.
     */
    public void saveCurrentPage(int currentPage) {
        saveResumePage(activity.purchaseContentsManager.convertPageNumber(currentPage));
    }

    /**
     * Stores the page in the second field of the record with the other fields at -1 or null;
     * getResumePage reads it back as extra1 and converts it again.
     */
    public void saveResumePage(int resumePage) {
        MGDatabaseManager.ResumePageData data = new MGDatabaseManager.ResumePageData(-1, resumePage, -1, -1, null);
        if (activity.bookmarkEnabled) {
            ViewerUtil.saveResumePageData(activity.databaseManager, activity.lookInside, activity.contentId, data);
        } else {
            activity.resumePageData = data;
        }
    }

    /**
     * Registers each observer only when its field is null, so calling this twice does not register
     * duplicates.
     */
    public final void registerObservers() {
        if (streamObserver == null) {
            streamObserver = new StreamingDataSetObserver();
            activity.streamingObserver.registerObserver(streamObserver);
        }
        if (streamObserver2 == null) {
            streamObserver2 = new StreamingDataSetObserver();
            activity.streamingObserver.registerObserver(streamObserver2);
        }
    }

    /**
     * Polls loading every 100 ms. Example: a loader stuck for more than a second makes count reach
     * 0 after the tenth sleep, loading is forced to false and the loop ends. It blocks the calling
     * thread, which can be the main thread.
     */
    public final void waitForLoaders() {
        int count = 10; //最大1000msec
        while (loading.get()) {
            Thread.yield();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count--;
            if (0 == count) {
                loading.set(false);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Native state is released before GLSurfaceView's own detach handling runs.
        destroyGl();
        super.onDetachedFromWindow();
    }

    /**
     * Back first closes a visible page web view (the second one is checked first); other keys are
     * then mapped per view mode to taps, scroll messages or key messages handled on glHandler.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (activity.viewManager.hasSecondWebView() && activity.viewManager.getSecondWebView().isVisible()) {
                activity.viewManager.getSecondWebView().handleKey(keyCode, event);
                return true;
            }
            if (activity.viewManager.hasFirstWebView() && activity.viewManager.getFirstWebView().isVisible()) {
                activity.viewManager.getFirstWebView().handleKey(keyCode, event);
                return true;
            }
        }
        if (viewMode == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Tap type 2 enqueues message 8 at the screen centre.
                    glHandler.setTapTarget(activity.getScreenWidth() / 2, activity.getScreenHeight() / 2, 2);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Messages 26 and 27 scroll the simple view left or right and then check for
                    // the end-of-book flick.
                    glHandler.postDelayed(26, 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    glHandler.postDelayed(27, 0);
                    return true;
                default:
                    return false;
            }
        }
        if (1 == viewMode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    glHandler.setTapTarget(activity.getScreenWidth() / 2, activity.getScreenHeight() / 2, 2);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The key code is stored on the handler and replaces any pending key message,
                    // so only the latest arrow key is passed to native.
                    glHandler.keyCode = keyCode;
                    glHandler.cancelMessage(6);
                    glHandler.enqueue(6, 0L);
                    return true;
                default:
                    return false;
            }
        }
        if (2 == viewMode) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Tap type 1 enqueues message 7 near the top centre. Example: with a
                // 1080-pixel-wide screen the tap is at (530, 10).
                glHandler.setTapTarget(activity.getScreenWidth() / 2 - 10, 10, 1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                glHandler.keyCode = keyCode;
                glHandler.cancelMessage(6);
                glHandler.enqueue(6, 0L);
                return true;
            }
        } else if (7 == viewMode || 9 == viewMode) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                // Back in view modes 7 and 9 asks native to switch to mode 6 through message 13.
                glHandler.requestApplyMode(6);
                return true;
            }
        } else if ((10 == viewMode || 11 == viewMode || 12 == viewMode) && KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return false;
    }

    /**
     * Observers are always removed. GL and the executor are paused only when paused is true, so a
     * prior setUseGLPause(false) keeps them running. A showing end dialog is marked to be shown
     * again on resume.
     */
    @Override
    public void onPause() {
        unregisterObservers();
        if (paused) {
            destroyExecutor();
            super.onPause();
        }
        if (endFunction != null) {
            Dialog dialog = endFunction.endDialog;
            if (dialog != null && dialog.isShowing()) {
                endFunction.showPending = true;
            }
        }
        activity.savedOrientation = -1;
        Config.getInstance().save();
    }

    /**
     * Resumes GL and a new executor only when onPause paused them, then sets paused back to true
     * so the next onPause pauses GL again unless setUseGLPause(false) is called once more.
     */
    @Override
    public void onResume() {
        if (paused) {
            createExecutor();
            super.onResume();
        }
        // Forces the next frame to treat the page as changed and refresh the layout after
        // returning to the activity.
        if (activity.resumed) {
            lastPage = -1;
        }
        paused = true;
        if (activity.streaming) {
            registerObservers();
        }
        if (endFunction != null) {
            endFunction.showPendingDialog();
        }
        if (enquete != null && !enquete.isShowing()) {
            enquete.show();
        }
    }

    /**
     * false keeps GL and the loader thread alive through the next onPause/onResume pair; onResume
     * sets it back to true afterwards.
     */
    public void setUseGLPause(boolean flag) {
        paused = flag;
    }

    /**
     * On a surface change, a visible page web view is hidden and its position kept in pendingPage;
     * message 19, posted by the renderer when the size really changes, reopens it for the new
     * layout.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        MGContentsManager manager = activity.purchaseContentsManager;
        if (manager != null && manager.hasCurrentContents()) {
            //シークバー表示中ならその位置を保持する
            if (activity.viewManager.hasSecondWebView() && activity.viewManager.getSecondWebView().isVisible()) {
                activity.viewManager.getSecondWebView().hide(false);
                glHandler.pendingPage = activity.viewManager.getSecondWebView().position;
            } else if (activity.viewManager.hasFirstWebView() && activity.viewManager.getFirstWebView().isVisible()) {
                activity.viewManager.getFirstWebView().hide(false);
                glHandler.pendingPage = activity.viewManager.getFirstWebView().position;
            } else {
                glHandler.pendingPage = -1;
            }
        }
    }

    public final native void nativeGLInitialize(int width, int height);

    public final native void nativeGLResize(int width, int height);

    public native int nativeGetDisplayMode();

    public final native int nativeGetRequestSimpleView();

    public final native int nativeGetRequestWideView();

    /**
     * Returns the delay in milliseconds onDrawFrame uses for the next render; 0 becomes 20 ms and
     * Integer.MAX_VALUE schedules nothing.
     */
    public final native int nativeLoop();

    /**
     * Returns false when native rejects the given key bytes; callers then try the next key.
     */
    public final native boolean nativeSetContent(int pageCount, int startPage, int readingDirection,
            int width, int height, int wideWidth, int wideHeight,
            byte[] logicalName, byte[] key);

    public final native boolean nativeSetContent(int[] mids, int pageCount, int startPage, int readingDirection,
            int width, int height, int wideWidth, int wideHeight,
            byte[] logicalName, byte[] key);

    public final native void nativeSetMouseEvent(int evt, int x, int y);

    public final native void nativeWindowFinalize();

    public final native void nativeWindowInitialize(int width, int height);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down events are never consumed; all key handling is in onKeyUp.
        return false;
    }

    /**
     * Holds one pending pane wait for streaming. The field named contentId is filled with the file
     * path given to setPending by loaders, and kind is 0 for simple, 1 for wide, 3 for slide, 4
     * for index and 5 for index title.
     */
    public class StreamingDataSetObserver extends DataSetObserver {
        public String contentId = null;
        public int pageIndex = -1;
        public int kind = -1;

        /**
         * Records a new wait only when any of the three values differs; repeating the same wait is
         * a no-op. The path is copied into a new String.
         */
        public synchronized void setPending(String contentId, int pageIndex, int kind) {
            if (pageIndex != this.pageIndex || (null == this.contentId || !this.contentId.equals(contentId)) || this.kind != kind) {
                this.contentId = new String(contentId);
                this.pageIndex = pageIndex;
                this.kind = kind;
            }
        }

        @Override
        public synchronized void onChanged() {
            if (null == contentId || -1 == pageIndex || -1 == kind || stopping.get()
                    || !activity.addRecentFile(contentId)) {
                return;
            }
            readLock.lock();
            try {
                if (!glInitialized.get()) {
                    return;
                }
                // Wide panes notify native of the update under the MGNativeManager class monitor;
                // other kinds only clear the wait and let the render request below make native ask
                // for the pane again.
                if (kind == 1) {
                    synchronized (MGNativeManager.class) {
                        MGNativeManager.nativeNotifyUpdateWidePane(pageIndex);
                    }
                }
                contentId = null;
                pageIndex = -1;
                kind = -1;
                // Message 9 after 50 ms requests a render; the wait is cleared first so the next
                // change does not repeat the notification.
                glHandler.postDelayed(9, 50);
            } finally {
                readLock.unlock();
            }
        }
    }

    /**
     * One pane load on the executor (or on the render thread for synchronous loads), running under
     * the read lock: modes 0 to 5 decode a pane into native, and modes 6 to 10 handle the
     * streaming wait cases.
     */
    public class MgvLoader implements Runnable {
        public final int pageIndex;
        public final int mode;
        public String path;

        public MgvLoader(int pageIndex, int mode, String path) {
            this.pageIndex = pageIndex;
            this.mode = mode;
            // The path is copied; run sets it to null when it ends, so a loader cannot be run
            // twice.
            this.path = new String(path);
        }

        @Override
        public void run() {
            readLock.lock();
            try {
                // If GL was torn down or a stop is in progress nothing is loaded and loading is
                // cleared.
                if (glInitialized.get() && !stopping.get()) {
                    switch (mode) {
                        //  simple view
                        case 0:
                            // Modes 0 to 5 load a pane and call finishLoading. Modes 6 to 10 wait
                            // for a download and only record the page for an observer. An
                            // unreadable path clears loading and breaks out with no finishLoading.
                            if (!activity.isValidContentFile(path)) {
                                loading.set(false);
                                break;
                            }
                            MGNativeManager.setSimplePaneEncrypted(activity.fileManager.loadEncryptedFile(path), pageIndex);
                            finishLoading(MgvGLSurfaceView.this);
                            break;
                        //  wide view
                        case 1:
                            // Disabled pages get no primary pane, but the paired page and
                            // finishLoading still run.
                            if (!activity.pageManager.isDisablePage(pageIndex)) {
                                if (0 == path.length()) {
                                    // An empty path loads the bundled dummy_large file unencrypted
                                    // through setWidePane; a real path is validated and loaded
                                    // encrypted.
                                    String panel = activity.purchaseContentsManager.getContentsFile("dummy_large", false);
                                    FileInputStream fs = null;
                                    BufferedInputStream bs = null;
                                    try {
                                        fs = new FileInputStream(panel);
                                        bs = new BufferedInputStream(fs);
                                        MGNativeManager.setWidePane(activity.fileManager.readFully(bs), pageIndex);
                                    } finally {
                                        if (fs != null) {
                                            if (bs != null) {
                                                try {
                                                    bs.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            try {
                                                fs.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    if (!activity.isValidContentFile(path)) {
                                        loading.set(false);
                                        break;
                                    }
                                    MGNativeManager.setWidePaneEncrypted(activity.fileManager.loadEncryptedFile(path), pageIndex);
                                }
                            }
                            // In display mode 1 the paired page is loaded into pageIndex + 1,
                            // falling back to the dummy large path and then to the bundled
                            // dummy_large file when addRecentFile returns false for each.
                            if (1 == nativeGetDisplayMode() && !activity.pageManager.isDisablePage(pageIndex)) {
                                int index = activity.pageManager.getConvertRealPage(pageIndex, nativeGetDisplayMode());
                                path = activity.purchaseContentsManager.getPageFilePath(index, 1);
                                if (!activity.addRecentFile(path)) {
                                    path = activity.purchaseContentsManager.getDummyLargePath();
                                    if (!activity.addRecentFile(path))
                                        path = new String("");
                                }
                                if (0 == path.length()) {
                                    String panel = activity.purchaseContentsManager.getContentsFile("dummy_large", false);
                                    FileInputStream fs = null;
                                    BufferedInputStream bs = null;
                                    try {
                                        fs = new FileInputStream(panel);
                                        bs = new BufferedInputStream(fs);
                                        MGNativeManager.setWidePane(activity.fileManager.readFully(bs), pageIndex + 1);
                                    } finally {
                                        if (fs != null) {
                                            if (bs != null) {
                                                try {
                                                    bs.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            try {
                                                fs.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    if (!activity.isValidContentFile(path)) {
                                        loading.set(false);
                                        break;
                                    }
                                    MGNativeManager.setWidePaneEncrypted(activity.fileManager.loadEncryptedFile(path), pageIndex + 1);
                                }
                            }
                            finishLoading(MgvGLSurfaceView.this);
                            break;
                        //  common pane
                        case 2:
                            // Empty path: pageIndex 0 gets the loading image and other indexes the
                            // dummy image, each in the large or middle variant according to
                            // largeImage.
                            if (0 == path.length()) {
                                String panel = (0 == pageIndex)
                                        ? (largeImage ? activity.purchaseContentsManager.getContentsFile("loading_large", false)
                                                : activity.purchaseContentsManager.getContentsFile("loading_image", false))
                                        : (largeImage ? activity.purchaseContentsManager.getContentsFile("dummy_large", false)
                                                : activity.purchaseContentsManager.getContentsFile("dummy_middle", false));
                                FileInputStream fs = null;
                                BufferedInputStream bs = null;
                                try {
                                    fs = new FileInputStream(panel);
                                    bs = new BufferedInputStream(fs);
                                    // Reads as many bytes as available() reports; a null result
                                    // leaves the common pane unset, but finishLoading still runs.
                                    byte[] rawData = activity.fileManager.readBytes(bs, bs.available());
                                    if (null != rawData)
                                        MGNativeManager.setCommonPane(rawData, pageIndex);
                                } finally {
                                    if (fs != null) {
                                        if (bs != null) {
                                            try {
                                                bs.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        try {
                                            fs.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (!activity.isValidContentFile(path)) {
                                    loading.set(false);
                                    break;
                                }
                                MGNativeManager.setCommonPaneEncrypted(activity.fileManager.loadEncryptedFile(path), pageIndex);
                            }
                            finishLoading(MgvGLSurfaceView.this);
                            break;
                        //  slide view
                        case 3:
                            if (!activity.isValidContentFile(path)) {
                                loading.set(false);
                                break;
                            }
                            MGNativeManager.setSlidePaneEncrypted(activity.fileManager.loadEncryptedFile(path), pageIndex);
                            finishLoading(MgvGLSurfaceView.this);
                            break;
                        //  index view
                        case 4:
                            if (!activity.isValidContentFile(path)) {
                                loading.set(false);
                                break;
                            }
                            MGNativeManager.nativeSetIndexPaneEncrypted(activity.fileManager.loadEncryptedFile(path), pageIndex);
                            finishLoading(MgvGLSurfaceView.this);
                            break;
                        //  index title view
                        case 5:
                            if (!activity.isValidContentFile(path)) {
                                loading.set(false);
                                break;
                            }
                            MGNativeManager.nativeSetIndexTitlePaneEncrypted(activity.fileManager.loadEncryptedFile(path), pageIndex);
                            finishLoading(MgvGLSurfaceView.this);
                            break;
                        //  simple view (ダウンロード待ち)
                        case 6: {
                            // Mode 6 only records the wait on streamObserver; loading is untouched
                            // because tryDownloadForMissing never sets it.
                            StreamingDataSetObserver obs = streamObserver;
                            if (null != obs)
                                obs.setPending(path, pageIndex, 0);
                            break;
                        }
                        //  wide view (ダウンロード待ち)
                        case 7: {
                            // Mode 7 shows the loading_large placeholder for the page and, in
                            // display mode 1, either the real paired page or another placeholder
                            // at pageIndex + 1; the download manager is told which wide file is
                            // awaited, the wait is recorded on streamObserver2, and finishLoading
                            // clears the loading set by loadWidePage.
                            String widePath = path;
                            if (!activity.pageManager.isDisablePage(pageIndex)) {
                                FileInputStream fs = null;
                                BufferedInputStream bs = null;
                                try {
                                    String panel = activity.purchaseContentsManager.getContentsFile("loading_large", false);
                                    fs = new FileInputStream(panel);
                                    bs = new BufferedInputStream(fs);
                                    MGNativeManager.setWidePane(activity.fileManager.readBytes(bs, bs.available()), pageIndex);
                                } finally {
                                    if (fs != null) {
                                        if (bs != null) {
                                            try {
                                                bs.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        try {
                                            fs.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            if (1 == nativeGetDisplayMode() && !activity.pageManager.isDisablePage(pageIndex)) {
                                int index = activity.pageManager.getConvertRealPage(pageIndex, nativeGetDisplayMode());
                                String pairPath = activity.purchaseContentsManager.getPageFilePath(index, 1);
                                if (!activity.addRecentFile(pairPath)) {
                                    FileInputStream fs = null;
                                    BufferedInputStream bs = null;
                                    try {
                                        String panel = activity.purchaseContentsManager.getContentsFile("loading_large", false);
                                        fs = new FileInputStream(panel);
                                        bs = new BufferedInputStream(fs);
                                        MGNativeManager.setWidePane(activity.fileManager.readBytes(bs, bs.available()), pageIndex + 1);
                                    } finally {
                                        if (fs != null) {
                                            if (bs != null) {
                                                try {
                                                    bs.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            try {
                                                fs.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // When the paired page is also missing, the download manager
                                    // is notified about the paired file instead of the primary
                                    // one.
                                    widePath = pairPath;
                                } else {
                                    if (!activity.isValidContentFile(pairPath)) {
                                        loading.set(false);
                                        break;
                                    }
                                    MGNativeManager.setWidePaneEncrypted(activity.fileManager.loadEncryptedFile(pairPath), pageIndex + 1);
                                }
                            }
                            activity.downloadManager.notifyWidePane(activity.contentId, widePath);
                            StreamingDataSetObserver obs = streamObserver2;
                            if (null != obs)
                                obs.setPending(path, pageIndex, 1);
                            finishLoading(MgvGLSurfaceView.this);
                            break;
                        }
                        //  slide view (ダウンロード待ち)
                        case 8: {
                            // Modes 8, 9 and 10 only record the wait on streamObserver with kinds
                            // 3, 5 and 4.
                            StreamingDataSetObserver obs = streamObserver;
                            if (null != obs)
                                obs.setPending(path, pageIndex, 3);
                            break;
                        }
                        //  index title view (ダウンロード待ち)
                        case 9: {
                            StreamingDataSetObserver obs = streamObserver;
                            if (null != obs)
                                obs.setPending(path, pageIndex, 5);
                            break;
                        }
                        //  index view (ダウンロード待ち)
                        case 10: {
                            StreamingDataSetObserver obs = streamObserver;
                            if (null != obs)
                                obs.setPending(path, pageIndex, 4);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    loading.set(false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                loading.set(false);
            } finally {
                // Clearing the path and releasing the read lock happen on every exit, including
                // the early breaks.
                path = null;
                readLock.unlock();
            }
        }
    }

    /**
     * GL-thread callbacks; each takes the read lock and then renderLock, returns at once when
     * native GL is not initialised, and uses glHandler to hand work to the main thread.
     */
    public class MgvRenderer implements GLSurfaceView.Renderer {
        public int width;
        public int height;
        /**
         * Set by the surface callbacks so the next frame updates the download priority even if
         * page and mode are unchanged; each frame clears it.
         */
        public boolean needsUpdate = false;
        /**
         * First step of a two-frame handshake: one frame marks the layer onload as pending, the
         * next dispatches layer event 4. Both frames set duration to 0 so the second follows after
         * 20 ms.
         */
        public boolean layerPending = false;
        /**
         * Same two-frame pattern for waking the native layer view; after the second frame the
         * layer view is marked awake and no further wake-up runs.
         */
        public boolean layerWakeup = false;

        /**
         * Runs one native step, then reacts to page and view mode changes, forwards the pane
         * request matching the mode to the load* methods, updates download priority when streaming
         * and schedules the next frame.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            readLock.lock();
            try {
                if (!glInitialized.get())
                    return;
                renderLock.lock();
                try {
                    int duration = nativeLoop();
                    int page = MGNativeManager.nativeGetCurrentPage();
                    int prevMode = viewMode;
                    viewMode = MGNativeManager.nativeGetViewMode();
                    boolean pageChanged;
                    // On a page change: the first display shows the menu and posts the tap
                    // indicator to the main thread, later changes refresh the layout. Both clean
                    // up content caches and replace any pending view-manager message 9 with one
                    // for the new page.
                    if (lastPage != page) {
                        if (lastPage == -2) {
                            //初回表示時のみタップ領域インジケータを出す
                            activity.viewManager.getViewMenu().showMenuAutoHide();
                            glHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Config config = Config.getInstance();
                                    // The stored preference defaults to true and is written back
                                    // as false afterwards, so the indicator is shown automatically
                                    // only the first time; tapAreaIndicatorShown also limits it to
                                    // once per activity.
                                    boolean show = config.getBoolean("comic_show_tap_page_move_area_indicator", Boolean.TRUE);
                                    if (!activity.tapAreaIndicatorShown) {
                                        activity.tapAreaIndicatorShown = true;
                                        if (activity.tapAreaIndicator == null) {
                                            activity.tapAreaIndicator = new TapAreaIndicator(true, false,
                                                    activity.viewManager.getViewMenu().tapAreaIndicator);
                                        }
                                        boolean showIndicator = !activity.lookInside && show;
                                        // Binding type 0 points the indicator to the left; any
                                        // other binding type points it to the right.
                                        BookInfoUtils.PageDirection direction = activity.purchaseContentsManager.getCurrentContentsInfo().bindingType == 0
                                                ? BookInfoUtils.PageDirection.TO_LEFT
                                                : BookInfoUtils.PageDirection.TO_RIGHT;
                                        activity.tapAreaIndicator.showForDirection(activity, true, showIndicator, direction, false);
                                        activity.tapAreaIndicator.autoHideListener = new MGViewerActivityTapAreaAutoHideListener(activity);
                                    }
                                    config.put("comic_show_tap_page_move_area_indicator", Boolean.FALSE);
                                }
                            });
                        } else {
                            activity.viewManager.refreshLayout();
                        }
                        activity.purchaseContentsManager.cleanup();
                        MGViewManager vm = activity.viewManager;
                        MGViewManager.VMHandler vmHandler = vm.handler;
                        vmHandler.pageIndex = page;
                        if (vmHandler.hasMessages(9)) {
                            vmHandler.removeMessages(9);
                        }
                        MGViewManager.VMHandler.sendDelayedMessage(vm.handler, 9, 0L);
                        lastPage = page;
                        pageChanged = true;
                    } else {
                        pageChanged = false;
                    }

                    boolean modeChanged;
                    // Mode transitions: leaving 1 sends event 8, leaving 8 resets the page-group
                    // fields and forces a page refresh, 2 to 0 refreshes the view-manager page if
                    // the page branch above did not, 5 to 0 re-queues a pending video and
                    // refreshes the layout, 4 to 1 refreshes the layout, and otherwise, unless the
                    // new mode is 6, leaving 10 reapplies the orientation and 9 to 7 sends event
                    // 21.
                    if (prevMode != viewMode) {
                        if (1 == prevMode) {
                            activity.viewManager.sendEvent(8, 0);
                        } else if (8 == prevMode) {
                            MGContentsManager contentsManager = activity.purchaseContentsManager;
                            contentsManager.fileTag = null;
                            contentsManager.pageGroupIndex = -1;
                            contentsManager.pageGroupCount = -1;
                            contentsManager.pageReadingDirection = 0;
                            glHandler.resetPageAndRender();
                        } else if (2 == prevMode && viewMode == 0) {
                            if (!pageChanged) {
                                MGViewManager vm = activity.viewManager;
                                MGViewManager.VMHandler vmHandler = vm.handler;
                                vmHandler.pageIndex = page;
                                if (vmHandler.hasMessages(9)) {
                                    vmHandler.removeMessages(9);
                                }
                                MGViewManager.VMHandler.sendDelayedMessage(vm.handler, 9, 0L);
                            }
                        } else if (5 == prevMode && viewMode == 0) {
                            if (glHandler.videoPending) {
                                glHandler.enqueue(29, 0L);
                            }
                            activity.viewManager.refreshLayout();
                        } else if (4 == prevMode && 1 == viewMode) {
                            activity.viewManager.refreshLayout();
                        } else if (6 != viewMode) {
                            if (10 == prevMode) {
                                activity.applyOrientation();
                            } else if (9 == prevMode && 7 == viewMode) {
                                activity.viewManager.sendEvent(21, 0);
                            }
                        }
                        modeChanged = true;
                    } else {
                        modeChanged = false;
                    }

                    // Routes the native pane request by view mode; -1 means nothing requested, and
                    // -2 marks modes that have no request at all.
                    int requestId;
                    if (viewMode == 0) {
                        requestId = nativeGetRequestSimpleView();
                        if (-1 != requestId)
                            loadSimplePage(MgvGLSurfaceView.this, requestId, false, false);

                        if (activity.viewManager.getLayerView().layerEnabled) {
                            if (layerPending) {
                                layerPending = false;
                                activity.viewManager.getLayerView().dispatchLayerEvent(4, null);
                                duration = 0;
                            } else if (!activity.viewManager.getLayerView().firstLoadDone
                                    && MGNativeManager.nativeIsAvailableLayerOnload(page)) {
                                layerPending = true;
                                duration = 0;
                            }
                            if (layerWakeup) {
                                layerWakeup = false;
                                MGNativeManager.nativeLayerViewWakeUp();
                                activity.viewManager.getLayerView().awake = true;
                                duration = 0;
                            } else if (!activity.viewManager.getLayerView().awake) {
                                layerWakeup = true;
                                duration = 0;
                            }
                        }
                    } else if (2 == viewMode) {
                        requestId = nativeGetRequestSimpleView();
                        if (-1 != requestId)
                            loadSimplePage(MgvGLSurfaceView.this, requestId, false, false);
                    } else if (4 == viewMode || 1 == viewMode) {
                        requestId = nativeGetRequestWideView();
                        if (-1 != requestId)
                            loadWidePage(MgvGLSurfaceView.this, requestId);
                    } else if (7 == viewMode || 9 == viewMode) {
                        requestId = MGNativeManager.nativeGetRequestSlideView();
                        if (-1 != requestId)
                            loadSlidePage(MgvGLSurfaceView.this, requestId);
                    } else if (10 == viewMode || 11 == viewMode || 12 == viewMode) {
                        requestId = MGNativeManager.nativeGetRequestIndexView();
                        if (-1 != requestId)
                            loadIndexPage(MgvGLSurfaceView.this, requestId);
                    } else {
                        requestId = -2;
                    }

                    // ダウンロード優先度の更新
                    if (activity.streaming && (pageChanged || modeChanged || needsUpdate)) {
                        if (viewMode == 0) {
                            boolean useRequested;
                            if (activity.streaming) {
                                if (!activity.pageManager.isDisablePage(MGNativeManager.nativeGetCurrentPage()) || requestId != MGNativeManager.nativeGetCurrentPage()) {
                                    int currentPage = MGNativeManager.nativeGetCurrentPage();
                                    useRequested = (nativeGetDisplayMode() == 1
                                            && (requestId - 1 == currentPage || requestId == currentPage))
                                            || (nativeGetDisplayMode() != 1 && requestId == currentPage);
                                } else {
                                    useRequested = true;
                                }
                            } else {
                                useRequested = false;
                            }
                            if (useRequested) {
                                page = requestId;
                            }
                            // Look-inside pages are mapped to the real page before building the
                            // file path, with the same size type rule as loadSimplePage.
                            int logicalPage = activity.pageManager.isLookInside()
                                    ? activity.pageManager.convertLookInsideLoadPage(page) : page;
                            String path = activity.purchaseContentsManager.getPageFilePath(logicalPage, largeImage ? 1 : 2);
                            activity.downloadManager.queue.prioritize(activity.contentId, path, false);
                        }
                    }
                    // Integer.MAX_VALUE stops the frame loop until some other render request; 0
                    // becomes a 20 ms delay so the handshakes above continue without a busy loop.
                    if (Integer.MAX_VALUE != duration)
                        glHandler.requestLoadPage(duration != 0 ? duration : 20, false);

                    needsUpdate = false;
                } finally {
                    renderLock.unlock();
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Resizes native on every call, but layer clearing and message 19 only happen when the
         * size actually changed. One native step runs so the new size is processed, and
         * needsUpdate forces a download priority update on the next frame.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            readLock.lock();
            try {
                if (!glInitialized.get())
                    return;
                renderLock.lock();
                try {
                    nativeGLResize(width, height);
                    if (this.width != width || this.height != height) {
                        this.width = width;
                        this.height = height;
                        MGViewManager vm = activity.viewManager;
                        if (vm.layerView != null) {
                            vm.getLayerView().clearLayers();
                            activity.savedOrientation = -1;
                        }
                        glHandler.postDelayed(19, 0);
                    }

                    nativeLoop();
                    // Example: a 1920x1080 surface on a screen whose width is also greater than
                    // its height matches in orientation, so the pending flag is cleared and
                    // message 32 is posted.
                    if (resizePending && (height < width) == (activity.getScreenHeight() < activity.getScreenWidth())) {
                        resizePending = false;
                        glHandler.postDelayed(32, 0);
                    }
                    needsUpdate = true;
                } finally {
                    renderLock.unlock();
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * After the GL context is (re)created, native GL is initialised at the view size and the
         * two common panes 0 and 1 are reloaded synchronously. The second call loads only because
         * the first synchronous run already cleared loading through finishLoading.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            readLock.lock();
            try {
                if (!glInitialized.get())
                    return;
                renderLock.lock();
                try {
                    nativeGLInitialize(getWidth(), getHeight());
                    MGContentsManager contentsManager = activity.purchaseContentsManager;
                    if (contentsManager != null && contentsManager.hasCurrentContents()) {
                        needsReload = true;
                        loadSimplePage(MgvGLSurfaceView.this, 0, true, true);
                        loadSimplePage(MgvGLSurfaceView.this, 1, true, true);
                    }
                    needsUpdate = true;
                } finally {
                    renderLock.unlock();
                }
            } finally {
                readLock.unlock();
            }
        }
    }

    /**
     * Main-looper handler for the numbered messages. Callers store parameters in its fields and
     * then enqueue; most helpers cancel a pending message of the same id first, so only the latest
     * parameters are used.
     */
    public class GLHandler extends Handler {
        /**
         * Slide parameters passed as stored to nativeSetSlideContent by message 31.
         */
        public int slideA;
        public int slideB;
        public int slideC;
        public int slideD;
        public int slideE;
        public int slideF;
        public boolean slideG;
        public String linkUrl;
        public int linkType;
        public String phoneNumber;
        public int untouchX;
        public int untouchY;
        public boolean forceRender;
        public int downX;
        public int downY;
        public int upX;
        public int upY;
        public int moveX;
        public int moveY;
        public int tapX;
        public int tapY;
        public int pendingMode;
        public int keyCode;
        public int pageArg;
        public int videoX;
        public int videoY;
        public int videoW;
        public int videoH;
        public boolean videoCenter;
        public boolean controllable;
        public String videoFile;
        public String subtitleFile;
        public int playMode;
        public boolean inlineVideo;
        public int slideParam;
        /**
         * storeType is compared against these two values in showStoreConfirm: typeId adds an id
         * parameter and typeSearch a search parameter to the store URI.
         */
        public int typeId = 1;
        public int typeSearch = 2;
        public boolean videoPending = false;
        /**
         * Web view position saved by surfaceChanged for message 19; -1 means no web view is to be
         * reopened.
         */
        public int pendingPage = -1;
        public EndFunction.EnqueteDlgInfo enqueteInfo = null;
        public EndFunction.EndFunctionDlgInfo endInfo = null;
        public String viewContentId = null;
        /**
         * Target page for message 47, set by requestPageTransition.
         */
        public int pendingPageNum = -1;
        public String viewPage = null;
        public int storeType = -1;
        public String storeId = null;
        public String shareText = null;
        /**
         * pendingFlag2 tells message 47 whether to move the seek bar; pendingFlag is the onStore
         * argument message 50 passes to showContentBuy.
         */
        public boolean pendingFlag2 = false;
        public boolean pendingFlag = false;
        public MGPurchaseContentsManager.PurchaseProcess pendingPurchaseProcess = null;

        public GLHandler(Looper looper) {
            super(looper);
        }

        public final void showViewConfirm() {
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                @Override
                public void onResult(boolean isResult) {
                    if (isResult) {
                        String targetContentId = viewContentId;
                        String targetPage = viewPage;
                        saveCurrentPage(MGNativeManager.nativeGetCurrentPage());
                        unregisterObservers();
                        destroyExecutor();
                        destroyGl();
                        StringBuilder sb = new StringBuilder();
                        sb.append("com-access-view:///");
                        sb.append(targetContentId);
                        if (targetPage != null) {
                            sb.append("?page=");
                            sb.append(targetPage);
                        }
                        ExtensionSchemeUtils.doUriAction(activity, sb.toString(), new UriActionResultListener(activity, sb.toString()));
                    } else {
                        glHandler.resetPageAndRender();
                    }
                    viewContentId = null;
                    viewPage = null;
                }

                @Override
                public void onCancel() {
                    onResult(false);
                }
            };
            if (null == MGDialogManager.showTwinBtnAlertDialogWithCancel(activity,
                    String.format(activity.getString(R.string.reader_move_other_confirm),
                            activity.getString(R.string.reader_move_other_confirm_content)),
                    activity.getString(R.string.reader_ok),
                    activity.getString(R.string.reader_cancel),
                    true,
                    listener))
                listener.onResult(false);
        }

        /**
         * Rebuilds native state for a mode change behind a 250 ms black fade and a progress
         * dialog. When the fade ends, teardown runs on the GL thread under the write lock and
         * renderLock, then a main-thread task reinitialises, reopens the content through message
         * 14 and removes the overlay after 400 ms.
         */
        public final void showModeChanging() {
            final MGDialogManager dialogManager = new MGDialogManager(activity);
            glHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogManager.showProgressDialog(null, activity.getString(R.string.MSG_MODE_CHANGING), false);
                    activity.blackOverlay.setVisibility(View.VISIBLE);
                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
                    fadeInAnimation.setDuration(250L);
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // The write lock is taken before renderLock, the same order as
                                    // the read-then-render order used everywhere else, which keeps
                                    // the two lock levels in one order.
                                    writeLock.lock();
                                    renderLock.lock();
                                    try {
                                        // 現在のページを保存してからGLを作り直す
                                        saveCurrentPage(MGNativeManager.nativeGetCurrentPage());
                                        unregisterObservers();
                                        destroyExecutor();
                                        destroyGl();
                                        glHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                writeLock.lock();
                                                renderLock.lock();
                                                try {
                                                    initGl();
                                                    activity.loadGuideResources();
                                                    // Message 14 calls setContents. It is only handled
                                                    // after this task releases its locks, and by then
                                                    // initGl has set glInitialized so handleMessage does
                                                    // not drop it.
                                                    glHandler.postDelayed(14, 0);
                                                    createExecutor();
                                                    glHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.blackOverlay.clearAnimation();
                                                            activity.blackOverlay.setVisibility(View.GONE);
                                                            dialogManager.dismissProgressDialog();
                                                        }
                                                    }, 400L);
                                                } finally {
                                                    renderLock.unlock();
                                                    writeLock.unlock();
                                                }
                                            }
                                        });
                                    } finally {
                                        renderLock.unlock();
                                        writeLock.unlock();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationStart(Animation animation) {}
                    });
                    activity.blackOverlay.startAnimation(fadeInAnimation);
                }
            });
        }

        /**
         * Opens the viewer settings as a dialog-style activity while keeping GL alive through the
         * pause; the sound settings entry is shown only when a sound manager exists and the online
         * item has sound.
         */
        public final void openSettings() {
            setUseGLPause(false);
            activity.releaseGlOnPause = false;
            Intent intent = new Intent();
            intent.setClass(activity, SettingViewerActivity.class);
            intent.putExtra("data", R.xml.setting_comic_top);
            intent.putExtra("asDialog", true);
            intent.putExtra("SHOW_SOUND_SETTINGS", activity.soundManager != null && MGContentsManager.getOnlineItem(activity.contentId) != null && MGContentsManager.getOnlineItem(activity.contentId).hasSound);
            SettingViewerActivity.currentActivity = activity;
            activity.startActivity(intent);
        }

        /**
         * Shows at most one purchase dialog: nothing happens while either is showing. The dialog
         * is built on first use; for a purchased item it offers readMore and otherwise buy. With
         * no online item the dialog is built but not shown.
         */
        public final void showContentBuy(boolean onStore, MGPurchaseContentsManager.PurchaseProcess process, boolean back) {
            if (buyDialog != null && buyDialog.isShowing()) {
                return;
            }
            if (buyDialog2 != null && buyDialog2.isShowing()) {
                return;
            }
            if (onStore) {
                if (buyDialog == null) {
                    buyDialog = new ContentBuyDlg(activity, activity.contentId, true, activity.purchaseContentsManager,
                            activity.downloadManager, activity.downloadServiceManager, activity.fileManager,
                            activity.databaseManager, activity.syncManager, activity.coinManager,
                            activity.networkConnection, buyDialogCallback, onStore, process);
                }
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(activity.contentId);
                if (item == null) {
                    return;
                }
                if (item.isPurchased()) {
                    if (back) {
                        buyDialog.readMore();
                    } else {
                        buyDialog.readMore();
                    }
                } else {
                    buyDialog.buy();
                }
            } else {
                if (buyDialog2 == null) {
                    buyDialog2 = new ContentBuyDlg(activity, activity.contentId, true, activity.purchaseContentsManager,
                            activity.downloadManager, activity.downloadServiceManager, activity.fileManager,
                            activity.databaseManager, activity.syncManager, activity.coinManager,
                            activity.networkConnection, buyDialogCallback, onStore, process);
                }
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(activity.contentId);
                if (item == null) {
                    return;
                }
                if (item.isPurchased()) {
                    if (back) {
                        buyDialog2.readMore();
                    } else {
                        buyDialog2.readMore();
                    }
                } else {
                    buyDialog2.buy();
                }
            }
        }

        /**
         * Notice with a single button; OK, cancel and a dialog that cannot be shown all lead to
         * endFunction.retryRead, when an end function exists.
         */
        public final void showSharedReadDialog() {
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                @Override
                public void onResult(boolean isResult) {
                    if (null == endFunction)
                        return;
                    endFunction.retryRead();
                }

                @Override
                public void onCancel() {
                    if (null == endFunction)
                        return;
                    endFunction.retryRead();
                }
            };
            if (null == MGDialogManager.showTwinBtnAlertDialogWithCancel(activity,
                    activity.getString(R.string.shared_read_dialog_title_text),
                    activity.getString(R.string.reader_ok),
                    null,
                    true,
                    listener))
                listener.onCancel();
        }

        public final void showStoreConfirm() {
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                @Override
                public void onResult(boolean isResult) {
                    if (isResult) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("com-access-store://");
                        if (storeType == typeId) {
                            sb.append("?id=");
                            sb.append(storeId);
                        } else if (storeType == typeSearch) {
                            sb.append("?search=");
                            sb.append(storeId);
                        }
                        activity.finish();
                        ExtensionSchemeUtils.doUriAction(activity, sb.toString(), new UriActionResultListener(activity, sb.toString()));
                    } else {
                        glHandler.resetPageAndRender();
                    }
                    storeType = -1;
                    storeId = null;
                }

                @Override
                public void onCancel() {
                    onResult(false);
                }
            };
            if (null == MGDialogManager.showTwinBtnAlertDialogWithCancel(activity,
                    String.format(activity.getString(R.string.reader_move_other_confirm),
                            activity.getString(R.string.reader_move_other_confirm_store)),
                    activity.getString(R.string.reader_ok),
                    activity.getString(R.string.reader_cancel),
                    true,
                    listener))
                listener.onResult(false);
        }

        /**
         * Passes shareText to endFunctionCallback.startTweet, which keeps GL running across
         * the pause.
         */
        public final void checkDownloadable() {
            endFunctionCallback.startTweet(shareText);
        }

        /**
         * Inline video converts the native rectangle to display coordinates and starts the inline
         * activity with request code 1, keeping GL alive; other videos use the full-screen
         * activity with request code 2. Example: a native x that maps to 100 becomes 500 when the
         * video is not centred and the simple view is 800 wide.
         */
        public final void launchVideo() {
            Intent intent;
            int reqCode = 1;
            if (inlineVideo) {
                int x = MGNativeManager.nativeTransformXCoordinateNative2Display(videoX);
                if (!videoCenter) {
                    x += MGNativeManager.nativeGetSimpleViewWidth() / 2;
                }
                int y = MGNativeManager.nativeTransformYCoordinateNative2Display(videoY);
                int width = MGNativeManager.nativeTransformWHCoordinateNative2Display(videoW);
                int height = MGNativeManager.nativeTransformWHCoordinateNative2Display(videoH);

                setUseGLPause(false);
                activity.releaseGlOnPause = false;
                intent = new Intent(activity, MGInlineVideoActivity.class);
                intent.putExtra("inline", true);
                intent.putExtra("x_pos", x);
                intent.putExtra("y_pos", y);
                intent.putExtra("width", width);
                intent.putExtra("height", height);
                intent.putExtra("controllable", controllable);
            } else {
                intent = new Intent(activity, MGVideoActivity.class);
                reqCode = 2;
            }
            intent.putExtra("fname", videoFile);
            intent.putExtra("playmode", playMode);
            if (null != subtitleFile) {
                intent.putExtra("subtitle_fname", subtitleFile);
            }
            activity.startActivityForResult(intent, reqCode);
            // The file names are cleared after launch so a later message 29 does not replay an old
            // video.
            videoFile = null;
            subtitleFile = null;
        }

        /**
         * Unforced renders are ignored in view mode 6; otherwise any pending message 1 is
         * cancelled, since this render supersedes it.
         */
        public final void requestRender(boolean forceUpdate) {
            if (!forceUpdate && 6 == viewMode) {
                return;
            }
            cancelMessage(1);
            MgvGLSurfaceView.this.requestRender();
        }

        /**
         * Does nothing on the page before the tail page; elsewhere it replaces any pending show or
         * hide ad message with a hide (message 55).
         */
        public final void scheduleLayerShow() {
            if (activity.viewManager.getLayerView().isPreTailPage()) {
                return;
            }
            cancelMessage(54);
            cancelMessage(55);
            enqueue(55, 0L);
        }

        /**
         * Removing only when present keeps the call a no-op when nothing of that id is queued.
         */
        public void cancelMessage(int tag) {
            if (hasMessages(tag)) {
                removeMessages(tag);
            }
        }

        /**
         * Only the latest requested mode is applied: a pending message 13 is replaced and
         * pendingMode overwritten.
         */
        public void requestApplyMode(int mode) {
            pendingMode = mode;
            cancelMessage(13);
            enqueue(13, 0L);
        }

        /**
         * Schedules message 39, which sends a synthesised touch-up at this point after the given
         * delay in milliseconds.
         */
        public void requestTouch(int pointX, int pointY, int time) {
            untouchX = pointX;
            untouchY = pointY;
            cancelMessage(39);
            enqueue(39, time);
        }

        /**
         * The force flag is shared by every queued message 1, so the last caller's value decides
         * whether the coming render is forced.
         */
        public void requestLoadPage(int time, boolean forceUpdate) {
            forceRender = forceUpdate;
            cancelMessage(1);
            enqueue(1, time);
        }

        /**
         * Setting lastPage to -1 makes the next frame take the page-change branch; a render is
         * then requested at once.
         */
        public void resetPageAndRender() {
            lastPage = -1;
            requestLoadPage(0, false);
        }

        public void hideMenu() {
            activity.viewManager.getViewMenu().hideMenu();
            activity.viewManager.hideViewMenu();
            activity.viewManager.refreshLayout();
        }

        /**
         * All messages run under the read lock and renderLock. While GL is not initialised or
         * stopping is set, messages are discarded rather than kept for later.
         */
        @Override
        public void handleMessage(Message message) {
            readLock.lock();
            try {
                if (!glInitialized.get() || stopping.get())
                    return;
                renderLock.lock();
                try {
                    switch (message.what) {
                        // Renders, then reacts once per page change: leaving the logical tail page
                        // closes end and questionnaire dialogs, the look-inside buy dialog may
                        // open, and the seek bar and ad are updated.
                        case 1: {
                            requestRender(forceRender);
                            int page = MGNativeManager.getCurrentPage();
                            if (page != nativePage) {
                                nativePage = page;
                                if (!activity.pageManager.isLogicalTailPage(page, nativeGetDisplayMode())
                                        && endFunction != null && endFunction.endDialog != null && endFunction.isAnyDialogShowing()) {
                                    endFunction.dismissDialogs();
                                    endFunction = null;
                                }
                                if (!activity.pageManager.isLogicalTailPage(page, nativeGetDisplayMode()) && enquete != null) {
                                    if (enquete.isShowing()) {
                                        enquete.dismiss();
                                        enquete = null;
                                    }
                                }
                                if (ViewerConfig.DEFAULT_END_FUNCTION_DIALOG == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                    showEndFunctionOnLastPage(page);
                                }
                                activity.viewManager.getViewMenu().updateSeekBarPosition(page);
                                updateAdDisplay();
                            }
                            break;
                        }
                        //  マウスイベント
                        case 2:
                            nativeSetMouseEvent(2, downX, downY);
                            requestRender(false);
                            break;
                        case 3:
                            nativeSetMouseEvent(3, moveX, moveY);
                            requestRender(false);
                            activity.viewManager.getLayerView().clearLayers();
                            break;
                        // Touch-up: after native handles it, the seek bar and ad follow the new
                        // page and the swipe is checked for an end-of-book flick.
                        case 4: {
                            nativeSetMouseEvent(4, upX, upY);
                            int page = MGNativeManager.getCurrentPage();
                            activity.viewManager.getViewMenu().updateSeekBarPosition(page);
                            requestRender(false);
                            updateAdDisplay();
                            checkDirectionFlick(page, downX, upX, downY, upY);
                            break;
                        }
                        case 6:
                            MGNativeManager.nativeSetKeyEvent(6, keyCode);
                            requestRender(false);
                            break;
                        case 7:
                            nativeSetMouseEvent(7, tapX, tapY);
                            requestRender(false);
                            break;
                        case 8:
                            nativeSetMouseEvent(8, tapX, tapY);
                            requestRender(false);
                            break;
                        case 9:
                            requestRender(false);
                            break;
                        // Switching to mode 6 first saves the page and clears link history, and
                        // clears layers; switching to 10 forces portrait. A render is forced only
                        // when native accepts the mode.
                        case 13:
                            if (6 == pendingMode) {
                                if (activity.purchaseContentsManager.hasCurrentContents()) {
                                    saveCurrentPage(MGNativeManager.getCurrentPage());
                                    activity.purchaseContentsManager.clearLinkHistory();
                                }
                                activity.viewManager.getLayerView().clearLayers();
                            } else if (10 == pendingMode) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            if (MGNativeManager.applyViewMode(pendingMode))
                                requestRender(true);
                            break;
                        case 14:
                            setContents();
                            break;
                        // Reapplies layout after a resize and reopens a saved web view. Example:
                        // in portrait, pendingPage 6 moves native to page 5 and the first web view
                        // loads 5; in landscape, 6 uses the second web view at 5 and 7 uses the
                        // first at 6.
                        case 19:
                            activity.viewManager.refreshLayout();
                            if (activity.purchaseContentsManager != null && activity.purchaseContentsManager.hasCurrentContents()) {
                                if (pendingPage > 0 && activity.getScreenWidth() < activity.getScreenHeight()) {
                                    if (pendingPage % 2 == 0) {
                                        MGNativeManager.setCurrentPage(pendingPage - 1);
                                    }
                                }
                                int page = MGNativeManager.getCurrentPage();
                                activity.viewManager.getViewMenu().updateSeekBarPosition(page);
                                activity.viewManager.getLayerView().loadPage(page);
                                if (pendingPage > 0) {
                                    if (activity.getScreenWidth() < activity.getScreenHeight()) {
                                        activity.viewManager.getFirstWebView().loadPage(pendingPage - 1);
                                        activity.viewManager.getFirstWebView().show(true);
                                    } else if (pendingPage % 2 == 0) {
                                        activity.viewManager.getSecondWebView().loadPage(pendingPage - 1);
                                        activity.viewManager.getSecondWebView().show(true);
                                    } else {
                                        activity.viewManager.getFirstWebView().loadPage(pendingPage - 1);
                                        activity.viewManager.getFirstWebView().show(true);
                                    }
                                }
                                pendingPage = -1;
                                deactivateAdView();
                                scheduleLayerShow();
                                updateAdDisplay();
                            }
                            break;
                        case 23:
                            MGNativeManager.startWidePaneScaling(pageArg);
                            requestRender(false);
                            break;
                        case 24:
                            MGNativeManager.setWidePaneScaling(pageArg);
                            requestRender(false);
                            break;
                        case 25:
                            MGNativeManager.finishWidePaneScaling(pageArg);
                            requestRender(false);
                            break;
                        case 26: {
                            activity.viewManager.getLayerView().clearLayers();
                            MGNativeManager.nativeSimpleViewScrollLeft();
                            int page = MGNativeManager.getCurrentPage();
                            activity.viewManager.getViewMenu().updateSeekBarPosition(page);
                            requestRender(false);
                            checkLastPage(page);
                            break;
                        }
                        case 27: {
                            activity.viewManager.getLayerView().clearLayers();
                            MGNativeManager.nativeSimpleViewScrollRight();
                            int page = MGNativeManager.getCurrentPage();
                            activity.viewManager.getViewMenu().updateSeekBarPosition(page);
                            requestRender(false);
                            checkLastPage(page);
                            break;
                        }
                        // Retries every 50 ms until no loader is in flight, then renders with the
                        // cleaned panes.
                        case 28:
                            if (cleanUpIfNotLoading(MgvGLSurfaceView.this))
                                requestRender(false);
                            else
                                postDelayed(28, 50);
                            break;
                        // In view mode 1 a tap is sent at the video position and videoPending is
                        // set; the renderer re-queues this message on the 5 to 0 transition. In
                        // other modes the video starts now and the pending flag is cleared.
                        case 29:
                            if (1 == viewMode) {
                                videoPending = true;
                                int x = MGNativeManager.nativeTransformXCoordinateNative2Display(videoX);
                                int y = MGNativeManager.nativeTransformYCoordinateNative2Display(videoY);
                                nativeSetMouseEvent(8, x, y);
                            } else {
                                activity.viewManager.refreshLayout();
                                launchVideo();
                                videoPending = false;
                            }
                            requestRender(false);
                            break;
                        // Logs the link, then link type 0 opens the internal web activity, 2 the
                        // mini browser, and any other type asks before opening an external
                        // browser.
                        case 30:
                            sendLinkEvent(linkUrl);
                            if (linkType == 0)
                                openWebActivity();
                            else if (2 == linkType)
                                openMiniBrowser();
                            else
                                showBrowserConfirm();
                            requestRender(false);
                            break;
                        case 31:
                            MGNativeManager.nativeSetSlideContent(slideParam, slideA, slideB, slideG, slideC, slideD, slideE, slideF);
                            activity.viewManager.hideViewMenu();
                            activity.viewManager.sendEvent(20, 0);
                            requestRender(false);
                            break;
                        case 32:
                            activity.onPause();
                            break;
                        case 33:
                            requestRender(false);
                            break;
                        case 34:
                            showDialPrompt();
                            requestRender(false);
                            break;
                        case 35:
                            activity.purchaseContentsManager.resetContents();
                            activity.initContent();
                            break;
                        case 38:
                            openSettings();
                            requestRender(false);
                            break;
                        // Sends a synthesised touch-up (action 1) at the stored point; when the
                        // layer view does not handle it and native reports no target page (-1),
                        // the same touch is queued again with no delay.
                        case 39: {
                            MotionEvent evt = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 1,
                                    untouchX, untouchY, 0);
                            if (!activity.viewManager.getLayerView().onTapEvent(evt)
                                    && -1 == MGNativeManager.nativeGetEventTargetPage((int) evt.getX()))
                                requestTouch(untouchX, untouchY, 0);
                            break;
                        }
                        // Builds the end function once from the stored dialog info and then shows
                        // its end dialog unless one is already showing. During a sync in the
                        // last-page mode the display waits for the network contents list, and the
                        // observer removes itself and calls showEndFunction again.
                        case 40:
                            if (endFunction == null && endInfo != null && enqueteInfo != null) {
                                if (activity.purchaseContentsManager.isSyncInProgress()) {
                                    if (ViewerConfig.DEFAULT_END_FUNCTION_DIALOG != ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                        break;
                                    }
                                    //同期完了後に改めて表示する
                                    activity.purchaseContentsManager.addObserver(new Observer() {
                                        @Override
                                        public void update(Observable observable, Object data) {
                                            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                                            if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                                                return;
                                            }
                                            if (info.contentsListReceivedInfo.fromNetwork) {
                                                activity.purchaseContentsManager.deleteObserver(this);
                                                glHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        glHandler.showEndFunction(endInfo, enqueteInfo);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    break;
                                }
                                String userKey = ((PBApplication) activity.getApplication()).getDid();
                                endFunction = new EndFunction(activity, activity.contentId, true, activity.ppvRentalContent,
                                        endFunctionCallback, activity.databaseManager, activity.purchaseContentsManager,
                                        activity.downloadServiceManager, activity.fileManager, activity.downloadManager,
                                        activity.ppvManager, activity.coinManager, activity.syncManager,
                                        activity.networkConnection, endInfo, enqueteInfo, userKey);
                                endFunction.setExternalCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        activity.viewManager.getViewMenu().showMenuAutoHide();
                                        endFunction = null;
                                    }
                                });
                                endInfo = null;
                                enqueteInfo = null;
                            }
                            //Dialogが表示中でなければ開く
                            if (!endFunction.isAnyDialogShowing()) {
                                endFunction.showEndDialog();
                                glHandler.requestLoadPage(0, false);
                            }
                            break;
                        case 41:
                            // Builds the questionnaire once from enqueteInfo, clearing the info so
                            // it is not reused, and shows it when hidden.
                            if (enquete == null && enqueteInfo != null) {
                                enquete = new EndFunction.Enquete(activity, endFunctionCallback, enqueteInfo, true);
                                enquete.setCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        enquete = null;
                                    }
                                });
                                enqueteInfo = null;
                            }
                            //Dialogが表示中でなければ開く
                            if (!enquete.isShowing())
                                enquete.show();
                            break;
                        case 44:
                            showViewConfirm();
                            break;
                        case 45:
                            showStoreConfirm();
                            break;
                        case 46:
                            checkDownloadable();
                            break;
                        // Jumps to pendingPageNum unless it is already the handled page: the
                        // look-inside buy check may run, native moves to the page, a non-zero mode
                        // is switched back to 0, and the seek bar follows only when pendingFlag2
                        // is set.
                        case 47:
                            if (pendingPageNum != nativePage) {
                                if (ViewerConfig.DEFAULT_END_FUNCTION_DIALOG == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                                    showEndFunctionOnLastPage(pendingPageNum);
                                }
                                nativePage = pendingPageNum;
                                MGNativeManager.setCurrentPage(pendingPageNum);
                                if (viewMode != 0 && MGNativeManager.applyViewMode(0)) {
                                    pendingMode = 0;
                                }
                                if (pendingFlag2) {
                                    activity.viewManager.getViewMenu().updateSeekBarPosition(pendingPageNum);
                                }
                                requestRender(false);
                                updateAdDisplay();
                            }
                            break;
                        case 48:
                            deactivateAdView();
                            showModeChanging();
                            break;
                        case 50:
                            showContentBuy(pendingFlag, pendingPurchaseProcess, true);
                            break;
                        case 52:
                            CoinBonusEventTools.getInstance().fetchReadingBonus(activity, activity.coinManager, activity.contentId);
                            break;
                        case 53:
                            showSharedReadDialog();
                            break;
                        // AMoAd表示
                        case 54:
                            // The layout is added to the activity only the first time; later show
                            // messages reuse it.
                            if (!adViewActive) {
                                adViewActive = true;
                                activity.addContentView(adView.dialogLayout, new ViewPager.LayoutParams());
                            }
                            adView.show();
                            break;
                        case 55:
                            if (adViewActive) {
                                adView.hide();
                            }
                            break;
                        default:
                            break;
                    }
                } finally {
                    renderLock.unlock();
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Replaces any pending page jump with this one.
         */
        public void requestPageTransition(int page, boolean updateMenu) {
            pendingPageNum = page;
            pendingFlag2 = updateMenu;
            cancelMessage(47);
            enqueue(47, 0L);
        }

        /**
         * Tap type 1 becomes message 7 and any other value message 8; both send the stored point
         * to native.
         */
        public void setTapTarget(int x, int y, int tap) {
            tapX = x;
            tapY = y;
            if (1 == tap) {
                cancelMessage(7);
                enqueue(7, 0L);
            } else {
                cancelMessage(8);
                enqueue(8, 0L);
            }
        }

        /**
         * pageArg is shared, so a newer call for any id overwrites the argument of a pending one;
         * used by the wide pane scaling messages 23 to 25.
         */
        public void postWithArg(int id, int arg) {
            pageArg = arg;
            if (hasMessages(id)) {
                removeMessages(id);
            }
            sendMessageDelayed(obtainMessage(id), 0L);
        }

        /**
         * Marks the dialog info with start position -2 in both numeric and text form before
         * message 40 builds the end function from it.
         */
        public void showEndFunction(EndFunction.EndFunctionDlgInfo info, EndFunction.EnqueteDlgInfo enqueteDlgInfo) {
            endInfo = info;
            info.startPos = -2;
            info.startIndex = String.valueOf(-2);
            enqueteInfo = enqueteDlgInfo;
            cancelMessage(40);
            enqueue(40, 0L);
        }

        /**
         * Stores an inline video request and queues message 29; subtitleFile and playMode are left
         * as they are.
         */
        public void requestVideo(int x, int y, int w, int h, boolean isCenter, boolean controllableIn, String fname) {
            videoX = x;
            videoY = y;
            videoW = w;
            videoH = h;
            videoCenter = isCenter;
            controllable = controllableIn;
            videoFile = fname;
            inlineVideo = true;
            cancelMessage(29);
            enqueue(29, 0L);
        }

        /**
         * Replaces any pending message with this id, so repeated calls within the delay collapse
         * into one.
         */
        public void postDelayed(int tag, int time) {
            if (hasMessages(tag)) {
                removeMessages(tag);
            }
            long delay = time;
            sendMessageDelayed(obtainMessage(tag), delay);
        }

        /**
         * Resets the ad's shown state only when the ad view was added and is not showing now.
         */
        public final void deactivateAdView() {
            if (!adViewActive) {
                return;
            }
            if (!adView.isShowing()) {
                adView.adShown = false;
            }
        }

        /**
         * Unlike postDelayed, does not remove earlier messages with the same id; callers call
         * cancelMessage first where duplicates matter.
         */
        public void enqueue(int id, long delayMillis) {
            sendMessageDelayed(obtainMessage(id), delayMillis);
        }

        /**
         * Reports the tapped link for the current content on the UI thread; if the online item is
         * unknown, a log message is written and nothing is tracked.
         */
        public final void sendLinkEvent(final String url) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(activity.contentId);
                    if (item == null) {
                        PathUtils2.appendAndLog(PathUtils2.newMessage("MgvGLSurfaceView::GLHandler#sendLinkEvent MGOnlineContentsListItem is null. contentId = "),
                                viewContentId, "PUBLIS");
                        return;
                    }
                    AnalyticsConfig.action.trackEvent("viewer", "link", item.contentsId, item.getTitle(), url, null);
                }
            });
        }

        /**
         * Only in the ad mode for the page before the last: elsewhere the ad is deactivated, and
         * on that page the show message is queued for content with the preroll advertisement tag,
         * outside look-inside.
         */
        public final void updateAdDisplay() {
            if (ViewerConfig.DEFAULT_AMO_AD_DIALOG != ViewerConfig.ShowAMoAdDialogType.SHOW_PRE_LAST_PAGE) {
                return;
            }
            if (!activity.viewManager.getLayerView().isPreTailPage()) {
                deactivateAdView();
                return;
            }
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(activity.contentId);
            if (item != null
                    && item.hasTagGroupInfo(SLIM_CONFIG.TagGroupType.ADVERTISEMENT, SLIM_CONFIG.TagType.HAS_HANADAN_PREROLL.label)) {
                activity.viewManager.getLayerView();
                if (!activity.lookInside) {
                    cancelMessage(55);
                    cancelMessage(54);
                    enqueue(54, 0L);
                }
            }
        }

        /**
         * On the look-inside tail page for the current display mode, opens the non-store purchase
         * dialog for the preview.
         */
        public final void showEndFunctionOnLastPage(int page) {
            if (activity.pageManager.isLookInsideTailPage(page, nativeGetDisplayMode())) {
                showContentBuy(false, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER, false);
            }
        }

        /**
         * Arrow-key scrolls treat the page as at its edge when the layer view reports the current
         * page as displayed.
         */
        public final void checkLastPage(int page) {
            checkLastPage(page, activity.viewManager.getLayerView().isCurrentPageDisplayed());
        }

        /**
         * Decides whether a swipe counts as a flick past the end. Without landscape scroll,
         * distance is 0 and binding 0 needs startX > endX + 20, so 500 to 470 counts and 500 to
         * 490 does not. With landscape scroll a mostly vertical swipe never counts.
         */
        public final void checkDirectionFlick(int page, int startX, int endX, int startY, int endY) {
            MGLayerView lv = activity.viewManager.getLayerView();
            boolean flick = false;
            int distance;
            if (lv.isLandscapeScroll()) {
                distance = Math.abs(startX - endX);
                if (distance < Math.abs(startY - endY)) {
                    //横スクロールでない場合
                    checkLastPage(page, flick);
                    return;
                }
            } else {
                distance = 0;
            }
            ContentsInfo info = lv.activity.purchaseContentsManager.getCurrentContentsInfo();
            if (info != null) {
                int direction = info.bindingType;
                // Binding 1 needs the reverse direction: startX - distance + 20 < endX. For
                // binding types other than 0 and 1 both tests pass and only isCurrentPageDisplayed
                // decides.
                if ((direction != 1 || startX - distance + 20 < endX) && (direction != 0 || startX + distance > endX + 20)) {
                    flick = lv.isCurrentPageDisplayed();
                }
            }
            checkLastPage(page, flick);
        }

        /**
         * Works only when the end dialog is set to appear on a flick at the last page and the
         * swipe reached the edge; look-inside opens the buy dialog on its tail page, other content
         * hands the layer items of the logical tail page to the layer view.
         */
        public final void checkLastPage(int page, boolean atEdge) {
            if (ViewerConfig.DEFAULT_END_FUNCTION_DIALOG != ViewerConfig.ShowEndFunctionDialogType.FLICK_ON_LAST_PAGE)
                return;
            if (!atEdge)
                return;
            MGLayerView lv = activity.viewManager.getLayerView();
            if (activity.lookInside) {
                showEndFunctionOnLastPage(page);
            } else {
                ArrayList<MGLayerView.MGLayerItem> list = lv.readLayerItems(lv.activity.pageManager.getLogicalTailPage());
                if (null != list) {
                    lv.handleEndFunction(list);
                }
            }
        }

        /**
         * Confirms before dialling the stored phone URI; cancel, or a dialog that cannot be shown,
         * refreshes the page, and the number is cleared either way.
         */
        public final void showDialPrompt() {
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                @Override
                public void onResult(boolean isResult) {
                    if (isResult) {
                        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber)));
                    } else {
                        glHandler.resetPageAndRender();
                    }
                    phoneNumber = null;
                }

                @Override
                public void onCancel() {
                    onResult(false);
                }
            };
            if (null == MGDialogManager.showTwinBtnAlertDialogWithCancel(activity,
                    String.format(activity.getString(R.string.reader_move_other_confirm),
                            activity.getString(R.string.reader_move_other_confirm_phone)),
                    activity.getString(R.string.reader_ok),
                    activity.getString(R.string.reader_cancel),
                    true,
                    listener))
                listener.onResult(false);
        }

        /**
         * Confirms before opening linkUrl in an external viewer; other outcomes refresh the page,
         * and the link is cleared either way.
         */
        public final void showBrowserConfirm() {
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                @Override
                public void onResult(boolean isResult) {
                    if (isResult) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                        activity.startActivity(intent);
                    } else {
                        glHandler.resetPageAndRender();
                    }
                    linkUrl = null;
                }

                @Override
                public void onCancel() {
                    onResult(false);
                }
            };
            if (null == MGDialogManager.showTwinBtnAlertDialogWithCancel(activity,
                    String.format(activity.getString(R.string.reader_move_other_confirm),
                            activity.getString(R.string.reader_move_other_confirm_browser)),
                    activity.getString(R.string.reader_ok),
                    activity.getString(R.string.reader_cancel),
                    true,
                    listener))
                listener.onResult(false);
        }

        /**
         * Opens the link in the mini browser while keeping GL alive through the pause, then clears
         * the stored link.
         */
        public final void openMiniBrowser() {
            Intent intent = new Intent(activity, MGMiniBrowserActivity.class);
            intent.putExtra("url", linkUrl);
            setUseGLPause(false);
            activity.releaseGlOnPause = false;
            activity.startActivity(intent);
            linkUrl = null;
        }

        /**
         * Opens the link in the internal full-screen web activity with the same GL pause handling
         * as openMiniBrowser.
         */
        public final void openWebActivity() {
            Intent intent = new Intent(activity, MGDefaultWebActivityForMGViewer.class);
            intent.setData(Uri.parse(linkUrl));
            setUseGLPause(false);
            activity.releaseGlOnPause = false;
            Bundle extra = new Bundle();
            extra.putBoolean("fullscreen", true);
            intent.putExtra("extra", extra);
            activity.startActivity(intent);
            linkUrl = null;
        }
    }
}
