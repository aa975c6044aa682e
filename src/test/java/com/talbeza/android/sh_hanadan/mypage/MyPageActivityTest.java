/*
 * Robolectric tests that build MyPageActivity through setup and check what its grid, coin balance,
 * refund list and buttons show or start. Results that come from the shared StoreServer arrive
 * after setup returns, so those checks poll with ScreenWait.until for up to 20000 ms instead of
 * reading once. Activities the screen starts are read from its shadow's queue of started intents.
 */
package com.talbeza.android.sh_hanadan.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.RewardActivity;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.StoreServer;

/** My page shows its menu from the menu resource and the coin balance the server stand-in holds, or the device's refunds. */
@RunWith(RobolectricTestRunner.class)
public class MyPageActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class, so the server is up before the first activity is
        // built.
        StoreServer.startShared();
    }

    @Test
    public void showsMenuAndCoinBalance() throws Exception {
        ScreenWait.startSession();
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        // Six grid entries, the same count that MyPageXmlParserTest reads from the menu resource.
        assertEquals(6, activity.gridAdapter.getCount());
        // Only checks that some balance text appeared; the amount itself is not compared.
        assertTrue(ScreenWait.until(() -> {
            TextView total = activity.findViewById(R.id.mypage_total_coin_value);
            return total.getText().length() > 0;
        }, 20000));
    }

    @Test
    public void saveCoinsOpensRewardWall() throws Exception {
        ScreenWait.startSession();
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        activity.findViewById(R.id.mypage_save_coin_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns it.
        assertTrue(ScreenWait.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), started.getComponent().getClassName());
        Uri wall = started.getData();
        // clearQuery strips the parameters so the base address compares exactly; the loop below
        // then checks each expected parameter on its own.
        assertEquals("https://shop.example/reward/superwall", wall.buildUpon().clearQuery().build().toString());
        for (String key : new String[] {"user_id", "crypt", "dpid"}) {
            // The key is the assertion message, so a failure names the parameter that came back
            // empty.
            assertTrue(key, wall.getQueryParameter(key).length() > 0);
        }
    }

    /** A menu item without a target class whose data attribute is a literal URL opens that URL. */
    @Test
    public void itemWithLiteralDataOpensItsUrl() throws Exception {
        ScreenWait.startSession();
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        Map<String, Object> extras = new HashMap<>();
        extras.put("data", "https://shop.example/guide");
        // Added after setup, this item lands at the last position: with the six menu entries it
        // sits at index 6, which is getCount() - 1.
        activity.gridAdapter.add(new MyPageGridViewAdapter.MyPageGridViewItemData(
                MyPageGridViewAdapter.ItemType.START_ACTIVITY, "Guide", null, extras, -1));
        GridView grid = activity.findViewById(R.id.mypage_grid_view);
        // No wait follows the click, so the intent must already be queued when performItemClick
        // returns.
        grid.performItemClick(null, activity.gridAdapter.getCount() - 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.example/guide", started.getDataString());
    }

    /** The device refund-device has two refunds in coins.json: my page shows them instead of the balance. */
    @Test
    public void showsTheDevicesRefunds() throws Exception {
        // The device id is set before the activity is built so the screen reads "refund-device"
        // and gets that device's refunds instead of the balance.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "refund-device");
        ScreenWait.startSession();
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.mypage_refund_list);
        // Poll until both refund rows have been added to the list.
        assertTrue(ScreenWait.until(() -> list.getChildCount() == 2, 20000));
        assertEquals(activity.getString(R.string.mypage_info_some_refund_text),
                ((TextView) activity.findViewById(R.id.mypage_info_refund_text)).getText().toString());
        // Expected id and amount for each row, in the order the rows appear.
        String[][] refunds = {{"RF-2026-0001", "120"}, {"RF-2026-0002", "30"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(refunds[i][0], ((TextView) list.getChildAt(i).findViewById(R.id.id_refunded)).getText().toString());
            assertEquals(refunds[i][1], ((TextView) list.getChildAt(i).findViewById(R.id.chakra_refunded)).getText().toString());
        }
        // Clicking the second row's layout copies that row's id, checked on the clipboard next.
        list.getChildAt(1).findViewById(R.id.id_refunded_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("RF-2026-0002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View button = activity.findViewById(R.id.mypage_refund_button);
        // isShown and a non-zero width require the button to be visible and laid out, not just
        // present in the view tree.
        assertTrue(button.isShown() && button.getWidth() > 0);
        button.performClick();
        assertEquals(activity.getString(R.string.about_refund_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
