/*
 * Debug menu action that runs a bookshelf sync function test and then a combined push test. It
 * initialises a BookShelfSync with the activity's managers and the device id, and serialises the
 * local bookshelf to JSON. It then starts a BookShelfSyncFunctionTestRunner on a new thread with
 * that JSON and a listener. The listener moves to the UI thread and starts shelf generation;
 * unless the activity is finishing, it shows a toast and calls pushBookshelfData. The push result
 * is shown as a toast, again from the UI thread. If the JSON cannot be built, the listener is
 * called with false directly on the calling thread.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_hanadan.sync.contents.bookshelf.BookShelfJsonTools;
import com.talbeza.android.sh_hanadan.sync.contents.bookshelf.BookShelfSync;
import com.talbeza.android.sh_hanadan.sync.contents.bookshelf.BookShelfSyncFunctionTestRunner;

import java.io.IOException;

public class ShelfActivitySyncFunctionTestAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivitySyncFunctionTestAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        // The start toast is shown before any work, so it appears even when JSON building fails.
        Toast.makeText(activity, "ファンクションテストを開始します", Toast.LENGTH_LONG).show();

        PBApplication application = (PBApplication) activity.getApplication();
        MGAccountManager accountManager = application.getMGAccountManager();
        // Final so the anonymous listener can push through the same initialised instance that
        // built the JSON.
        final BookShelfSync bookShelfSync = new BookShelfSync();
        MGFileManager fileManager = activity.fileManager;
        MGPurchaseContentsManager purchaseManager = activity.purchaseManager;
        MGDatabaseManager databaseManager = activity.databaseManager;
        NetworkConnection networkConnection = activity.networkConnection;
        application.getMGDownloadManager();
        application.getMGDownloadServiceManager();
        SyncManager syncManager = activity.syncManager;
        String did = application.getDid();
        String[] appIds = SLIM_CONFIG.APP_IDS;
        String productId = "SHXM07A";
        String appVer = "1.2.23";

        // Initialised before buildLocalBookshelfJsonData runs and before the instance is handed to
        // the runner thread.
        bookShelfSync.initialize(purchaseManager, databaseManager,
                accountManager, did, productId, appVer);

        // The success flag is not read: the same UI-thread sequence, shelf generation and then
        // push, runs whether the test passed or failed.
        BookShelfSync.SyncFunctionTestListener listener =
                    new BookShelfSync.SyncFunctionTestListener() {
                @Override
                public void onTestResult(boolean success) {
                    // onTestResult can arrive on the runner's worker thread, or on the calling
                    // thread when JSON building fails. runOnUiThread handles both cases.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Shelf generation is started before the isFinishing check, so it is
                            // requested even when the activity is finishing.
                            activity.startShelfGeneration(true, false, true);
                            if (activity.isFinishing()) {
                                // Activityが終了していたら何もしない
                                return;
                            }
                            Toast.makeText(activity, "ファンクションテストが完了しました。\n総合テストを開始します。push"
                                            + "および"
                                            + "pullを実行します。",
                                    Toast.LENGTH_LONG).show();
                            // The push result comes back through SyncListener.onResult and is
                            // marshalled to the UI thread again before any toast is shown.
                            bookShelfSync.pushBookshelfData(new SyncTargetContents.SyncListener() {
                                @Override
                                public void onResult(SyncTargetContents.SyncListener listener,
                                                     SyncTargetContents.SyncListener.Result ret,
                                                     MGConnectionManager.MGResponse mgResponse) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The activity may have finished while the push was in
                                            // progress, so it is checked again here.
                                            if (activity.isFinishing()) {
                                                // Activityが終了していたら何もしない
                                                return;
                                            }
                                            StringBuilder stringBuilder = new StringBuilder();
                                            stringBuilder.append("総合テストが完了しました");
                                            stringBuilder.append(" ret=").append(ret);
                                            // Network details are appended only for
                                            // RESULT_NG_WITH_NETWORK, which is the only branch
                                            // that reads mgResponse. Such a toast reads "...
                                            // ret=RESULT_NG_WITH_NETWORK code=<resultCode>
                                            // httpResCode=<statusCode>". Any other result shows
                                            // only ret.
                                            if (ret == SyncTargetContents.SyncListener.Result
                                                    .RESULT_NG_WITH_NETWORK) {
                                                stringBuilder.append(" code=")
                                                        .append(mgResponse.resultCode);
                                                stringBuilder.append(" httpResCode=")
                                                        .append(mgResponse.statusCode);
                                            }
                                            Toast.makeText(activity, stringBuilder.toString(),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            };

        // Stays null when buildLocalBookshelfJsonData or toJson throws IOException. That null
        // selects the synchronous failure path below.
        String xmlData = null;
        try {
            BookShelfJsonTools.BookShelfJsonData bookshelfJsonData = bookShelfSync
                    .buildLocalBookshelfJsonData();
            BookshelfDB db = BookshelfDB.getInstance();
            xmlData = BookShelfJsonTools.toJson(bookshelfJsonData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null value skips the runner thread entirely and reports failure through the same
        // listener.
        if (xmlData == null) {
            listener.onTestResult(false);
        } else {
            // The runner receives the shared BookShelfSync, the JSON string and the listener, and
            // execute does not wait for it to finish.
            new Thread(new BookShelfSyncFunctionTestRunner(bookShelfSync, xmlData, listener)).start();
        }

        // View mode 0 is set at once, before either test has completed.
        activity.setViewMode(0);
        return true;
    }

}
