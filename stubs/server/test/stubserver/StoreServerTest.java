package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.talbeza.android.sh_hanadan.common.connect.gson.WorkDataForGson;
import com.talbeza.android.sh_hanadan.common.connect.gson.WorkDataShowForGson;
import com.talbeza.android.sh_hanadan.common.connect.gson.WorkEpisodeForGson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The store server stand-in answers the app's https URLs on this machine: the JVM reaches it
 * through -Djdk.net.hosts.file=stubs/server/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/server/truststore.p12. Works JSON is read with the app's own
 * gson classes.
 */
@SuppressWarnings("unchecked")
public class StoreServerTest {

    static final class Res {
        int status;
        byte[] body;
        HttpURLConnection con;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, Object> json() {
            return (Map<String, Object>) Json.parse(text());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", "stubs/server/truststore.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", StoreServer.KEYSTORE_PASSWORD);
        }
        StoreServer.startShared();
    }

    static Res get(String url, String... headers) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        for (int i = 0; i + 1 < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        return read(con);
    }

    static Res post(String url, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return read(con);
    }

    static Res read(HttpURLConnection con) throws Exception {
        Res r = new Res();
        r.con = con;
        r.status = con.getResponseCode();
        InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
        r.body = in == null ? new byte[0] : in.readAllBytes();
        return r;
    }

    static String did() {
        return "test-" + UUID.randomUUID();
    }

    @Test
    public void storeTopXmlListsSectionsWhoseImagesComeFromTheCdn() throws Exception {
        Res top = get("https://www.comicstore.example/top/top.xml");
        assertEquals(200, top.status);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(top.body));
        NodeList sections = doc.getElementsByTagName("section");
        assertEquals("top_banner", ((Element) sections.item(0)).getAttribute("id"));
        Element banner = (Element) ((Element) sections.item(0)).getElementsByTagName("content").item(0);
        Res image = get(banner.getAttribute("image_url"));
        assertEquals(200, image.status);
        assertEquals("image/jpeg", image.con.getContentType());
    }

    @Test
    public void contentsListKeepsTheAppsFormatsAndPages() throws Exception {
        String url = "https://shop.example/api4app/v1/contents?per_page=2&AID=SHXM07A&FORMATS=jpg,epub,&W=1080&H=1920&page=";
        Map<String, Object> first = get(url + 1).json();
        assertEquals(4L, first.get("total_entries"));
        assertEquals(2L, first.get("total_pages"));
        List<Map<String, Object>> second = (List<Map<String, Object>>) get(url + 2).json().get("contents");
        assertEquals("C0003", second.get(0).get("content_id"));
        assertEquals("E0001", second.get(1).get("content_id"));
        assertEquals(Map.of("epub", 1L), second.get(1).get("latest_versions"));
    }

    @Test
    public void searchByWordFindsOnlyMatchingWorks() throws Exception {
        String url = "https://shop.example/api4app/v2/works?aid=YOUR_APP_ID&aver=1.2.23&is_periodical=true"
                + "&order=title_pronunciation%20asc&page=1&per_page=20&q=";
        WorkDataForGson hit = new Gson().fromJson(get(url + "mori").text(), WorkDataForGson.class);
        assertEquals(1, hit.works.size());
        assertEquals("Sakura Diary", hit.works.get(0).title);
        WorkDataForGson none = new Gson().fromJson(get(url + "nothing-like-this").text(), WorkDataForGson.class);
        assertTrue(none.works.isEmpty());
    }

    @Test
    public void workDetailAndEpisodesReadWithTheAppsGsonClasses() throws Exception {
        WorkDataShowForGson show = new Gson().fromJson(
                get("https://shop.example/api4app/v2/works/w0001?aid=YOUR_APP_ID").text(), WorkDataShowForGson.class);
        assertEquals("Sakura Diary", show.title);
        assertEquals("Aoi Mori", show.authors.get(0).name);
        assertEquals(3, show.episode_count);
        WorkEpisodeForGson eps = new Gson().fromJson(get("https://shop.example/api4app/v2/works/w0001/episodes"
                + "?aid=YOUR_APP_ID&order=serial_volume%20desc&page=1&per_page=2").text(), WorkEpisodeForGson.class);
        assertEquals(3, eps.total_entries);
        assertEquals(2, eps.total_pages);
        assertEquals("C0003", eps.contents.get(0).content_id);
        assertEquals(Integer.valueOf(30), eps.contents.get(0).price_in_coin_for_ppv);
    }

    static String compressed(String cid) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(("{\"width\":1080,\"height\":1920,\"contents\":[{\"content_id\":\"" + cid
                    + "\",\"content_format\":\"epub_pdf\",\"content_version\":1}]}").getBytes(StandardCharsets.UTF_8));
        }
        return URLEncoder.encode(Base64.getUrlEncoder().encodeToString(out.toByteArray()), "UTF-8");
    }

    @Test
    public void freeDownloadGivesALicenceWhoseFileDownloadsAndIsRecorded() throws Exception {
        String did = did();
        Map<String, Object> res = get("https://shop.example/api4app/v1/free_downloads?AID=SHXM07A&AVER=1.2.23&DID="
                + did + "&COMPRESSED_JSON=" + compressed("P0001")).json();
        String licence = new String(Base64.getDecoder().decode((String) ((List<Object>) res.get("licenses")).get(0)),
                StandardCharsets.UTF_8);
        Map<String, Object> lic = ((List<Map<String, Object>>) Json.parse(licence)).get(0);
        Map<String, Object> agreement = (Map<String, Object>) lic.get("agreement");
        Map<String, Object> file = ((List<Map<String, Object>>) lic.get("contents")).get(0);
        Res pdf = get(agreement.get("url_prefix") + "/" + file.get("content_file_name"));
        assertEquals(200, pdf.status);
        assertEquals(((Number) file.get("content_file_size")).intValue(), pdf.body.length);
        assertTrue(pdf.text().startsWith("%PDF-1.4"));
        Res owned = post("https://shop.example/api4app/v1/users/my/user_contents/list?did=" + did, "did=" + did);
        assertTrue(owned.text().contains("\"content_id\":\"P0001\""));
    }

    @Test
    public void paidContentIsNeitherLicensedNorServedUntilBoughtWithCoins() throws Exception {
        String did = did();
        Map<String, Object> res = get("https://shop.example/api4app/v1/free_downloads?DID=" + did
                + "&COMPRESSED_JSON=" + compressed("C0002")).json();
        assertEquals(List.of("C0002"), res.get("unavailable_content_ids"));
        String page = "https://assets.example/d/" + did + "/contents/C0002/C0002_001.jpg";
        assertEquals(403, get(page).status);

        Res bought = get("https://shop.example/api4app/v1/coins/checkouts?aid=YOUR_APP_ID&aver=1.2.23&did=" + did
                + "&cid=C0002&price_in_coin=30");
        assertEquals(200, bought.status);
        assertEquals(20L, ((Map<String, Object>) bought.json().get("current")).get("free_bonus_coin"));
        assertEquals(200, get(page).status);

        Res tooDear = get("https://shop.example/api4app/v1/coins/checkouts?did=" + did + "&cid=E0001&price_in_coin=300");
        assertEquals(402, tooDear.status);
        assertEquals("120", tooDear.con.getHeaderField("X-Result-Code"));
    }

    @Test
    public void onlyOnePayPerViewRightIsHeldAtATime() throws Exception {
        String did = did();
        Res first = post("https://shop.example/api4app/v1/ppv_rights", "did=" + did + "&cid=C0002&price_in_coin=30");
        assertEquals(200, first.status);
        Res second = post("https://shop.example/api4app/v1/ppv_rights", "did=" + did + "&cid=C0003&price_in_coin=30");
        assertEquals(409, second.status);
        assertEquals("038", second.json().get("result_code"));
        Object id = first.json().get("id");
        assertEquals(200, get("https://shop.example/api4app/v1/ppv_rights/" + id + "/license?did=" + did).status);
    }

    @Test
    public void newsFeedIsServedAndNotResentWhenUnmodified() throws Exception {
        Res feed = get("https://shop.example/articles/feed.rss?AID=SHXM07A&DID=x&AVER=1.2.23");
        assertEquals(200, feed.status);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(feed.body));
        assertEquals(3, doc.getElementsByTagName("item").getLength());
        String modified = feed.con.getHeaderField("Last-Modified");
        assertEquals(304, get("https://shop.example/articles/feed.rss?AID=SHXM07A", "If-Modified-Since", modified).status);
    }

    @Test
    public void bookshelfPushedIsPulledThenUnchangedGives003() throws Exception {
        String did = did();
        // as BookShelfJsonTools.toJson writes it: a changed shelf in full, an unchanged one by id
        String json = "{\"timestamp\":\"\",\"sync_interval\":600,\"shelves\":[{\"id\":\"00000000-0000-0000-0000-000000000000\","
                + "\"changed\":1,\"name\":\"\",\"description\":\"\",\"type\":\"main_shelf\",\"contents\":[\"C0001\"],"
                + "\"sort_mode\":\"recent_read\"},{\"id\":\"A1\",\"changed\":0,\"name\":null}]}";
        String form = "DID=" + did + "&AID=SHXM07A&AVER=1.2.23&PVER=1&first_sync=true&json=" + URLEncoder.encode(json, "UTF-8");
        Map<String, Object> pushed = post("https://shop.example/account_shelf_info/push", form).json();
        Map<String, Object> pulled = get("https://shop.example/account_shelf_info/pull?DID=" + did + "&AID=SHXM07A").json();
        List<Map<String, Object>> shelves = (List<Map<String, Object>>) pulled.get("shelves");
        assertEquals(1, shelves.size());
        assertEquals("main_shelf", shelves.get(0).get("type"));
        assertEquals(600L, pulled.get("sync_interval"));
        assertEquals(pushed.get("timestamp"), pulled.get("timestamp"));
        // the same push again changes nothing; LAST_SYNC comes as DateUtils.DATE_FORMAT, with an offset
        assertEquals(pushed.get("timestamp"), post("https://shop.example/account_shelf_info/push", form).json().get("timestamp"));
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String lastSync = dateFormat.format(utc.parse((String) pulled.get("timestamp")));
        Map<String, Object> again = get("https://shop.example/account_shelf_info/pull?DID=" + did
                + "&LAST_SYNC=" + URLEncoder.encode(lastSync, "UTF-8")).json();
        assertEquals("003", again.get("result_code"));
    }

    @Test
    public void unknownRequestGets404WithResultCode() throws Exception {
        Res unknownPath = get("https://shop.example/api4app/v9/nothing");
        assertEquals(404, unknownPath.status);
        assertEquals("404", unknownPath.con.getHeaderField("X-Result-Code"));
        assertEquals(404, get("https://shop.example/api4app/v2/works/no-such-work").status);
        assertFalse(get("https://ads-staging.example/ads?f=json&v=1.0").body.length > 0);
    }
}
