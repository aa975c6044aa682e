package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.talbeza.android.sh_hanadan.common.DailyEpisodeConnectTools;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfoConnectTools;
import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Date;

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

    @Test
    public void bookmarksPushedByContentsInfoJsonToolsArePulledBack() throws Exception {
        String did = StoreServerTest.did();
        ContentsInfoJsonData.ContentsInfo.BookmarkInfo bookmark =
                new ContentsInfoJsonData.ContentsInfo.BookmarkInfo("2", "2", new Date(1775000000000L), "the tree");
        List<ContentsInfoJsonData.ContentsInfo> contents = new ArrayList<>();
        contents.add(new ContentsInfoJsonData.ContentsInfo("C0003", true, "3", new Date(1775000000000L),
                ContentsInfoJsonData.ContentsInfo.FormatType.MAGAZINE, false, 1, java.util.Collections.singletonList(bookmark)));
        contents.add(new ContentsInfoJsonData.ContentsInfo("C0001", false, "", new Date(1775000000000L),
                ContentsInfoJsonData.ContentsInfo.FormatType.MAGAZINE, false, 0, new ArrayList<>()));
        String json = ContentsInfoJsonTools.toJson(new ContentsInfoJsonData(ContentsInfoJsonData.emptyDate, contents));
        StoreServerTest.post("https://shop.example/account_bookmark_info/push",
                "DID=" + did + "&AID=SHXM07A&AVER=1.2.23&PVER=1&first_sync=true&json=" + URLEncoder.encode(json, "UTF-8"));
        byte[] body = StoreServerTest.get("https://shop.example/account_bookmark_info/pull?DID=" + did
                + "&LAST_SYNC=" + URLEncoder.encode("1970-01-01T09:00:00+09:00", "UTF-8")).body;
        ContentsInfoJsonData pulled = ContentsInfoJsonTools.parseContentsInfo(new ByteArrayInputStream(body));
        // the unchanged entry carried only its id, so only the changed one is held
        assertEquals(1, pulled.contents.size());
        assertEquals("C0003", pulled.contents.get(0).contentsId);
        assertEquals("the tree", pulled.contents.get(0).bookmarks.get(0).name);
    }
}
