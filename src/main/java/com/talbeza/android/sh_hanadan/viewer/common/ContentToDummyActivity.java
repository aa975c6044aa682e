/*
 * Stays on screen while a viewer is launched from a content id or URL passed in the intent, and
 * finishes once the viewer reports that it opened. onCreate wires the application's managers into
 * an ExtendUriAction and shares one ShowViewerInterface with it and with its SeriesCommon. onStart
 * and onStop register and unregister that action with UriAction. onResume builds the target URI
 * and hands it to ExtensionSchemeUtils. viewerLaunched stops later resumes from launching again
 * until the viewer reports that it closed.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.store.ImplExtendActionInterfaceForActivity;
import com.talbeza.android.sh_hanadan.store.SeriesCommon;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.util.WindowUtil;

/**
 * ビューアのロード前に表示されるダミー用のアクティビティ。
 */
public class ContentToDummyActivity extends CustomActivity {
    public ExtendUriAction uriAction = null;
    public NetworkConnection networkConnection = null;
    // MGPurchaseContentsManager クラスのインスタンス（書籍ライブラリ管理用）
    public MGPurchaseContentsManager purchaseManager = null;

    // SyncManager クラスのインスタンス
    public SyncManager syncManager = null;
    /**
     * Set when a URI is handed off in onResume, and cleared only by onViewerClosed.
     */
    public boolean viewerLaunched = false; //viewer起動済み

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setupWindow(getWindow(), true);

        final PBApplication application = (PBApplication) getApplication();

        this.purchaseManager = application.getMGPurchaseContentsManager();
        final MGDatabaseManager databaseManager = application.getMGDatabaseManager();
        final MGDownloadManager downloadManager = application.getMGDownloadManager();
        final MGDownloadServiceManager downloadServiceManager = application.getMGDownloadServiceManager();
        final MGFileManager fileManager = application.getMGFileManager();
        final MGAccountManager accountManager = application.getMGAccountManager();
        // syncManagerを取得する。
        this.syncManager = application.getSyncManager();
        final CoinManager coinManager = application.getCoinManager();
        this.networkConnection = application.getNetworkConnection();
        this.uriAction = new ExtendUriAction(this);
        this.uriAction.setManagers(this.purchaseManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager,
                this.syncManager, coinManager);
        this.uriAction.actionListener = new ImplExtendActionInterfaceForActivity(this, this.purchaseManager, coinManager);
        final ExtendUriAction.ShowViewerInterface showViewerInterface = new ExtendUriAction.ShowViewerInterface() {

            @Override
            public void onViewerOpened() {
                // メインスレッドでfinishを呼び出す。
                Handler handle = mainHandler;
                // Removing a pending post first keeps at most one finish queued if opening is
                // reported more than once. Posting to the main looper lets this callback arrive
                // from any thread.
                handle.removeCallbacks(finishRunnable);
                handle.post(finishRunnable);

            }

            @Override
            public void onViewerClosed() {
                // Lets the next onResume launch the viewer again.
                viewerLaunched = false;
            }
        };
        this.uriAction.viewerListener = showViewerInterface;
        final SeriesCommon seriesCommon = this.uriAction.seriesCommon;
        // SeriesCommon may be absent. When it exists, its callback and its viewer starter both get
        // the same interface, so launches made through it also report back here.
        if (seriesCommon != null) {
            seriesCommon.viewerCallback = showViewerInterface;
            seriesCommon.viewerStarter.showViewerInterface = showViewerInterface;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks content as hidden and pauses syncing while the activity is in the background;
        // onResume reverses both.
        purchaseManager.setContentIsVisible(false);
        networkConnection.pauseSync();
        // 同期を一時停止する
        syncManager.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 最後に表示したコンテンツ情報をクリアする
        purchaseManager.setCurrentContentsInfo(null);
        purchaseManager.setContentIsVisible(true);
        networkConnection.resumeSync();
        syncManager.resume();
        final Intent i = getIntent();
        if (i == null) {
            // 何もインテントが指定されていないのでそのまま終了
            finish();
            return;
        }
        String contentId = i.getStringExtra("contentId");
        String uri = i.getStringExtra("url");
        if (contentId == null && uri == null) {
            // 本IDも移動先指定のUriも設定されていなかったので終了
            finish();
            return;
        }
        // Once a URI has been handed off, further resumes do nothing until the viewer reports that
        // it closed.
        if (viewerLaunched) {
            return;
        }

        if (contentId != null) {
            final String page = i.getStringExtra("startPosition");
            StringBuilder builder = new StringBuilder("com-access-view:///");
            builder.append(contentId);
            if (page != null) {
                builder.append("?page=");
                builder.append(page);
            }
            uri = builder.toString();
        }
        // Whether the URI was handled is not checked; viewerLaunched is set either way.
        ExtensionSchemeUtils.canHandleUri(this, uri);
        viewerLaunched = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        networkConnection.unblock();
        purchaseManager.initHandlerThreads();
        // The action is registered only between onStart and onStop, so UriAction reaches it only
        // while the activity is started.
        UriAction.addExtendInterface(this.uriAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        UriAction.extendInterfaces.remove(this.uriAction);
    }

    @Override
    public void onBackPressed() {
        // 戻るキーでは何もしない
    }
    /**
     * UIスレッド上の Looper で処理をトリガーする。
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Runnable クラスのインスタンス（アクティビティ終了用）
    public final Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            // Skips finish when the activity is already finishing, for example after one of the
            // early exits in onResume.
            if (isFinishing()) {
                return;
            }
            finish();

        }
    };
}
