package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.store.view.StoreProductListItemView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import stubserver.StoreServer;

/**
 * The bulk buying screen of the series content L0000 lists its volumes L0001-L0003 (20, 30 and 40 coins) and buys the
 * checked ones together for coins.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectedBulkBuyingActivityTest {

    private static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.startShared();
    }

    /** A new device holding the coins opens the screen, clears the selection, checks the volumes' rows and taps buy. */
    private static SelectedBulkBuyingActivity checkAndBuy(PBApplication app, long coins, String... cids) throws Exception {
        server.user(app.getDid()).balance.put("free_bonus_coin", coins);
        Intent intent = new Intent(app, SelectedBulkBuyingActivity.class).putExtra("content_id", "L0000");
        SelectedBulkBuyingActivity activity = Robolectric.buildActivity(SelectedBulkBuyingActivity.class, intent).setup().get();
        assertTrue(ScreenWait.until(() -> activity.bulkBuyingView.subContentsView != null && SelectedSubContentsListView.adapter3 != null
                && SelectedSubContentsListView.adapter3.displayInfos.size() == 3 && SelectedSubContentsListView.adapter3.clickable, 30000));
        SelectedSubContentsListView list = (SelectedSubContentsListView) activity.bulkBuyingView.subContentsView;
        SelectedSubContentsListAdapter adapter = SelectedSubContentsListView.adapter3;
        // the title, the select-all toggle, the rows and the buy bar's views each have a place of their own
        assertApart(list.findViewById(R.id.subcontents_title), list.selectAllText, list.listView, list.coinImage, list.totalInfo,
                list.findViewById(R.id.selected_bulk_buing_button_container), list.bulkBuyingButton);
        list.selectAllText.performClick();
        for (String cid : cids) {
            int row = 0;
            while (!adapter.displayInfos.get(row).contentsItem.contentsId.equals(cid)) row++;
            ((StoreProductListItemView) adapter.getView(row, null, list.listView)).productListArea.performClick();
        }
        list.bulkBuyingButton.performClick();
        return activity;
    }

    /** Each view has a size on screen and covers none of the others. */
    private static void assertApart(View... views) {
        Rect[] rects = new Rect[views.length];
        for (int i = 0; i < views.length; i++) {
            int[] at = new int[2];
            views[i].getLocationOnScreen(at);
            rects[i] = new Rect(at[0], at[1], at[0] + views[i].getWidth(), at[1] + views[i].getHeight());
            assertFalse(views[i] + " has no size", rects[i].isEmpty());
            for (int j = 0; j < i; j++) assertFalse(views[i] + " covers " + views[j], Rect.intersects(rects[i], rects[j]));
        }
    }

    /**
     * Two volumes checked are bought in one checkout for the sum of their coins and show as bought; the download
     * confirm's "yes" downloads the first of them, as the screen hands it on.
     */
    @Test
    public void twoCheckedVolumesAreBoughtTogether() throws Exception {
        PBApplication app = DownloadToBookshelfTest.downloadFromServer(false);
        checkAndBuy(app, 100, "L0001", "L0002");
        MGPurchaseContentsManager manager = app.getMGPurchaseContentsManager();
        assertTrue(ScreenWait.until(() -> manager.coinConsumptionDialog != null && manager.coinConsumptionDialog.isAdded(), 30000));
        // the coin dialog's buy button is tapped after the half second in which the app enables it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.coinConsumptionDialog.getDialog().findViewById(R.id.dialog_positive_button).performClick();

        // "Content purchased", then the download confirm
        assertTrue(ScreenWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000));
        assertEquals(50, server.user(app.getDid()).total());
        assertTrue(server.user(app.getDid()).purchases.keySet().containsAll(List.of("L0001", "L0002")));
        AlertDialog purchased = ShadowAlertDialog.getLatestAlertDialog();
        purchased.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != purchased
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> manager.downloadedContents.containsKey("L0001"), 30000));
        assertFalse(manager.downloadedContents.containsKey("L0002"));
        // the rows of the two show them bought, the third's its price
        assertTrue(ScreenWait.until(() -> SelectedSubContentsListView.adapter3.displayInfos.stream().allMatch(info ->
                info.contentsItem.contentsId.equals("L0003") != app.getString(R.string.MGV_ALREADY_BOUGHT).equals(info.priceText)), 10000));
    }

    /** With fewer coins than the checked volumes cost together, buy offers coins and spends none. */
    @Test
    public void tooFewCoinsForTheSumShowsTheCoinLackDialog() throws Exception {
        PBApplication app = DownloadToBookshelfTest.downloadFromServer(false);
        // 40 coins: enough for each of the two volumes, not for both (50)
        SelectedBulkBuyingActivity activity = checkAndBuy(app, 40, "L0001", "L0002");
        assertTrue(ScreenWait.until(() -> activity.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CoinLackDialog), 30000));
        assertEquals(40, server.user(app.getDid()).total());
        assertTrue(server.user(app.getDid()).purchases.isEmpty());
    }
}
