package com.talbeza.android.sh_hanadan.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadService;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.store.ContentsDetailViewActivity;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StoreServer;

/**
 * The viewers' buy dialog on a paid content (E0001: 300 coins; the server gives a new device 50): nothing is granted
 * that the server did not grant, and the content stays locked.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentBuyDlgTest {
    PBApplication app;
    MGPurchaseContentsManager manager;
    Activity activity;
    final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void setUp() throws Exception {
        app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        ScreenWait.startSession();
        // the download service, as Android creates it for the app's bind and start
        DownloadToBookshelfTest.service = Robolectric.buildService(MGDownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                DownloadToBookshelfTest.service.get().onBind(new Intent()));
        assertTrue(DownloadToBookshelfTest.waitUntil(app, DownloadToBookshelfTest.startSettled(app), 20000));
        manager = app.getMGPurchaseContentsManager();
        // the content's entry from the server, and a screen of the app in front
        manager.requestContentsListByCid("E0001", (code, key) -> { }, false);
        assertTrue(ScreenWait.until(() -> MGContentsManager.getOnlineItem("E0001") != null, 20000));
        activity = Robolectric.buildActivity(ContentsDetailViewActivity.class,
                new Intent(app, ContentsDetailViewActivity.class).putExtra("content_id", "E0001")).setup().get();
    }

    ContentBuyDlg buyDialog(boolean downloadMode) {
        return new ContentBuyDlg(activity, "E0001", false, manager, app.getMGDownloadManager(),
                app.getMGDownloadServiceManager(), app.getMGFileManager(), app.getMGDatabaseManager(), app.getSyncManager(),
                app.getCoinManager(), app.getNetworkConnection(), new ContentBuyDlg.RequestInterface() {
                    public void onPurchaseStarted(String contentsId) { calls.add("started"); }
                    public void onPurchaseComplete(String contentsId, Bundle arg) { calls.add("complete"); }
                    public void onPurchaseFailed() { calls.add("failed"); }
                    public void onCoinPriceChanged() { calls.add("price"); }
                    public void onDismissed() { calls.add("dismissed"); }
                }, downloadMode, MGPurchaseContentsManager.PurchaseProcess.NORMAL);
    }

    void assertNothingGranted() {
        assertNull(manager.loadLicense("E0001", MGContentsManager.LoadLicenseSortMode.SORT_MINIMAL));
        assertFalse(app.getMGDownloadManager().isDownloaded("E0001"));
        assertFalse(MGContentsManager.getOnlineItem("E0001").isPurchasedFlag());
        assertFalse(MGContentsManager.hasPurchaseInfo("E0001"));
    }

    /** The reader's buy (ReaderActivity.showBuyDialog: the dialog in its download mode, then buy()). */
    @Test
    public void purchaseTheServerDoesNotGrantFailsAndTheContentStaysLocked() throws Exception {
        buyDialog(true).buy();
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> calls.contains("failed"), 30000));
        assertEquals(Arrays.asList("started", "failed"), calls);
        assertNothingGranted();
    }

    /** The look-inside viewer's buy: the balance the server holds is short, so the coin lack dialog shows. */
    @Test
    public void balanceShortOfThePriceShowsTheCoinLackDialog() throws Exception {
        ContentBuyDlg dlg = buyDialog(false);
        dlg.buy();
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> activity.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CoinLackDialog && ((CoinLackDialog) f).getDialog() != null
                        && ((CoinLackDialog) f).getDialog().isShowing()), 20000));
        assertTrue(calls.isEmpty());
        assertNothingGranted();

        // its buy button leads to the coin purchase screen
        dlg.coinLackDialog.getDialog().findViewById(R.id.purchase_coin_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed"), calls);
        assertEquals(CoinPurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
