/*
 * Checks CoinPurchaseListAdapter under Robolectric with a plain Application. Each test builds rows
 * from CoinPurchaseListItem entries created with a null argument, assigns them to the adapter's
 * items field and renders a row into a throwaway FrameLayout. It then taps the row's buy button
 * and checks what the tap does to the item's status. The first test expects the item to move to
 * BUY_IN_COIN_PRODUCT and its button to be disabled once the row is rebound. The second test
 * expects the tap to change nothing while purchaseEnabled is false.
 */
package com.talbeza.android.sh_hanadan.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talbeza.android.sh_hanadan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The coin purchase list shows one row per coin product; tapping buy marks the product as being
 * bought, which disables its button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoinPurchaseListAdapterTest {

    @Test
    public void showsProductsAndTapMarksProductAsBeingBought() {
        Context context = RuntimeEnvironment.getApplication();
        CoinPurchaseListAdapter adapter = new CoinPurchaseListAdapter(context, R.layout.coin_purchase_listitem);
        ArrayList<CoinPurchaseListItem> items = new ArrayList<>();
        // The null argument is enough because only the count, status and row widgets are checked,
        // not any product data.
        items.add(new CoinPurchaseListItem(null));
        items.add(new CoinPurchaseListItem(null));
        adapter.items = items;
        assertEquals(2, adapter.getCount());

        // A null convertView makes the adapter inflate a new coin_purchase_listitem row.
        View row = adapter.getView(0, null, new FrameLayout(context));
        Button buy = (Button) row.findViewById(R.id.coin_purchase_btn);
        assertTrue(buy.isEnabled());
        assertEquals(View.VISIBLE, row.findViewById(R.id.coin_purchase_price).getVisibility());

        // performClick runs the listener synchronously, so the status can be read on the next
        // line.
        buy.performClick();
        assertEquals(CoinPurchaseListItem.CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT, items.get(0).getStatus());
        // Handing the same row back as convertView rebinds it from the item's updated status, and
        // the button is checked only after this rebind.
        adapter.getView(0, row, new FrameLayout(context));
        assertFalse(buy.isEnabled());
    }

    @Test
    public void tapIsIgnoredWhilePurchasesAreDisabled() {
        Context context = RuntimeEnvironment.getApplication();
        CoinPurchaseListAdapter adapter = new CoinPurchaseListAdapter(context, R.layout.coin_purchase_listitem);
        ArrayList<CoinPurchaseListItem> items = new ArrayList<>();
        items.add(new CoinPurchaseListItem(null));
        adapter.items = items;
        // The status stays AVAILABE_PURCHASE, the value a new item starts with.
        adapter.purchaseEnabled = false;
        View row = adapter.getView(0, null, new FrameLayout(context));
        row.findViewById(R.id.coin_purchase_btn).performClick();
        assertEquals(CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE, items.get(0).getStatus());
    }
}
