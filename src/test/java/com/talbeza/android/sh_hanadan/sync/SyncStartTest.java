package com.talbeza.android.sh_hanadan.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.inapp_billing.BillingManager;
import com.talbeza.android.sh_hanadan.sync.main_shelf.SyncTargetMainShelf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** The app's start builds the sync and billing managers and hands them the app's other managers. */
@RunWith(RobolectricTestRunner.class)
public class SyncStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Test
    public void startCreatesSyncAndBillingManagers() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        SyncManager syncManager = application.getSyncManager();

        assertNotNull(syncManager);
        assertTrue(syncManager.started);
        assertFalse(syncManager.paused);
        assertSame(application.getMGPurchaseContentsManager(), syncManager.purchaseContentsManager);
        SyncTargetMainShelf mainShelf = (SyncTargetMainShelf) SyncConfig.getTarget(SyncConfig.SyncType.MAIN_SHELF);
        assertSame(application.getMGAccountManager(), mainShelf.accountManager);
        assertSame(syncManager, mainShelf.syncManager);

        BillingManager billingManager = application.getMGPurchaseContentsManager().billingManager;
        assertTrue(billingManager.connected);
        assertSame(billingManager, application.getCoinManager().billingManager);
    }
}
