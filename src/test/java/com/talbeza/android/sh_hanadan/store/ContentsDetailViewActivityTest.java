package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** A content's detail, opened by its id as the store's links open it, shows the content the server stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class ContentsDetailViewActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void showsTheContent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsDetailViewActivity.class)
                .putExtra("content_id", "E0001");
        ContentsDetailViewActivity activity = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get();
        assertTrue(ScreenWait.until(() -> {
            TextView title = activity.findViewById(R.id.detail_title);
            return title != null && "River Notes".contentEquals(title.getText());
        }, 20000));
    }
}
