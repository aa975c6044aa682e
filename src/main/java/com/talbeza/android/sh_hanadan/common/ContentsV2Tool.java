/*
 * Turns a list of decoded JSON catalog entries into MGLightContentsListItem objects and appends
 * them to a list the caller owns. Each entry is a Map whose required fields are checked in a fixed
 * order. The first missing or empty field is logged and the entry is dropped, and the loop carries
 * on. Entries with latest_versions and no sub_contents take their viewer format and version from
 * the server, while all others get a fixed version and format code. Optional fields fall back to
 * defaults, and tag groups are filtered and ordered by SLIM_CONFIG.TAG_GROUPS.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Holds the collaborators that each parsed item needs. Every field is final and set once in the
 * constructor, so it keeps no per-parse state; all intermediate values live in locals of
 * parseLightContentsJson.
 */
public class ContentsV2Tool {
    public static final int LIMIT = 100;

    public final MGContentsManager contentsManager;
    public final MGDatabaseManager databaseManager;
    /**
     * The read and write locks are handed unchanged to each MGLightContentsListItem, like the
     * database manager and cover renderer. Nothing in this class acquires the locks itself.
     */
    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;
    public final Gson gson = new Gson();
    /**
     * Type token for decoding a JSON object into Map<String, Object> with gson. Gson decodes JSON
     * numbers in such maps as Double, which is the shape the (int)(double) casts below expect; a
     * value of any other boxed type would throw ClassCastException.
     */
    public final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
    public final MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer;

    /**
     * Stores the references as given, with no null checks; the parameter named lock becomes
     * readLock.
     */
    public ContentsV2Tool(MGContentsManager contentsManager, MGDatabaseManager databaseManager, ReentrantReadWriteLock.ReadLock lock,
                          ReentrantReadWriteLock.WriteLock writeLock, MGOnlineContentsListItem.CoverBitmapRendere renderer) {
        this.contentsManager = contentsManager;
        this.databaseManager = databaseManager;
        this.readLock = lock;
        this.writeLock = writeLock;
        this.coverBitmapRenderer = renderer;
    }

    /**
     * Appends one item for each element that passes validation and none for the rest, so items can
     * grow by fewer entries than array holds; entries already in items are kept. Each element must
     * be a Map<String, Object>, and any other type throws ClassCastException out of the loop,
     * leaving the earlier items already appended. dateFormat parses deliver_start_date, and
     * digitsOnly is handed to MGContentsManager.formatVersion.
     */
    public final void parseLightContentsJson(final ArrayList<Object> array,
                                              final SimpleDateFormat dateFormat,
                                              final Pattern digitsOnly,
                                              final ArrayList<MGLightContentsListItem> items) {
        // A bad entry never stops the loop: each failed check ends in a log call with nothing
        // after it in that branch, so control moves on to the next element.
        for (final Object o : array) {
            String contentId;
            String version;
            int format;
            String title;
            String title2;
            String authorPairs;
            String kanaPairs;
            // Created fresh for each element so items never share a tag group list, even though
            // the list is only filled much later inside the nested branches.
            final ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<MGOnlineContentsListItem.TagGroup>();
            final Map<String, Object> map = (Map<String, Object>)o;
            // Presence is tested with get != null, so a key that is present with a JSON null value
            // counts as missing, here and in every optional field below.
            if (map.get("content_id") != null) {
                contentId = (String)map.get("content_id");
                if (contentId.length() == 0) {
                    Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() contents id length is 0");
                }
                else {
                    // Chooses the branch. An entry with latest_versions and no sub_contents comes
                    // here; an entry with sub_contents goes to the else branch even when
                    // latest_versions is present, and so does an entry that has neither key.
                    if (map.get("sub_contents") == null && map.get("latest_versions") != null) {
                        final Map<String, Object> versionsMap = (Map<String, Object>)map.get("latest_versions");
                        final String[] delivers = SLIM_CONFIG.VIEWER_FORMATS;
                        final int length = delivers.length;
                        int i = 0;
                        String vformat;
                        // Finds the first format, in SLIM_CONFIG.VIEWER_FORMATS order, that has an
                        // entry in latest_versions, so the configured order decides priority.
                        // vformat is reset on each pass so that it is null when the array runs
                        // out. Example: with formats [A, B] and versions holding only B, the loop
                        // skips A and picks B.
                        while (true) {
                            vformat = null;
                            if (i >= length) {
                                break;
                            }
                            final String deliver = delivers[i];
                            if (versionsMap.get(deliver) != null) {
                                vformat = deliver;
                                break;
                            }
                            ++i;
                        }
                        // No configured format appears in latest_versions, so the entry is logged
                        // and dropped.
                        if (vformat == null) {
                            Log.e("PUBLIS", "ContentsV2Tool : parseContents() vformat == null cid=" + contentId);
                        }
                        else if (versionsMap.get(vformat) == null) {
                            Log.e("PUBLIS", "ContentsV2Tool : parseContents() version == null cid=" + contentId);
                        }
                        else {
                            // The version number is truncated to int before formatting, so 3.0 and
                            // 3.9 both become 3. A non-numeric value throws ClassCastException out
                            // of the method.
                            version = MGContentsManager.formatVersion((int)(double)versionsMap.get(vformat), digitsOnly);
                            if (version == null || version.length() == 0) {
                                Log.e("PUBLIS", "ContentsV2Tool : parseContents() content_version == null or length is 0 cid=" + contentId);
                            }
                            else {
                                // The format code is derived from the chosen format name, not from
                                // the version number.
                                format = MGContentsManager.contentFormatCode(vformat);
                                if (map.get("name") == null) {
                                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() title not found cid=" + contentId);
                                }
                                else {
                                    // name is required and must be a non-empty string. It is
                                    // stored as given, unlike name2.
                                    title = (String)map.get("name");
                                    if (title.length() == 0) {
                                        Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() title length is 0 cid=" + contentId);
                                    }
                                    else {
                                        // name2 is optional; when present, it is stored only in
                                        // its SearchUtils.toSearchKey form, never raw.
                                        if (map.get("name2") != null) {
                                            title2 = (String)map.get("name2");
                                            title2 = SearchUtils.toSearchKey(title2);
                                        }
                                        else {
                                            title2 = null;
                                        }
                                        // Builds two parallel slash-joined strings, one of display
                                        // names and one of normalized, lower-cased kana. Null
                                        // entries are skipped, but a missing name or name_kana
                                        // becomes an empty segment. Both strings therefore keep
                                        // one segment per non-null author, in the same order.
                                        if (map.get("authors") != null) {
                                            final StringBuffer contentAuthor = new StringBuffer();
                                            final StringBuffer contentAuthorKana = new StringBuffer();
                                            final List<Map<String, String>> authors = (List<Map<String, String>>)map.get("authors");
                                            if (authors == null) {
                                                Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() authors is null cid=" + contentId);
                                                continue;
                                            }
                                            for (final Map<String, String> author : authors) {
                                                if (author == null) {
                                                    continue;
                                                }
                                                String name = author.get("name");
                                                if (name == null) {
                                                    name = "";
                                                }
                                                contentAuthor.append(name);
                                                contentAuthor.append("/");
                                                String nameKana = author.get("name_kana");
                                                if (nameKana == null) {
                                                    nameKana = "";
                                                }
                                                contentAuthorKana.append(StringUtils.normalizeKana(nameKana).toLowerCase());
                                                contentAuthorKana.append("/");
                                            }
                                            // Each author appends a trailing slash, so the last
                                            // character is removed once at the end. Example:
                                            // authors [{name: A, name_kana: K}, {name: B}] give
                                            // "A/B" and k + "/", where k is K normalized and
                                            // lower-cased. An empty authors list leaves both
                                            // buffers empty, so both values become null.
                                            if (contentAuthor.length() > 0) {
                                                contentAuthor.deleteCharAt(contentAuthor.length() - 1);
                                                authorPairs = contentAuthor.toString();
                                            }
                                            else {
                                                authorPairs = null;
                                            }
                                            if (contentAuthorKana.length() > 0) {
                                                contentAuthorKana.deleteCharAt(contentAuthorKana.length() - 1);
                                                kanaPairs = contentAuthorKana.toString();
                                            }
                                            else {
                                                kanaPairs = null;
                                            }
                                        }
                                        else {
                                            authorPairs = null;
                                            kanaPairs = null;
                                        }
                                        // The cover URL is required; a missing or empty one drops
                                        // the entry.
                                        if (map.get("cover_url") == null) {
                                            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_cover_url's not found cid=" + contentId);
                                        }
                                        else {
                                            String coverUrl = (String)map.get("cover_url");
                                            if (coverUrl.length() == 0) {
                                                Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_cover_url's length is 0 cid=" + contentId);
                                            }
                                            else {
                                                // A missing cover_timestamp leaves 0; a present one
                                                // is converted by DateUtils.toTimeMillis.
                                                long coverTimestampMillis = 0L;
                                                if (map.get("cover_timestamp") != null) {
                                                    final String coverTimestamp = (String)map.get("cover_timestamp");
                                                    coverTimestampMillis = DateUtils.toTimeMillis(coverTimestamp);
                                                }
                                                String price = null;
                                                if (map.get("price") == null) {
                                                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_price not found cid=" + contentId);
                                                }
                                                else {
                                                    // Price is required and stored as an integer string
                                                    // truncated toward zero: 324.0 becomes "324" and
                                                    // 99.9 becomes "99". Currency is only checked after
                                                    // price, so an entry with a currency but no price is
                                                    // dropped for the price.
                                                    price = Integer.toString((int)(double)map.get("price"));
                                                    if (map.get("currency") == null) {
                                                        Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() currency not found cid=" + contentId);
                                                    }
                                                    else {
                                                        String tagCurrency = (String)map.get("currency");
                                                        if (tagCurrency.length() == 0) {
                                                            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() currency's length is 0 cid=" + contentId);
                                                        }
                                                        else {
                                                            // currency is 0 only for exactly "JPY", since equals
                                                            // is case-sensitive, and 1 for any other non-empty
                                                            // code; "USD" and "jpy" both give 1.
                                                            final int currency = tagCurrency.equals("JPY") ^ true ? 1 : 0;
                                                            // The three coin amounts are optional and truncated
                                                            // the same way as price. They stay null when absent
                                                            // rather than defaulting to "0".
                                                            String tagPriceInCoin = null;
                                                            if (map.get("price_in_coin") != null) {
                                                                tagPriceInCoin = Integer.toString((int)(double)map.get("price_in_coin"));
                                                            }
                                                            String tagCoinOfReading = null;
                                                            if (map.get("reward_coin_of_reading") != null) {
                                                                tagCoinOfReading = Integer.toString((int)(double)map.get("reward_coin_of_reading"));
                                                            }
                                                            String coinForPPV = null;
                                                            if (map.get("price_in_coin_for_ppv") != null) {
                                                                coinForPPV = Integer.toString((int)(double)map.get("price_in_coin_for_ppv"));
                                                            }
                                                            // Tag groups follow SLIM_CONFIG.TAG_GROUPS order,
                                                            // not server order. For each configured group, the
                                                            // first server key equal to it ignoring case is
                                                            // used, and server groups with no configured
                                                            // counterpart are ignored. Example: configured [X,
                                                            // Y] with server keys {y, x, z} yields X then Y, and
                                                            // z is dropped.
                                                            if (map.get("tags") != null) {
                                                                final Map<String, Map<String, Object>> tag = (Map<String, Map<String, Object>>)map.get("tags");
                                                                final ArrayList<String> tagGroupNames = new ArrayList<String>(tag.keySet());
                                                                final SLIM_CONFIG.TagGroupType[] configuredTagGroups;
                                                                final int tagGroupCount = (configuredTagGroups = SLIM_CONFIG.TAG_GROUPS).length;
                                                                int tagGroupIndex = 0;
                                                                while (true) {
                                                                    if (tagGroupIndex >= tagGroupCount) {
                                                                        break;
                                                                    }
                                                                    final SLIM_CONFIG.TagGroupType tagType = configuredTagGroups[tagGroupIndex];
                                                                    final String tagName = tagType.getGroupName();
                                                                    String tagGroupName = null;
                                                                    for (final String serverGroupName : tagGroupNames) {
                                                                        if (tagName.equalsIgnoreCase(serverGroupName)) {
                                                                            tagGroupName = serverGroupName;
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (tagGroupName != null) {
                                                                        final ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupsInfo = new ArrayList<MGOnlineContentsListItem.TagGroupInfo>();
                                                                        final Map<String, Object> tagGroupMap = tag.get(tagGroupName);
                                                                        try {
                                                                            // addTagGroups fills tagGroupsInfo from the server
                                                                            // group's map. A JSONException is only logged, and
                                                                            // the group is still added below with the list as
                                                                            // addTagGroups left it.
                                                                            this.contentsManager.addTagGroups(tagGroupMap, tagGroupsInfo);
                                                                        }
                                                                        catch (JSONException e) {
                                                                            Log.e("PUBLIS", "ContentsV2Tool : parseContents() JSONException cid=" + contentId);
                                                                            e.printStackTrace();
                                                                        }
                                                                        tagGroups.add(new MGOnlineContentsListItem.TagGroup(tagType, tagGroupsInfo));
                                                                    }
                                                                    ++tagGroupIndex;
                                                                }
                                                            }
                                                            // sort_code defaults to 0 and is truncated like the
                                                            // other numbers.
                                                            int contentSortCode = 0;
                                                            if (map.get("sort_code") != null) {
                                                                contentSortCode = (int)(double)map.get("sort_code");
                                                            }
                                                            Date contentDeliverDate = null;
                                                            if (map.get("deliver_start_date") != null) {
                                                                String tagDeliverStartDate = (String)map.get("deliver_start_date");
                                                                // A date that dateFormat cannot parse is logged and
                                                                // leaves contentDeliverDate null; the item is still
                                                                // built.
                                                                try {
                                                                    contentDeliverDate = dateFormat.parse(tagDeliverStartDate);
                                                                }
                                                                catch (ParseException e2) {
                                                                    Log.e("PUBLIS", "ContentsV2Tool : parseContents() ParseException cid=" + contentId);
                                                                    e2.printStackTrace();
                                                                }
                                                            }
                                                            // itunes_product_type is copied as a string when
                                                            // present and is null otherwise.
                                                            String itunesProductType = null;
                                                            if (map.get("itunes_product_type") != null) {
                                                                itunesProductType = (String)map.get("itunes_product_type");
                                                            }
                                                            // available defaults to true, unlike the other
                                                            // flags, so an entry that omits it yields true.
                                                            boolean available = true;
                                                            if (map.get("available") != null) {
                                                                available = (boolean)map.get("available");
                                                            }
                                                            boolean lookInside = false;
                                                            // look_inside is read as a number, not a boolean.
                                                            // After truncation only 1 sets it, so 1.0 and 1.7
                                                            // give true while 0 and 2 give false.
                                                            if (map.get("look_inside") != null && (int)(double)map.get("look_inside") == 1) {
                                                                lookInside = true;
                                                            }
                                                            // In this branch the value stays null, because the
                                                            // branch is only entered when sub_contents is
                                                            // absent.
                                                            ArrayList subContents = null;
                                                            if (map.get("sub_contents") != null) {
                                                                subContents = (ArrayList)map.get("sub_contents");
                                                            }
                                                            // The three serial name strings are stored
                                                            // unchanged, with no search-key conversion like the
                                                            // one applied to name2.
                                                            String serialName = null;
                                                            if (map.get("serial_name") != null) {
                                                                serialName = (String)map.get("serial_name");
                                                            }
                                                            String serialNamePronunciation = null;
                                                            if (map.get("serial_name_pronunciation") != null) {
                                                                serialNamePronunciation = (String)map.get("serial_name_pronunciation");
                                                            }
                                                            String serialNameAbbreviation = null;
                                                            if (map.get("serial_name_abbreviation") != null) {
                                                                serialNameAbbreviation = (String)map.get("serial_name_abbreviation");
                                                            }
                                                            // serialVolume uses -1 as the absent value, so a
                                                            // volume of 0 from the server stays distinguishable.
                                                            int serialVolume = -1;
                                                            if (map.get("serial_volume") != null) {
                                                                serialVolume = (int)(double)map.get("serial_volume");
                                                            }
                                                            boolean isEpisode = false;
                                                            if (map.get("is_episode") != null) {
                                                                isEpisode = (boolean)map.get("is_episode");
                                                            }
                                                            boolean medailAvailable = false;
                                                            if (map.get("medal_available") != null) {
                                                                medailAvailable = (boolean)map.get("medal_available");
                                                            }
                                                            // Arguments are positional, so adding a field means
                                                            // matching the constructor order. The same literal
                                                            // nulls sit at the same positions in both branches.
                                                            final MGLightContentsListItem item = new MGLightContentsListItem(contentId, title, title2, authorPairs, kanaPairs, contentSortCode, contentDeliverDate, itunesProductType, coverUrl, coverTimestampMillis, null, price, currency, tagPriceInCoin, tagCoinOfReading, coinForPPV, available, lookInside, format, tagGroups, subContents, serialName, serialNamePronunciation, serialNameAbbreviation, serialVolume, isEpisode, coverBitmapRenderer, databaseManager, readLock, writeLock, version, null, medailAvailable);
                                                            items.add(item);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Fallback branch for entries that have sub_contents or lack
                        // latest_versions. No version lookup is done: the version is fixed at
                        // "1.0.0" and the format code at 1. The remaining validation and defaults
                        // match the versioned branch.
                        version = "1.0.0";
                        format = 1;
                        // From here the required checks run in the same order as above: name,
                        // cover_url, price, currency. The first failure logs and drops the entry.
                        if (map.get("name") == null) {
                            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() title not found cid=" + contentId);
                        }
                        else {
                            title = (String)map.get("name");
                            if (title.length() == 0) {
                                Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() title length is 0 cid=" + contentId);
                            }
                            else {
                                if (map.get("name2") != null) {
                                    // Applies the same toSearchKey conversion to name2 as the
                                    // versioned branch does.
                                    title2 = (String)map.get("name2");
                                    title2 = SearchUtils.toSearchKey(title2);
                                }
                                else {
                                    title2 = null;
                                }
                                // Builds the same parallel author strings, one slash-separated
                                // segment per non-null author. Example: two authors with no names
                                // give "//", and removing the last slash leaves "/", which is
                                // non-empty and so is kept.
                                if (map.get("authors") != null) {
                                    final StringBuffer contentAuthor = new StringBuffer();
                                    final StringBuffer contentAuthorKana = new StringBuffer();
                                    final List<Map<String, String>> authors = (List<Map<String, String>>)map.get("authors");
                                    if (authors == null) {
                                        Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() authors is null cid=" + contentId);
                                        continue;
                                    }
                                    for (final Map<String, String> author : authors) {
                                        if (author == null) {
                                            continue;
                                        }
                                        String name = author.get("name");
                                        if (name == null) {
                                            name = "";
                                        }
                                        contentAuthor.append(name);
                                        contentAuthor.append("/");
                                        String nameKana = author.get("name_kana");
                                        if (nameKana == null) {
                                            nameKana = "";
                                        }
                                        contentAuthorKana.append(StringUtils.normalizeKana(nameKana).toLowerCase());
                                        contentAuthorKana.append("/");
                                    }
                                    if (contentAuthor.length() > 0) {
                                        contentAuthor.deleteCharAt(contentAuthor.length() - 1);
                                        authorPairs = contentAuthor.toString();
                                    }
                                    else {
                                        authorPairs = null;
                                    }
                                    if (contentAuthorKana.length() > 0) {
                                        contentAuthorKana.deleteCharAt(contentAuthorKana.length() - 1);
                                        kanaPairs = contentAuthorKana.toString();
                                    }
                                    else {
                                        kanaPairs = null;
                                    }
                                }
                                else {
                                    authorPairs = null;
                                    kanaPairs = null;
                                }
                                if (map.get("cover_url") == null) {
                                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_cover_url's not found cid=" + contentId);
                                }
                                else {
                                    String coverUrl = (String)map.get("cover_url");
                                    if (coverUrl.length() == 0) {
                                        Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_cover_url's length is 0 cid=" + contentId);
                                    }
                                    else {
                                        // Uses the same defaults as above: cover timestamp 0,
                                        // price truncated to an integer string, and currency 0
                                        // only for "JPY".
                                        long coverTimestampMillis = 0L;
                                        if (map.get("cover_timestamp") != null) {
                                            final String coverTimestamp = (String)map.get("cover_timestamp");
                                            coverTimestampMillis = DateUtils.toTimeMillis(coverTimestamp);
                                        }
                                        String price = null;
                                        if (map.get("price") == null) {
                                            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_price not found cid=" + contentId);
                                        }
                                        else {
                                            price = Integer.toString((int)(double)map.get("price"));
                                            if (map.get("currency") == null) {
                                                Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() currency not found cid=" + contentId);
                                            }
                                            else {
                                                String tagCurrency = (String)map.get("currency");
                                                if (tagCurrency.length() == 0) {
                                                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() currency's length is 0 cid=" + contentId);
                                                }
                                                else {
                                                    final int currency = tagCurrency.equals("JPY") ^ true ? 1 : 0;
                                                    String tagPriceInCoin = null;
                                                    if (map.get("price_in_coin") != null) {
                                                        tagPriceInCoin = Integer.toString((int)(double)map.get("price_in_coin"));
                                                    }
                                                    String tagCoinOfReading = null;
                                                    if (map.get("reward_coin_of_reading") != null) {
                                                        tagCoinOfReading = Integer.toString((int)(double)map.get("reward_coin_of_reading"));
                                                    }
                                                    String coinForPPV = null;
                                                    if (map.get("price_in_coin_for_ppv") != null) {
                                                        coinForPPV = Integer.toString((int)(double)map.get("price_in_coin_for_ppv"));
                                                    }
                                                    // Tag groups again follow the configured order with
                                                    // case-insensitive key matching. A JSONException
                                                    // from addTagGroups still adds the group.
                                                    if (map.get("tags") != null) {
                                                        final Map<String, Map<String, Object>> tag = (Map<String, Map<String, Object>>)map.get("tags");
                                                        final ArrayList<String> tagGroupNames = new ArrayList<String>(tag.keySet());
                                                        final SLIM_CONFIG.TagGroupType[] configuredTagGroups;
                                                        final int tagGroupCount = (configuredTagGroups = SLIM_CONFIG.TAG_GROUPS).length;
                                                        int tagGroupIndex = 0;
                                                        while (true) {
                                                            if (tagGroupIndex >= tagGroupCount) {
                                                                break;
                                                            }
                                                            final SLIM_CONFIG.TagGroupType tagType = configuredTagGroups[tagGroupIndex];
                                                            final String tagName = tagType.getGroupName();
                                                            String tagGroupName = null;
                                                            for (final String serverGroupName : tagGroupNames) {
                                                                if (tagName.equalsIgnoreCase(serverGroupName)) {
                                                                    tagGroupName = serverGroupName;
                                                                    break;
                                                                }
                                                            }
                                                            if (tagGroupName != null) {
                                                                final ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupsInfo = new ArrayList<MGOnlineContentsListItem.TagGroupInfo>();
                                                                final Map<String, Object> tagGroupMap = tag.get(tagGroupName);
                                                                try {
                                                                    this.contentsManager.addTagGroups(tagGroupMap, tagGroupsInfo);
                                                                }
                                                                catch (JSONException e) {
                                                                    Log.e("PUBLIS", "ContentsV2Tool : parseContents() JSONException cid=" + contentId);
                                                                    e.printStackTrace();
                                                                }
                                                                tagGroups.add(new MGOnlineContentsListItem.TagGroup(tagType, tagGroupsInfo));
                                                            }
                                                            ++tagGroupIndex;
                                                        }
                                                    }
                                                    int contentSortCode = 0;
                                                    if (map.get("sort_code") != null) {
                                                        contentSortCode = (int)(double)map.get("sort_code");
                                                    }
                                                    // An unparseable deliver date leaves null without
                                                    // dropping the entry.
                                                    Date contentDeliverDate = null;
                                                    if (map.get("deliver_start_date") != null) {
                                                        String tagDeliverStartDate = (String)map.get("deliver_start_date");
                                                        try {
                                                            contentDeliverDate = dateFormat.parse(tagDeliverStartDate);
                                                        }
                                                        catch (ParseException e2) {
                                                            Log.e("PUBLIS", "ContentsV2Tool : parseContents() ParseException cid=" + contentId);
                                                            e2.printStackTrace();
                                                        }
                                                    }
                                                    String itunesProductType = null;
                                                    if (map.get("itunes_product_type") != null) {
                                                        itunesProductType = (String)map.get("itunes_product_type");
                                                    }
                                                    boolean available = true;
                                                    if (map.get("available") != null) {
                                                        available = (boolean)map.get("available");
                                                    }
                                                    // look_inside again counts only when it truncates to
                                                    // 1.
                                                    boolean lookInside = false;
                                                    if (map.get("look_inside") != null && (int)(double)map.get("look_inside") == 1) {
                                                        lookInside = true;
                                                    }
                                                    // Unlike the versioned branch, sub_contents can be
                                                    // non-null here; it is stored as the raw decoded
                                                    // list without inspection.
                                                    ArrayList subContents = null;
                                                    if (map.get("sub_contents") != null) {
                                                        subContents = (ArrayList)map.get("sub_contents");
                                                    }
                                                    String serialName = null;
                                                    if (map.get("serial_name") != null) {
                                                        serialName = (String)map.get("serial_name");
                                                    }
                                                    String serialNamePronunciation = null;
                                                    if (map.get("serial_name_pronunciation") != null) {
                                                        serialNamePronunciation = (String)map.get("serial_name_pronunciation");
                                                    }
                                                    String serialNameAbbreviation = null;
                                                    if (map.get("serial_name_abbreviation") != null) {
                                                        serialNameAbbreviation = (String)map.get("serial_name_abbreviation");
                                                    }
                                                    // An absent serial volume is -1; is_episode and
                                                    // medal_available default to false.
                                                    int serialVolume = -1;
                                                    if (map.get("serial_volume") != null) {
                                                        serialVolume = (int)(double)map.get("serial_volume");
                                                    }
                                                    boolean isEpisode = false;
                                                    if (map.get("is_episode") != null) {
                                                        isEpisode = (boolean)map.get("is_episode");
                                                    }
                                                    boolean medailAvailable = false;
                                                    if (map.get("medal_available") != null) {
                                                        medailAvailable = (boolean)map.get("medal_available");
                                                    }
                                                    // The same constructor call as the versioned branch,
                                                    // now carrying the fixed version "1.0.0" and format
                                                    // 1.
                                                    final MGLightContentsListItem item = new MGLightContentsListItem(contentId, title, title2, authorPairs, kanaPairs, contentSortCode, contentDeliverDate, itunesProductType, coverUrl, coverTimestampMillis, null, price, currency, tagPriceInCoin, tagCoinOfReading, coinForPPV, available, lookInside, format, tagGroups, subContents, serialName, serialNamePronunciation, serialNameAbbreviation, serialVolume, isEpisode, coverBitmapRenderer, databaseManager, readLock, writeLock, version, null, medailAvailable);
                                                    items.add(item);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Entries without content_id are skipped with a warning rather than an error, as
                // are entries with an empty one.
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() contents id not found");
            }
        }
    }
}
