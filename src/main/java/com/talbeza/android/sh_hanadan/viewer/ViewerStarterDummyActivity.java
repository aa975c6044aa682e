/*
 * Shows a placeholder screen while a title is made ready, then hands the title to
 * ViewerStarter.prepareAndOpen and closes itself. On each resume it reads the content ID and start
 * options from the launching intent, looks up the online item, and copies those options into the
 * item's extras bundle. A handler on the UI thread then polls the item until it can be opened.
 * Polling is cancelled in onPause and started again from scratch in onResume.
 */
package com.talbeza.android.sh_hanadan.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.util.WindowUtil;

/**
 * 作品を開く準備ができるまで表示されるダミーアクティビティ。
 * 準備ができたらダミーアクティビティをFinishして作品を開く。
 */
public class ViewerStarterDummyActivity extends CustomActivity {

    /**
     * Handler bound to the looper of the thread that creates the activity; its queue holds the
     * poll Runnable, and clearing it with a null token drops every pending post.
     */
    public final Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        WindowUtil.setupWindow(getWindow(), true);
    }

    // 戻るキーは無効
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // The managers are fetched up front as finals so the poll Runnable below can capture them.
        PBApplication app = (PBApplication) getApplication();
        final MGDatabaseManager databaseManager = app.getMGDatabaseManager();
        final MGContentsManager contentsManager = app.getMGPurchaseContentsManager();
        final MGDownloadManager downloadManager = app.getMGDownloadManager();
        final SyncManager syncManager = app.getSyncManager();

        // Any missing input (intent, content ID, online item or its extras) ends the activity
        // without opening anything.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String contentId = intent.getStringExtra("CONTENT_ID");
        if (contentId == null) {
            finish();
            return;
        }

        final MGOnlineContentsListItem contentsListItem = MGContentsManager.getOnlineItem(contentId);
        if (contentsListItem == null) {
            finish();
            return;
        }

        Bundle bundle = contentsListItem.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        // Copies launch options into the extras bundle: the two flags default to false, START_POS
        // defaults to -1 when absent, and START_INDEX is stored as null when the intent lacks it.
        bundle.putBoolean("isLookInside", intent.getBooleanExtra("isLookInside", false));
        bundle.putBoolean("IsStreaming", intent.getBooleanExtra("IsStreaming", false));
        bundle.putString("START_INDEX", intent.getStringExtra("START_INDEX"));
        bundle.putInt("START_POS", intent.getIntExtra("START_POS", -1));

        // Drops any poll still queued before posting a new one, so repeated resumes never stack
        // two polling chains.
        uiHandler.removeCallbacksAndMessages(null);

        // 作品を開けるようになるまで100msごとに確認する
        uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // && binds tighter than ||, so the item is ready if it reports itself
                        // openable, or if it is both downloaded and available; for example,
                        // downloaded but not available with isReadyToOpen false gives false.
                        boolean isPrepared = contentsListItem != null
                                && (contentsListItem.isReadyToOpen()
                                || downloadManager.isDownloaded(contentsListItem.getContentsId())
                                && MGContentsManager.isContentsAvailable(contentsListItem.getContentsId()));
                        if (isPrepared) {
                            // finish() comes after prepareAndOpen, so the placeholder closes only
                            // once the open call returns, and this branch posts no further poll.
                            ViewerStarter.prepareAndOpen(ViewerStarterDummyActivity.this, contentsListItem, databaseManager, contentsManager, syncManager);
                            finish();
                        } else {
                            // Reposts the same Runnable, so polling continues until the content is
                            // ready or the activity is paused.
                            uiHandler.postDelayed(this, 100);
                        }
                    }
                }
        );
    }

    @Override
    public void onPause() {
        // Stopping the poll here means a paused placeholder never opens a title; the next onResume
        // starts a fresh poll.
        uiHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

}
