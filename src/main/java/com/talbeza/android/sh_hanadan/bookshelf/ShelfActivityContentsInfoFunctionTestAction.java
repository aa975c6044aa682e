/*
 * Debug menu action that round-trips contents info through JSON on the calling thread. It
 * initialises a ContentsInfoSync with the activity's purchase and database managers and the
 * application's account manager and device id. It then builds the local contents info, serialises
 * it with ContentsInfoJsonTools, parses those bytes back and applies the parsed result to the same
 * instance. Finally it shows a completion toast and returns the screen to view mode 0.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoSync;

import java.io.ByteArrayInputStream;

public class ShelfActivityContentsInfoFunctionTestAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivityContentsInfoFunctionTestAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        PBApplication application = (PBApplication) activity.getApplication();

        ContentsInfoSync contentsInfoSync = new ContentsInfoSync();
        MGFileManager fileManager = activity.fileManager;
        MGPurchaseContentsManager purchaseManager = activity.purchaseManager;
        MGDatabaseManager databaseManager = activity.databaseManager;
        MGAccountManager accountManager = application.getMGAccountManager();
        // The return values of these three application getters are not stored.
        application.getNetworkConnection();
        application.getMGDownloadManager();
        application.getMGDownloadServiceManager();
        SyncManager syncManager = activity.syncManager;
        String did = application.getDid();
        String[] appIds = SLIM_CONFIG.APP_IDS;
        String productId = "SHXM07A";
        String appVer = "1.2.23";
        // One instance is initialised and then used both to build and to apply, so the data being
        // applied is this device's own freshly built contents info.
        contentsInfoSync.initialize(purchaseManager, databaseManager,
                accountManager, did, productId, appVer);
        String json = ContentsInfoJsonTools.toJson(contentsInfoSync.buildContentsInfoData());
        // String.getBytes() encodes with the platform default charset, which is UTF-8 on Android.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(json.getBytes());
        contentsInfoSync.applyContentsInfoData(ContentsInfoJsonTools
                .parseContentsInfo(byteArrayInputStream));
        Toast.makeText(activity, "完了しました",
                Toast.LENGTH_SHORT).show();

        // Returns to view mode 0 and reports true to the caller.
        activity.setViewMode(0);

        return true;
    }

}
