/*
 * Stand-in for the app's servers, run on this machine: the store API and news feed
 * (shop.example), the CDN (assets.example), the coin purchase pages (service.example), the store
 * top XML (www.comicstore.example), the maintenance notice (notice.example), the font host
 * (fonts.example) and the ad server (ads-staging.example, a plain stand-in that has no ad).
 * One HTTPS server answers for all of them by the Host header; the JVM's
 * -Djdk.net.hosts.file=stubs/server/hosts points those names at it and
 * -Djavax.net.ssl.trustStore=stubs/server/truststore.p12 makes its certificate trusted.
 * Catalogue, coins, top XML, news and notice are files under stubs/server/data; purchases, coin
 * balances, bookshelves and bookmarks are kept per device (or signed-in account) while it runs.
 * Sign-in and billing are plain stand-ins: the accounts of data/accounts.json sign in, and a coin purchase with money
 * answers unpaid. A request it does not know gets HTTP 404 with result_code "404".
 *
 * Use: new StoreServer(new File("stubs/server")).start(443) ... stop(); or
 * java -cp CLASSES stubserver.StoreServer [port] [stubs/server dir].
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class StoreServer {
    public static final String STORE = "shop.example";
    public static final String CDN = "assets.example";
    public static final String COIN_PAGES = "service.example";
    public static final String TOP = "www.comicstore.example";
    public static final String NOTICE = "notice.example";
    public static final String FONTS = "fonts.example";
    public static final String ADS = "ads-staging.example";
    public static final String KEYSTORE_PASSWORD = "changeit";

    public final File baseDir;
    public final File dataDir;
    public final File filesDir;
    public final Catalogue catalogue;
    public final Map<String, Object> coins;
    /** Account id to its password (data/accounts.json). */
    public final Map<String, Object> accounts;

    /** Device id to signed-in account; state is kept under the account when there is one. */
    public final Map<String, String> accountOfDevice = new HashMap<>();
    /**
     * Account id to its registered devices ({device_id, device_model, created_at}, as accounts/list_devices answers
     * them) and to how many it may have (data/accounts.json devices); a sign-in from another device registers it.
     */
    public final Map<String, List<Map<String, Object>>> devicesOfAccount = new HashMap<>();
    public final Map<String, Long> deviceLimits = new HashMap<>();
    public final Map<String, UserState> users = new HashMap<>();
    public final List<Map<String, Object>> inquiries = new ArrayList<>();
    /** User id to push token (register_gcm). */
    public final Map<String, String> pushTokens = new HashMap<>();
    /** Takeover code to the state it hands over. */
    public final Map<String, UserState> takeoverCodes = new HashMap<>();
    /** A test's slow network: while set, the page images of a content (".jpg.enc") are held until it counts down. */
    public volatile java.util.concurrent.CountDownLatch filesHeld;
    private long nextRightId = 1;
    /** Hours a rental lasts. */
    public static final long RENTAL_HOURS = 72;

    private HttpsServer server;
    private ExecutorService executor;

    /** What one device or account has: coins, purchases, coin history, shelves, bookmarks. */
    public static final class UserState {
        public final Map<String, Long> balance = new LinkedHashMap<>();
        public final Map<String, Map<String, Object>> purchases = new LinkedHashMap<>();
        public final List<Map<String, Object>> history = new ArrayList<>();
        public final Map<String, Object> shelves = new LinkedHashMap<>();
        public long shelvesTimestamp;
        public final Map<String, Object> bookmarks = new LinkedHashMap<>();
        public long bookmarksTimestamp;
        public String lastLoginBonusDay;
        public final List<String> readRewards = new ArrayList<>();
        /** Daily episode setting: the work, its first volume and the day it started. */
        public String dailyWork;
        public long dailyStartVolume;
        public String dailyStartDate;
        public String takeoverCode;
        /** Pay-per-view rights (one at a time) and rentals of episodes bought with coins. */
        public final List<Map<String, Object>> ppvRights = new ArrayList<>();
        public final List<Map<String, Object>> rentals = new ArrayList<>();
        /** Medals by work token (coins.json work_medals): how many are left ("amount") and when a spent one comes back ("next", ms). */
        public final Map<String, Map<String, Object>> medals = new LinkedHashMap<>();

        public long total() {
            long t = 0;
            for (long v : balance.values()) {
                t += v;
            }
            return t;
        }
    }

    public StoreServer(File baseDir) throws IOException {
        this.baseDir = baseDir;
        this.dataDir = new File(baseDir, "data");
        this.catalogue = new Catalogue(read("catalogue.json"));
        this.coins = (Map<String, Object>) Json.parse(read("coins.json"));
        Map<String, Object> accountData = (Map<String, Object>) Json.parse(read("accounts.json"));
        this.accounts = (Map<String, Object>) accountData.get("accounts");
        for (Map.Entry<String, Object> e : ((Map<String, Object>) accountData.get("devices")).entrySet()) {
            deviceLimits.put(e.getKey(), (Long) ((Map<String, Object>) e.getValue()).get("limit"));
            devicesOfAccount.put(e.getKey(), new ArrayList<>((List<Map<String, Object>>) ((Map<String, Object>) e.getValue()).get("devices")));
        }
        this.filesDir = Files.createTempDirectory("stubserver-files").toFile();
        MediaMaker.makeAll(catalogue, filesDir);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ start and stop

    /** Starts serving HTTPS on the loopback address at port (443 for the app's URLs). */
    public synchronized StoreServer start(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(baseDir, "server.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Stops serving and deletes the files made at construction. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        delete(filesDir);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    private static StoreServer shared;

    /**
     * For tests: one server per JVM on the port of -Dstubserver.port (443 by default), from the
     * stubs/server directory of -Dstubserver.dir (default "stubs/server", relative to the working
     * directory). When the port is already taken (the start command's server, or another test
     * JVM's), that server is used and null is returned.
     */
    public static synchronized StoreServer startShared() throws Exception {
        if (shared == null) {
            StoreServer s = new StoreServer(new File(System.getProperty("stubserver.dir", "stubs/server")));
            try {
                shared = s.start(Integer.getInteger("stubserver.port", 443));
                Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
            } catch (java.net.BindException e) {
                s.stop();
                return null;
            }
        }
        return shared;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server");
        StoreServer s = new StoreServer(dir).start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("StoreServer: serving " + STORE + ", " + CDN + ", " + COIN_PAGES + ", " + TOP + ", "
                + NOTICE + ", " + FONTS + ", " + ADS + " on https port " + s.port());
    }

    // ------------------------------------------------------------------ requests

    /** One request: host, path, and its query and form parameters by lower-cased name. */
    public static final class Req {
        public final HttpExchange ex;
        public final String host;
        public final String path;
        public final String method;
        public final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            this.host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            this.path = ex.getRequestURI().getRawPath();
            this.method = ex.getRequestMethod();
            parse(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String q) {
            if (q == null) {
                return;
            }
            for (String kv : q.split("&")) {
                if (kv.isEmpty()) {
                    continue;
                }
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                params.put(decode(k).toLowerCase(Locale.ROOT), decode(v));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        public String p(String name) {
            String v = params.get(name.toLowerCase(Locale.ROOT));
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        public int i(String name, int def) {
            try {
                return Integer.parseInt(p(name));
            } catch (Exception e) {
                return def;
            }
        }

        /** The values of a comma-separated parameter, e.g. "a,b," gives [a, b]. */
        public List<String> list(String name) {
            List<String> l = new ArrayList<>();
            String v = p(name);
            if (v != null && v.trim().startsWith("[")) {
                // The app's tag definitions: [["tag group","tag"],...] (ServerContentsTagListLoader).
                java.util.regex.Matcher m = Pattern.compile("\\[\\s*\"([^\"]*)\"\\s*,\\s*\"([^\"]*)\"\\s*\\]").matcher(v);
                while (m.find()) {
                    l.add(m.group(2));
                }
                return l;
            }
            if (v != null) {
                for (String s : v.split(",")) {
                    if (!s.trim().isEmpty()) {
                        l.add(s.trim());
                    }
                }
            }
            return l;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            boolean done;
            switch (r.host) {
                case STORE: done = store(r); break;
                case CDN: done = file(r, new File(filesDir, "assets"), r.path); break;
                case FONTS: done = file(r, new File(filesDir, "fonts"), r.path); break;
                case TOP: done = r.path.equals("/top/top.xml") && sendFile(r, new File(dataDir, "store_top.xml"), "application/xml; charset=UTF-8"); break;
                case NOTICE: done = r.path.equals("/notice/app.json") && sendFile(r, new File(dataDir, "notice_app.json"), "application/json; charset=UTF-8"); break;
                case ADS: done = ads(r); break;
                case COIN_PAGES: done = coinPages(r); break;
                default: done = false;
            }
            if (!done) {
                notFound(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] b = Json.write(Json.obj("result_code", "500", "default", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
            send(ex, 500, "application/json; charset=UTF-8", b, "500");
        } finally {
            ex.close();
        }
    }

    private static final Pattern WORK = Pattern.compile("/api4app/v2/works/([^/]+)(/episodes|/volumes)?");
    private static final Pattern TAG_GROUP = Pattern.compile("/api4app/v1/tag_groups/([^/]+)/tags");
    private static final Pattern PPV = Pattern.compile("/api4app/v1/(ppv_rights|ppv_rental_rights)/(\\d+)(/license|/check)?");
    /** A device's download path on the CDN: /d/DID/contents/CID/FILE. */
    private static final Pattern DEVICE_FILES = Pattern.compile("/d/([^/]+)(/contents/.+)");
    private static final Pattern FCM = Pattern.compile("/api4app/v1/users/([^/]+)/register_gcm");
    private static final Pattern SUB_CONTENTS = Pattern.compile("/api4app/v1/contents/([^/]+)/sub_contents");
    private static final Pattern CUSTOM_EVENT = Pattern.compile("/api4app/v1/coins/custom_event_completion/([^/]+)");

    private boolean store(Req r) throws IOException {
        String path = r.path;
        Matcher m;
        switch (path) {
            case "/articles/feed.rss": return news(r);
            case "/api4app/v2/works": return json(r, works(r));
            case "/api4app/v1/contents":
            case "/api4app/v1/serial_contents":
            case "/api4app/v1/issues": return json(r, contents(r));
            case "/api4app/v1/serials": return json(r, serials(r));
            case "/api4app/v1/authors": return json(r, authors(r));
            case "/api4app/v1/users/my/user_contents/list": return userContents(r);
            case "/api4app/v1/free_downloads": return json(r, freeDownload(r));
            case "/api4app/v1/coins/histories": return json(r, coinHistories(r));
            case "/api4app/v1/coins/products": {
                // the app reads a bare array of products keyed by their store product id
                List<Object> products = new ArrayList<>();
                for (Map<String, Object> p : (List<Map<String, Object>>) coins.get("products")) {
                    Map<String, Object> item = new LinkedHashMap<>(p);
                    item.put("android_product_id", p.get("product_id"));
                    products.add(item);
                }
                send(r.ex, 200, "application/json; charset=UTF-8", Json.write(products).getBytes(StandardCharsets.UTF_8), "000");
                return true;
            }
            case "/api4app/v1/coins/checkouts": return coinCheckout(r);
            case "/api4app/v1/coins/reward_info": return json(r, rewardInfo(r));
            case "/api4app/v1/coins/continuous_login_bonus": return json(r, loginBonus(r));
            case "/api4app/v1/coins/reading_content_completion": return json(r, readingReward(r));
            case "/api4app/v1/coins/already_achieves": return json(r, alreadyAchieves(r));
            case "/account_shelf_info/push": return json(r, push(r, true));
            case "/account_shelf_info/pull": return json(r, pull(r, true));
            case "/account_bookmark_info/push": return json(r, push(r, false));
            case "/account_bookmark_info/pull": return json(r, pull(r, false));
            case "/inquiries/create_with_name_email": return json(r, inquiry(r));
            case "/api4app/v1/inquiry_categories": return sendFile(r, new File(dataDir, "inquiry_categories.json"), "application/json; charset=UTF-8");
            case "/api4app/v1/daily_episode/series": return dailySeries(r);
            case "/api4app/v1/daily_episode/setting": return dailySetting(r);
            case "/api4app/v1/takeovers/code": return json(r, takeoverCode(r));
            case "/api4app/v1/takeovers": return json(r, takeover(r));
            case "/api4app/v1/my_check":
            case "/api4app/v1/look_inside": return myCheck(r);
            case "/api4app/v1/next_content": return nextContent(r);
            case "/api4app/v1/auth":
            case "/api4app/v1/auth/add_user": return json(r, Json.obj("result_code", did(r) == null ? "400" : "000"));
            case "/api4app/v1/ppv_rights": return r.method.equals("POST") ? postPpvRight(r) : ppvRights(r);
            case "/api4app/v1/ppv_rental_rights": return r.method.equals("POST") ? postRental(r) : json(r, rentals(r));
            case "/api4app/v1/migration": return json(r, migration(r));
            default:
        }
        if ((m = PPV.matcher(path)).matches()) {
            return ppvRight(r, m.group(1).equals("ppv_rental_rights"), m.group(2), m.group(3));
        }
        if ((m = CUSTOM_EVENT.matcher(path)).matches()) {
            return customEvent(r, m.group(1));
        }
        if ((m = FCM.matcher(path)).matches()) {
            synchronized (this) {
                pushTokens.put(m.group(1), r.p("gcm_token") != null ? r.p("gcm_token") : "");
            }
            return json(r, Json.obj("result_code", "000"));
        }
        if (path.equals("/accounts/list_devices")) {
            return listDevices(r);
        }
        if (path.startsWith("/accounts/") || path.equals("/activate") || path.equals("/password_resets/create")
                || path.equals("/v1/email_reset/create") || path.equals("/api4app/v2/accounts/my/soft_destroy")) {
            return json(r, account(r));
        }
        if ((m = WORK.matcher(path)).matches()) {
            Map<String, Object> w = catalogue.work(m.group(1));
            if (w == null) {
                return false;
            }
            if (m.group(2) == null) {
                Map<String, Object> j = catalogue.workJson(w, "true".equals(r.p("include_contents_infos")));
                j.put("result_code", "000");
                return json(r, j);
            }
            return json(r, m.group(2).equals("/episodes") ? episodes(r, w) : volumes(r, w));
        }
        if ((m = TAG_GROUP.matcher(path)).matches()) {
            List<Map<String, Object>> tags = catalogue.tagsOfGroup(m.group(1));
            return json(r, Catalogue.page(tags, r.i("page", 1), r.i("per_page", 0), "tags"));
        }
        if ((m = SUB_CONTENTS.matcher(path)).matches()) {
            if (catalogue.content(m.group(1)) == null) {
                return false;
            }
            List<Map<String, Object>> subs = new ArrayList<>();
            for (Map<String, Object> c : catalogue.contents) {
                if (m.group(1).equals(c.get("parent_id"))) {
                    subs.add(catalogue.contentJson(c));
                }
            }
            return json(r, Catalogue.page(subs, 1, 0, "contents"));
        }
        return false;
    }

    // ------------------------------------------------------------------ catalogue answers

    /** Works: by id list, by word (q), by first character, periodical or finished, ordered, paged. */
    private Map<String, Object> works(Req r) {
        List<String> ids = r.list("work_id_token");
        String q = r.p("q");
        String first = r.p("first_character");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> w : catalogue.works) {
            if (!ids.isEmpty() && ids.stream().noneMatch(id -> Catalogue.names(id, Catalogue.str(w, "work_id_token")))) {
                continue;
            }
            if (q != null && !catalogue.workMatches(w, q)) {
                continue;
            }
            if (first != null && !firstCharacterMatches(Catalogue.str(w, "title_pronunciation"), first)) {
                continue;
            }
            if ("true".equals(r.p("is_periodical")) && !Catalogue.bool(w, "periodical")
                    && !"finished".equals(r.p("periodical_status"))) {
                continue;
            }
            if ("finished".equals(r.p("periodical_status")) && !Catalogue.bool(w, "concluded")) {
                continue;
            }
            hits.add(w);
        }
        Catalogue.order(hits, r.p("order"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> w : hits) {
            out.add(catalogue.workJson(w, "true".equals(r.p("include_contents_infos"))));
        }
        return Catalogue.page(out, r.i("page", 1), r.i("per_page", 0), "works");
    }

    private Map<String, Object> episodes(Req r, Map<String, Object> w) {
        List<Map<String, Object>> eps = new ArrayList<>();
        int volume = r.i("serial_volume", -1);
        for (Map<String, Object> c : catalogue.contentsOf(Catalogue.str(w, "work_id_token"))) {
            if (Catalogue.bool(c, "is_episode") && (volume < 0 || Catalogue.num(c, "serial_volume") == volume)) {
                eps.add(c);
            }
        }
        Catalogue.order(eps, r.p("order") == null ? "serial_volume asc" : r.p("order"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : eps) {
            out.add(catalogue.episodeJson(c, System.currentTimeMillis()));
        }
        return Catalogue.page(out, r.i("page", 1), r.i("per_page", 0), "contents");
    }

    private Map<String, Object> volumes(Req r, Map<String, Object> w) {
        List<Map<String, Object>> vols = new ArrayList<>();
        for (Map<String, Object> c : catalogue.contentsOf(Catalogue.str(w, "work_id_token"))) {
            if (!Catalogue.bool(c, "is_episode")) {
                vols.add(c);
            }
        }
        Catalogue.order(vols, r.p("order") == null ? "serial_volume asc" : r.p("order"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : vols) {
            out.add(catalogue.volumeJson(c));
        }
        return Catalogue.page(out, r.i("page", 1), r.i("per_page", 0), "contents");
    }

    /**
     * Contents: by CID list, formats the app can show (FORMATS), tags, authors, serial (or issue)
     * name, work, word, ordered and paged; with type=sub (a series' sub-contents, as the bulk buying
     * screen asks for them) no series content. The answer has "json_version" for ContentsV1Tool.
     */
    private Map<String, Object> contents(Req r) {
        List<String> cids = r.list("cid");
        List<String> formats = r.list("formats");
        List<String> tags = r.list("tags");
        List<String> excluded = r.list("excluded_tags");
        String authors = r.p("authors");
        String serial = r.p("serial_name") != null ? r.p("serial_name") : r.p("issue_name");
        String q = r.p("q");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> c : catalogue.contents) {
            Map<String, Object> w = catalogue.work(Catalogue.str(c, "work_id_token"));
            if (r.params.containsKey("cid") && !cids.contains(Catalogue.str(c, "content_id"))) {
                continue;
            }
            if (!formats.isEmpty() && !formats.contains(Catalogue.str(c, "format"))) {
                continue;
            }
            if (!tags.isEmpty() && !Catalogue.hasTags(c, tags)) {
                continue;
            }
            boolean excludedTag = false;
            for (String t : excluded) {
                excludedTag |= Catalogue.hasTags(c, List.of(t));
            }
            if (excludedTag) {
                continue;
            }
            if (authors != null && !catalogue.contentMatches(c, authors.replaceAll("[\\[\\]\"]", ""))) {
                continue;
            }
            if (serial != null && (w == null || !serial.equals(w.get("serial_name")))) {
                continue;
            }
            if ("sub".equals(r.p("type")) && catalogue.isSeries(Catalogue.str(c, "content_id"))) {
                continue;
            }
            String delivery = r.p("individual_sequential_delivery_id");
            if (delivery != null && (w == null || !delivery.equals(Catalogue.str(w, "serial_id")))) {
                continue;
            }
            if (r.p("work_id_token") != null && !Catalogue.names(r.p("work_id_token"), Catalogue.str(c, "work_id_token"))) {
                continue;
            }
            if (q != null && !catalogue.contentMatches(c, q)) {
                continue;
            }
            hits.add(c);
        }
        Catalogue.order(hits, r.p("order") == null ? "sort_code asc" : r.p("order"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : hits) {
            out.add(catalogue.contentJson(c));
        }
        Map<String, Object> page;
        if (r.p("offset") != null) {
            // offset (from 0) and limit (0: all) instead of page and per_page.
            int from = Math.min(Math.max(r.i("offset", 0), 0), out.size());
            int limit = r.i("limit", 0);
            page = Catalogue.page(out.subList(from, limit <= 0 ? out.size() : Math.min(out.size(), from + limit)), 1, 0, "contents");
            page.put("total_entries", (long) out.size());
        } else {
            page = Catalogue.page(out, r.i("page", 1), r.i("per_page", r.i("limit", 0)), "contents");
        }
        page.put("json_version", 1L);
        return page;
    }

    private Map<String, Object> serials(Req r) {
        List<String> tags = r.list("tags");
        String q = r.p("q");
        String first = r.p("first_character");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> w : catalogue.works) {
            if (w.get("serial_id") == null) {
                continue;
            }
            if (q != null && !catalogue.workMatches(w, q)) {
                continue;
            }
            if (r.p("authors") != null && !catalogue.workMatches(w, r.p("authors").replaceAll("[\\[\\]\"]", ""))) {
                continue;
            }
            if (first != null && !firstCharacterMatches(Catalogue.str(w, "title_pronunciation"), first)) {
                continue;
            }
            boolean tagged = tags.isEmpty();
            for (Map<String, Object> c : catalogue.contentsOf(Catalogue.str(w, "work_id_token"))) {
                tagged |= Catalogue.hasTags(c, tags);
            }
            if (tagged) {
                out.add(catalogue.serialJson(w));
            }
        }
        return Catalogue.page(out, r.i("page", 1), r.i("per_page", 0), "serials");
    }

    /** The kana of each row ("a_gyou" ... "wa_gyou") the index screens send as first_character. */
    private static final Map<String, String> KANA_ROWS = Map.of(
            "a_gyou", "あいうえおぁぃぅぇぉ", "ka_gyou", "かきくけこがぎぐげご", "sa_gyou", "さしすせそざじずぜぞ",
            "ta_gyou", "たちつてとだぢづでどっ", "na_gyou", "なにぬねの", "ha_gyou", "はひふへほばびぶべぼぱぴぷぺぽ",
            "ma_gyou", "まみむめも", "ya_gyou", "やゆよゃゅょ", "ra_gyou", "らりるれろ", "wa_gyou", "わをんゎ");

    /** A reading matches a row name by its first kana, any other first_character as its start. */
    static boolean firstCharacterMatches(String reading, String first) {
        String row = KANA_ROWS.get(first);
        if (row == null) {
            return reading.startsWith(first);
        }
        return !reading.isEmpty() && row.indexOf(reading.charAt(0)) >= 0;
    }

    private Map<String, Object> authors(Req r) {
        List<Map<String, Object>> all = catalogue.allAuthors();
        List<Map<String, Object>> out = new ArrayList<>();
        String first = r.p("first_character");
        for (Map<String, Object> a : all) {
            if (first == null || firstCharacterMatches(Catalogue.str(a, "name_kana"), first)) {
                out.add(a);
            }
        }
        Catalogue.order(out, r.p("order"));
        return Catalogue.page(out, r.i("page", 1), r.i("per_page", 0), "authors");
    }

    /**
     * The content that follows CID in its work (the next serial volume), as plain text: what
     * EndFunction offers at the end of a book. None: 404.
     */
    private boolean nextContent(Req r) throws IOException {
        Map<String, Object> c = r.p("cid") == null ? null : catalogue.content(r.p("cid"));
        if (c == null) {
            return false;
        }
        Map<String, Object> next = catalogue.next(c);
        if (next == null) {
            return false;
        }
        send(r.ex, 200, "text/plain; charset=UTF-8", Catalogue.str(next, "content_id").getBytes(StandardCharsets.UTF_8), "000");
        return true;
    }

    // ------------------------------------------------------------------ news

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /** The feed, with Last-Modified; a request whose If-Modified-Since is not older gets 304. */
    private boolean news(Req r) throws IOException {
        File f = new File(dataDir, "news.rss");
        long modified = f.lastModified() / 1000 * 1000;
        String since = r.ex.getRequestHeaders().getFirst("If-Modified-Since");
        r.ex.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
        if (since != null) {
            try {
                if (httpDate().parse(since).getTime() >= modified) {
                    r.ex.sendResponseHeaders(304, -1);
                    return true;
                }
            } catch (java.text.ParseException e) {
                // An unreadable date gets the whole feed.
            }
        }
        return sendFile(r, f, "application/rss+xml; charset=UTF-8");
    }

    // ------------------------------------------------------------------ users: purchases, coins

    /** The state of the request's device, or of the account it signed in with. */
    public synchronized UserState user(String deviceId) {
        String key = deviceId == null ? "" : deviceId;
        String account = accountOfDevice.get(key);
        if (account != null) {
            key = "account:" + account;
        }
        UserState u = users.get(key);
        if (u == null) {
            u = new UserState();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) coins.get("initial_balance")).entrySet()) {
                u.balance.put(e.getKey(), ((Number) e.getValue()).longValue());
            }
            users.put(key, u);
        }
        return u;
    }

    /**
     * The asking device's reward wall, as RewardInfo reads it: ad.ca_reward with the wall's address on this host
     * and the device's user id (its did) and hashed user id (SHA-256 hex of the did), which the app sends on to the
     * wall as user_id and crypt (the app adds the advertising ID itself, as dpid).
     */
    private Map<String, Object> rewardInfo(Req r) {
        if (did(r) == null) {
            return Json.obj("result_code", "400");
        }
        byte[] hash;
        try {
            hash = java.security.MessageDigest.getInstance("SHA-256").digest(did(r).getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return Json.obj("result_code", "000", "ad", Json.obj("ca_reward", Json.obj("superwall_url", "https://" + STORE + "/reward/superwall",
                "user_id", did(r), "hashed_user_id", String.format("%064x", new java.math.BigInteger(1, hash)))));
    }

    /** The migration page for the device and app asked (MigrationForOtherAappsManager opens it in a web screen). */
    private Map<String, Object> migration(Req r) {
        if (did(r) == null || r.p("aid") == null) {
            return Json.obj("result_code", "400");
        }
        return Json.obj("result_code", "000", "url", "https://" + STORE + "/migration?did=" + did(r) + "&aid=" + r.p("aid"));
    }

    private static String did(Req r) {
        return r.p("did");
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(date);
    }

    /**
     * Records that the user owns the content (once) and returns the record, in the shape of
     * UserContentsJsonTools: content_price and reward_coin_of_reading as strings, currency "COIN"
     * with the coin price when bought with coins.
     */
    public Map<String, Object> recordPurchase(UserState u, Map<String, Object> c, boolean withCoins) {
        String cid = Catalogue.str(c, "content_id");
        Map<String, Object> rec = u.purchases.get(cid);
        if (rec == null) {
            rec = new LinkedHashMap<>();
            rec.put("content_id", cid);
            rec.put("shared", Boolean.FALSE);
            rec.put("available", Boolean.TRUE);
            rec.put("content_price", String.valueOf(withCoins ? c.get("price_in_coin") : c.get("price")));
            rec.put("content_currency", withCoins ? "COIN" : c.get("currency"));
            rec.put("reward_coin_of_reading", String.valueOf(c.get("reward_coin_of_reading")));
            if (c.get("price_in_coin_for_ppv") != null) {
                rec.put("price_in_coin_for_ppv", c.get("price_in_coin_for_ppv"));
            }
            rec.put("content_purchased_date", now());
            rec.put("associated_with_app", Boolean.TRUE);
            rec.put("owned_contents", new ArrayList<>(List.of(cid)));
            rec.put("purchase_in_external_store", Boolean.FALSE);
            rec.put("issued", Boolean.TRUE);
            u.purchases.put(cid, rec);
        }
        return rec;
    }

    private static boolean isFree(Map<String, Object> c) {
        return Catalogue.num(c, "price") == 0 && Catalogue.num(c, "price_in_coin") == 0;
    }

    /** The purchase records of the device as UserContentsJsonTools reads them: a JSON array. */
    private boolean userContents(Req r) throws IOException {
        UserState u = user(did(r));
        List<Object> l;
        synchronized (this) {
            l = new ArrayList<>(u.purchases.values());
        }
        send(r.ex, 200, "application/json; charset=UTF-8", Json.write(l).getBytes(StandardCharsets.UTF_8), "000");
        return true;
    }

    /**
     * Free download: COMPRESSED_JSON is a gzipped, URL-safe Base64 {"contents":[{content_id,
     * content_format, content_version}]}. Each free or owned content gets a licence (Base64 JSON
     * naming its file's URL and size); a free one's licence is its acquisition, recorded as a bought
     * one's at price 0 (see myCheck). Unknown ids are "license_not_found", paid ones not owned
     * "unavailable".
     */
    private Map<String, Object> freeDownload(Req r) throws IOException {
        String packed = r.p("compressed_json");
        if (packed == null) {
            return Json.obj("result_code", "400", "default", "COMPRESSED_JSON is missing");
        }
        byte[] gz = Base64.getUrlDecoder().decode(packed.replace('+', '-').replace(' ', '-').replace('/', '_').trim());
        Map<String, Object> req;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            req = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        List<Object> licenses = new ArrayList<>();
        List<Object> notFound = new ArrayList<>();
        List<Object> unavailable = new ArrayList<>();
        UserState u = user(did(r));
        for (Map<String, Object> want : (List<Map<String, Object>>) req.get("contents")) {
            Map<String, Object> c = catalogue.content(Catalogue.str(want, "content_id"));
            if (c == null) {
                notFound.add(want.get("content_id"));
                continue;
            }
            synchronized (this) {
                if (!mayRead(u, c)) {
                    unavailable.add(want.get("content_id"));
                    continue;
                }
                licenses.add(Base64.getEncoder().encodeToString(Json.write(license(c, did(r))).getBytes(StandardCharsets.UTF_8)));
                if (isFree(c)) {
                    recordPurchase(u, c, false);
                }
            }
        }
        return Json.obj("result_code", "000", "licenses", licenses, "license_not_found_content_ids", notFound,
                "unavailable_content_ids", unavailable);
    }

    /**
     * A content's licence as MGContentsManager.parseLicenseJson reads it (the app's licence
     * decryption being a stand-in, it is sent as plain JSON): [{version, agreement:{content_id,
     * content_format, content_version, url_prefix, ...}, contents:[{content_file_name,
     * content_file_size}]}]. The files are downloaded from url_prefix + "/" + name. It has no
     * "permission": the app reads that as a look-inside range (a JSON object such as {"page":[1,3]}
     * or {"epub_last_page":12}, ContentPermissionUtil) and deletes a licence carrying one when it
     * evaluates a full purchase; a licence for the whole content has none.
     */
    private List<Object> license(Map<String, Object> c, String did) {
        String cid = Catalogue.str(c, "content_id");
        List<Object> files = new ArrayList<>();
        for (String name : catalogue.files(c)) {
            files.add(Json.obj("content_file_name", name,
                    "content_file_size", new File(filesDir, "assets/contents/" + cid + "/" + name).length()));
        }
        Map<String, Object> agreement = Json.obj("content_id", cid, "key", "",
                "content_type", Catalogue.str(c, "format").equals("jpg") ? "comic" : "book",
                "url_prefix", Catalogue.urlPrefix(c, did), "datetime", now(), "content_version", c.get("version"),
                "content_format", c.get("format"), "jar_file_name", "", "jar_file_size", 0L);
        return List.of(Json.obj("version", "1", "agreement", agreement, "contents", files));
    }

    /**
     * A licence wrapped with its purchase date, {"purchased_date", "license": {...}}: that of a PPV right or rental,
     * which MGContentsManager reads so for a content with a PPV purchase record. A bought content's is the plain list.
     */
    private Map<String, Object> datedLicense(Object purchasedDate, Map<String, Object> c, String did) {
        return Json.obj("purchased_date", purchasedDate, "license", license(c, did).get(0));
    }

    private boolean sendLicense(Req r, Map<String, Object> c) throws IOException {
        send(r.ex, 200, "application/json; charset=UTF-8", Json.write(license(c, did(r))).getBytes(StandardCharsets.UTF_8), "000");
        return true;
    }

    private Map<String, Object> coinState(UserState u) {
        return new LinkedHashMap<>(u.balance);
    }

    /** Coin balance and history, as CoinManager.CoinHistoriesResponseBody reads them. */
    private Map<String, Object> coinHistories(Req r) {
        UserState u = user(did(r));
        synchronized (this) {
            // As the app sends them (CoinManager.getCoinHistories(userId, lastHistoryId, 50) from
            // PurchaseHistoryView, its task's fields going out as MGConnectionManager's per_page and
            // page): "per_page" is the id of the last history the app holds (none for the first
            // request), "page" how many to send (50; "0" when only the balance is wanted). Newest
            // first, those older than that id.
            long before = r.i("per_page", 0) > 0 ? r.i("per_page", 0) : Long.MAX_VALUE;
            int count = Math.max(r.i("page", 50), 0);
            List<Map<String, Object>> hist = new ArrayList<>();
            for (int i = u.history.size() - 1; i >= 0 && hist.size() < count; i--) {
                if (Catalogue.num(u.history.get(i), "id") < before) {
                    hist.add(u.history.get(i));
                }
            }
            Map<String, Object> page = Catalogue.page(hist, 1, 0, "history");
            page.put("total_entries", (long) u.history.size());
            page.put("current", coinState(u));
            page.put("recovery_coin_infos", Json.obj("current", 0L));
            page.put("work_coin_infos", workMedals(u));
            return withRefunds(did(r), page);
        }
    }

    /**
     * A balance answer (one CoinManager parses into its CoinInfo: histories, login bonus, reading reward, custom event)
     * with coins.json's refunds of the device, or of the account it signed in with (refunds keyed by its did or the
     * account id), as CoinManager reads refund_info: the first refund's code is the device's own, its coins those it
     * holds in the other app (current_for_other_apps, which CoinManager adds to its paid coins here); the others are its
     * users' (refund_info_for_users), each with its coins as paid coins. No refunds: no refund_info, as before.
     */
    private Map<String, Object> withRefunds(String did, Map<String, Object> answer) {
        String account = accountOfDevice.get(did == null ? "" : did);
        List<Map<String, Object>> refunds = (List<Map<String, Object>>) ((Map<String, Object>) coins.get("refunds"))
                .get(account != null ? account : did);
        if (refunds != null && !refunds.isEmpty()) {
            List<Object> users = new ArrayList<>();
            for (Map<String, Object> f : refunds.subList(1, refunds.size())) {
                users.add(Json.obj("refund_code", f.get("refund_code"), "current", Json.obj("pay_coin", f.get("coins"))));
            }
            answer.put("refund_info", Json.obj("refund_code", refunds.get(0).get("refund_code"),
                    "current_for_other_apps", Json.obj("SHXM07I", Json.obj("pay_coin", refunds.get(0).get("coins"))),
                    "refund_info_for_users", users));
        }
        return answer;
    }

    /**
     * The device's medals of each work of coins.json's work_medals, as CoinManager reads work_coin_infos: {id_token,
     * coin_type, amount, work:{work_id_token, title}, next_recovery_time} (MedalRecoveryCheckManager's
     * yyyy-MM-dd'T'HH:mm:ssXXX; none while every medal is there). A spent medal comes back recovery_hours after.
     */
    private List<Object> workMedals(UserState u) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) coins.get("work_medals")) {
            Map<String, Object> state = medal(u, m);
            Object next = state.get("next") == null ? null : format(new Date((Long) state.get("next")));
            Map<String, Object> w = catalogue.work(Catalogue.str(m, "work_id_token"));
            l.add(Json.obj("id_token", m.get("id_token"), "coin_type", "medal", "amount", state.get("amount"),
                    "work", Json.obj("work_id_token", m.get("work_id_token"), "title", w == null ? null : w.get("title")),
                    "next_recovery_time", next));
        }
        return l;
    }

    /** The device's state of a work_medals entry, with the medals whose time has come back. */
    private Map<String, Object> medal(UserState u, Map<String, Object> m) {
        long full = Catalogue.num(m, "amount");
        Map<String, Object> state = u.medals.computeIfAbsent(Catalogue.str(m, "work_id_token"),
                k -> Json.obj("amount", full, "next", null));
        while (state.get("next") != null && (Long) state.get("next") <= System.currentTimeMillis()) {
            long amount = (Long) state.get("amount") + 1;
            state.put("amount", amount);
            state.put("next", amount < full ? (Long) state.get("next") + Catalogue.num(m, "recovery_hours") * 3600000L : null);
        }
        return state;
    }

    private void addHistory(UserState u, String type, String cid, String description, Map<String, Long> diff) {
        Map<String, Object> event = Json.obj("type", type, "cid", cid, "description", description, "count", 1L);
        u.history.add(Json.obj("id", (long) u.history.size() + 1, "transaction_id", (long) u.history.size() + 1,
                "event", event, "date", now(), "diff", new LinkedHashMap<>(diff)));
    }

    /**
     * Contents bought with coins, one (cid=A&price_in_coin=20) or several in one checkout, as the bulk buying screen
     * sends them (cid=A,B&price_in_coin=20,30): each price must be its content's in the catalogue, else "419" (-27,
     * price changed); the balance must cover the sum of those not bought yet (bonus coins are spent before paid ones),
     * else HTTP 402 with result_code "421" (the app's -28, lack of coins) and nothing is spent; then each is bought.
     */
    private boolean coinCheckout(Req r) throws IOException {
        List<String> cids = r.list("cid");
        List<String> prices = r.list("price_in_coin");
        List<Map<String, Object>> cs = new ArrayList<>();
        for (String cid : cids) {
            Map<String, Object> c = catalogue.content(cid);
            if (c == null) {
                return false;
            }
            cs.add(c);
        }
        if (cs.isEmpty()) {
            return false;
        }
        UserState u = user(did(r));
        for (int k = 0; k < cs.size(); k++) {
            if (prices.size() != cs.size() || !prices.get(k).equals(String.valueOf(Catalogue.num(cs.get(k), "price_in_coin")))) {
                return json(r, 400, Json.obj("result_code", "419", "default", "price_in_coin does not match"));
            }
        }
        synchronized (this) {
            long sum = 0;
            List<Map<String, Object>> toBuy = new ArrayList<>();
            for (Map<String, Object> c : cs) {
                if (!u.purchases.containsKey(Catalogue.str(c, "content_id")) && !toBuy.contains(c)) {
                    toBuy.add(c);
                    sum += Catalogue.num(c, "price_in_coin");
                }
            }
            if (u.total() < sum) {
                return json(r, 402, Json.obj("result_code", "421", "default", "not enough coins", "current", coinState(u)));
            }
            for (Map<String, Object> c : toBuy) {
                spend(u, Catalogue.num(c, "price_in_coin"), "8", c);
                recordPurchase(u, c, true);
            }
            return json(r, Json.obj("result_code", "000", "current", coinState(u),
                    "user_content", u.purchases.get(cids.get(0))));
        }
    }

    /** The login bonus is given once a day. */
    private Map<String, Object> loginBonus(Req r) {
        UserState u = user(did(r));
        synchronized (this) {
            String today = now().substring(0, 10);
            boolean given = !today.equals(u.lastLoginBonusDay);
            if (given) {
                long bonus = ((Number) coins.get("continuous_login_bonus")).longValue();
                u.lastLoginBonusDay = today;
                u.balance.merge("free_bonus_coin", bonus, Long::sum);
                addHistory(u, "3", null, "login bonus", Map.of("free_bonus_coin", bonus));
            }
            return withRefunds(did(r), Json.obj("result_code", given ? "000" : "003", "current", coinState(u), "history", new ArrayList<>()));
        }
    }

    /** The reward for reading a content to its end is given once per content. */
    private Map<String, Object> readingReward(Req r) {
        Map<String, Object> c = catalogue.content(r.p("cid"));
        UserState u = user(did(r));
        synchronized (this) {
            if (c == null) {
                return Json.obj("result_code", "404", "default", "unknown content");
            }
            long reward = Catalogue.num(c, "reward_coin_of_reading");
            boolean given = reward > 0 && !u.readRewards.contains(Catalogue.str(c, "content_id"));
            if (given) {
                u.readRewards.add(Catalogue.str(c, "content_id"));
                u.balance.merge("free_bonus_coin", reward, Long::sum);
                addHistory(u, "4", Catalogue.str(c, "content_id"), Catalogue.str(c, "name"), Map.of("free_bonus_coin", reward));
            }
            return withRefunds(did(r), Json.obj("result_code", given ? "000" : "003", "current", coinState(u), "history", new ArrayList<>()));
        }
    }

    /**
     * A custom event's completion (CoinManager.NotifyTheCompletionOfCustomEventTask: the event id in the path, did,
     * result_code): an event of coins.json's events gives its coins (pay_bonus_coin, which CoinBonusEventTools sums
     * for its message) once per device, answering the balance and that history entry (event_id_token the event's id);
     * a repeat is HTTP 422, "422" (the app's -29, already received); an unknown event 404.
     */
    private boolean customEvent(Req r, String id) throws IOException {
        Map<String, Object> event = null;
        for (Map<String, Object> e : (List<Map<String, Object>>) coins.get("events")) {
            if (id.equals(e.get("event_id_token"))) {
                event = e;
            }
        }
        if (event == null) {
            return json(r, Json.obj("result_code", "404", "default", "unknown event"));
        }
        if (did(r) == null) {
            return json(r, Json.obj("result_code", "400", "default", "did is required"));
        }
        UserState u = user(did(r));
        synchronized (this) {
            for (Map<String, Object> h : u.history) {
                if (id.equals(((Map<String, Object>) h.get("event")).get("event_id_token"))) {
                    return json(r, 422, Json.obj("result_code", "422", "default", "already received", "current", coinState(u)));
                }
            }
            long reward = Catalogue.num(event, "coins");
            u.balance.merge("pay_bonus_coin", reward, Long::sum);
            addHistory(u, "2", null, Catalogue.str(event, "name"), Map.of("pay_bonus_coin", reward));
            Map<String, Object> entry = u.history.get(u.history.size() - 1);
            ((Map<String, Object>) entry.get("event")).put("event_id_token", id);
            return json(r, withRefunds(did(r), Json.obj("result_code", "000", "current", coinState(u), "history", List.of(entry))));
        }
    }

    private Map<String, Object> alreadyAchieves(Req r) {
        UserState u = user(did(r));
        synchronized (this) {
            return Json.obj("result_code", "000", "already_achieves", u.readRewards.contains(r.p("cid")));
        }
    }

    // ------------------------------------------------------------------ bookshelf and bookmark sync

    /**
     * Push, as BookShelfJsonTools.toJson and ContentsInfoJsonTools.toJson write the form's "json":
     * bookshelves {"timestamp", "sync_interval", "shelves": [{"id", "changed", "name",
     * "description", "type", "contents", "sort_mode"}]}, the main shelf first; bookmarks
     * {"timestamp", "contents": {cid: {"changed", "date", "position", "type", "finished",
     * "bookmark_suffix_max", "bookmarks"}}}. An entry with changed 1 replaces the stored one; one
     * with changed 0 carries only its id and keeps what is stored. The pushed shelves are the
     * device's whole list (a shelf it no longer sends was deleted); bookmarks of contents not sent
     * are kept. The sync timestamp moves on only when something changed, and is answered.
     */
    private Map<String, Object> push(Req r, boolean shelf) {
        String text = r.p("json");
        if (text == null || did(r) == null) {
            return Json.obj("result_code", "400", "default", "DID and json are required");
        }
        Map<String, Object> body = (Map<String, Object>) Json.parse(text);
        UserState u = user(did(r));
        synchronized (this) {
            Map<String, Object> stored = shelf ? u.shelves : u.bookmarks;
            Map<String, Object> next = new LinkedHashMap<>(shelf ? Map.of() : stored);
            if (shelf) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) body.get("shelves");
                for (Map<String, Object> item : items == null ? List.<Map<String, Object>>of() : items) {
                    String id = String.valueOf(item.get("id"));
                    Object entry = isChanged(item) ? withoutChanged(item) : stored.get(id);
                    if (entry != null) {
                        next.put(id, entry);
                    }
                }
            } else {
                Map<String, Object> items = (Map<String, Object>) body.get("contents");
                for (Map.Entry<String, Object> e : (items == null ? Map.<String, Object>of() : items).entrySet()) {
                    if (isChanged((Map<String, Object>) e.getValue())) {
                        next.put(e.getKey(), withoutChanged((Map<String, Object>) e.getValue()));
                    }
                }
            }
            // A change in content or in the shelves' order moves the timestamp on: whole seconds,
            // each later than the one before, so that a pull's LAST_SYNC never hides a push.
            boolean changed = !Json.write(next).equals(Json.write(stored));
            long t = shelf ? u.shelvesTimestamp : u.bookmarksTimestamp;
            if (changed) {
                stored.clear();
                stored.putAll(next);
                t = Math.max(System.currentTimeMillis() / 1000, t + 1);
                if (shelf) {
                    u.shelvesTimestamp = t;
                } else {
                    u.bookmarksTimestamp = t;
                }
            }
            return Json.obj("result_code", "000", "timestamp", utc(t));
        }
    }

    private static boolean isChanged(Map<String, Object> item) {
        Object c = item.get("changed");
        return c instanceof Number && ((Number) c).intValue() != 0;
    }

    private static Map<String, Object> withoutChanged(Map<String, Object> item) {
        Map<String, Object> m = new LinkedHashMap<>(item);
        m.remove("changed");
        return m;
    }

    /** Sync timestamps, as DateUtils.UTC_FORMAT reads them: UTC, e.g. "2026-04-01T03:00:00Z". */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String utc(long seconds) {
        return utcFormat().format(new Date(seconds * 1000));
    }

    /**
     * Pull: {"timestamp" (UTC_FORMAT), "sync_interval" (seconds, a number), "shelves": [...] or
     * "contents": {cid: {...}}}; result_code "003" and nothing when unchanged since LAST_SYNC, which
     * the app sends as a DateUtils.DATE_FORMAT string (with offset, e.g. 2026-04-01T12:00:00+09:00).
     */
    private Map<String, Object> pull(Req r, boolean shelf) {
        if (did(r) == null) {
            return Json.obj("result_code", "400", "default", "DID is required");
        }
        UserState u = user(did(r));
        synchronized (this) {
            long t = shelf ? u.shelvesTimestamp : u.bookmarksTimestamp;
            long last = -1;
            try {
                last = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(r.p("last_sync")).getTime() / 1000;
            } catch (Exception e) {
                // No or unreadable LAST_SYNC: send everything.
            }
            boolean unchanged = last >= t;
            Map<String, Object> m = Json.obj("result_code", unchanged ? "003" : "000", "timestamp", utc(t),
                    "sync_interval", 600L);
            if (shelf) {
                m.put("shelves", unchanged ? new ArrayList<>() : new ArrayList<>(u.shelves.values()));
            } else {
                m.put("contents", unchanged ? new LinkedHashMap<>() : new LinkedHashMap<>(u.bookmarks));
            }
            return m;
        }
    }

    // ------------------------------------------------------------------ licences and pay-per-view

    /** Whether the device may read the content: free, bought, or held by a PPV right or a running rental. */
    private boolean mayRead(UserState u, Map<String, Object> c) {
        String cid = Catalogue.str(c, "content_id");
        if (isFree(c) || u.purchases.containsKey(cid)) {
            return true;
        }
        for (Map<String, Object> right : u.ppvRights) {
            if (cid.equals(right.get("content_id"))) {
                return true;
            }
        }
        for (Map<String, Object> rental : u.rentals) {
            if (cid.equals(rental.get("content_id")) && Catalogue.str(rental, "rental_stop_date").compareTo(now()) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * MY_CHECK, and the look-inside order (CID, PID, NONCE, RECEIPT…): the licence JSON of a
     * content the device may read (CID, DID); else, for one sold for coins, 402 "402" (payment required: the app's
     * 5, which starts the coin purchase), and 403 for the rest. At my_check a free one's licence is its acquisition
     * (the app's download asks here for it), recorded as a bought one's at price 0, so the user's contents list
     * carries it. A store receipt buys nothing here: billing is a stand-in that answers unpaid.
     */
    private boolean myCheck(Req r) throws IOException {
        Map<String, Object> c = catalogue.content(r.p("cid"));
        if (c == null) {
            return false;
        }
        synchronized (this) {
            if (!mayRead(user(did(r)), c)) {
                if (Catalogue.num(c, "price_in_coin") > 0) {
                    return json(r, 402, Json.obj("result_code", "402", "default", "payment required"));
                }
                return json(r, 403, Json.obj("result_code", "403", "default", "not purchased"));
            }
            if (isFree(c) && r.path.equals("/api4app/v1/my_check")) {
                recordPurchase(user(did(r)), c, false);
            }
        }
        return sendLicense(r, c);
    }

    private boolean ppvRights(Req r) throws IOException {
        UserState u = user(did(r));
        synchronized (this) {
            send(r.ex, 200, "application/json; charset=UTF-8", Json.write(u.ppvRights).getBytes(StandardCharsets.UTF_8), "000");
        }
        return true;
    }

    /** Takes price_in_coin from the balance, bonus coins first; false when it is not covered. */
    private boolean spend(UserState u, long price, String type, Map<String, Object> c) {
        if (u.total() < price) {
            return false;
        }
        Map<String, Long> diff = new LinkedHashMap<>();
        long left = price;
        for (String kind : new String[]{"free_bonus_coin", "free_ad_coin", "reward_video_ad_coin", "pay_bonus_coin",
                "pay_log_bonus_coin", "game_first_bonus_coin", "game_second_bonus_coin", "log_menu_bonus_coin",
                "pay_gift_coin", "pay_coin"}) {
            long have = u.balance.getOrDefault(kind, 0L);
            long take = Math.min(have, left);
            if (take > 0) {
                u.balance.put(kind, have - take);
                diff.put(kind, -take);
                left -= take;
            }
        }
        addHistory(u, type, Catalogue.str(c, "content_id"), Catalogue.str(c, "name"), diff);
        return true;
    }

    /**
     * A PPV right for cid at price_in_coin (the content's price_in_coin_for_ppv). While another
     * right is held: HTTP 409, "038" and {current_ppv_rights:[it]}. Not enough coins: 402, "421".
     */
    private boolean postPpvRight(Req r) throws IOException {
        Map<String, Object> c = catalogue.content(r.p("cid"));
        if (c == null || c.get("price_in_coin_for_ppv") == null) {
            return false;
        }
        UserState u = user(did(r));
        synchronized (this) {
            if (!u.ppvRights.isEmpty()) {
                return json(r, 409, Json.obj("result_code", "038", "current_ppv_rights", u.ppvRights));
            }
            if (r.i("price_in_coin", -1) != Catalogue.num(c, "price_in_coin_for_ppv")) {
                return json(r, 400, Json.obj("result_code", "419", "default", "price_in_coin does not match"));
            }
            if (!spend(u, Catalogue.num(c, "price_in_coin_for_ppv"), "13", c)) {
                return json(r, 402, Json.obj("result_code", "421", "default", "not enough coins"));
            }
            Map<String, Object> right = Json.obj("id", nextRightId++, "content_id", c.get("content_id"), "content_name", c.get("name"));
            u.ppvRights.add(right);
            return json(r, right);
        }
    }

    /**
     * A rental of cid for RENTAL_HOURS, bought with price_in_coin (the content's price_in_coin_for_ppv), or with
     * medal_id_token, one of the device's medals of the content's work (a content marked medal_available): one medal
     * spent, no coins; none left: 402, "421" (the app's -28, which goes on to the coin purchase).
     */
    private boolean postRental(Req r) throws IOException {
        Map<String, Object> c = catalogue.content(r.p("cid"));
        if (c == null || c.get("price_in_coin_for_ppv") == null) {
            return false;
        }
        UserState u = user(did(r));
        synchronized (this) {
            if (r.p("medal_id_token") != null) {
                Map<String, Object> medal = null;
                for (Map<String, Object> m : (List<Map<String, Object>>) coins.get("work_medals")) {
                    if (r.p("medal_id_token").equals(m.get("id_token")) && Catalogue.bool(c, "medal_available")
                            && Catalogue.str(m, "work_id_token").equals(c.get("work_id_token"))) {
                        medal = m;
                    }
                }
                if (medal == null) {
                    return json(r, 400, Json.obj("result_code", "400", "default", "medal_id_token does not match"));
                }
                Map<String, Object> state = medal(u, medal);
                if ((Long) state.get("amount") <= 0) {
                    return json(r, 402, Json.obj("result_code", "421", "default", "no medal left"));
                }
                state.put("amount", (Long) state.get("amount") - 1);
                if (state.get("next") == null) {
                    state.put("next", System.currentTimeMillis() + Catalogue.num(medal, "recovery_hours") * 3600000L);
                }
            } else if (r.p("price_in_coin") == null || r.i("price_in_coin", -1) != Catalogue.num(c, "price_in_coin_for_ppv")) {
                return json(r, 400, Json.obj("result_code", "419", "default", "price_in_coin does not match"));
            } else if (!spend(u, Catalogue.num(c, "price_in_coin_for_ppv"), "18", c)) {
                return json(r, 402, Json.obj("result_code", "421", "default", "not enough coins"));
            }
            Map<String, Object> rental = Json.obj("id", nextRightId++, "content_id", c.get("content_id"),
                    "content_name", c.get("name"), "content_serial_volume", c.get("serial_volume"),
                    "work_id_token", c.get("work_id_token"), "rental_start_date", now(),
                    "rental_stop_date", format(new Date(System.currentTimeMillis() + RENTAL_HOURS * 3600000L)));
            u.rentals.add(rental);
            Map<String, Object> out = new LinkedHashMap<>(rental);
            out.put("result_code", "000");
            return json(r, out);
        }
    }

    /** The device's running rentals (their stop date not passed). */
    private Map<String, Object> rentals(Req r) {
        UserState u = user(did(r));
        synchronized (this) {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> rental : u.rentals) {
                if ((r.p("work_id_token") == null || r.p("work_id_token").equals(rental.get("work_id_token")))
                        && Catalogue.str(rental, "rental_stop_date").compareTo(now()) > 0) {
                    l.add(rental);
                }
            }
            return Catalogue.page(l, r.i("page", 1), r.i("per_page", 0), "ppv_rental_rights");
        }
    }

    /**
     * DELETE of a PPV right, the licence of a PPV right or rental the device holds, or the check of a rental
     * (PpvRentalRightCheckTask): the rental while it runs, 403 "403" once it has ended.
     */
    private boolean ppvRight(Req r, boolean rental, String id, String part) throws IOException {
        boolean license = "/license".equals(part);
        UserState u = user(did(r));
        synchronized (this) {
            Map<String, Object> found = null;
            for (Map<String, Object> right : rental ? u.rentals : u.ppvRights) {
                if (String.valueOf(right.get("id")).equals(id)) {
                    found = right;
                }
            }
            if (found == null) {
                return false;
            }
            if (license) {
                Map<String, Object> c = catalogue.content(Catalogue.str(found, "content_id"));
                if (rental && Catalogue.str(found, "rental_stop_date").compareTo(now()) <= 0) {
                    return json(r, 403, Json.obj("result_code", "403", "default", "rental has ended"));
                }
                // The app keeps a purchase record for what it reads by a right (ViewerUtil.saveCanceledPpv, a
                // rental's start date), so MGContentsManager reads this licence as {purchased_date, license}.
                Map<String, Object> wrapped = datedLicense(rental ? found.get("rental_start_date") : now(), c, did(r));
                send(r.ex, 200, "application/json; charset=UTF-8", Json.write(wrapped).getBytes(StandardCharsets.UTF_8), "000");
                return true;
            }
            if (rental && "/check".equals(part)) {
                if (Catalogue.str(found, "rental_stop_date").compareTo(now()) <= 0) {
                    return json(r, 403, Json.obj("result_code", "403", "default", "rental has ended"));
                }
                Map<String, Object> out = new LinkedHashMap<>(found);
                out.put("result_code", "000");
                return json(r, out);
            }
            if (!rental && r.method.equals("DELETE")) {
                u.ppvRights.remove(found);
                return json(r, Json.obj("result_code", "000"));
            }
            return false;
        }
    }

    // ------------------------------------------------------------------ daily episodes and takeover

    /** The serials that can be read one episode a day: the periodical works with a serial and a daily token (MAINICHI_…). */
    private List<Map<String, Object>> dailySeriesList() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> w : catalogue.works) {
            if (!Catalogue.bool(w, "periodical") || w.get("serial_id") == null
                    || !Catalogue.str(w, "work_id_token").startsWith(Catalogue.DAILY_PREFIX)) {
                continue;
            }
            long latest = 0;
            for (Map<String, Object> c : catalogue.contentsOf(Catalogue.str(w, "work_id_token"))) {
                if (Catalogue.bool(c, "is_episode")) {
                    latest = Math.max(latest, Catalogue.num(c, "serial_volume"));
                }
            }
            String token = Catalogue.str(w, "work_id_token");
            l.add(Json.obj("individual_sequential_delivery_id", Catalogue.str(w, "serial_id"),
                    "latest_serial_volume", latest,
                    "work", Json.obj("work_id_token", token, "title", w.get("title"),
                            "image", Json.obj("url", Catalogue.ASSETS + "/works/" + token + "/image.jpg"))));
        }
        return l;
    }

    /** The daily episode serials as a JSON array, as DailyEpisodeConnect reads them. */
    private boolean dailySeries(Req r) throws IOException {
        send(r.ex, 200, "application/json; charset=UTF-8", Json.write(dailySeriesList()).getBytes(StandardCharsets.UTF_8), "000");
        return true;
    }

    /**
     * The daily episode setting of the device. With work_id_token and serial_volume it is set; either
     * way it is answered: one more episode becomes readable each day from the start volume. A
     * device with no setting gets HTTP 404, result_code "039" and the selectable serials.
     */
    private boolean dailySetting(Req r) throws IOException {
        UserState u = user(did(r));
        synchronized (this) {
            if (r.p("work_id_token") != null) {
                Map<String, Object> w = catalogue.work(r.p("work_id_token"));
                if (w == null || !Catalogue.bool(w, "periodical")) {
                    return false;
                }
                u.dailyWork = r.p("work_id_token");
                u.dailyStartVolume = Math.max(r.i("serial_volume", 1), 1);
                u.dailyStartDate = now();
                // answered with the new setting, which the app stores (DailyEpisodeConnect.requestSetDailyEpisodeSetting)
            }
            if (u.dailyWork == null) {
                return json(r, 404, Json.obj("result_code", "039", "default", "no daily episode setting",
                        "selectable_serials", dailySeriesList()));
            }
            Map<String, Object> w = catalogue.work(u.dailyWork);
            long days;
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                days = (System.currentTimeMillis() - f.parse(u.dailyStartDate).getTime()) / 86400000L;
            } catch (java.text.ParseException e) {
                days = 0;
            }
            List<Object> readable = new ArrayList<>();
            for (Map<String, Object> c : catalogue.contentsOf(u.dailyWork)) {
                long vol = Catalogue.num(c, "serial_volume");
                if (Catalogue.bool(c, "is_episode") && vol >= u.dailyStartVolume && vol <= u.dailyStartVolume + days) {
                    readable.add(Json.obj("work_id_token", u.dailyWork, "serial_volume", vol,
                            "content_id_token", c.get("content_id"),
                            "individual_sequential_delivery_id", Catalogue.str(w, "serial_id")));
                }
            }
            return json(r, Json.obj("result_code", "000", "work_id_token", u.dailyWork, "start_date", u.dailyStartDate,
                    "state", "reading", "start_volume", u.dailyStartVolume, "current_downloadable_contents", readable));
        }
    }

    /** A takeover code for the device's state (the same code until it is used). */
    private Map<String, Object> takeoverCode(Req r) {
        UserState u = user(did(r));
        synchronized (this) {
            if (u.takeoverCode == null) {
                String code;
                do {
                    code = String.format("%08d", (long) (Math.random() * 100000000L));
                } while (takeoverCodes.containsKey(code));
                u.takeoverCode = code;
                takeoverCodes.put(code, u);
            }
            return Json.obj("result_code", "000", "takeover_code", u.takeoverCode);
        }
    }

    /** Hands the state of a takeover code over to this device; an unknown code gets an error. */
    private Map<String, Object> takeover(Req r) {
        synchronized (this) {
            UserState from = r.p("takeover_code") == null ? null : takeoverCodes.remove(r.p("takeover_code"));
            if (from == null) {
                return Json.obj("result_code", "000", "error", Json.obj("code", "404", "message", "unknown takeover code",
                        "message_for_client", "The takeover code is not valid."));
            }
            from.takeoverCode = null;
            String key = did(r) == null ? "" : did(r);
            String account = accountOfDevice.get(key);
            users.put(account != null ? "account:" + account : key, from);
            return Json.obj("result_code", "000");
        }
    }

    // ------------------------------------------------------------------ sign-in and inquiries

    /**
     * Sign-in stand-in: an account of data/accounts.json (ACCOUNT) with its PASSWORD signs in at
     * accounts/auth and register, any ACCOUNT (or NEW_ACCOUNT) with a PASSWORD (or NEW_PASSWORD) at
     * create (the device's state moves under the account); the other account requests need only the
     * account. Without them the answer is "001"; a pair that is not an account's gets "001" at auth
     * (sign-in refused) and "100" at register, which the app reads as a mismatched address or password.
     * An ACCOUNT with sendmail=true and no password at create is a registration by mail ("001", the mail
     * sent); the change-address mail (v1/email_reset/create) goes to the device's signed-in account, "011"
     * without one. A sign-in from a device the account does not have registers it, but "121" (the app's -112) past the account's
     * device limit; accounts/unregister frees the place of TARGET_DID (another device's with the account's password);
     * soft_destroy with the account's pair withdraws it, so that it signs in no more.
     */
    private Map<String, Object> account(Req r) {
        String account = r.p("account") != null ? r.p("account") : r.p("new_account") != null ? r.p("new_account") : r.p("email");
        String password = r.p("password") != null ? r.p("password") : r.p("new_password") != null ? r.p("new_password") : r.p("pin");
        String path = r.path;
        boolean signIn = path.equals("/accounts/auth") || path.equals("/accounts/register") || path.equals("/accounts/create");
        synchronized (this) {
            if (path.equals("/v1/email_reset/create")) {
                // the change-address mail goes to the account the device is signed in with ("011": the app's failed-to-send)
                return accountOfDevice.get(did(r)) == null
                        ? Json.obj("result_code", "011", "default", "No account is signed in on this device.")
                        : Json.obj("result_code", "000", "default", "OK");
            }
            if (path.equals("/accounts/create") && account != null && password == null && "true".equals(r.p("sendmail"))) {
                // a registration by mail: the mail that completes it is sent ("001", the app's 101)
                return Json.obj("result_code", "001", "default", "The registration mail has been sent.");
            }
            boolean known = knows(account, password);
            if (path.equals("/accounts/unregister")) {
                String target = r.p("target_did") != null ? r.p("target_did") : did(r);
                // another device of the account (the device list's removal) only with the account's password
                if (target != null && !target.equals(did(r)) && !known) {
                    return Json.obj("result_code", "100", "default", "The e-mail address or password is not correct.");
                }
                String owner = account != null ? account : accountOfDevice.get(target);
                accountOfDevice.remove(target);
                // the device's place in the account's limit is free
                devicesOfAccount.getOrDefault(owner, new ArrayList<>()).removeIf(d -> d.get("device_id").equals(target));
                return Json.obj("result_code", "000", "default", "unregistered");
            }
            if (path.equals("/api4app/v2/accounts/my/soft_destroy")) {
                if (!known) {
                    return Json.obj("result_code", "100", "default", "The e-mail address or password is not correct.");
                }
                // the account is withdrawn: it signs in no more, and no device stays signed in with it
                accounts.remove(account);
                devicesOfAccount.remove(account);
                accountOfDevice.values().removeIf(account::equals);
                return Json.obj("result_code", "000", "default", "withdrawn");
            }
            if (account == null || (signIn && password == null)) {
                return Json.obj("result_code", "001", "default", "account and password are required");
            }
            if (signIn && !path.equals("/accounts/create") && !password.equals(accounts.get(account))) {
                // the app reads a refusal as "001" at accounts/auth, and as "100" at register (where "001" is success)
                return Json.obj("result_code", path.equals("/accounts/auth") ? "001" : "100", "default", "The e-mail address or password is not correct.");
            }
            if (signIn && !path.equals("/accounts/create") && did(r) != null) {
                List<Map<String, Object>> devices = devicesOfAccount.computeIfAbsent(account, a -> new ArrayList<>());
                if (devices.stream().noneMatch(d -> d.get("device_id").equals(did(r)))) {
                    if (deviceLimits.containsKey(account) && devices.size() >= deviceLimits.get(account)) {
                        // one device more than the account may have: the app's -112, which offers its device list
                        return Json.obj("result_code", "121", "default", "The account has as many devices as it may have.");
                    }
                    devices.add(Json.obj("device_id", did(r), "device_model", "Android", "created_at", now()));
                }
            }
            if (did(r) != null && !path.equals("/password_resets/create")) {
                UserState deviceState = users.remove(did(r));
                accountOfDevice.put(did(r), account);
                if (deviceState != null && !users.containsKey("account:" + account)) {
                    users.put("account:" + account, deviceState);
                }
            }
            return Json.obj("result_code", "000", "default", "OK", "account", account);
        }
    }

    /** Whether the pair is one of data/accounts.json's accounts with its password. */
    private boolean knows(String account, String password) {
        return account != null && password != null && password.equals(accounts.get(account));
    }

    /** accounts/list_devices: the account's registered devices, a bare JSON array as AccountAuthConnection.ListDevicesRequestExecutor reads it. */
    private boolean listDevices(Req r) throws IOException {
        String account = r.p("account");
        List<Object> devices = new ArrayList<>();
        String code = "100";
        synchronized (this) {
            if (knows(account, r.p("password"))) {
                devices.addAll(devicesOfAccount.getOrDefault(account, new ArrayList<>()));
                code = "000";
            }
        }
        send(r.ex, 200, "application/json; charset=UTF-8", Json.write(devices).getBytes(StandardCharsets.UTF_8), code);
        return true;
    }

    private Map<String, Object> inquiry(Req r) {
        synchronized (this) {
            inquiries.add(new LinkedHashMap<>(r.params));
        }
        return Json.obj("result_code", "000", "default", "Thank you");
    }

    // ------------------------------------------------------------------ other hosts

    /** The ad server stand-in has no ad: 204 with no body. */
    private boolean ads(Req r) throws IOException {
        if (!r.path.equals("/ads")) {
            return false;
        }
        r.ex.sendResponseHeaders(204, -1);
        return true;
    }

    /** Coin purchase pages: the products of coins.json; buying answers unpaid (billing stand-in). */
    private boolean coinPages(Req r) throws IOException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Coins</title></head><body>");
        if (r.path.equals("/") || r.path.equals("/coins")) {
            b.append("<h1>Coins</h1><ul>");
            for (Map<String, Object> p : (List<Map<String, Object>>) coins.get("products")) {
                b.append("<li><a href=\"/coins/purchase?product_id=").append(p.get("product_id")).append("\">")
                        .append(p.get("coin")).append(" coins (+").append(p.get("bonus_coin")).append(") ")
                        .append(p.get("price")).append(' ').append(p.get("currency")).append("</a></li>");
            }
            b.append("</ul>");
        } else if (r.path.equals("/coins/purchase")) {
            b.append("<h1>Not paid</h1><p>The payment was not made; no coins were added.</p>");
        } else {
            return false;
        }
        b.append("</body></html>");
        send(r.ex, 200, "text/html; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8), null);
        return true;
    }

    /**
     * A file of the CDN or font host, with Content-Length and "Range: bytes=N-" for a resumed
     * download. A paid content's file is only given to a device that may read it, named by the
     * path /d/DID/contents/... (a licence's url_prefix) or by a did parameter.
     */
    private boolean file(Req r, File root, String path) throws IOException {
        if (path.contains("..")) {
            return false;
        }
        String device = did(r);
        Matcher d = DEVICE_FILES.matcher(path);
        if (d.matches()) {
            device = d.group(1);
            path = d.group(2);
        }
        File f = new File(root, path);
        if (!f.isFile()) {
            return false;
        }
        if (path.startsWith("/contents/")) {
            Map<String, Object> c = catalogue.content(path.split("/")[2]);
            if (c != null && !isFree(c)) {
                synchronized (this) {
                    if (!mayRead(user(device), c)) {
                        return json(r, 403, Json.obj("result_code", "403", "default", "not purchased"));
                    }
                }
            }
        }
        java.util.concurrent.CountDownLatch held = filesHeld;
        if (held != null && path.startsWith("/contents/") && path.endsWith(".jpg.enc")) {
            try {
                held.await();
            } catch (InterruptedException e) {
                return false;
            }
        }
        String type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".pdf") ? "application/pdf"
                : path.endsWith(".epub") ? "application/epub+zip" : path.endsWith(".json") ? "application/json"
                : "application/zip";
        byte[] all = Files.readAllBytes(f.toPath());
        String range = r.ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.find()) {
            int from = Integer.parseInt(m.group(1));
            if (from >= all.length) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                r.ex.sendResponseHeaders(416, -1);
                return true;
            }
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            byte[] part = java.util.Arrays.copyOfRange(all, from, all.length);
            send(r.ex, 206, type, part, null);
            return true;
        }
        send(r.ex, 200, type, all, null);
        return true;
    }

    private boolean sendFile(Req r, File f, String type) throws IOException {
        send(r.ex, 200, type, Files.readAllBytes(f.toPath()), null);
        return true;
    }

    // ------------------------------------------------------------------ answers

    private boolean json(Req r, Map<String, Object> body) throws IOException {
        String code = String.valueOf(body.get("result_code"));
        int status = code.equals("400") ? 400 : code.equals("404") ? 404 : 200;
        return json(r, status, body);
    }

    /**
     * A JSON object answer. A successful GET carries an ETag of its body; a request whose
     * If-None-Match names it gets 304 with no body.
     */
    private boolean json(Req r, int status, Map<String, Object> body) throws IOException {
        if (body.containsKey("default") && !body.containsKey("message")) {
            body.put("message", body.get("default"));
        }
        Object code = body.get("result_code");
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        if (status == 200 && r.method.equals("GET")) {
            String etag;
            try {
                byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(bytes);
                etag = "\"" + new java.math.BigInteger(1, d).toString(16) + "\"";
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            r.ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(r.ex.getRequestHeaders().getFirst("If-None-Match"))) {
                r.ex.sendResponseHeaders(304, -1);
                return true;
            }
        }
        send(r.ex, status, "application/json; charset=UTF-8", bytes,
                code != null ? code.toString() : status < 300 ? "000" : String.valueOf(status));
        return true;
    }

    /** An unknown request: HTTP 404, result_code "404" in the X-Result-Code header and the body. */
    private void notFound(Req r) throws IOException {
        String text = "Not found: " + r.host + r.path;
        byte[] b = Json.write(Json.obj("result_code", "404", "default", text, "message", text))
                .getBytes(StandardCharsets.UTF_8);
        send(r.ex, 404, "application/json; charset=UTF-8", b, "404");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String resultCode) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        if (resultCode != null) {
            h.set("X-Result-Code", resultCode);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
