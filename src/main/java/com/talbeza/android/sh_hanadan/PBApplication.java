/*
 * Builds and wires the app's managers once per process, then exposes them through the PBContext
 * getters. The first getter call reaches getApplicationImpl, which creates a
 * PBApplicationForStandard and runs initApp. initApp stops early for a secondary user or any
 * process other than the main one, and then every manager stays null. Otherwise initManagers
 * creates each manager, cross-links them through public fields and static slots, resumes downloads
 * and starts sync. initApp then sets up caches, bookshelf observers, sign-in recovery, a one-time
 * brightness setting migration and, after any needed EULA acceptance, network authentication.
 */
package com.talbeza.android.sh_hanadan;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.multidex.MultiDexApplication;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfUtils;
import com.talbeza.android.sh_hanadan.common.AuthorsConnectTools;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.ContentsV1Tool;
import com.talbeza.android.sh_hanadan.common.ContentsV2Tool;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeConnectTools;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentListDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadService;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager.ResumeDownloadRunnable;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.common.StorageManager;
import com.talbeza.android.sh_hanadan.common.StorageType;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;
import com.talbeza.android.sh_hanadan.common.connect.AuthorsConnect;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_hanadan.common.connect.SerialsConnect;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;
import com.talbeza.android.sh_hanadan.inapp_billing.BillingManager;
import com.talbeza.android.sh_hanadan.news.RSSItemCache;
import com.talbeza.android.sh_hanadan.preference.AccountAuthEventObserver;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;
import com.talbeza.android.sh_hanadan.sync.SyncTargetBase;
import com.talbeza.android.sh_hanadan.util.CoverImageCache;
import com.talbeza.android.sh_hanadan.util.CoverImageCache.ByteSizeBitmapLruCache;
import com.talbeza.android.sh_hanadan.util.CoverRenderer;
import com.talbeza.android.sh_hanadan.util.DebugUtils;
import com.talbeza.android.sh_hanadan.util.DidUtils;
import com.talbeza.android.sh_hanadan.util.EulaTools;
import com.talbeza.android.util.MultipleUsersUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * アプリケーションクラス。
 *  各マネージャは IPBApplication の実装が保持し、PBContext 経由で取得する。
 */
public class PBApplication extends MultiDexApplication implements PBContext {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ■ MEMBER ▶
    public IPBApplication applicationImpl;

    /**
     * Cached device identifier. It is volatile so a value written by one thread is seen by later
     * reads on others.
     */
    public volatile String did;

    /** DID を取得する(取得済みならその値を返す) */
    public String getDid() {
        // Once a non-null value is cached it is returned as is. A null from DidUtils is not kept,
        // so the next call asks DidUtils again.
        if (did != null) {
            return did;
        } else {
            did = DidUtils.getDid(this, SLIM_CONFIG.didType);
            return did;
        }
    }

    /**
     * Cached result of getAppDeviceId. It stays null while no identifier can be derived.
     */
    public volatile String deviceId;

    /**
     * A configured legacy DID type takes priority. Otherwise, on API 29 and above, an identifier
     * is derived only when the "KEY_DEVICE_ID" preference already holds a value. That stored value
     * only gates the call: the returned id comes from DidUtils with DID_BASE_UDID_PASS_FILTER.
     * Below API 29 with no legacy type the result is null. A null result is not cached, so each
     * call repeats the lookup.
     */
    public String getAppDeviceId() {
        if (deviceId != null) {
            return deviceId;
        } else {
            // This local shadows the field, so the cache write below must go through
            // this.deviceId.
            String deviceId = null;
            DidUtils.DidType legacyDidType = SLIM_CONFIG.legacyDidType;
            if (legacyDidType != null) {
                deviceId = DidUtils.getDid(this, legacyDidType);
            } else if (Build.VERSION.SDK_INT > 28) {
                SharedPreferences sp = this.getSharedPreferences("KEY_DEVICE_ID", MODE_PRIVATE);
                String originalDeviceId = sp.getString("KEY_DEVICE_ID", null);
                if (originalDeviceId != null) {
                    deviceId = DidUtils.getDid(this, DidUtils.DidType.DID_BASE_UDID_PASS_FILTER);
                }
            }
            this.deviceId = deviceId;
            return deviceId;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ■ METHOD ▶
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ・ライフサイクルイベント
    @Override
    public void onCreate() {
        super.onCreate();
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process's name by matching its pid in the running process list. It stays ""
        // when no entry matches.
        int pid = android.os.Process.myPid();
        String processName = "";
        for (ActivityManager.RunningAppProcessInfo activity : activityManager.getRunningAppProcesses()) {
            if (activity.pid == pid) {
                processName = activity.processName;
                break;
            }
        }
        processName.equals(getPackageName());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Forwarded to the implementation; calling getApplicationImpl here creates and initializes
        // one if none exists yet.
        getApplicationImpl().onTerminate();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ・implements PBContext

    @Override
    public MGFileManager getMGFileManager() { return getApplicationImpl().getMGFileManager(); }

    /**
     * Each PBContext getter forwards to the implementation, so whichever getter runs first
     * triggers creation and initApp. When initApp returned early, these return null.
     */
    @Override
    public MGDatabaseManager getMGDatabaseManager() { return getApplicationImpl().getMGDatabaseManager(); }

    @Override
    public MGDownloadServiceManager getMGDownloadServiceManager() { return getApplicationImpl().getMGDownloadServiceManager(); }

    @Override
    public MGTaskManager getMGTaskManager() { return getApplicationImpl().getMGTaskManager(); }

    @Override
    public MGDownloadManager getMGDownloadManager() { return getApplicationImpl().getMGDownloadManager(); }

    @Override
    public MGAccountManager getMGAccountManager() { return getApplicationImpl().getMGAccountManager(); }

    @Override
    public MGPurchaseContentsManager getMGPurchaseContentsManager() { return getApplicationImpl().getMGPurchaseContentsManager(); }

    @Override
    public NetworkConnection getNetworkConnection() { return getApplicationImpl().getNetworkConnection(); }

    @Override
    public SyncManager getSyncManager() { return getApplicationImpl().getSyncManager(); }

    @Override
    public CoinManager getCoinManager() { return getApplicationImpl().getCoinManager(); }

    @Override
    public PpvManager getPpvManager() { return getApplicationImpl().getPpvManager(); }

    /**
     * The standard implementation always answers null here.
     */
    @Override
    public TakeoverManager getTakeoverManager() { return getApplicationImpl().getTakeoverManager(); }

    /**
     * Marks the session as started by setting the implementation's processing flag, which
     * isInitialized then reports.
     */
    synchronized public void startProcessing() { getApplicationImpl().startSession(); }

    //--------------------------------------------------------------------------------------------
    // 実装を初回アクセス時に生成・初期化する
    public final IPBApplication getApplicationImpl() {
        // The field is assigned before initApp runs. A getter reached during initialization then
        // gets this same instance instead of creating and initializing a second one.
        if (this.applicationImpl == null) {
            PBApplicationForStandard standard = new PBApplicationForStandard(this);
            this.applicationImpl = standard;
            standard.initApp();
        }
        return this.applicationImpl;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 標準の IPBApplication 実装
    public class PBApplicationForStandard implements IPBApplication {

        /**
         * Non-static inner class, so its code can call the outer getDid and getAppDeviceId
         * directly. Its manager fields stay null until initManagers runs.
         */
        public PBApplicationForStandard(PBApplication context) {
            super();
            owner = context;
        }

        /**
         * The application instance that serves as Context for every manager built here.
         */
        public final PBApplication owner;

        // ////////////////////////////////////////////////////////////////////////////////////////////////////
        // manager Impl
        public MGFileManager fileManager;
        public MGDatabaseManager databaseManager;
        public MGDownloadServiceManager downloadServiceManager;
        public MGTaskManager taskManager;
        public MGDownloadManager downloadManager;
        // アカウント認証処理関連
        public MGAccountManager accountManager;
        // 購入/DL処理の統合マネージャ
        public MGPurchaseContentsManager purchaseContentsManager;
        /**
         * Only wired into other managers; no getter here returns it.
         */
        public BillingManager billingManager;

        public NetworkConnection networkConnection;

        public SyncManager syncManager;

        /**
         * Stays null until initManagers, as does ppvManager.
         */
        public CoinManager coinManager = null;

        public PpvManager ppvManager = null;

        /**
         * Non-null only while an EULA acceptance observer is pending; it is reset to null once the
         * user accepts.
         */
        public EulaTools eulaTools = null;

        /**
         * One-shot slot: the value is handed to the next getUserAgent call and then dropped.
         */
        public String pendingAuthState = null;

        @Override
        public synchronized void setUserAgent(String userAgent) {
            this.pendingAuthState = userAgent;
        }

        // 保持している値を返し、保持値はクリアする
        @Override
        public synchronized String getUserAgent() {
            // A second call with no set in between returns null.
            String result = pendingAuthState;
            pendingAuthState = null;
            return result;
        }

        @Override
        public MGFileManager getMGFileManager() { return fileManager; }

        @Override
        public MGDatabaseManager getMGDatabaseManager() { return databaseManager; }

        @Override
        public MGDownloadServiceManager getMGDownloadServiceManager() { return downloadServiceManager; }

        @Override
        public MGTaskManager getMGTaskManager() { return taskManager; }

        @Override
        public MGDownloadManager getMGDownloadManager() { return downloadManager; }

        @Override
        public MGAccountManager getMGAccountManager() { return accountManager; }

        @Override
        public MGPurchaseContentsManager getMGPurchaseContentsManager() { return purchaseContentsManager; }

        @Override
        public NetworkConnection getNetworkConnection() { return networkConnection; }

        @Override
        public SyncManager getSyncManager() { return syncManager; }

        @Override
        public CoinManager getCoinManager() { return coinManager; }

        @Override
        public PpvManager getPpvManager() { return ppvManager; }

        /**
         * No takeover manager is created in initManagers, so this is always null.
         */
        @Override
        public TakeoverManager getTakeoverManager() { return null; }

        @Override
        public void onTerminate() {
            // Unregisters the connectivity receiver only while it is flagged as registered.
            // Clearing the flag keeps a second terminate from unregistering twice, which the
            // platform rejects.
            NetworkConnection networkConnection = this.networkConnection;
            if (networkConnection.receiverRegistered) {
                networkConnection.context.getApplicationContext().unregisterReceiver(networkConnection.connectivityReceiver);
                networkConnection.receiverRegistered = false;
            }
            // Drops the static database reference shared with connection code.
            MGConnectionManager.databaseManager = null;
            CoverImageCache coverImageCache = CoverImageCache.instance;
            // The cache is evicted and nulled under the CoverImageCache monitor, the same lock
            // initApp uses to create it. A later initApp then finds null and builds a fresh cache.
            synchronized (coverImageCache) {
                LruCache<String, Bitmap> cache = coverImageCache.cache;
                if (cache != null) {
                    cache.evictAll();
                    coverImageCache.cache = null;
                }
            }
        }


        /**
         * Session flag, set by startSession and cleared by clearSession; initManagers never
         * touches it.
         */
        public boolean processing = false;

        @Override
        synchronized public boolean isInitialized() {
            return processing;
        }

        @Override
        synchronized public void startSession() {
            processing = true;
        }

        @Override
        synchronized public void clearSession() {
            processing = false;
        }


        /**
         * Sets storage paths first, then creates every manager, then links them by assigning
         * public fields. The links must be in place before loadContentsList, the download resume,
         * billing init and the sync start that follow. Most managers receive the DID and app
         * device id at construction, computed through the outer cached getters.
         */
        public final void initManagers() {
            Context context = PBApplicationForStandard.this.owner;
            File externalFilesDir = context.getExternalFilesDir(null);
            // Default storage root: the external storage directory plus the DEFAULT base path.
            String defDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    StorageManager.getBasePath(StorageType.DEFAULT);


            // On Android 10 and above, the app-specific external directory is used instead when it
            // ends in "/files". For example, ".../Android/data/<pkg>/files" becomes
            // ".../Android/data/<pkg>". If the directory is null or has another suffix, the
            // default root is kept.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                    (externalFilesDir != null)){
                String path = externalFilesDir.getAbsolutePath();
                if (path.endsWith("/files")) {
                    defDir = path.replace("/files", "");
                }
            }

            // Fills the shared path table for all three storage types before the external paths
            // are refreshed below.
            Map<StorageType, String> mountedPaths = StorageManager.pathListByType;
            mountedPaths.put(StorageType.DEFAULT, defDir);
            mountedPaths.put(StorageType.EXTERNAL, StorageManager.buildConcatenatedPath(context, StorageType.EXTERNAL));
            mountedPaths.put(StorageType.EXTERNAL_OLD,
                    StorageManager.buildConcatenatedPath(context, StorageType.EXTERNAL_OLD));
            // json_temp フォルダが使えない場合はアプリの files ディレクトリをデータ領域にする
            File jsonTempFolder = MGFileManager.toFile(Environment.getDataDirectory().getAbsolutePath() +
                    "/data/com.talbeza.android.sh_hanadan/json_temp/");
            // When this json_temp folder cannot be used, SLIM.dataDir is pointed at the app's
            // internal files directory with a trailing slash. Otherwise it keeps its existing
            // value.
            boolean isJsonTempFolderAvailable = MGFileManager.checkDirectory(jsonTempFolder.getAbsolutePath(), true);
            if (!isJsonTempFolderAvailable) {
                SLIM.dataDir = context.getFilesDir() + "/";
            }
            // External paths are refreshed under the mount list lock after the three mounted paths above are
            // set.
            synchronized (StorageManager.mountedPaths) {
                StorageManager.refreshExternalPaths(context);
            }

            // Created before the managers so that preference values are available to everything
            // that follows.
            PublisPreferenceManager.instance = new PublisPreferenceManager(owner); // 設定値を扱うインスタンスを生成

            // Each constructor below only receives the owner and identifiers. Links between
            // managers are assigned afterwards, so constructor order matters only for the
            // arguments passed, such as billingManager and accountManager for coinManager.
            databaseManager = new MGDatabaseManager(owner);
            fileManager = new MGFileManager(owner, getDid(), getAppDeviceId());
            downloadServiceManager = new MGDownloadServiceManager(owner, getDid(), getAppDeviceId());
            purchaseContentsManager = new MGPurchaseContentsManager(owner, getDid(), getAppDeviceId());
            networkConnection = new NetworkConnection(owner, getDid());
            downloadManager = new MGDownloadManager(owner, getDid(), getAppDeviceId());
            accountManager = new MGAccountManager(owner, getDid());
            taskManager = new MGTaskManager(owner, getDid(), getAppDeviceId());
            billingManager = new BillingManager();
            syncManager = new SyncManager(owner);
            coinManager = new CoinManager(billingManager, accountManager, getDid());
            ppvManager = new PpvManager(accountManager, getDid());

            // Local copies of the database manager and DID, which the anonymous code and long
            // wiring below use.
            final MGDatabaseManager databaseManager = PBApplicationForStandard.this.databaseManager;
            final String did = PBApplication.this.getDid();

            // Publishes the database manager statically for connection code; onTerminate clears
            // it.
            MGConnectionManager.databaseManager = databaseManager;
            StringBuilder userAgentBuilder = new StringBuilder();
            Locale locale = Locale.getDefault();
            // Builds the shared HTTP user agent. For example, Android 13 with locale ja_JP gives
            // "Mozilla/5.0 (Linux; U; Android 13; ja_JP; generic) like Gecko
            // NetFrontMagazineViewer/ DID=<did> AID=SHXM07A AVER=1.2.23".
            userAgentBuilder = userAgentBuilder.append("Mozilla/5.0 (Linux; U; ").append("Android ").
                    append(Build.VERSION.RELEASE).append("; ").append(locale.toString()).append("; ").
                    append("generic").append(") like Gecko NetFrontMagazineViewer/ DID=").
                    append(did).append(" AID=");
            MGConnectionManager.userAgent = userAgentBuilder.append("SHXM07A").
                    append(" AVER=").append("1.2.23").toString();

            // Static hooks read by activity setup code. The listener is reset to null at every
            // initialization.
            ActivitySettingUtils.purchaseContentsManager = purchaseContentsManager;
            ActivitySettingUtils.coinManager = coinManager;
            ActivitySettingUtils.listener = null;

            // The database link is assigned first, so the move sync called next already has it.
            fileManager.databaseManager = databaseManager;
            fileManager.syncOfMovingCPToEXT(true);

            // Task manager links; it needs the file, download, database and PPV managers that were
            // constructed above.
            taskManager.fileManager = fileManager;
            taskManager.downloadManager = downloadManager;
            taskManager.databaseManager = databaseManager;
            taskManager.ppvManager = ppvManager;

            // The download manager gets every peer it uses, including the download service manager
            // and network connection.
            downloadManager.fileManager = fileManager;
            downloadManager.databaseManager = databaseManager;
            downloadManager.purchaseContentsManager = purchaseContentsManager;
            downloadManager.taskManager = taskManager;
            downloadManager.accountManager = accountManager;
            downloadManager.downloadServiceManager = downloadServiceManager;
            downloadManager.networkConnection = networkConnection;

            // 購入/DL処理の統合マネージャに各マネージャを設定
            purchaseContentsManager.databaseManager = databaseManager;
            purchaseContentsManager.fileManager = fileManager;
            purchaseContentsManager.taskManager = taskManager;
            // The cover renderer is built first because both contents tools below take it as an
            // argument, along with the shared item cache and global read/write locks.
            purchaseContentsManager.coverRenderer = new CoverRenderer(purchaseContentsManager.context, fileManager,
                    taskManager, databaseManager);
            purchaseContentsManager.contentsV1Tool = new ContentsV1Tool(purchaseContentsManager,
                    purchaseContentsManager.databaseManager, MGContentsManager.itemCache,
                    MGContentsManager.globalReadLock, MGContentsManager.globalWriteLock, purchaseContentsManager.coverRenderer);
            purchaseContentsManager.contentsV2Tool = new ContentsV2Tool(purchaseContentsManager,
                    purchaseContentsManager.databaseManager, MGContentsManager.globalReadLock,
                    MGContentsManager.globalWriteLock, purchaseContentsManager.coverRenderer);
            purchaseContentsManager.ppvManager = ppvManager;
            purchaseContentsManager.databaseManager2 = databaseManager;
            purchaseContentsManager.fileManager = fileManager;
            purchaseContentsManager.downloadManager = downloadManager;
            purchaseContentsManager.taskManager = taskManager;
            purchaseContentsManager.accountManager = accountManager;
            purchaseContentsManager.billingManager = billingManager;
            // The billing observer is registered here, well before billingManager.init() runs
            // further down.
            billingManager.addObserver(purchaseContentsManager.billingObserver);
            purchaseContentsManager.syncManager = syncManager;
            purchaseContentsManager.networkConnection = networkConnection;
            purchaseContentsManager.coinManager = coinManager;

            // コンテンツリスト DB の設定と読み込み先の決定
            databaseManager.contentsManager = purchaseContentsManager;
            MGContentListDatabaseManager contentListDatabaseManager = databaseManager.contentListDatabaseManager;
            contentListDatabaseManager.databaseManager = databaseManager;
            contentListDatabaseManager.purchaseContentsManager = purchaseContentsManager;
            // Picks which content list table to read from a stored preference. A missing value or
            // "CONTENTS_LIST" selects "CONTENTS_LIST"; any other stored value, such as
            // "CONTENTS_LIST2", selects "CONTENTS_LIST2".
            String readTarget = contentListDatabaseManager.context
                    .getSharedPreferences(contentListDatabaseManager.preferenceName, MODE_PRIVATE)
                    .getString("CONTENT_LIST_READ_TARGET", null);
            contentListDatabaseManager.readTarget =
                    readTarget != null && !readTarget.equals("CONTENTS_LIST") ? "CONTENTS_LIST2" : "CONTENTS_LIST";

            // アカウント認証管理の各種バインド
            accountManager.databaseManager = databaseManager;
            accountManager.taskManager = taskManager;
            // Two observers receive account events: one for dialogs and one for authentication
            // side effects on network, sync, contents and coins.
            accountManager.addObserver(new DialogDisplayInterpreter(owner, databaseManager));
            accountManager.addObserver(new AccountAuthEventObserver(
                    owner, databaseManager, networkConnection, syncManager,
                    purchaseContentsManager, coinManager));

            // Counts this app start; it runs once per initManagers call.
            MGConnectionManager.updateAppliStartCount();

            // リジューム処理.
            downloadServiceManager.purchaseContentsManager = purchaseContentsManager;
            downloadServiceManager.databaseManager = databaseManager;
            downloadServiceManager.fileManager = fileManager;
            // A stored "T" under IS_DOWNLOADING marks a download left running by a previous
            // process. Any other value or no value skips the resume.
            String st = databaseManager.getPreferences().getString("IS_DOWNLOADING", null);
            if(st != null && st.equals("T")){
                synchronized (downloadServiceManager.lock) {
                    // Setting the count to 1 makes the check below pass, so the resume branch
                    // always runs when the flag was "T".
                    downloadServiceManager.downloadNum = 1;
                }
                synchronized (downloadServiceManager.lock) {
                    if (downloadServiceManager.downloadNum > 0) {
                        synchronized (downloadServiceManager.lock) {
                            // After the download list is refreshed, an empty current slot starts
                            // the download service with mode 3 and the other arguments false.
                            // Otherwise a ResumeDownloadRunnable is queued on the contents list
                            // task queue.
                            downloadServiceManager.refreshDownloadList();
                            if (downloadServiceManager.currentDownload == null) {
                                downloadServiceManager.startDownloadService(3, null, false, false);
                            } else {
                                downloadServiceManager.purchaseContentsManager.postContentsListTask(
                                        new ResumeDownloadRunnable(downloadServiceManager));
                            }
                        }
                    }
                }
            }

            // Network links are set here, after the account and purchase managers are fully wired.
            networkConnection.accountManager = accountManager;
            networkConnection.purchaseContentsManager = purchaseContentsManager;
            // Loads the contents list only after all purchase-manager links and the download
            // resume are in place.
            purchaseContentsManager.loadContentsList();

            billingManager.init();

            // 同期マネージャの設定
            syncManager.purchaseContentsManager = purchaseContentsManager;
            syncManager.databaseManager = databaseManager;
            syncManager.accountManager = accountManager;
            syncManager.downloadManager = downloadManager;
            syncManager.downloadServiceManager = downloadServiceManager;
            syncManager.fileManager = fileManager;
            syncManager.networkConnection = networkConnection;
            // The sync manager gets every peer and the DID, then hands them to each sync target
            // below.
            syncManager.did = did;
            SyncConfig.SyncType[] syncTypes = SyncConfig.SyncType.values();
            // Only the first six SyncType values (at most) are initialized. Types with no target
            // (null) are passed over.
            for (int i = 0; i < 6 && i < syncTypes.length; i++) {
                SyncTargetBase target = SyncConfig.getTarget(syncTypes[i]);
                if (target != null) {
                    target.init(syncManager.fileManager, syncManager.purchaseContentsManager,
                            syncManager.databaseManager, syncManager.accountManager, syncManager.networkConnection,
                            syncManager.downloadManager, syncManager.downloadServiceManager, syncManager,
                            syncManager.did);
                }
            }

            // 同期の開始(初回のみ)
            syncManager.paused = false;
            // The started flag makes the start and schedule pass run only once per SyncManager,
            // even if initManagers runs again. The paused flag above is cleared on every call.
            if (!syncManager.started) {
                syncManager.started = true;
                SyncConfig.SyncType[] startTypes = SyncConfig.SyncType.values();
                // Walks the first six types in order. A null target is passed over, and a disabled
                // target is marked skipped. The first enabled target is started at once when its
                // interval is 0, or scheduled with its interval otherwise, and the loop then
                // stops. For example, with types A (disabled), B (enabled, interval 0) and C, A is
                // skipped, B starts and C is left alone.
                for (int i = 0; i < 6 && i < startTypes.length; i++) {
                    SyncConfig.SyncType type = startTypes[i];
                    SyncTargetBase target = SyncConfig.getTarget(type);
                    if (target != null) {
                        if (target.isEnabled()) {
                            if (target.getInterval() == 0) {
                                syncManager.startSync(type);
                                break;
                            }
                            syncManager.scheduleSync(type, target.getInterval());
                            break;
                        }
                        syncManager.skipSync(type);
                    }
                }
            }

            // Starts an analytics session once the managers are wired.
            AnalyticsConfig.action.startSession(owner);
        }


        /**
         * Full startup for the main process. It returns before touching anything when the user is
         * not the primary device user or when this process's name is not exactly the package name.
         * Secondary processes such as service processes therefore keep all managers null.
         * Otherwise it loads the native library, builds the managers, then registers caches,
         * observers and startup tasks. It ends by starting authentication, or by deferring it
         * until the EULA is accepted.
         */
        public void initApp() {
            if (!MultipleUsersUtils.isPrimaryUser(owner)) {
                return;
            }
            // Looks for this pid in the running process list with the main package name; no match
            // means another process of this app.
            int pId = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) owner.getSystemService(Context.ACTIVITY_SERVICE);
            boolean isMain = false;
            for (ActivityManager.RunningAppProcessInfo processes : manager.getRunningAppProcesses()) {
                if (processes.pid == pId && processes.processName.equals("com.talbeza.android.sh_hanadan")) {
                    isMain = true;
                    break;
                }
            }
            if (!isMain) {
                return;
            }
            // The native library is loaded before any manager is created.
            System.loadLibrary("mgv");

            initManagers();

            // RSSアイテムキャッシュの初期化
            synchronized (RSSItemCache.class) {
                // The reset happens under the class monitor so that readers see the loading flag
                // and the references change together.
                RSSItemCache.loading = false;
                RSSItemCache.networkConnection = networkConnection;
                RSSItemCache.databaseManager = databaseManager;
            }

            // 画像キャッシュの初期化(メモリクラスの 1/12 を上限とする)
            CoverImageCache coverImageCache = CoverImageCache.instance;
            Context context = owner;
            synchronized (coverImageCache) {
                if (coverImageCache.cache == null) {
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    int memoryClass = activityManager.getMemoryClass();
                    // Cache budget in bytes is one twelfth of the memory class, and the large
                    // class is used when the manifest requests a large heap. For example, a 192 MB
                    // class gives 192 * 1024 * 1024 / 12 = 16777216 bytes. The cache is built only
                    // when none exists, so a repeat call keeps the current one.
                    int cacheSize = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0
                            ? activityManager.getLargeMemoryClass() : memoryClass) * 1024 * 1024 / 12;
                    coverImageCache.cache = new ByteSizeBitmapLruCache(coverImageCache, cacheSize);
                }
            }

            // シリーズ詳細画面用に各種マネージャを設定
            SerialsConnect.getInstance();
            // Each connect singleton is obtained first, then its static tools slot is filled with
            // the managers that screen uses.
            SerialsConnect.tools =
                    new SerialsConnectTools(owner, purchaseContentsManager, databaseManager,fileManager,
                            taskManager);

            AuthorsConnect.getInstance();
            AuthorsConnect.connectTools = new AuthorsConnectTools();

            DailyEpisodeConnect.getInstance();
            DailyEpisodeConnect.connectTools = new DailyEpisodeConnectTools();

            // 不要なダウンロード通知の削除をサービスに依頼
            try {
                // Asks the download service to remove leftover download notifications. If the
                // platform refuses the service start with IllegalStateException, as it can for
                // background starts, the request is dropped and startup continues.
                Context app;
                app = owner;
                Intent intent = new Intent(app, MGDownloadService.class);
                intent.setAction("MGDownloadServiceREMOVE_UNNECESSARY_NOTIFICATION");
                app.startService(intent);
            } catch (IllegalStateException e) {
            }

            // Builder passed to BookshelfDB that leaves the preset shelves unchanged.
            BookshelfDB.PresetShelfBuilder presetShelfBuilder = shelves -> {
                // プリセット棚への追加はしない
            };

            new BookshelfDB(owner, databaseManager, purchaseContentsManager, networkConnection,
                    presetShelfBuilder);

            // The preset shelf names, ids and types come from three parallel resource arrays read
            // after the BookshelfDB instance is constructed.
            BookshelfDB.shelfNames =  BookshelfDB.resources.getStringArray(R.array.preset_shelf_title);
            BookshelfDB.shelfIds = BookshelfDB.resources.getStringArray(R.array.preset_shelf_desc);
            BookshelfDB.shelfTypes = BookshelfDB.resources.getIntArray(R.array.preset_shelf_type);


            // Keeps bookshelves in step with purchase events. Downloads and status changes add
            // single items, and a received list adds every purchased item. The received-list case
            // is ignored while a content or main shelf sync runs.
            this.purchaseContentsManager.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    ObserverNotificationInfo data = (ObserverNotificationInfo) o;
                    ObserverNotificationInfo.ObserverType observerType = data.type;
                    if (observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        onDownloadingInfo(data.downloadingInfo);
                    } else if(observerType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER){
                        ObserverNotificationInfo.ContentsStatusInfo contentsStatusInfo = data.contentsStatusInfo;
                        ContentsListStatus.ContentsStatus status = contentsStatusInfo.status;
                        // Only progressive-downloading and purchased-and-downloaded statuses put
                        // the content on shelves; other statuses are ignored.
                        if (status == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
                                || status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                            ShelfUtils.addContentToBookshelves(contentsStatusInfo.contentsId, databaseManager, null);
                        }
                    } else if (observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER){
                        if ( syncManager.isSyncing(SyncConfig.SyncType.CONTENT)
                                || syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
                            return;
                        }
                        ObserverNotificationInfo.ContentsListReceivedInfo listReceivedInfo = data.contentsListReceivedInfo;
                        // An unchanged list adds nothing. Only request types 0 and 7 trigger the
                        // add; other types fall to the default branch and do nothing.
                        if (!listReceivedInfo.updated) {
                            return;
                        }
                        switch (listReceivedInfo.requestType) {
                            case 0:
                            case 7:
                                ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager, databaseManager, null);
                            default:
                                break;
                        }
                    }
                }

                /**
                 * DOWNLOADING_OBSERVERの通知が来た場合
                 * @param data オブザーバー通知データ
                 */
                void onDownloadingInfo(ObserverNotificationInfo.DownloadingInfo data) {
                    // A null payload is ignored. Otherwise the content is shelved only when the
                    // notify type's ordinal is 1 and the result is 0. Any other type or result
                    // leaves shelves unchanged.
                    if (data == null) {
                        return;
                    }
                    String contentsId = data.contentsId;
                    // 通知種別の序数 1 の通知のみ棚に追加する
                    if (data.notifyType.ordinal() == 1 && data.result == 0) {
                        ShelfUtils.addContentToBookshelves(
                                contentsId, databaseManager, null);
                    }
                }
            });

            // Listens only for CONTENTSLIST_USER_DEPEND sync notifications. Each check below
            // returns early, so purchased items are added to shelves only by a finished,
            // successful sync. That happens only when no content or main shelf sync is running and
            // the contents list is not updating.
            syncManager.addSyncObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    SyncNotifyData data = (SyncNotifyData) arg;
                    if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)
                            || syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
                        return;
                    }
                    if(purchaseContentsManager.isContentsListUpdating()){
                        return;
                    }
                    if (data.state == SyncNotifyData.State.SYNC_START) {
                        return;
                    }
                    if (data.result != SyncNotifyData.Result.RESULT_OK) {
                        return;
                    }
                    ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager, databaseManager, null);
                }
            }, SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND);

            // A separate observer instance reads the stored process state. A sign-in or sign-out
            // left started is completed now. Any other state leaves things as they are.
            AccountAuthEventObserver accountAuthEventObserver =
                    new AccountAuthEventObserver(owner, databaseManager, networkConnection, syncManager,purchaseContentsManager, coinManager);
            AccountAuthEventObserver.ProcessState processState = accountAuthEventObserver.getProcessState();
            if (processState == AccountAuthEventObserver.ProcessState.STARTED_SIGNIN_PROCESS) {
                accountAuthEventObserver.handleSignIn();
            } else if (processState == AccountAuthEventObserver.ProcessState.STARTED_SIGNOUT_PROCESS) {
                accountAuthEventObserver.handleSignOut();
            }

            // Debuggability is read from the installed package's flags. If the package cannot be
            // found, it is logged and treated as not debuggable, so no debug window is created.
            boolean debuggable;
            try {
                PackageManager pm = owner.getPackageManager();
                ApplicationInfo appInfo = pm.getPackageInfo(owner.getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo;
                debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }catch (PackageManager.NameNotFoundException e){
                Log.e("PUBLIS","PBApplicationForStandard:initApp : " + e.toString());
                debuggable = false;
            }
            if(debuggable){
                DebugUtils.debugEnabled = debuggable;
                DebugWindow.instance = new DebugWindow(owner, purchaseContentsManager, networkConnection, syncManager,
                        accountManager);
            }

            // 設定項目の初期化(初回のみ)
            String initializedINILABLE = owner.getString(R.string.APPDATA_KEY_ALREADY_INITIALIZED_FOLLOW_SYSTEM_BRIGHTNESS);
            String isDefaultNovel = databaseManager.getPreferenceString(initializedINILABLE);
            // Runs once. A missing flag or any value other than "true" triggers it, and the flag
            // is saved as "true" afterwards whether or not a setting changed.
            if (isDefaultNovel == null || !isDefaultNovel.equals("true")){
                // 小説・コミックの明るさが初期値から変更されていれば、端末の明るさに従う設定をOFFにする
                PublisPreferenceManager pm = PublisPreferenceManager.getInstance();
                int nov = Integer.parseInt(pm.get(R.string.setting_key_novel_brightness).toString());
                int com = Integer.parseInt(pm.get(R.string.setting_key_comic_brightness).toString());
                int defValue = Integer.parseInt(pm.defaultValue(R.string.setting_key_novel_brightness).toString());

                // Both brightness values are compared against the novel default. If either
                // differs, following the system brightness is switched off. For example, novel at
                // the default and comic at the default plus 10 turns it off.
                if (!(nov == defValue && com == defValue)){
                    pm.set(R.string.setting_key_follow_system_brightness, 0);
                }
                pm.save();
                databaseManager.savePreferenceString(initializedINILABLE, "true");
            }

            // Cleared before the early returns below, so an interrupted earlier run does not leave
            // authentication marked in progress.
            networkConnection.authInProgress = false;
            // Without usable storage, startup ends here and authentication is not started.
            if (!fileManager.isStorageAvailable()) {
                return;
            }
            // EULA 表示が必要な場合は承諾後に認証を開始する
            if(EulaTools.shouldShowEula(owner, databaseManager)) {
                eulaTools = EulaTools.getInstance();
                eulaTools.addObserver(new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        Boolean accepted = (Boolean)arg;
                        // Only acceptance removes the observer and starts authentication. A false
                        // notification leaves it registered to wait for a later answer.
                        if (accepted) {
                            // EULA 承諾済み
                            eulaTools.deleteObserver(this);
                            eulaTools = null;
                            networkConnection.startAuthentication();
                        }
                    }
                });
                return;
            }

            // Reached when no EULA is needed, so authentication starts right away.
            networkConnection.startAuthentication();
        }

    }
}
