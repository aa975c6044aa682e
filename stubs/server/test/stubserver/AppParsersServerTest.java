package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.talbeza.android.sh_hanadan.common.DailyEpisodeConnectTools;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfoConnectTools;
import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The store server stand-in's answers read by the app's own parsers, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppParsersServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServerTest.startServer();
    }

    @Test
    public void searchAnswerReadByWorksInfoConnectTools() throws Exception {
        byte[] body = StoreServerTest.get("https://shop.example/api4app/v2/works?aid=YOUR_APP_ID&aver=1.2.23"
                + "&is_periodical=true&order=title_pronunciation%20asc&q=aoi&page=1&per_page=20").body;
        List<WorksInfo.WorkData> works = WorksInfoConnectTools.parseWorkDataJson2(body);
        assertEquals(1, works.size());
        assertEquals("Sakura Diary", works.get(0).title);
    }

    @Test
    public void coinPurchaseRecordReadByUserContentsJsonTools() throws Exception {
        String did = StoreServerTest.did();
        StoreServerTest.get("https://shop.example/api4app/v1/coins/checkouts?did=" + did + "&cid=C0003&price_in_coin=30");
        byte[] body = StoreServerTest.post("https://shop.example/api4app/v1/users/my/user_contents/list", "did=" + did).body;
        UserContentsJsonTools.UserContentsDependedListParser parser = new UserContentsJsonTools.UserContentsDependedListParser(body);
        UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem item = parser.next();
        assertEquals("C0003", item.contentId);
        assertEquals(UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem.CURRENCYTYPE_COIN, item.currencyType);
        assertEquals("30", item.coinPrice);
        assertNotNull(item.contentPurchasedDate);
    }

    @Test
    public void dailyEpisodeSettingReadByDailyEpisodeConnectTools() throws Exception {
        String did = StoreServerTest.did();
        StoreServerTest.post("https://shop.example/api4app/v1/daily_episode/setting",
                "aid=SHXM07A&aver=1.2.23&did=" + did + "&work_id_token=w0001&serial_volume=1");
        byte[] body = StoreServerTest.post("https://shop.example/api4app/v1/daily_episode/setting?aid=SHXM07A&did=" + did, "").body;
        List<DailyEpisodeSettingInfo> settings = new ArrayList<>();
        new DailyEpisodeConnectTools().parseEpisodeSettings(body, settings);
        assertEquals("w0001", settings.get(0).workIdToken);
        assertEquals(1, settings.get(0).startEpisode);
    }
}
