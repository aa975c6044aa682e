/*
 * Declares the getters through which code reaches the app-wide manager objects without depending
 * on the class that implements them. The interface holds no state, and whether repeated calls
 * return the same instance is up to the implementer.
 */
package com.talbeza.android.sh_hanadan;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

/**
 * アプリ全体で共有する各マネージャへのアクセス
 */
public interface PBContext {
    MGFileManager getMGFileManager();

    MGDatabaseManager getMGDatabaseManager();

    /**
     * This getter and getMGDownloadManager return different manager types, so callers must pick
     * the one whose operations they need.
     */
    MGDownloadServiceManager getMGDownloadServiceManager();

    MGTaskManager getMGTaskManager();

    MGDownloadManager getMGDownloadManager();

    MGAccountManager getMGAccountManager();

    MGPurchaseContentsManager getMGPurchaseContentsManager();

    NetworkConnection getNetworkConnection();

    SyncManager getSyncManager();

    CoinManager getCoinManager();

    PpvManager getPpvManager();

    TakeoverManager getTakeoverManager();
}
