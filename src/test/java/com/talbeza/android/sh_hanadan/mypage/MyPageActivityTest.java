package com.talbeza.android.sh_hanadan.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.RewardActivity;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoreServer;

/** My page shows its menu from the menu resource and the coin balance the server stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class MyPageActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void showsMenuAndCoinBalance() throws Exception {
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        assertEquals(6, activity.gridAdapter.getCount());
        assertTrue(ScreenWait.until(() -> {
            TextView total = activity.findViewById(R.id.mypage_total_coin_value);
            return total.getText().length() > 0;
        }, 20000));
    }

    @Test
    public void saveCoinsOpensRewardWall() throws Exception {
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        activity.findViewById(R.id.mypage_save_coin_button).performClick();
        assertTrue(ScreenWait.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), started.getComponent().getClassName());
        Uri wall = started.getData();
        assertEquals("https://shop.example/reward/superwall", wall.buildUpon().clearQuery().build().toString());
        for (String key : new String[] {"user_id", "crypt", "dpid"}) {
            assertTrue(key, wall.getQueryParameter(key).length() > 0);
        }
    }
}
