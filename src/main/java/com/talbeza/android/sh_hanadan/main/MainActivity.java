/*
 * Runs the app's main screen: it collects shared managers from PBApplication, shows a randomly
 * chosen splash image, and queues startup steps through MainDialogManager (notification
 * permission, tutorial, database move, FCM token, later EULA, coin and RSS dialogs). The TUTORIAL
 * step calls initMainView, which inflates the drawer layout with the looping pager, bookshelf
 * button, news badge and coin balance. As an Observer of the network connection, download service
 * and purchase manager, update() reacts to auth, content-update, connection and download
 * notifications. onStart, onResume and onPause switch network sync, URI extension and touch
 * handling on and off. releaseResources, run once from a finishing onPause or from onDestroy,
 * cancels tasks, quits handler threads and removes every observer and receiver registered in
 * onCreate.
 */
package com.talbeza.android.sh_hanadan.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.CancelDbUpdateRunnable;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindowServise;
import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_hanadan.episode.EpisodeViewerStarter;
import com.talbeza.android.sh_hanadan.firebase.ConnectRegisteringIdObtainedFromFCM;
import com.talbeza.android.sh_hanadan.firebase.PublusFirebaseMessagingService;
import com.talbeza.android.sh_hanadan.firebase.PublusFirebaseMessagingService.TokenFetchCompleteListener;
import com.talbeza.android.sh_hanadan.news.RSSItemCache;
import com.talbeza.android.sh_hanadan.news.RssNotification;
import com.talbeza.android.sh_hanadan.news.RssSyncObserver;
import com.talbeza.android.sh_hanadan.pagerview.PagerFragment;
import com.talbeza.android.sh_hanadan.pagerview.PagerView;
import com.talbeza.android.sh_hanadan.preference.SettingDownloadTargetActivity;
import com.talbeza.android.sh_hanadan.promotion.PublisEnhancedCreateJsonAd;
import com.talbeza.android.sh_hanadan.store.ContentsDetailView;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.store.topscreen.TopUtils;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.DebugUtils;
import com.talbeza.android.sh_hanadan.util.DownloadErrDialogUtils;
import com.talbeza.android.sh_hanadan.util.EulaTools;
import com.talbeza.android.sh_hanadan.util.EulaTools.DeclineOnCancelListener;
import com.talbeza.android.sh_hanadan.util.EulaTools.BlockingKeyListener;
import com.talbeza.android.sh_hanadan.util.EulaTools.AgreeClickListener;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.widget.AddAndRemoveViewCatchableFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Registered as an Observer in onCreate and removed in releaseResources. Every Observable it is
 * added to must send an ObserverNotificationInfo, because update() casts its argument without
 * checking.
 */
public class MainActivity extends FragmentActivity implements Observer {

    /**
     * showStoreView goes on only while this is true and clears it on entry, so any further call is
     * ignored until something sets it back. Being static, one value is shared by every
     * MainActivity instance.
     */
    public static boolean storeViewAvailable = true;

    /**
     * Set in onCreate from PBApplication and then used without null checks, so no lifecycle method
     * below may run before onCreate has filled them.
     */
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public NetworkConnection networkConnection = null;
    public MGTaskManager taskManager;
    public SyncManager syncManager;
    public MGAccountManager accountManager;
    public CoinManager coinManager;
    public PpvManager ppvManager;
    public EpisodeViewerStarter episodeViewerStarter;

    /**
     * The store screen currently laid over mainLayout, or null when none is shown; the back-key
     * handling in dispatchKeyEvent and onKeyDown branches on it.
     */
    public View storeView = null;

    public String accountId = null;

    /**
     * Set by a first back press that nothing else handles. Any touch, trackball event or non-back
     * key clears it again, so only two back presses in a row finish the activity.
     */
    public boolean backKeyPressed = false;

    /**
     * Set after onCreate has prepared storage. If auth is still running then, the AUTH_RESULT
     * notification in update() ends the splash instead; scheduleSplashEnd clears it.
     */
    public boolean splashPending = false;

    public View splashView;

    /**
     * Time the splash appeared, in milliseconds. It is 0 when the splash is off, which makes the
     * delay in scheduleSplashEnd negative and thus clamped to zero.
     */
    public long startTime;

    /**
     * Created at field initialisation with no looper argument, so it posts to the thread that
     * builds the activity, the UI thread.
     */
    public Handler handler = new Handler();

    public DrawerLayout drawerLayout;

    /**
     * Null until initMainView; store views are added to and removed from this layout.
     */
    public AddAndRemoveViewCatchableFrameLayout mainLayout = null;

    public ExtendUriAction uriAction = null;

    /**
     * Filled by loadUriFromIntent and opened by openPendingUri only once the drawer is visible and
     * no EULA is pending; it is cleared after the single attempt.
     */
    public Uri pendingUri = null;

    public BroadcastReceiver customReceiver;

    public MGDialogManager dialogManager;

    /**
     * Keeps the low-storage alert in onResume to one showing per activity instance.
     */
    public boolean storageWarningShown = false;

    /**
     * Holds the storage-error dialog from onResume so it can be dismissed in onPause or before a
     * new one replaces it.
     */
    public Dialog dialog = null;

    /**
     * While true, dispatchTouchEvent swallows every touch. onResume clears it and onPause sets it
     * again, so touches reach views only while the activity is resumed.
     */
    public boolean touchBlocked = true;

    public DownloadErrDialogUtils downloadErrDialogUtils = null;

    /**
     * Lets releaseResources do its work once: a finishing onPause runs it and the later onDestroy
     * call then returns at once.
     */
    public boolean initialized = true;

    public ProgressDialog progressDialog = null;

    public AsyncTask<ArrayList<ContentsInfo>, Void, Boolean> asyncTask = null;

    /**
     * These pager fields stay null until initMainView; callers such as setPagerViewDefaultPosition
     * and removePagerSubView check for that and log.
     */
    public MainPagerFragmentAdapter pagerAdapter = null;
    public View headerView;
    public MainActivityLoopViewPager loopViewPager = null;
    public int selectedPosition = 0;
    public boolean featureEnabled = false;
    /**
     * When true, both dispatchKeyEvent and onKeyDown consume the back key without acting on it.
     */
    public boolean backKeyBlocked = false;
    public final RssNotification rssNotification = new RssNotification();

    public View bookshelfButton = null;

    public boolean bookshelfButtonShown = false;
    public AlertDialog alertDialog = null;

    /**
     * A second observer on purchaseContentsManager; releaseResources removes it along with this
     * activity.
     */
    public Observer extraObserver = null;

    public ProgressBar progressBar = null;

    public List<DailyEpisodeSeriesInfo> dailyEpisodeSeriesList = new ArrayList<>();

    /**
     * loadDailyEpisodeItems does nothing while this is null. The field is read again when the load
     * finishes, so a listener cleared in the meantime gets no callback.
     */
    public GetDailyEpisodeItemListener dailyEpisodeItemListener;

    public DailyEpisodeConnect.SetDailyEpisodeSettingListener setDailyEpisodeSettingListener;
    public DailyEpisodeConnect.GetDailyEpisodeSettingListener getDailyEpisodeSettingListener;
    public DailyEpisodeConnect.GetDailyEpisodeSeriesListener getDailyEpisodeSeriesListener;

    /**
     * When set, the next onResume reloads the daily episode items and clears it.
     */
    public boolean reloadDailyEpisode = false;

    public View coinBalanceView = null;
    public TextView coinBalanceText = null;

    /**
     * Lets the free and paid totals reach analytics only on the first successful balance in this
     * activity.
     */
    public boolean firstCoinUpdate = true;

    /**
     * The single callback for both coin requests made by updateCoinBalance. It writes to
     * coinBalanceText, so it relies on initMainView having run, which updateCoinBalance checks
     * before any request.
     */
    public final CoinManager.GetCoinInfoListener coinInfoListener = new CoinManager.GetCoinInfoListener() {
        @Override
        public void onCoinInfo(CoinManager.CoinManagerResponse cmr, final CoinInfo coinInfo) {
            if (cmr == null || coinInfo == null) {
                Log.e("PUBLIS", "MainActivity::mGetCoinInfoListener onGetCoinInfo null");
                return;
            }
            if (isFinishing()) {
                return;
            }

            // On failure, the placeholder is shown only while the coin cache has no coin info.
            // Otherwise the total from coinInfo is still shown.
            String coinValue;
            if (cmr.result == CoinManager.CoinManagerResult.RESULT_OK && cmr.code == 0) {
                coinValue = coinInfo.getGrandTotalText();

                // The balance is sent to analytics only once per activity
                if (firstCoinUpdate) {
                    String freeFlower = String.valueOf(coinInfo.getFreeTotal());
                    String payFlower = String.valueOf(coinInfo.getPayTotal());
                    AnalyticsConfig.AnalyticsActionInterface action = AnalyticsConfig.action;
                    action.setCustomDimension(AnalyticsConfig.CustomDimensionIndex.BONUS_FLOWER.index,
                            freeFlower);
                    action.setCustomDimension(AnalyticsConfig.CustomDimensionIndex.PURCHASE_FLOWER.index,
                            payFlower);
                    firstCoinUpdate = false;
                }
            }  else {
                if (coinManager.coinInfoCache.info == null) {
                    coinValue = getString(R.string.toppage_default_coin_value);
                } else {
                    coinValue = coinInfo.getGrandTotalText();
                }
            }

            Resources res = MainActivity.this.getResources();
            // The size step counts characters of the shown text, so any separators count too. For
            // example "1234" (4) gets the normal size, "12345" (5) the small one and "1234567" (7)
            // the smallest.
            int digits = coinValue.length();

            float textSize;
            if (digits <= 4) {
                textSize = res.getDimension(R.dimen.top_coin_balance_text_size);
            } else if (digits <= 6) {
                textSize = res.getDimension(R.dimen.top_coin_balance_text_size_small);
            } else {
                textSize = res.getDimension(R.dimen.top_coin_balance_text_size_more_small);
            }

            // getDimension already returns pixels, so the size is set in PX to avoid a second
            // scaling by density.
            coinBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            coinBalanceText.setText(coinValue);
        }
    };

    /**
     * An implementation with no overridden methods; onResume installs it as the static
     * NetAdActionViewController.instance.
     */
    public final PublisEnhancedCreateJsonAd.NetAdActionViewController.NetAdActionViewControllerInterface netAdActionViewListener
            = new PublisEnhancedCreateJsonAd.NetAdActionViewController.NetAdActionViewControllerInterface() {
    };

    /**
     * The answer to the notification permission request closes the NOTIFICATION_SETTING step, so
     * the dialogs queued after it (the tutorial step that builds the main view) can follow.
     */
    public ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.NOTIFICATION_SETTING, false);
            });

    /**
     * Logs and returns false in every case, so callers always treat the drawer menu as closed.
     */
    public static boolean isDrawerMenuOpened(MainActivity activity) {
        Log.e("PUBLIS", "MainActivity::isDrawerMenuOpened drawer menu has not been initialized yet.");
        return false;
    }

    /**
     * The drawer menu is never set up (see isDrawerMenuOpened), so there is no menu to close: logs
     * and returns.
     */
    public static void closeDrawer(MainActivity activity) {
        Log.e("PUBLIS", "MainActivity::closeDrawer drawer menu has not been initialized yet.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The debug overlay branch comes first: without overlay permission a two-button dialog
        // asks for it and its listener handles the answer; with permission the window starts at
        // once.
        super.onCreate(savedInstanceState);

        if (DebugUtils.debugEnabled) {
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                MGDialogManager.showTwinBtnAlertDialogWithCancel(MainActivity.this,
                        "デバッグウィンドウを表示する場合は、他のアプリ上に重ねて描画することを許可してください。",
                        getString(R.string.MGV_DLG_LABEL_OK),
                        getString(R.string.MGV_DLG_LABEL_CANCEL),
                        true,
                        new MainActivityOverlayPermissionDialogListener(this)
                );

            } else {
                startDebugWindow();
            }
        }

        // The managers come from PBApplication, not from this activity, so releaseResources
        // cancels their work and detaches from them but does not discard them.
        PBApplication app = (PBApplication) this.getApplication();
        databaseManager = app.getMGDatabaseManager();
        fileManager = app.getMGFileManager();
        purchaseContentsManager = app.getMGPurchaseContentsManager();
        downloadManager = app.getMGDownloadManager();
        downloadServiceManager = app.getMGDownloadServiceManager();
        networkConnection = app.getNetworkConnection();
        taskManager = app.getMGTaskManager();
        syncManager = app.getSyncManager();
        accountManager = app.getMGAccountManager();
        accountId = app.getDid();
        coinManager = app.getCoinManager();
        ppvManager = app.getPpvManager();
        episodeViewerStarter = new EpisodeViewerStarter(this);

        // Enables Crashlytics data collection and stores the setting
        Boolean enableCrashReport = true;
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enableCrashReport);


        MGAFInAppEventManager.initAppsFlyer(this);

        // Reads any pending URI before uriAction exists; it is only opened later from onResume or
        // after the EULA is accepted.
        loadUriFromIntent();

        this.uriAction = new ExtendUriAction(MainActivity.this);
        this.uriAction.setManagers(
            purchaseContentsManager, databaseManager,
            downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);

        // URI actions run through ExtendUriAction report back through this handler, which gets
        // this activity.
        this.uriAction.actionListener = new MainActivityUriActionHandler(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        splashView = inflater.inflate(R.layout.splash, null);

        // With the splash on, the splash ImageView is the content view until initMainView adds the
        // main layout over it.
        if (true == getResources().getBoolean(R.bool.enable_start_splash_screen)) {
            setContentView(splashView);
            splashView.setVisibility(View.VISIBLE);

            // nextInt(4) gives 0 to 3 with equal chance, so each of the four splash images is
            // picked about a quarter of the time; the chosen drawable id is also stored in
            // MGDialogManager.latestVersion.
            switch (new Random().nextInt(4)) {
                case 0:
                    ((ImageView) splashView).setImageResource(R.drawable.splash_f);
                    MGDialogManager.latestVersion = R.drawable.splash_f;
                    break;

                case 1:
                    ((ImageView) splashView).setImageResource(R.drawable.splash_g);
                    MGDialogManager.latestVersion = R.drawable.splash_g;

                    break;

                case 2:
                    ((ImageView) splashView).setImageResource(R.drawable.splash_h);
                    MGDialogManager.latestVersion = R.drawable.splash_h;
                    break;

                case 3:
                    ((ImageView) splashView).setImageResource(R.drawable.splash_i);
                    MGDialogManager.latestVersion = R.drawable.splash_i;
                    break;
            }

            startTime = System.currentTimeMillis();
        } else {
            splashView.setVisibility(View.GONE);
            startTime = 0L;
        }

        // The startup steps are requested in this order. Each show() marks its step done with
        // updateDialogStatus(type, false), here either directly or, when the permission prompt
        // opens, from permissionLauncher's result callback.
        MainDialogManager.INSTANCE.requestShowDialog(
            MainDialogConfig.MainDialogType.NOTIFICATION_SETTING,
            new MainDialogManager.ShowDialogInterface() {
                @Override
                public void show() {
                if (!MainActivity.this.isFinishing()) {
                    // The prompt opens only on Android 13 or later, when notifications are off and
                    // no rationale is to be shown. For example, on API 33 with notifications off
                    // on a first ask it launches; on API 31 the step ends at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()
                            || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                        MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.NOTIFICATION_SETTING, false);
                    } else {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
                }
            }
        );

        MainDialogManager.INSTANCE.requestShowDialog(
            MainDialogConfig.MainDialogType.TUTORIAL,
            new MainDialogManager.ShowDialogInterface() {
                @Override
                public void show() {
                    if (!MainActivity.this.isFinishing()) {
                        MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.TUTORIAL, false);
                        // The main view is built only while the drawer is absent or not visible,
                        // and only after the activity is not finishing.
                        if (!isDrawerVisible()) {
                            initMainView();
                        }
                    }
                }
            }
        );

        MainDialogManager.INSTANCE.requestShowDialog(
                MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB,
                new MainActivityMoveToNewDbDialog(this)
        );

        MainDialogManager.INSTANCE.requestShowDialog(
            MainDialogConfig.MainDialogType.FCM_TOKEN,
            new MainDialogManager.ShowDialogInterface() {
                @Override
                public void show() {
                    // With IS_FORCE_GET_FCM_TOKEN set, the flag is cleared before fetching, so the
                    // forced fetch happens once, and TokenFetchCompleteListener gets the new
                    // token. Otherwise a stored token, if any, is registered and the step ends
                    // here.
                    PublusFirebaseMessagingService.saveGcmSettings(MainActivity.this);

                    SharedPreferences pref = getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE);
                    boolean forceToUpload = pref.getBoolean("IS_FORCE_GET_FCM_TOKEN", false);
                    if (forceToUpload) {
                        Context context = MainActivity.this;
                        SharedPreferences pref2 = context.getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref2.edit();
                        editor.putBoolean("IS_FORCE_GET_FCM_TOKEN", false);
                        editor.apply();


                        FirebaseMessaging instance;
                        synchronized (FirebaseMessaging.class) {
                            instance = FirebaseMessaging.getInstance();
                        }
                        instance.getToken().addOnCompleteListener(new TokenFetchCompleteListener(context));
                    } else {
                        String baseToken = pref.getString("FCM_TOKEN", null);
                        if (baseToken != null) {
                            ConnectRegisteringIdObtainedFromFCM.registerFcmToken(MainActivity.this, accountManager, databaseManager, accountId, baseToken);
                        }

                        MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.FCM_TOKEN, false);
                    }
                }
            }
        );
        // Clearing first drops what an earlier instance left in RSSItemCache. The new
        // RssSyncObserver is stored in RSSItemCache.networkObserver under the class lock, so a
        // later clear can find it.
        RSSItemCache.clear();
        synchronized (RSSItemCache.class) {
            RssSyncObserver networkObserver
                    = (RssSyncObserver) (RSSItemCache.networkObserver
                    = new RssSyncObserver(accountId, MainActivity.this));
            // Registered with the network connection, from which clear removes it again.
            RSSItemCache.networkConnection.addObserver(networkObserver);
        }
        RSSItemCache.addObserver(rssObserver);

        // All three registrations are undone in releaseResources; without that, the managers would
        // keep calling update() on a dead activity.
        Observer observer = MainActivity.this;
        networkConnection.addObserver(observer);
        downloadServiceManager.addObserver(observer);

        purchaseContentsManager.addObserver(observer);

        // These static managers get a back reference to this activity, and the billing manager is
        // connected once the purchase manager is present.
        if (ActivitySettingUtils.purchaseContentsManager != null) {
            ActivitySettingUtils.purchaseContentsManager.mainActivity = this;
            ActivitySettingUtils.purchaseContentsManager.billingManager.connect();
        }
        if (ActivitySettingUtils.coinManager != null) {
            ActivitySettingUtils.coinManager.mainActivity = this;
        }
        if (ActivitySettingUtils.takeoverManager != null) {
            ActivitySettingUtils.takeoverManager.activity = this;
        }

        downloadErrDialogUtils = new DownloadErrDialogUtils();

        // Listens for storage result broadcasts while the activity lives; releaseResources
        // unregisters it and sets the field to null so it is unregistered only once.
        customReceiver = new CustomReceiver();
        IntentFilter intentFilter = MGFileManager.getStorageIntentFilter();

        registerReceiver(customReceiver, intentFilter);

        // Arms releaseResources for this instance before any early return below.
        initialized = true;

        // On failure onCreate stops here: splashPending stays false, no splash end is scheduled
        // and the DAILY_SERIES_ID dimension is not set.
        boolean isSuccess = fileManager.prepareStorage();
        if (!isSuccess) {
            return;
        }

        if (!isFinishing()) {
            splashPending = true;

            // While auth is running, the splash end waits for the AUTH_RESULT notification in
            // update(), which calls scheduleSplashEnd because splashPending is set.
            if (!networkConnection.authInProgress) {
                scheduleSplashEnd();
            }
        }

        String workId = databaseManager.getWorkIdToken();
        if (workId != null) {
            AnalyticsConfig.action.setCustomDimension(AnalyticsConfig.CustomDimensionIndex.DAILY_SERIES_ID.index,
                    databaseManager.getWorkIdToken());
        }
    }

    @Override
    public void onDestroy() {
        // Resources are released before super.onDestroy; after a finishing onPause this call finds
        // initialized false and returns.
        releaseResources();

        super.onDestroy();
    }

    /**
     * Undoes onCreate and onStart setup once per instance. Every dialog item is reset to
     * WAITING_REQUEST so the startup steps can be requested again by a new instance.
     */
    public final void releaseResources() {
        if (!initialized) {
            return;
        }
        initialized = false;

        for (MainDialogManager.DialogItem item : MainDialogConfig.dialogItems) {
            item.status = MainDialogManager.DialogStatus.WAITING_REQUEST;
        }

        MGTaskManager taskManager = this.taskManager;
        // cancel(false) does not interrupt a running background thread; the task only sees
        // isCancelled. The manager's reference is cleared either way.
        AsyncTask loginTask = taskManager.authTask;
        if (loginTask != null) {
            loginTask.cancel(false);
            taskManager.authTask = null;
        }
        AsyncTask syncAllContentsTask = taskManager.downloadTask;
        if (syncAllContentsTask != null) {
            syncAllContentsTask.cancel(false);
            taskManager.downloadTask = null;
        }
        AsyncTask loadJarTask = taskManager.loadJarTask;
        if (loadJarTask != null) {
            loadJarTask.cancel(false);
            taskManager.loadJarTask = null;
        }

        MGPurchaseContentsManager purchaseContentsManager = this.purchaseContentsManager;
        purchaseContentsManager.cancelAllTasks();
        // The update handler loses its pending message 1, gets its cancelled flag under its own
        // monitor, and a low-priority thread runs CancelDbUpdateRunnable; then its looper quits
        // and the reference is dropped so onStart's initHandlerThreads can make new ones.
        MGPurchaseContentsManager.UpdateDbSubHandler updateDbSubHandler = purchaseContentsManager.updateDbHandler;
        if (updateDbSubHandler != null) {
            updateDbSubHandler.removeMessages(1);
            synchronized (updateDbSubHandler) {
                updateDbSubHandler.cancelled = true;
                Thread thread = new Thread(new CancelDbUpdateRunnable(updateDbSubHandler));
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
            purchaseContentsManager.updateDbHandler.getLooper().quit();
            purchaseContentsManager.updateDbHandler = null;
        }
        MGPurchaseContentsManager.ListByCidSubHandler listByCidSubHandler = purchaseContentsManager.listByCidHandler;
        if (listByCidSubHandler != null) {
            listByCidSubHandler.cancelExecutors();
            purchaseContentsManager.listByCidHandler.getLooper().quit();
            purchaseContentsManager.listByCidHandler = null;
        }

        this.networkConnection.deleteObserver(MainActivity.this);
        NetworkConnection networkConnection = this.networkConnection;
        // disabled is written under lock. onStart calls unblock() to reverse it.
        synchronized (networkConnection.lock) {
            networkConnection.disabled = true;
        }
        // Clearing authInProgress means a later onCreate will not wait for an auth result before
        // scheduling the splash end.
        networkConnection.authInProgress = false;
        downloadServiceManager.deleteObserver(MainActivity.this);
        this.purchaseContentsManager.deleteObserver(MainActivity.this);
        if (extraObserver != null) {
            this.purchaseContentsManager.deleteObserver(extraObserver);
            extraObserver = null;
        }
        RSSItemCache.clear();
        RSSItemCache.removeObserver(rssObserver);
        if (customReceiver != null) {
            unregisterReceiver(customReceiver);
            customReceiver = null;
        }
        if (coinManager != null) {
            // Resets the coin manager's request counter to 0 when this activity goes away.
            coinManager.requestCount = 0;
        }
    }

    /**
     * Admits one store view while storeViewAvailable is true, removes any current one, adds the
     * new view above everything in mainLayout and slides it in from the first child.
     */
    public final void showStoreView(StoreViewBuilder.BuildViewInfo buildViewInfo, StoreConfig.StoreScreenType screenType) {
        if (storeViewAvailable) {
            storeViewAvailable = false;
        } else {
            return;
        }

        removeStoreView();

        final View newStoreView = StoreViewBuilder.instance.createView(screenType, buildViewInfo);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        // Inserted at the last index so it sits above the pager and the bookshelf button. It stays
        // INVISIBLE until slideViews animates from child 0 to it over 300 ms.
        mainLayout.addView(newStoreView, mainLayout.getChildCount(),
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        storeView = newStoreView;

        newStoreView.setVisibility(View.INVISIBLE);

        MainActivityStoreViewAnimationListener animationListener = new MainActivityStoreViewAnimationListener(this);
        // The slide runs from mainLayout's first child to the new view over 300 ms, and
        // MainActivityStoreViewAnimationListener gets the animation events.
        AnimationUtils.slideViews(mainLayout.getChildAt(0), storeView, 300, animationListener);
        newStoreView.bringToFront();
    }

    /**
     * Does nothing without a store view. After removal, images in the view's tree are released;
     * storeViewAvailable is left as it is.
     */
    public final void removeStoreView() {
        if (storeView == null) {
            return;
        }

        mainLayout.removeView(storeView);
        if (storeView instanceof ViewGroup) {
            ImageViewUtil.releaseImages((ViewGroup) storeView);
        }

        storeView = null;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // Trackball input breaks a pending double back press.
        backKeyPressed = false;
        return super.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        backKeyPressed = false;

        // Returning true consumes the event, so no view sees touches while the activity is not
        // resumed.
        if (touchBlocked) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back press is handled when a store view is open or the current pager fragment has
        // pending work; in both cases it falls through to super, which reaches onKeyDown. With no
        // pager adapter yet, the press counts as unhandled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean handled;
            if (storeView == null) {
                handled = false;
                if (pagerAdapter != null) {
                    PagerFragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null && fragment.hasPending()) {
                        handled = true;
                    } else {
                        Log.e("PUBLIS", "MainActivity::isDrawerMenuOpened drawer menu has not been initialized yet.");
                    }
                }
            } else {
                handled = true;
            }

            // A back key press with nothing to go back to asks once before finishing
            if (!handled) {
                // Example: the first unhandled press shows the toast and sets backKeyPressed; a
                // second press before any touch or other key finishes the activity.
                if (!backKeyPressed) {
                    backKeyPressed = true;
                    Toast.makeText(this, R.string.backkey_guard_message,
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                finish();
                return true;
            }

            backKeyPressed = false;
            if (backKeyBlocked) {
                return true;
            }
        }

        // Back ACTION_UP events do not clear the flag, so the up of the first press does not
        // cancel the double-press guard.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            backKeyPressed = false;
        }

        if (super.dispatchKeyEvent(event)) {
            return true;
        }

        // Keys no view consumed go to DebugUtils with the purchase manager and network connection.
        return DebugUtils.handleKeyEvent(this, this.purchaseContentsManager, this.networkConnection, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        // Refreshes pendingUri from the application object; the onResume that follows then tries
        // to open it.
        this.loadUriFromIntent();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Touch input and sync stop while paused; onResume turns them back on in reverse order.
        touchBlocked = true;
        syncManager.paused = true;
        networkConnection.pauseSync();
        if (storeView != null && storeView instanceof ContentsDetailView) {
            // As in ContentsDetailViewActivity, the view's onStop answers the activity's pause.
            ((ContentsDetailView)storeView).onStop();
        }

        // A finishing activity releases here instead of waiting for onDestroy.
        if (isFinishing()) {
            releaseResources();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        touchBlocked = false;

        // Lets the dialog queue go on with any step left waiting while the activity was paused.
        MainDialogManager.INSTANCE.showNextDialogIfNecessary();

        updateNavigationLogo();

        // Local mode triggers one reload and is then switched off.
        if (reloadDailyEpisode || TopUtils.isLocalMode) {
            loadDailyEpisodeItems();
            reloadDailyEpisode = false;
            if (TopUtils.isLocalMode) {
                TopUtils.isLocalMode = false;
            }
        }

        // Storage is checked before anything else. ERROR shows a dialog that finishes the activity
        // and SETTING_REQUEST opens the download target settings; either way the rest of onResume
        // is skipped.
        MGFileManager.StorageUpdateResult result = fileManager.updateStorage(true);
        boolean go = true;
        if (result == MGFileManager.StorageUpdateResult.ERROR) {
            go = false;

            String message = getString(R.string.end_application_because_fail_to_access_storage);

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            dialog = MGDialogManager.showSingleBtnAlertDialog(MainActivity.this, message,
                    getString(R.string.MGV_DLG_LABEL_OK),
                    new MainActivityFinishOnConfirmListener(this)
            );
        } else if (result == MGFileManager.StorageUpdateResult.SETTING_REQUEST) {
            go = false;
            Intent intent = new Intent(this, SettingDownloadTargetActivity.class);
            intent.setFlags(STORAGE_SETTING_INTENT_FLAG);
            startActivity(intent);
        }
        if (!go) {
            return;
        }
        PBApplication application = (PBApplication) getApplication();
        boolean outOfMemory;
        // isInitialized() is read under the application lock; when it returns true the
        // out-of-memory finish dialog is shown and the rest of onResume is skipped.
        synchronized (application) {
            outOfMemory = application.getApplicationImpl().isInitialized();
        }
        if (outOfMemory) {
            MGDialogManager.showSimpleAlertDialog(MainActivity.this,
                    getString(R.string.outofmemory_finish_message),
                    getString(R.string.reader_ok), true,
                    new MainActivityClearSessionAndFinishListener(this)
            );

            return;
        }

        // The EULA check and the coin balance refresh run only after the main view has been made
        // visible.
        if (MainActivity.this.isDrawerVisible()) {
            showEulaIfNeeded();
            updateCoinBalance(false);
        }
        purchaseContentsManager.requestUpdate(null);

        networkConnection.resumeSync();
        syncManager.start();

        PublisEnhancedCreateJsonAd.NetAdActionViewController.instance = netAdActionViewListener;

        // Auth and content sync start only when no EULA is pending; the EULA path instead opens
        // pending URIs after acceptance.
        if (!EulaTools.shouldShowEula(this, databaseManager)) {

            accountManager.requestAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {
                @Override
                public boolean onError(int messageId, String message) {
                    return false;
                }

                @Override
                public void onResult(boolean success, int errorId, String errorMessage) {
                    // -120: the device is not supported
                    if (errorId == -120) {
                        MGDialogManager.showSimpleAlertDialog(MainActivity.this,
                                getString(R.string.unsupported_device_dialog_msg),
                                getString(R.string.dialog_ok), false,
                                new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                                    @Override
                                    public void onCancel() {
                                        onConfirm();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        finish();
                                    }
                                }
                        );

                        return;
                    }

                    if (success) {

                        // Content sync starts only after a successful auth.
                        networkConnection.syncContents(false);
                    }
                }
            });
        }
        updateNewsBadge();

        // RSS parsing starts only when no refresh is scheduled, the device is online and no auth
        // is running.
        if (RSSItemCache.refreshScheduled == false) {
            if (!MGConnectionManager.isOffline() && !networkConnection.authInProgress) {
                RSSItemCache.startParse(((PBApplication) getApplication()).getDid(), this);
            }
        }

        if (storeView != null && storeView instanceof ContentsDetailView) {
            // The view's onPause redraws it and registers its URI action again (see
            // ContentsDetailViewActivity.onResume).
            ((ContentsDetailView)storeView).onPause();
        }

        openPendingUri();

        // Resumes the download queue; null is passed because no particular item is requested.
        this.downloadManager.startNextDownload(null);

        // The alert fires once when free space is at or below 500000 in the units getFreeSpace
        // returns; for example 400000 triggers it, 600000 does not.
        long sdFreeSize = MGFileManager.getFreeSpace();
        if (sdFreeSize <= 500000L && storageWarningShown == false) {
            storageWarningShown = true;
            String error = "SD free area is not enough. SD free size=" + sdFreeSize;
            Log.e("PUBLIS", "MainActivity::### " + error);

            MGDialogManager.showSimpleAlertDialog(MainActivity.this,
                    getString(R.string.sd_free_size_unavailable),
                    getString(R.string.dialog_ok), true, null
            );
        }


    }

    /**
     * Ends the splash no sooner than 2000 ms after it appeared. Example: shown at 10000 ms and
     * called at 10500 ms gives a 1500 ms delay; called at 13000 ms gives -1000, clamped to 0.
     */
    public final void scheduleSplashEnd() {
        if (!isFinishing()) {
            long now = System.currentTimeMillis();
            long delay = startTime + 2000 - now;
            if (delay < 0) {
                delay = 0;
            }
            handler.postDelayed(new MainActivityShowEulaRunnable(this), delay);

        }
        // Cleared even when finishing, so a later AUTH_RESULT does not schedule the end again.
        splashPending = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (storeView != null && storeView instanceof ContentsDetailView) {
            // As ContentsDetailViewActivity.onRestart: the view's onResume passes on to its sub view.
            ((ContentsDetailView)storeView).onResume();
        }

        // Reverses the disabled flag that releaseResources sets under the connection's lock.
        networkConnection.unblock();

        // Registers this activity's ExtendUriAction with UriAction while started; onStop removes
        // it again.
        UriAction.addExtendInterface(uriAction);

        // Rebuilds the purchase manager's handler threads that releaseResources quits.
        purchaseContentsManager.initHandlerThreads();
    }

    @Override
    public void onStop() {
        ExtendUriAction ext = uriAction;
        UriAction.extendInterfaces.remove(ext);
        super.onStop();
    }

    /**
     * Returns false as soon as any listed sync, the download manager or the purchase manager is
     * busy, and true only when all of them are idle.
     */
    public final boolean hasPendingSync() {
        if (syncManager.isRunning(SyncConfig.SyncType.CONTENT)) {
            return false;
        }

        if (syncManager.isRunning(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)) {
            return false;
        }

        if (syncManager.isRunning(SyncConfig.SyncType.MAIN_SHELF)) {
            return false;
        }

        if (downloadManager.isRunning()) {
            return false;
        }

        if (purchaseContentsManager.hasPendingWork()) {
            return false;
        }

        if (syncManager.isRunning(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL)) {
            return false;
        }

        return true;
    }

    /**
     * Below Android O the window is shown directly; from O on a service hosts it. If the service
     * cannot start and throws IllegalStateException, debugging is switched off instead of
     * crashing.
     */
    public final void startDebugWindow() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DebugWindow.instance.show();
        } else {
            Intent intent = new Intent(getApplication(), DebugWindowServise.class);
            try {
                startService(intent);
            } catch (IllegalStateException e) {
                DebugUtils.debugEnabled = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns from the overlay permission screen
        if (requestCode == 1) {
            if (!Settings.canDrawOverlays(this)) {
                DebugUtils.debugEnabled = false;
                return;
            }
            startDebugWindow();
        }

        // Result code 2 clears the reload flag and hands control to MainActivityShowSelectSeriesDialog on the UI
        // thread. Any other result updates the SELECT_SERIES dialog status with false.
        if (requestCode == DailyEpisodeSelectActivity.FragmentKind.SERIES_SELECT.ordinal()) {
            // The reload flag is cleared before the select-series dialog is shown, so the next
            // onResume does not reload the items as well.
            if (resultCode == 2) {
               reloadDailyEpisode = false;

                MainDialogManager mainDialogManager = MainDialogManager.INSTANCE;
                runOnUiThread(new MainActivityShowSelectSeriesDialog(this, mainDialogManager));
            } else {
                MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
            }
        }
    }

    /**
     * Reached for back only when dispatchKeyEvent passed the event on. A store view with a back
     * target pops one child; otherwise the store view is removed. Without a store view the current
     * pager fragment loads next. Back is always consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (backKeyBlocked) {
            return true;
        }
        if (storeView != null) {
            StoreScreenBaseView subView;
            if (storeView instanceof StoreScreenBaseView && (subView = (StoreScreenBaseView) storeView).hasBackTarget()) {
                subView.popChildView();
            } else {
                removeStoreView();
            }
            return true;
        }
        Log.e("PUBLIS", "MainActivity::isDrawerMenuOpened drawer menu has not been initialized yet.");

        if (this.pagerAdapter == null) {
            return true;
        }
        final PagerFragment pagerFragment = this.pagerAdapter.getCurrentFragment();
        if (pagerFragment != null) {
            pagerFragment.loadNext();
        }

        return true;
    }

    /**
     * Queues the EULA step when it is needed and the activity is not finishing; otherwise asks the
     * manager to skip it so the step is still answered.
     */
    public final void showEulaIfNeeded() {
        final MainDialogManager mainDialogManager = MainDialogManager.INSTANCE;
        if (!isFinishing() && EulaTools.shouldShowEula(MainActivity.this, databaseManager)) {
            mainDialogManager.requestShowDialog(
                MainDialogConfig.MainDialogType.EULA,
                new MainDialogManager.ShowDialogInterface() {
                    @Override
                    public void show() {
                        final EulaTools tools = EulaTools.getInstance();
                        tools.addObserver(new Observer() {
                            @Override
                            public void update(Observable observable,
                                               Object object) {
                                // The observer removes itself on its first notification, so each
                                // shown EULA is answered once.
                                tools.deleteObserver(this);
                                mainDialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.EULA, false);

                                // The notification must carry a Boolean; unboxing a null here
                                // would throw.
                                boolean isAccept = (Boolean) object;
                                if (isDrawerVisible()) {
                                    return;
                                }
                                if (!isAccept) {
                                    finish();
                                    return;
                                }
                                // Posted to the handler so the URI and the Play Store check run
                                // after this notification returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        openPendingUri();
                                        showOldGooglePlayDialog();
                                    }
                                });
                            }
                        });

                        MainActivity context = MainActivity.this;
                        MGDatabaseManager databaseManager2 = MainActivity.this.databaseManager;
                        WeakReference<EulaTools.EulaDialog> dialogRef = tools.eulaDialog;
                        // Shows the EULA dialog only if it is not already shown
                        if (dialogRef == null || dialogRef.get() == null) {
                            EulaTools.EulaDialog eulaDialog = new EulaTools.EulaDialog(context);
                            eulaDialog.setCanceledOnTouchOutside(false);
                            eulaDialog.setCancelable(true);
                            eulaDialog.setOnCancelListener(new DeclineOnCancelListener(tools));
                            eulaDialog.setOnKeyListener(new BlockingKeyListener(tools));
                            RelativeLayout layout = (RelativeLayout) eulaDialog.findViewById(R.id.eula_relative_layout);
                            Button button = (Button) eulaDialog.findViewById(R.id.eula_button);
                            // Drawable alpha runs from 0 to 255, so 198 leaves the background
                            // about 78% opaque.
                            layout.getBackground().setAlpha(198);
                            button.setOnClickListener(new AgreeClickListener(tools, eulaDialog, databaseManager2));
                            eulaDialog.show();
                            tools.eulaDialog = new WeakReference<>(eulaDialog);
                        }
                    }
                }
            );
            return;
        }
        mainDialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.EULA);
    }

    /**
     * Queues the COIN_FOR_SEQUENCE_SIGNIN step only while the coin bonus is on; otherwise the step
     * is skipped so it is answered in both cases.
     */
    public final void requestSequenceSigninCoinDialog() {
        CoinBonusEventTools coinBonusEventTools = CoinBonusEventTools.instance;
        if (coinBonusEventTools.isCoinBonusEnabled()) {
            MainDialogManager mainDialogManager = MainDialogManager.INSTANCE;
            MainActivitySequenceSigninCoinDialog showDialog = new MainActivitySequenceSigninCoinDialog(this, coinBonusEventTools, mainDialogManager);
            mainDialogManager.requestShowDialog(MainDialogConfig.MainDialogType.COIN_FOR_SEQUENCE_SIGNIN, showDialog);
        } else {
            MainDialogManager.INSTANCE.requestSkipDialog(MainDialogConfig.MainDialogType.COIN_FOR_SEQUENCE_SIGNIN);
        }
    }

    /**
     * initMainView leaves the drawer INVISIBLE, so this stays false until the drawer is made
     * visible; the EULA, coin and URI logic wait on it.
     */
    public final boolean isDrawerVisible() {
        if (drawerLayout == null) {
            return false;
        }
        return drawerLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Finds the pager entry titled store_toolbar_top and selects it. Example: if it is the third
     * entry, position is 2; with no such entry the method logs and returns.
     */
    public final void setPagerViewDefaultPosition() {
        if (loopViewPager == null) {
            Log.e("PUBLIS", "MainActivity::setPagerViewDefaultPosition mLoopViewPager is null");
            return;
        }
        int position = -1;
        int i = 0;
        for (MainConfig.PagerInfo info : MainConfig.pagerInfos) {
            int resId = info.titleResId;
            if (resId == R.string.store_toolbar_top) {
                position = i;
                break;
            }
            i++;
        }
        if (position == -1) {
            Log.e("PUBLIS", "MainActivity::setPagerViewDefaultPosition position is nothing");
            return;
        }

        loopViewPager.setCurrentItem(position);

        if (pagerAdapter == null) {
            Log.e("PUBLIS", "MainActivity::setPagerViewDefaultPosition mPagerAdapter is null");
            return;
        }
        // The position is checked against the adapter count before any fragment is touched.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            int current = pagerAdapter.currentPosition;
            // Leave and enter run only when the position actually changes. The old fragment loses
            // its listener, drains pending work and gets position -1 before the new one receives
            // the listener and selectPage.
            if (current != position) {
                // Leave the page selected so far
                if (current >= 0 && current < pagerAdapter.getCount()) {
                    PagerFragment previous = pagerAdapter.getFragment(pagerAdapter.currentPosition);
                    if (previous != null) {
                        previous.setPagerScrollListener(null);
                        previous.drainPending();
                        previous.mSelectedPage = -1;
                        PagerView pagerView = previous.mView;
                        if (pagerView == null) {
                            Log.e("PUBLIS", "PagerFragment:onPageLeave mView is null");
                        } else {
                            pagerView.clearSelection();
                        }
                    }
                }
                pagerAdapter.currentPosition = position;
                PagerFragment fragment = pagerAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.setPagerScrollListener(pagerAdapter.scrollListener);
                    fragment.selectPage(position);
                }
            }
        } else {
            Log.e("PUBLIS", "MainPagerFragmentAdapter:setSelectFragments invalid position : " + position);
        }
    }

    @Override
    public void update(Observable observable, final Object data) {
        // The cast assumes every observable this activity is added to sends
        // ObserverNotificationInfo.
        ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
        ObserverNotificationInfo.ObserverType type = notificationInfo.type;

        if (type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
            final ObserverNotificationInfo.NetworkConnectionInfo infoWork = notificationInfo.networkConnectionInfo;
            if (infoWork.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {

                // -17 shows the version-up dialog and -24 the maintenance dialog; other codes show
                // nothing. AUTH_RESULT also ends a pending splash.
                if (infoWork.resultCode == -17) {
                    MGDialogManager.showVersionUpDialog(MainActivity.this, null);
                } else if (infoWork.resultCode == -24) {
                    MGDialogManager.showMaintenanceDialog(MainActivity.this, null);
                }

                if (splashPending) {
                    scheduleSplashEnd();
                }
            } else if (infoWork.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT) {
                if (infoWork.resultCode == -17) {
                    MGDialogManager.showVersionUpDialog(MainActivity.this, null);
                } else if (infoWork.resultCode == -24) {
                    MGDialogManager.showMaintenanceDialog(MainActivity.this, null);
                }

            } else if (infoWork.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                // A new connection refreshes the coin balance through the after-auth path,
                // getCoinInfo.
                updateCoinBalance(true);
            }
        } else if (type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER
                && notificationInfo.downloadingInfo.notifyType
                == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
            // Download results are posted to the UI-thread handler before the error runnable
            // handles them.
            handler.post(new MainActivityDownloadErrorRunnable(this, notificationInfo, this));
        }
    }

    /**
     * Counts above 99 show "99" with the plus icon; 1 to 99 show the number alone; 0 or less hides
     * both. Example: 150 gives "99" and the plus, 5 gives "5". Before initMainView the badge view
     * is missing and nothing happens.
     */
    public final void updateNewsBadge() {
        final int unreadCount = RSSItemCache.getUnreadCount();
        final TextView badgeTextView
            = findViewById(R.id.main_news_box_badge_view);
        final ImageView plusTextView
            = findViewById(R.id.main_news_box_plus_icon_view);
        if(badgeTextView == null) return;
        if (unreadCount > 99) {
            badgeTextView.setText(String.valueOf(99));
            badgeTextView.setVisibility(View.VISIBLE);
            plusTextView.setVisibility(View.VISIBLE);
        } else if (unreadCount > 0) {
            badgeTextView.setText(String.valueOf(unreadCount));
            badgeTextView.setVisibility(View.VISIBLE);
            plusTextView.setVisibility(View.INVISIBLE);
        } else {
            badgeTextView.setVisibility(View.INVISIBLE);
            plusTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing before initMainView has set coinBalanceText. isAfterAuth picks getCoinInfo;
     * otherwise requestCoinInfo is used, both answering through coinInfoListener.
     */
    public final void updateCoinBalance(boolean isAfterAuth) {
        if (coinBalanceText == null) {
            return;
        }

        if (coinManager == null) {
            Log.e("PUBLIS", "MainActivity::CoinManager is null.");

            Resources res = MainActivity.this.getResources();
            float textSize = res.getDimension(R.dimen.top_coin_balance_text_size);
            coinBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Without a coin manager the placeholder is shown at the normal size, since it is not
            // run through the length-based sizing.
            coinBalanceText.setText(R.string.toppage_default_coin_value);
            return;
        }

        if (isAfterAuth) {
            coinManager.getCoinInfo(coinInfoListener);
        } else {
            coinManager.requestCoinInfo(coinInfoListener);
        }
    }

    /**
     * Each RSS notification queues the coin notification before the RSS notification and then
     * refreshes the news badge.
     */
    public final Observer rssObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            MainDialogManager dialogManager = MainDialogManager.INSTANCE;
            MainActivityCoinNotificationDialog getCoinNotification = new MainActivityCoinNotificationDialog(MainActivity.this, dialogManager);
            dialogManager.requestShowDialog(MainDialogConfig.MainDialogType.RSS_GET_COIN_NOTIFICATION, getCoinNotification);

            MainActivityRssNotificationDialog rssNotificationDialog = new MainActivityRssNotificationDialog(MainActivity.this, dialogManager);
            dialogManager.requestShowDialog(MainDialogConfig.MainDialogType.RSS_NOTIFICATION, rssNotificationDialog);

            updateNewsBadge();
        }
    };

    /**
     * Picks the header logo from the work id token: each series has a COLOR and a MONO token that
     * map to the same logo. A null or unknown token gets the hanadan logo. Nothing happens before
     * initMainView.
     */
    public final void updateNavigationLogo() {
        if (drawerLayout == null) {
            Log.e("PUBLIS", "MainActivity::changeSelectedLogoForNavigationBar() mMainView is null.");
            return;
        }
        ImageView logoView = drawerLayout.findViewById(R.id.main_title);

        String token = databaseManager.getWorkIdToken();

        if (token == null) {
            Log.e("PUBLIS", "MainActivity::changeSelectedLogoForNavigationBar() work id is null.");
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_hanadan));
            return;
        }

        if (token.equals("MAINICHI_IBARANOKANMURI_COLOR") || token.equals("MAINICHI_IBARANOKANMURI_MONO")) {
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_ibara));

        }
        else if (token.equals("MAINICHI_TORATOOOKAMI_COLOR") || token.equals("MAINICHI_TORATOOOKAMI_MONO")) {
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_toratoookami));

        }
        else if (token.equals("MAINICHI_CATSTREET_COLOR") || token.equals("MAINICHI_CATSTREET_MONO")) {
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_catstreet));

        }
        else if (token.equals("MAINICHI_MATSURISPECIAL_COLOR") || token.equals("MAINICHI_MATSURISPECIAL_MONO")) {
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_matsuri));

        }
        else if (token.equals("MAINICHI_HANAYORIDANGO_COLOR") || token.equals("MAINICHI_HANAYORIDANGO_MONO")) {
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_hanadan));

        }
        else if (token.equals("MAINICHI_HANANOCHIHARE_COLOR") || token.equals("MAINICHI_HANANOCHIHARE_MONO")) {
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_hanahare));

        }
        else {
            Log.w("PUBLIS", "MainActivity::changeSelectedLogoForNavigationBar() work id is unknown.");
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.logo_hanadan));
        }
    }

    /**
     * Error and finish-request results show a toast and end the activity; a setting request or bad
     * removal opens the download target settings.
     */
    public final class CustomReceiver extends BroadcastReceiver {

        public CustomReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR")
                    || intent.getAction().equals("com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST")) {
                Toast.makeText(MainActivity.this, R.string.MGV_DLG_MSG_STORAGENOTMOUNTED, Toast.LENGTH_LONG)
                        .show();
                MainActivity.this.finish();
            } else if (intent.getAction().equals("com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST")
                    || intent.getAction().equals("com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_BAD_REMOVAL")) {
                Intent i = new Intent(context, SettingDownloadTargetActivity.class);
                i.setFlags(STORAGE_SETTING_INTENT_FLAG);
                MainActivity.this.startActivity(i);
            }
        }
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings an existing settings activity forward instead of
     * stacking another copy.
     */
    private static final int STORAGE_SETTING_INTENT_FLAG =
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

    /**
     * Adds the main layout over the splash, wires the pager, bookshelf button, news box and coin
     * balance, and leaves the drawer INVISIBLE so it appears only when made visible.
     */
    public final void initMainView() {
        if (isFinishing()) {
            return;
        }
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            drawerLayout = (DrawerLayout) inflater.inflate(R.layout.main_activity, null);
            addContentView(drawerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            updateNavigationLogo();
            progressBar = findViewById(R.id.main_progressbar);
            loopViewPager = drawerLayout.findViewById(R.id.main_pager);
            loopViewPager.setOnLayoutListener(new MainActivityFirstLayoutListener(this));
            mainLayout = drawerLayout.findViewById(R.id.main_layout);
            View buttonLayout = inflater.inflate(R.layout.main_bookshelf_button, null, false);
            // The bookshelf button layout is added before any store view, so store views added
            // later at the last index lie above it.
            mainLayout.addView(buttonLayout);
            bookshelfButton = buttonLayout.findViewById(R.id.main_bookshelf_button);
            bookshelfButton.setVisibility(View.VISIBLE);
            bookshelfButton.setOnClickListener(new MainActivitySeriesSelectClickListener(this));
            bookshelfButtonShown = true;
            mainLayout.getChildCount();
            // The adapter gets this listener along with all managers and mainLayout;
            // MainActivityBookshelfButtonScrollListener gets this activity.
            MainActivityBookshelfButtonScrollListener pageListener = new MainActivityBookshelfButtonScrollListener(this);
            headerView = findViewById(R.id.main_header);
            pagerAdapter = new MainPagerFragmentAdapter(this, getSupportFragmentManager(),
                    downloadManager, downloadServiceManager, databaseManager, fileManager,
                    purchaseContentsManager, taskManager, accountManager, syncManager, coinManager,
                    networkConnection, accountId, mainLayout, MainConfig.pagerInfos, pageListener);
            loopViewPager.setAdapter(pagerAdapter);
            // The default page is set only after the adapter is attached, since
            // setPagerViewDefaultPosition asks it for fragments.
            setPagerViewDefaultPosition();
            findViewById(R.id.main_news_box).setOnClickListener(new MainActivityNewsClickListener(this));
            updateNewsBadge();
            drawerLayout.setVisibility(View.INVISIBLE);
            coinBalanceView = drawerLayout.findViewById(R.id.top_page_coin_balance);
            coinBalanceText = coinBalanceView.findViewById(R.id.coin_balance_value);
            coinBalanceView.setVisibility(View.VISIBLE);
            // The coin balance is requested once coinBalanceText exists; earlier calls to
            // updateCoinBalance do nothing.
            updateCoinBalance(false);
            coinBalanceView.setOnClickListener(new MainActivityMyPageClickListener(this));
        }
    }

    /**
     * silent hides the progress bar. Each call installs new setting and series listeners on this
     * activity before asking DailyEpisodeConnect for the setting.
     */
    public void requestSelectSeriesDialog(final boolean silent) {
        MainDialogManager.INSTANCE.requestShowDialog(MainDialogConfig.MainDialogType.SELECT_SERIES,
                new MainDialogManager.ShowDialogInterface() {
            @Override
            public void show() {
                if (!silent) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                MainActivity activity = MainActivity.this;
                MainDialogManager mainDialogManager = MainDialogManager.INSTANCE;
                activity.getDailyEpisodeSettingListener = new MainActivityDailyEpisodeSettingListener(activity, mainDialogManager);
                activity.getDailyEpisodeSeriesListener = new MainActivityDailyEpisodeSeriesListener(activity, mainDialogManager);
                DailyEpisodeConnect connect = DailyEpisodeConnect.getInstance();
                connect.requestGetDailyEpisodeSetting(accountManager, accountId,
                        getDailyEpisodeSettingListener, getDailyEpisodeSeriesListener);
            }
        });
    }

    /**
     * Joins every fallback value with a trailing comma; for example {"a","b"} is stored as "a,b,"
     * and an empty array as "".
     */
    public final void saveCheckedObsoleteFormatList() {
        String[] formats = SLIM_CONFIG.FALLBACK_VALUES;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < formats.length; i++) {
            builder.append(formats[i]);
            builder.append(",");
        }
        databaseManager.savePreferenceString("CHECKED_OBSOLETE_FORMAT_LIST", builder.toString());
    }

    /**
     * Does nothing before the pager exists or when no fragment is current; otherwise drains the
     * current fragment's pending work.
     */
    public static void removePagerSubView(MainActivity mainActivity) {
        if (mainActivity.pagerAdapter == null) {
            Log.e("PUBLIS", "MainActivity::removePagerSubView mPagerAdapter is null");
            return;
        }
        PagerFragment fragment = mainActivity.pagerAdapter.getCurrentFragment();
        if (fragment == null) {
            Log.e("PUBLIS", "MainActivity::removePagerSubView fail to get current selected fragment");
            return;
        }
        fragment.drainPending();
    }

    /**
     * Reads the value from the application impl under the application lock. A null leaves the
     * existing pendingUri as it was.
     */
    public final void loadUriFromIntent() {
        PBApplication application = (PBApplication)getApplication();
        String pendingUri;
        synchronized (application)
        {
            pendingUri = application.getApplicationImpl().getUserAgent();
        }

        if (pendingUri == null) {
            return;
        }
        this.pendingUri = Uri.parse(pendingUri);
    }

    /**
     * The URI is held until the drawer is visible and no EULA is pending, and it is cleared after
     * one hand-off whether or not it was handled.
     */
    public final void openPendingUri() {
        if (pendingUri == null) {
            return;
        }
        if (!isDrawerVisible()) {
            return;
        }
        if(EulaTools.shouldShowEula(this, databaseManager)){
            return;
        }
        ExtensionSchemeUtils.canHandleUri(this, pendingUri.toString());
        pendingUri = null;
    }

    /**
     * Returns quietly when the Play Store version code is at or above the constant. A lower
     * version or a missing Play Store package shows the old-version dialog; any other Throwable
     * also shows it before being rethrown.
     */
    public final void showOldGooglePlayDialog() {
        final int GOOGLE_PLAY_STORE_VERSION_CODE_GOOD = 80230010;

        try {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo("com.android.vending", 0);
                int versionCode = packageInfo.versionCode;

                if (versionCode >= GOOGLE_PLAY_STORE_VERSION_CODE_GOOD) {
                    return;
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            MGDialogManager.showSingleBtnAlertDialog(this,
                    getString(R.string.subscription_google_play_old_version),
                    getString(R.string.dialog_ok), null);
            throw e;
        }
        MGDialogManager.showSingleBtnAlertDialog(this,
                getString(R.string.subscription_google_play_old_version),
                getString(R.string.dialog_ok), null);
    }

    /**
     * onItemsLoaded is called from loadDailyEpisodeItems on the UI thread with the fetched items.
     */
    public interface GetDailyEpisodeItemListener extends EventListener {
        void onItemsLoaded(List<MGOnlineContentsListItem> itemList);
        void onLoadFailed();
    }

    /**
     * Builds the content id list from the database and fetches the items in the background. For a
     * known work id, the series' paid first episode id is added when its free one is not listed; a
     * null work id gives an empty list.
     */
    public void loadDailyEpisodeItems() {
        if (dailyEpisodeItemListener == null) {
            return;
        }
        // The cast requires the database to return an ArrayList, which is then changed in place
        // below.
        ArrayList<String> cidList = (ArrayList<String>) databaseManager.getCurrentDownloadableContentIds();
        String workId = databaseManager.getWorkIdToken();
        // Adds the paid first episode of the series unless its free one is listed
        if (workId == null) {
            Log.e("PUBLIS", "MainActivity::getDailyEpidodeCidList() work id is null.");
            cidList = new ArrayList<>();

        }
        else if (workId.equals("MAINICHI_HANAYORIDANGO_MONO")) {
            if (!cidList.contains("SHSA_XM07FREE01000101_57")) {
                cidList.add("SHSA_XM07PAY001000101_57");
            }
        }
        else if (workId.equals("MAINICHI_HANAYORIDANGO_COLOR")) {
            if (!cidList.contains("SHSA_XM07FREE02000101_57")) {
                cidList.add("SHSA_XM07PAY002000101_57");
            }
        }
        else if (workId.equals("MAINICHI_CATSTREET_MONO")) {
            // Example: with MAINICHI_CATSTREET_MONO and no FREE03 id in the list, the PAY003 id is
            // added; with the free id present, the list is left as it was.
            if (!cidList.contains("SHSA_XM07FREE03000101_57")) {
                cidList.add("SHSA_XM07PAY003000101_57");
            }
        }
        else if (workId.equals("MAINICHI_CATSTREET_COLOR")) {
            if (!cidList.contains("SHSA_XM07FREE04000101_57")) {
                cidList.add("SHSA_XM07PAY004000101_57");
            }
        }
        else if (workId.equals("MAINICHI_MATSURISPECIAL_MONO")) {
            if (!cidList.contains("SHSA_XM07FREE06000101_57")) {
                cidList.add("SHSA_XM07PAY006000101_57");
            }
        }
        else if (workId.equals("MAINICHI_MATSURISPECIAL_COLOR")) {
            if (!cidList.contains("SHSA_XM07FREE07000101_57")) {
                cidList.add("SHSA_XM07PAY007000101_57");
            }
        }
        else if (workId.equals("MAINICHI_IBARANOKANMURI_MONO")) {
            if (!cidList.contains("SHSA_XM07FREE08000101_57")) {
                cidList.add("SHSA_XM07PAY008000101_57");
            }
        }
        else if (workId.equals("MAINICHI_TORATOOOKAMI_MONO")) {
            if (!cidList.contains("SHSA_XM07FREE05000101_57")) {
                cidList.add("SHSA_XM07PAY005000101_57");
            }
        }

        final ArrayList<String> ids = cidList;
        new AsyncTask<Void, Object, List<MGOnlineContentsListItem>>() {

            @Override
            protected List<MGOnlineContentsListItem> doInBackground(Void... params) {
                // Each fetched item is cached by id before the list goes back to the UI thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                ArrayList<MGOnlineContentsListItem> rawItems
                        = purchaseContentsManager.getOnlineItemsSync(ids);
                for (MGOnlineContentsListItem rawItem: rawItems) {
                    MGContentsManager.cacheItemById(rawItem);
                }

                return rawItems;
            }

            @Override
            protected void onPostExecute(List<MGOnlineContentsListItem> itemList) {
                GetDailyEpisodeItemListener listener = dailyEpisodeItemListener;
                if (listener != null) {
                    listener.onItemsLoaded(itemList);
                }
            }
        }.execute();
    }

    /**
     * Posts the select-series dialog to the UI thread for callers on other threads.
     */
    public static void runMainDialogOnUiThread(final MainActivity activity) {
        final MainDialogManager mainDialogManager = MainDialogManager.INSTANCE;
        activity.runOnUiThread(new MainActivityShowSelectSeriesDialog(activity, mainDialogManager));
    }

    /**
     * The alert's listener gets the settings flag and the dialog manager, which handle the answer.
     */
    public static void showConnectError(final MainActivity activity,
                                        final boolean settings) {
        final MainDialogManager mainDialogManager = MainDialogManager.INSTANCE;
        MGDialogManager.showSingleBtnAlertDialog(activity,
                activity.getString(R.string.connect_error_msg),
                activity.getString(R.string.MGV_DLG_LABEL_OK),
                new MainActivitySelectSeriesAlertListener(activity, settings, mainDialogManager)
        );
    }

    /**
     * Assumes initMainView has run, since progressBar is null before that.
     */
    public static void hideProgressBar(final MainActivity activity) {
        activity.progressBar.setVisibility(View.GONE);
    }

    /**
     * True while a purchase sync is running or once content tables exist.
     */
    public static boolean isPurchaseAvailable(final MainActivity activity) {
        return activity.purchaseContentsManager.syncInProgress
                || activity.purchaseContentsManager.databaseManager2.hasContentsTables();
    }

    public static void startViewer2(MainActivity activity,
                                    final MGOnlineContentsListItem item) {
        if (item == null) {
            Log.e("PUBLIS", "MainActivity::startViewer() item is null.");
            return;
        }

        if (item.shuhoMagazinePurchase) {
            activity.episodeViewerStarter.startViewer(
                activity.databaseManager, activity.purchaseContentsManager,
                activity.syncManager, activity.fileManager,
                activity.downloadServiceManager, activity.downloadManager,
                item, -1, null);
        } else {
            final String cid = item.contentsId;

            final String viewerUri = "com-access-view:///" + cid;
            ExtensionSchemeUtils.canHandleUri(activity, viewerUri);
        }
    }

    public static void checkPpv(final MainActivity activity,
                                final MGOnlineContentsListItem item) {
        // The PPV rights result goes to MainActivity$44 with this activity and item.
        activity.ppvManager.getPpvRights(new MainActivity$44(activity, item));
    }

    /**
     * The warning is appended only for episode content that has been viewed but not finished, and
     * only when skipWarning is false.
     */
    public static void showLatestViewedContentDialog(MainActivity activity,
                                                     MGOnlineContentsListItem item,
                                                     boolean skipWarning) {
        String contentsId = item.contentsId;
        boolean isEpisode = MGContentsManager.isEpisodeContent(contentsId);
        StringBuilder message = new StringBuilder(activity.getString(R.string.show_latest_viewed_content));
        if (isEpisode && !skipWarning && item.getLastViewedInfo() != null && !item.isFinishedReading()) {
            message.append(activity.getString(R.string.show_latest_viewed_content_warning));
        }
        String ok = activity.getString(R.string.dialog_ok);
        String cancel = activity.getString(R.string.dialog_cancel);
        MainActivityLatestViewedAnswerListener listener = new MainActivityLatestViewedAnswerListener(activity, isEpisode, skipWarning, contentsId, item);
        MGDialogManager.showTwinBtnAlertDialog(activity, message.toString(), ok, cancel, listener);
    }

}
