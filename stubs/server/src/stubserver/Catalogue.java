/*
 * Stand-in for the catalogue of the app's store server (shop.example) and its CDN
 * (assets.example): reads stubs/server/data/catalogue.json and answers with the JSON shapes that
 * the app's parsers read (works for WorksInfoConnect's gson classes, contents for ContentsV1Tool
 * and ContentsV2Tool, serials for SerialsConnectTools, tags for TagGroupListConnect, authors for
 * AuthorsConnectTools). Filtering, search by word, ordering and paging are done here.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public final class Catalogue {
    public static final String ASSETS = "https://assets.example";

    public final List<Map<String, Object>> works;
    public final List<Map<String, Object>> contents;

    public Catalogue(String json) {
        Map<String, Object> root = (Map<String, Object>) Json.parse(json);
        this.works = (List<Map<String, Object>>) root.get("works");
        this.contents = (List<Map<String, Object>>) root.get("contents");
    }

    // ------------------------------------------------------------------ lookups

    /** The prefix of a daily serial's work token (the app's DailyEpisodeGridView, SeriesScreenFragment). */
    public static final String DAILY_PREFIX = "MAINICHI_";

    /** Whether a token names the work of token own: a daily serial's also without its prefix, as the app opens it. */
    public static boolean names(String token, String own) {
        return own.equals(token) || own.equals(DAILY_PREFIX + token);
    }

    public Map<String, Object> work(String token) {
        for (Map<String, Object> w : works) {
            if (names(token, str(w, "work_id_token"))) {
                return w;
            }
        }
        return null;
    }

    public Map<String, Object> content(String cid) {
        for (Map<String, Object> c : contents) {
            if (c.get("content_id").equals(cid)) {
                return c;
            }
        }
        return null;
    }

    /** Whether a content is a series content: one that other contents name as their parent_id (its sub-contents). */
    public boolean isSeries(String cid) {
        for (Map<String, Object> c : contents) {
            if (cid.equals(c.get("parent_id"))) {
                return true;
            }
        }
        return false;
    }

    public List<Map<String, Object>> contentsOf(String token) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : contents) {
            if (token.equals(c.get("work_id_token"))) {
                l.add(c);
            }
        }
        return l;
    }

    public static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    public static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public static boolean bool(Map<String, Object> m, String k) {
        return Boolean.TRUE.equals(m.get(k));
    }

    /** A fixed-layout EPUB's container and package document, as the app reads them. */
    public static final String CONTAINER_XML = "META-INF/container.xml.enc";
    public static final String PACKAGE_OPF = "OEBPS/content.opf.enc";

    /**
     * The files of a content under https://assets.example/contents/CID/, as its licence lists
     * them and the app's viewers read them: a jpg comic is its info JSON
     * (MGContentsManager.parseContentsInfoJson) and each page's large and medium jpg
     * (MGContentsManager.getPageFilePath: image_prefix "_" three digits "_large" / "_medium"
     * image_suffix), and, for an episode that has a next one, its last page's layer JSON
     * ("_layer" json_suffix), which offers that next episode; a wallpaper its info JSON and
     * "CID_001_large.enc" (WallpaperViewerActivity); an EPUB its info JSON and "CID.epub.enc"
     * (ReaderUtils.getEncFilePath); a fixed-layout EPUB its info JSON, "META-INF/container.xml.enc",
     * "OEBPS/content.opf.enc" and per page "OEBPS/pNNN.xhtml.enc" with its image "OEBPS/images/pNNN.jpg.enc";
     * Content passes through the
     * app's decryption (a native stand-in) unchanged, so the ".enc" files hold the plain bytes.
     */
    public List<String> files(Map<String, Object> c) {
        String cid = str(c, "content_id");
        List<String> l = new ArrayList<>();
        l.add("info_1_0_0.json");
        switch (str(c, "format")) {
            case "jpg":
                for (int p = 1; p <= num(c, "pages"); p++) {
                    l.add(String.format("%s_%03d_large.jpg", cid, p));
                    l.add(String.format("%s_%03d_medium.jpg", cid, p));
                }
                if (bool(c, "is_episode") && next(c) != null) {
                    // a right-bound comic's last page lies leftmost: the viewer's tail page is its
                    // first file (MGBindingTypeRightNone.getRealPage)
                    l.add(cid + "_001_layer.json");
                }
                break;
            case "wallpaper":
                l.add(cid + "_001_large.enc");
                break;
            case "epub_fixedlayout":
            case "epub_omf":
            case "epub_text_fixedlayout":
            case "epub3":
                // read file by file, each as "<path>.enc" (PublisFixedLayoutEpubContainer,
                // FileSystemContainerUtils.decryptFile): container, package document, each page and its image
                l.add(CONTAINER_XML);
                l.add(PACKAGE_OPF);
                for (int p = 1; p <= num(c, "pages"); p++) {
                    l.add(String.format("OEBPS/p%03d.xhtml.enc", p));
                    l.add(String.format("OEBPS/images/p%03d.jpg.enc", p));
                }
                break;
            default:
                l.add(cid + ".epub.enc");
        }
        return l;
    }

    /** The next content of the same work and kind (episode or volume), by serial volume; null for the last. */
    public Map<String, Object> next(Map<String, Object> c) {
        Map<String, Object> next = null;
        for (Map<String, Object> o : contentsOf(str(c, "work_id_token"))) {
            if (bool(o, "is_episode") == bool(c, "is_episode") && num(o, "serial_volume") > num(c, "serial_volume")
                    && (next == null || num(o, "serial_volume") < num(next, "serial_volume"))) {
                next = o;
            }
        }
        return next;
    }

    /**
     * The info JSON of a content, as MGContentsManager.parseContentsInfoJson reads it (the app records a
     * download in its list from it, whatever the format; the comic viewer makes its placeholder
     * pages at the medium and large sizes).
     */
    public static String infoJson(Map<String, Object> c) {
        long pages = str(c, "format").equals("wallpaper") ? 1 : num(c, "pages");
        Map<String, Object> issue = Json.obj("content_id", c.get("content_id"), "content_name", c.get("name"),
                "content_version", num(c, "version") + ".0.0", "content_format", c.get("format"),
                "number_of_pages", pages, "binding_type", "BoundOnTheRightHandSide",
                "screen_orientation", "portrait", "image_prefix", c.get("content_id"), "image_suffix", ".jpg",
                "json_suffix", ".json", "medium_image_width", 200L, "medium_image_height", 280L,
                "large_image_width", 300L, "large_image_height", 420L);
        return Json.write(List.of(Json.obj("version", "1", "issues", List.of(issue))));
    }

    /**
     * The layer JSON of an episode's last page, as MGLayerView.parseLayerItems reads it: one
     * "delegate" item whose "contentto" action names the next episode, the end-of-book function
     * (MGLayerView.collectEndFunctionInfo fills in the other buttons it leaves out).
     */
    public String layerJson(Map<String, Object> c) {
        return Json.write(List.of(Json.obj("event_type", "delegate", "action", "contentto",
                "action_params", Json.obj("content_id", next(c).get("content_id"), "move_page", 1L))));
    }

    public static String coverUrl(String cid) {
        return ASSETS + "/covers/" + cid + ".jpg";
    }

    /** Where a device's licence points its downloads: the content's files for that device. */
    public static String urlPrefix(Map<String, Object> c, String did) {
        return ASSETS + (did == null ? "" : "/d/" + did) + "/contents/" + str(c, "content_id");
    }

    // ------------------------------------------------------------------ search and order

    private static boolean has(String hay, String needle) {
        return hay != null && hay.toLowerCase(Locale.ROOT).contains(needle);
    }

    private String authorText(String token) {
        Map<String, Object> w = work(token);
        StringBuilder b = new StringBuilder();
        if (w != null) {
            for (Map<String, Object> a : (List<Map<String, Object>>) w.get("authors")) {
                b.append(str(a, "name")).append(' ').append(str(a, "name_kana")).append(' ');
            }
        }
        return b.toString();
    }

    /** A work matches a word when its title, reading, description, catchphrase or an author does. */
    public boolean workMatches(Map<String, Object> w, String word) {
        String q = word.toLowerCase(Locale.ROOT);
        return has(str(w, "title"), q) || has(str(w, "title_pronunciation"), q) || has(str(w, "description"), q)
                || has(str(w, "catchphrase"), q) || has(authorText(str(w, "work_id_token")), q);
    }

    public boolean contentMatches(Map<String, Object> c, String word) {
        String q = word.toLowerCase(Locale.ROOT);
        Map<String, Object> w = work(str(c, "work_id_token"));
        return has(str(c, "name"), q) || has(str(c, "name2"), q) || has(str(c, "description"), q)
                || has(authorText(str(c, "work_id_token")), q) || (w != null && has(str(w, "title"), q));
    }

    /** True when the content carries every one of the tags (any tag group). */
    public static boolean hasTags(Map<String, Object> c, List<String> tags) {
        Map<String, Object> groups = (Map<String, Object>) c.get("tags");
        for (String t : tags) {
            boolean found = false;
            if (groups != null) {
                for (Object g : groups.values()) {
                    if (((Map<String, Object>) g).containsKey(t)) {
                        found = true;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts by an order parameter such as "title_pronunciation asc" or "serial_volume desc".
     * An unknown field keeps the catalogue's order.
     */
    public static void order(List<Map<String, Object>> list, String order) {
        if (order == null || order.trim().isEmpty()) {
            return;
        }
        String[] p = order.trim().split("\\s+");
        final String field = p[0];
        boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
        Comparator<Map<String, Object>> cmp = (a, b) -> {
            Object x = a.get(field);
            Object y = b.get(field);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : 1) : -1;
            }
            if (x instanceof Number && y instanceof Number) {
                return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            }
            return x.toString().compareTo(y.toString());
        };
        list.sort(desc ? cmp.reversed() : cmp);
    }

    /**
     * One page of a list: page counts from 1 (0 or less is the first page), perPage 0 or less
     * gives every item on one page.
     */
    public static Map<String, Object> page(List<?> all, int page, int perPage, String key) {
        int total = all.size();
        int per = perPage <= 0 ? Math.max(total, 1) : perPage;
        int pages = total == 0 ? 0 : (total + per - 1) / per;
        int p = Math.max(page, 1);
        int from = Math.min((p - 1) * per, total);
        int to = Math.min(from + per, total);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result_code", "000");
        m.put("total_entries", (long) total);
        m.put("total_pages", (long) pages);
        m.put(key, new ArrayList<>(all.subList(from, to)));
        return m;
    }

    // ------------------------------------------------------------------ shapes

    private static Map<String, Object> image(String url, int w, int h) {
        return Json.obj("url", url, "width", (long) w, "height", (long) h);
    }

    private List<Map<String, Object>> authorsOf(String token) {
        List<Map<String, Object>> l = new ArrayList<>();
        Map<String, Object> w = work(token);
        if (w != null) {
            for (Map<String, Object> a : (List<Map<String, Object>>) w.get("authors")) {
                l.add(Json.obj("name", a.get("name"), "name_kana", a.get("name_kana")));
            }
        }
        return l;
    }

    public int episodeCount(String token) {
        int n = 0;
        for (Map<String, Object> c : contentsOf(token)) {
            if (bool(c, "is_episode")) {
                n++;
            }
        }
        return n;
    }

    /**
     * A work as the works API gives it: one shape for WorkDataForGson (list, search),
     * WorkDataShowForGson (detail), RankingDataForGson and SeriesEndDataForGson.
     */
    public Map<String, Object> workJson(Map<String, Object> w, boolean withContents) {
        String token = str(w, "work_id_token");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("work_id_token", token);
        m.put("title", w.get("title"));
        m.put("title_pronunciation", w.get("title_pronunciation"));
        m.put("description", w.get("description"));
        m.put("concluded", w.get("concluded"));
        m.put("authors", authorsOf(token));
        m.put("image", image(ASSETS + "/works/" + token + "/image.jpg", 120, 170));
        m.put("image3", image(ASSETS + "/works/" + token + "/image.jpg", 120, 170));
        m.put("image4", image(ASSETS + "/works/" + token + "/image.jpg", 120, 170));
        m.put("landscape_image", image(ASSETS + "/works/" + token + "/landscape.jpg", 360, 161));
        Map<String, Object> cf = new LinkedHashMap<>();
        cf.put("catchphrase", w.get("catchphrase"));
        cf.put("share_string", w.get("share_string"));
        cf.put("share_string_jumpplus", w.get("share_string"));
        cf.put("show_list_from_1st", Boolean.FALSE);
        cf.put("show_list_from_1st_for_hanadan", Boolean.FALSE);
        m.put("custom_fields", cf);
        m.put("episode_count", (long) episodeCount(token));
        if (withContents) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : contentsOf(token)) {
                l.add(contentJson(c));
            }
            m.put("contents", l);
        }
        return m;
    }

    /** An episode as WorkEpisodeForGson.EpisodeContents reads it. */
    public Map<String, Object> episodeJson(Map<String, Object> c, long now) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("content_id", c.get("content_id"));
        m.put("name", c.get("name"));
        m.put("serial_volume", c.get("serial_volume"));
        m.put("cover_url", coverUrl(str(c, "content_id")));
        m.put("price_in_coin_for_ppv", c.get("price_in_coin_for_ppv"));
        m.put("is_free", num(c, "price_in_coin_for_ppv") == 0);
        m.put("free_to_ppv_until", c.get("free_to_ppv_until"));
        m.put("update_notification_date", c.get("update_notification_date"));
        m.put("reward_coin_of_reading", c.get("reward_coin_of_reading"));
        Map<String, Object> tags = (Map<String, Object>) c.get("tags");
        boolean isNew = tags != null && tags.get("store_front") != null
                && ((Map<String, Object>) tags.get("store_front")).containsKey("new");
        m.put("is_new", isNew);
        m.put("tags", Json.obj());
        return m;
    }

    /** A volume as WorkVolumeForGson.VolumeContents reads it. */
    public Map<String, Object> volumeJson(Map<String, Object> c) {
        return Json.obj("content_id", c.get("content_id"), "name", c.get("name"),
                "cover_url", coverUrl(str(c, "content_id")), "price_in_coin", c.get("price_in_coin"),
                "serial_volume", c.get("serial_volume"));
    }

    /**
     * A content as the contents list gives it: the keys of both ContentsV1Tool (author, author2)
     * and ContentsV2Tool (authors).
     */
    public Map<String, Object> contentJson(Map<String, Object> c) {
        String cid = str(c, "content_id");
        String token = str(c, "work_id_token");
        Map<String, Object> w = work(token);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("content_id", cid);
        m.put("name", c.get("name"));
        m.put("name2", c.get("name2"));
        m.put("description", c.get("description"));
        Map<String, Object> versions = new LinkedHashMap<>();
        versions.put(str(c, "format"), c.get("version"));
        m.put("latest_versions", versions);
        m.put("cover_url", coverUrl(cid));
        m.put("cover_timestamp", c.get("deliver_start_date"));
        m.put("price", c.get("price"));
        m.put("currency", c.get("currency"));
        m.put("price_in_coin", c.get("price_in_coin"));
        if (c.get("price_in_coin_for_ppv") != null) {
            m.put("price_in_coin_for_ppv", c.get("price_in_coin_for_ppv"));
        }
        m.put("reward_coin_of_reading", c.get("reward_coin_of_reading"));
        m.put("tags", c.get("tags"));
        List<Map<String, Object>> authors = authorsOf(token);
        StringBuilder names = new StringBuilder();
        StringBuilder kanas = new StringBuilder();
        for (Map<String, Object> a : authors) {
            if (names.length() > 0) {
                names.append('/');
                kanas.append('/');
            }
            names.append(str(a, "name"));
            kanas.append(str(a, "name_kana"));
        }
        m.put("author", names.toString());
        m.put("author2", kanas.toString());
        m.put("authors", authors);
        m.put("content_genre", str(c, "format").equals("jpg") ? "comic" : "book");
        m.put("sort_code", c.get("sort_code"));
        m.put("deliver_start_date", c.get("deliver_start_date"));
        if (c.get("android_product_id") != null) {
            m.put("android_product_id", c.get("android_product_id"));
        }
        m.put("available", Boolean.TRUE);
        m.put("look_inside", 0L);
        if (w != null && w.get("serial_name") != null) {
            m.put("serial_name", w.get("serial_name"));
            m.put("serial_name_pronunciation", w.get("title_pronunciation"));
            m.put("serial_name_abbreviation", w.get("serial_name_abbreviation"));
        }
        m.put("serial_volume", c.get("serial_volume"));
        m.put("work", Json.obj("work_id_token", token));
        m.put("is_episode", c.get("is_episode"));
        m.put("medal_available", bool(c, "medal_available"));
        return m;
    }

    /** A serial as SerialsConnectTools reads it, with its first and latest content. */
    public Map<String, Object> serialJson(Map<String, Object> w) {
        String token = str(w, "work_id_token");
        List<Map<String, Object>> eps = new ArrayList<>();
        for (Map<String, Object> c : contentsOf(token)) {
            if (bool(c, "is_episode")) {
                eps.add(c);
            }
        }
        order(eps, "serial_volume asc");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", w.get("serial_id"));
        m.put("name", w.get("serial_name"));
        m.put("name_abbreviation", w.get("serial_name_abbreviation"));
        m.put("name_pronunciation", w.get("title_pronunciation"));
        if (!eps.isEmpty()) {
            m.put("first_content", serialContentJson(eps.get(0)));
            m.put("latest_content", serialContentJson(eps.get(eps.size() - 1)));
        }
        return m;
    }

    private Map<String, Object> serialContentJson(Map<String, Object> c) {
        return Json.obj("content_id", c.get("content_id"), "serial_volume", c.get("serial_volume"),
                "authors", authorsOf(str(c, "work_id_token")), "cover_url", coverUrl(str(c, "content_id")),
                "cover_timestamp", c.get("deliver_start_date"), "tags", c.get("tags"),
                "sort_code", c.get("sort_code"), "deliver_start_date", c.get("deliver_start_date"));
    }

    /** Tags of one tag group with the number of contents that carry each, by name. */
    public List<Map<String, Object>> tagsOfGroup(String group) {
        TreeMap<String, Long> counts = new TreeMap<>();
        for (Map<String, Object> c : contents) {
            Map<String, Object> tags = (Map<String, Object>) c.get("tags");
            if (tags != null && tags.get(group) != null) {
                for (String t : ((Map<String, Object>) tags.get(group)).keySet()) {
                    counts.merge(t, 1L, Long::sum);
                }
            }
        }
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            l.add(Json.obj("name", e.getKey(), "content_count", e.getValue()));
        }
        return l;
    }

    public List<Map<String, Object>> allAuthors() {
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Map<String, Object> w : works) {
            for (Map<String, Object> a : (List<Map<String, Object>>) w.get("authors")) {
                byId.put(a.get("id"), Json.obj("id", a.get("id"), "name", a.get("name"),
                        "name_kana", a.get("name_kana"), "role", a.get("role")));
            }
        }
        return new ArrayList<>(byId.values());
    }
}
