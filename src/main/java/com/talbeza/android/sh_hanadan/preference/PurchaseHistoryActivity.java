/*
 * Hosts the purchase history screen by filling a PurchaseHistoryView with the shared managers held
 * by PBApplication and making it the content view. The same network connection, purchase manager
 * and sync manager are cached in fields, because the lifecycle callbacks pause and resume them.
 * onStart starts the purchase manager's handler threads and unblocks the network. onResume resumes
 * sync and refreshes the view, and onPause pauses sync and stops an open detail view. The fields
 * are set in onCreate, which the Android lifecycle always runs before onStart, onResume and
 * onPause.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.store.ContentsDetailView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.Objects;

public class PurchaseHistoryActivity extends CustomActivity {
    public PurchaseHistoryView historyView = null;
    public MGPurchaseContentsManager purchaseContentsManager;
    public NetworkConnection networkConnection5 = null;
    public SyncManager syncManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //インスタンスの生成
        historyView = new PurchaseHistoryView(this);

        //アプリケーションに登録されているモジュールを取得
        //モジュールをセット
        historyView.attachManagers(
                ((PBApplication) getApplication()).getMGPurchaseContentsManager(),
                ((PBApplication) getApplication()).getMGDatabaseManager(),
                ((PBApplication) getApplication()).getMGFileManager(),
                ((PBApplication) getApplication()).getMGDownloadServiceManager(),
                ((PBApplication) getApplication()).getSyncManager(),
                ((PBApplication) getApplication()).getCoinManager());

        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(
                this,
                ((PBApplication) getApplication()).getMGDownloadManager(),
                ((PBApplication) getApplication()).getMGFileManager(),
                ((PBApplication) getApplication()).getMGDatabaseManager(),
                ((PBApplication) getApplication()).getMGPurchaseContentsManager(),
                ((PBApplication) getApplication()).getMGDownloadServiceManager(),
                ((PBApplication) getApplication()).getMGTaskManager(),
                ((PBApplication) getApplication()).getNetworkConnection(),
                ((PBApplication) getApplication()).getMGAccountManager(),
                ((PBApplication) getApplication()).getSyncManager(),
                ((PBApplication) getApplication()).getCoinManager());
        // buildViewInfo is assigned before setContentView, so the view has it before it is laid
        // out and shown.
        historyView.buildViewInfo = buildViewInfo;

        setContentView(historyView);

        purchaseContentsManager = ((PBApplication) getApplication()).getMGPurchaseContentsManager();
        networkConnection5 = ((PBApplication) getApplication()).getNetworkConnection();
        this.syncManager = ((PBApplication) getApplication()).getSyncManager();

        // Paired with unregisterActivity in onPause, which runs only once the activity is
        // finishing.
        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The view gets the first chance to consume the back key; only when onBackKey returns
        // false does the default handling, such as closing the activity, run.
        if (keyCode == KeyEvent.KEYCODE_BACK && historyView.onBackKey()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Throws NullPointerException when the manager was never set, failing fast here.
        Objects.requireNonNull(purchaseContentsManager);
        networkConnection5.pauseSync();
        // The paused flag tells the sync manager that the screen is in the background; onResume
        // calls refresh to restart it.
        syncManager.paused = true;

        // The last child is the topmost view; with no children getChildAt returns null and the
        // instanceof check skips it.
        View child = historyView.getChildAt(historyView.getChildCount() - 1);
        if (child instanceof ContentsDetailView) {
            ((ContentsDetailView) child).onStop();
        }

        if (isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any content left selected, so the screen starts with no current content each time
        // it comes back.
        purchaseContentsManager.setCurrentContentsInfo(null);
        Objects.requireNonNull(purchaseContentsManager);
        networkConnection5.resumeSync();
        syncManager.refresh();
        historyView.refreshTopDetail();
    }

    @Override
    public void onStart() {
        super.onStart();
        purchaseContentsManager.initHandlerThreads();
        networkConnection5.unblock();
    }
}
