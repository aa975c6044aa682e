package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.StorageManager;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScratchSyncMgrTest {
    @Test
    public void t() throws Exception {
        stubserver.StoreServer.startShared();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        application.getApplicationImpl().startSession();
        MGConnectionManager.setOffline(false);
        synchronized (StorageManager.mountedPaths) {
            StorageManager.externalFilesPaths.clear();
            StorageManager.externalFilesPaths.add(Environment.getExternalStorageDirectory().getPath());
            StorageManager.mountListStale = true;
        }
        System.out.println("STORAGE " + application.getMGFileManager().updateStorage(false));
        application.getMGAccountManager().databaseManager.savePreferenceString(application.getString(R.string.MGV_APPDATA_KEY_ACCOUNT), "reader@example.com");
        new MGPurchaseContentsManagerHolder();
        SyncManager syncManager = application.getSyncManager();
        final List<SyncNotifyData> ends = new ArrayList<>();
        syncManager.addSyncObserver((o, arg) -> { System.out.println("NOTIFY " + ((SyncNotifyData) arg).state + " " + ((SyncNotifyData) arg).result); if (((SyncNotifyData) arg).state == SyncNotifyData.State.SYNC_END) ends.add((SyncNotifyData) arg); }, SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);
        System.out.println("REQ " + syncManager.requestSync(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM));
        long end = System.currentTimeMillis() + 30000;
        while (ends.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(syncManager.getSyncHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("RESULT " + (ends.isEmpty() ? "none" : ends.get(0).result) + " lastSync=" + application.getMGAccountManager().databaseManager.getPreferences().getString("BOOK_SHELF_LAST_SYNC_DATE", null) + " online C0001=" + MGContentsManager.getOnlineItem("C0001"));
    }
    static class MGPurchaseContentsManagerHolder {}
}
