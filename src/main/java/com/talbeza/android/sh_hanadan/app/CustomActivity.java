/*
 * Base activity that ties each screen to application-wide services. onCreate subscribes to the
 * network connection and the account manager, and onDestroy unsubscribes and drops its references.
 * onResume may finish the screen at once, either when the application reports initialized while
 * storageCheckPending is set or when the storage check fails; otherwise it registers a storage
 * receiver and an event receiver, which onPause unregisters. Key events are swallowed until 300 ms
 * after each resume, and keys the framework does not handle go to DebugUtils.
 */
package com.talbeza.android.sh_hanadan.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.content.CustomEventReceiver;
import com.talbeza.android.sh_hanadan.preference.SettingDownloadTargetActivity;
import com.talbeza.android.sh_hanadan.util.DebugUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * VIEW の Activity 属性拡張クラス
 */
public class CustomActivity extends Activity {

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!resumed) {
            // onResume() 直後はキー入力を無視する
            return true;
        }
        // Only keys the framework did not consume reach DebugUtils, which gets the purchase
        // manager and network connection captured in onCreate.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        return DebugUtils.handleKeyEvent(this, purchaseManager, networkConnection, event);
    }

    /**
     * 通知を受け取った時にカレントの Activity を終了する
     */
    public void closeActivity() {
        finish();
    }

    // true の間は onResume() でアプリ側の終了判定を行う
    public volatile boolean storageCheckPending = true;

    public MGPurchaseContentsManager purchaseManager = null;

    public NetworkConnection networkConnection = null;

    public BroadcastReceiver storageReceiver ;
    public CustomEventReceiver eventReceiver = null;


    /**
     * onResume() から 300ms 経過するまでキー入力を無視するためのフラグ
     */
    public boolean resumed = false;

    public final Handler handler = new Handler();

    /**
     * Posted 300 ms after each onResume and removed in onPause, so a pause before it runs leaves
     * resumed false and keys stay ignored.
     */
    public Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            resumed = true;
        }
    };

    public Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
            ObserverNotificationInfo.NetworkConnectionInfo info = notificationInfo.networkConnectionInfo;
            // Only result code -24 opens the maintenance dialog; all other results are ignored
            // here. The payload must be an ObserverNotificationInfo, because it is cast without a
            // check.
            if (info.resultCode == -24) {
                MGDialogManager.showMaintenanceDialog(CustomActivity.this, null);
            }
        }
    };

    public Observer notificationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Any Integer payload closes the screen whatever its value; payloads of other types
            // are ignored.
            if (!(data instanceof Integer)) { return; }
            closeActivity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PBApplication application = (PBApplication) getApplication();
        NetworkConnection networkConnection = application.getNetworkConnection();
        // The local variable and the field hold the same object from the application, so the
        // observer added here is the one onDestroy removes.
        networkConnection.addObserver(networkObserver);
        this.purchaseManager = application.getMGPurchaseContentsManager();
        this.networkConnection = application.getNetworkConnection();

        application.getMGAccountManager().addObserver(this.notificationObserver);

        // The SDK setup runs only for the first activity created, because it is guarded by a
        // static field.
        MGAFInAppEventManager.initAppsFlyer(this);
    }

    @Override
    public void onDestroy() {
        PBApplication application = (PBApplication) getApplication();
        // Observers are removed before the fields are nulled; otherwise the application-scoped
        // managers would keep calling into a destroyed activity.
        application.getNetworkConnection().deleteObserver(this.networkObserver);

        application.getMGAccountManager().deleteObserver(this.notificationObserver);

        MGDialogManager.dismissDialogsOf(this);
        this.notificationObserver = null;
        this.networkObserver = null;
        this.resumeTask = null;
        if (this.purchaseManager != null) {
            this.purchaseManager = null;
        }
        if (this.networkConnection != null) {
            // The connectivity receiver is unregistered only while flagged as registered. Clearing
            // the flag stops a later destroy from unregistering it a second time.
            if (this.networkConnection.receiverRegistered) {
                this.networkConnection.context.getApplicationContext()
                        .unregisterReceiver(this.networkConnection.connectivityReceiver);
                this.networkConnection.receiverRegistered = false;
            }
            this.networkConnection = null;
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {
        this.handler.removeCallbacks(this.resumeTask);
        this.resumed = false;

        super.onPause();
        // The null check and reset stop a second onPause, or a pause after onResume returned
        // early, from unregistering a receiver that is not registered.
        if (storageReceiver != null) {
            unregisterReceiver(this.storageReceiver);
            this.storageReceiver = null;
        }

        if (this.eventReceiver != null) {
            if (CustomEventReceiver.actions.length > 0) {
                this.eventReceiver.activity.unregisterReceiver(this.eventReceiver);
            }
            this.eventReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean returnVal = false;

        PBApplication application = (PBApplication) getApplication();

        if (this.storageCheckPending) {
            // shouldFinish runs while holding the application object's lock: the flag that the viewers'
            // fatal-error handlers set (startProcessing) closes every screen, back to MainActivity.
            synchronized (application) {
                // Read under the application object's lock. A true result finishes the screen
                // before any receiver is registered or the resume task is posted, so onPause then
                // finds nothing to unregister.
                returnVal = application.getApplicationImpl().isInitialized();
            }
            if (returnVal) {
                finish();
                return;
            }
        }

        // 外部ストレージ有効判定処理
        MGFileManager fileManager = application.getMGFileManager();
        MGFileManager.StorageUpdateResult result = fileManager.updateStorage(false);
        // ERROR always finishes the screen, and SETTING_REQUEST finishes it unless this is
        // SettingDownloadTargetActivity. Any other result continues to receiver registration.
        if (result == MGFileManager.StorageUpdateResult.ERROR) {
            finish();
            return;
        } else if (result == MGFileManager.StorageUpdateResult.SETTING_REQUEST) {
            // 「設定」の機能を持つ保存先選択画面を開いていない場合のみ、Activityを閉じる。
            if (!(this instanceof SettingDownloadTargetActivity)) {
                finish();
                return;
            }
        }

        this.storageReceiver = new StorageUpdateReceiver();
        IntentFilter filter = MGFileManager.getStorageUpdateIntentFilter();
        registerReceiver(this.storageReceiver, filter);

        this.handler.postDelayed(this.resumeTask, 300);

        // Both return values are discarded; only the calls themselves matter here.
        application.getMGDatabaseManager();
        application.getMGAccountManager();

        this.eventReceiver = new CustomEventReceiver(this);
        this.eventReceiver.registerActions();
    }

    private class StorageUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR")) {
                finish();
            } else if (intent.getAction().equals("com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST")) {
                // 「設定」の機能を持つ保存先選択画面を開いていない場合のみ、Activityを閉じる。
                if (!(context instanceof SettingDownloadTargetActivity)) {
                    // Unlike the matching check in onResume, this tests the context passed to
                    // onReceive rather than this activity itself.
                    finish();
                }
            }
        }
    }
}
