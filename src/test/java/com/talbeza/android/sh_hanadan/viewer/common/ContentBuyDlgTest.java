package com.talbeza.android.sh_hanadan.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StoreServer;

/**
 * The viewers' buy dialog on a paid content (E0001: 300 coins; the server gives a new device 50): short of the price
 * nothing is granted and the content stays locked; with the price covered it is bought with coins.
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
        DownloadToBookshelfTest.startWithDownloadService(app);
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

    boolean coinLackDialogShows() {
        return activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CoinLackDialog
                && ((CoinLackDialog) f).getDialog() != null && ((CoinLackDialog) f).getDialog().isShowing());
    }

    /**
     * The reader's buy (ReaderActivity.showBuyDialog: the dialog in its download mode, then buy()): the licence
     * check asks for the purchase (5), the coin info is short of the price, so the coin lack dialog shows.
     */
    @Test
    public void purchaseBeyondTheBalanceEndsInTheCoinLackDialog() throws Exception {
        buyDialog(true).buy();
        assertTrue(DownloadToBookshelfTest.waitUntil(app, this::coinLackDialogShows, 30000));
        assertEquals(Arrays.asList("started"), calls);
        assertNothingGranted();
    }

    /** With the balance covering the price: confirm, the coin checkout buys it, and its licence is loaded. */
    @Test
    public void purchaseWithEnoughCoinsIsCheckedOutAndItsLicenceLoaded() throws Exception {
        StoreServer server = StoreServer.startShared();
        synchronized (server) {
            server.user(app.getDid()).balance.put("pay_coin", 300L);
        }
        buyDialog(true).buy();
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> manager.coinConsumptionDialog != null
                && manager.coinConsumptionDialog.getDialog() != null && manager.coinConsumptionDialog.getDialog().isShowing(), 30000));
        // the purchase button (enabled after 500 ms), then OK on the result dialog (the buy dialog's own stays open)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        AlertDialog buyDialog = ShadowAlertDialog.getLatestAlertDialog();
        manager.coinConsumptionDialog.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != buyDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(server.user(app.getDid()).purchases.containsKey("E0001"));
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> manager.loadLicense("E0001", MGContentsManager.LoadLicenseSortMode.NONE) != null, 30000));
        // bought, not read by a PPV right: no PPV purchase record
        assertFalse(MGContentsManager.hasPurchaseInfo("E0001"));
        // the download that follows ends the purchase as complete, not as a download error
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> calls.contains("complete"), 30000));
        synchronized (server) {
            // the shared server's device outlives this test: the other tests start from a device that owns nothing
            server.user(app.getDid()).purchases.remove("E0001");
        }
    }

    /** The look-inside viewer's buy: the balance the server holds is short, so the coin lack dialog shows. */
    @Test
    public void balanceShortOfThePriceShowsTheCoinLackDialog() throws Exception {
        ContentBuyDlg dlg = buyDialog(false);
        dlg.buy();
        assertTrue(DownloadToBookshelfTest.waitUntil(app, this::coinLackDialogShows, 20000));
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
