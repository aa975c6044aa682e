/*
 * Walks a list of serial maps already decoded from JSON. For each serial that has every required
 * field, it builds a SerialsGetItemInfo holding the series id, the titles and the latest content
 * item. parseSerialGetItemInfo checks the serial-level keys in a fixed order, then hands the
 * latest_content and first_content maps to parseContentsListItem. That method validates the
 * content keys, joins the author names, collects the tag groups listed in SLIM_CONFIG.TAG_GROUPS
 * and builds the item with the shared CoverRenderer, the database manager and MGContentsManager's
 * global locks. A serial that fails any check is logged and skipped, and the remaining serials are
 * still processed.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_hanadan.util.CoverRenderer;
import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

// Converts serial responses into MGOnlineContentsListItem
public class SerialsConnectTools {

    /**
     * Called during parsing to turn each matched tag group node into TagGroupInfo entries.
     */
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGDatabaseManager databaseManager;
    /**
     * Created once in the constructor from the context, file, task and database managers, then
     * passed into every item this class builds.
     */
    public final CoverRenderer coverRenderer;

    public final Gson gson = new Gson();
    /**
     * Gson type for a String-to-Object map. Under that type Gson reads JSON numbers as Double,
     * which matches the (Double) casts used when parsing.
     */
    public final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    public SerialsConnectTools(Context context, MGPurchaseContentsManager purchaseContentsManager,
                        MGDatabaseManager databaseManager, MGFileManager fileManager, MGTaskManager taskManager) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.coverRenderer = new CoverRenderer(context, fileManager, taskManager, databaseManager);
    }

    /**
     * Result for one serial. contentId is read from latestContent in the constructor, so a null
     * latestContent throws there.
     */
    static public class SerialsGetItemInfo {
        public final MGOnlineContentsListItem latestContent;
        public final String contentId;
        public final String seriesTitle;
        public final String seriesTitleAbbr;
        public final int seriesId;

        public SerialsGetItemInfo(int seriesId, String seriesTitle, String seriesTitleAbbr, String seriesTitlePronunciation, MGOnlineContentsListItem latestContent, MGOnlineContentsListItem firstContent) {
            this.seriesId = seriesId;
            this.seriesTitle = seriesTitle;
            this.contentId = latestContent.contentsId;
            latestContent.getCoverUrl();
            latestContent.getSortSubtitle();
            this.seriesTitleAbbr = seriesTitleAbbr;
            latestContent.getSortKey();
            latestContent.getLeadingTitle();
            this.latestContent = latestContent;
        }
    }

    /**
     * Returns null when node is null, when content_id or cover_url is missing or empty, when
     * authors is present but null, or when any author entry is null. The other optional fields
     * fall back to 0 or null. The series names passed in are written into the item, so every
     * content of a serial carries that serial's titles.
     */
    public final MGOnlineContentsListItem parseContentsListItem(Map<String, Object> node, SimpleDateFormat formatter, String seriesName, String seriesNameAbbr, String seriesNameReading) {
        String contentsId = null;
        int volume = 0;
        String author = null;
        String authorKana = null;
        String smallCoverFileName = null;
        long coverTimestamp = 0;
        int createTime = 0;
        ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<>();

        if (node == null) {
            Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseContentsListItem()" + " node is null");
            return null;
        }

        // Required: content_id
        if (node.containsKey("content_id")) {
            contentsId = (String) node.get("content_id");
            if (contentsId.length() == 0) {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseContentsListItem()" + " contents id lenght is 0");
                return null;
            }
        } else {
            Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseContentsListItem()" + " content_id not found");
            return null;
        }

        // Optional: serial_volume
        if (node.containsKey("serial_volume")) {
            // JSON numbers arrive as Double; intValue drops any fraction, so 3.0 becomes volume 3.
            volume = ((Double) node.get("serial_volume")).intValue();
        }
        // Optional: authors
        if (node.containsKey("authors")) {
            StringBuffer authorsNameBuffer = new StringBuffer();
            StringBuffer authorsNameKanaBuffer = new StringBuffer();

            // 著者名, 著者名（かな）はList形式のため繋げる
            List<Map> authors = (List<Map>) node.get("authors");
            if (authors == null) {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseContentsListItem()" + " authors is null");
                return null;
            }
            // Each author adds its name and then a slash, and a missing name adds only the slash.
            // For two authors A and B the buffer becomes A/B/, and a first author with no name
            // gives /B/.
            for (Map author_node : authors) {
                if (author_node == null) {
                    return null;
                }

                // Optional: authors.name
                authorsNameBuffer.append(author_node.containsKey("name") ? (String) author_node.get("name") : "");
                authorsNameBuffer.append("/");
                // Optional: authors.name_kana
                authorsNameKanaBuffer.append(SearchUtils.toSearchKey(author_node.containsKey("name_kana") ? (String) author_node.get("name_kana") : ""));
                authorsNameKanaBuffer.append("/");
            }

            // Removes the trailing slash, so A/B/ becomes A/B. With an empty authors list nothing
            // is appended, and author and authorKana stay null.
            if (authorsNameBuffer.length() > 0) {
                author = authorsNameBuffer.deleteCharAt(authorsNameBuffer.length() - 1).toString();
            }
            if (authorsNameKanaBuffer.length() > 0) {
                authorKana = authorsNameKanaBuffer.deleteCharAt(authorsNameKanaBuffer.length() - 1).toString();
            }
        }
        // Required: cover_url
        if (node.containsKey("cover_url")) {
            smallCoverFileName = (String) node.get("cover_url");
            if (smallCoverFileName.length() == 0) {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseContentsListItem()" + " coverFileName lenght is 0");
                return null;
            }
        } else {
            Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseContentsListItem()" + " cover_url not found");
            return null;
        }
        // Optional: cover_timestamp
        if (node.containsKey("cover_timestamp")) {
            // Parsed by DateUtils.parseTimestamp; when the key is absent the timestamp stays 0.
            coverTimestamp = DateUtils.parseTimestamp((String) node.get("cover_timestamp"));
        }
        // Optional: tags.tag_group_name, tags.tag_taggroup_info_list
        if (node.containsKey("tags")) {
            Map tagsNode = (Map) node.get("tags");
            // Copies the tag keys once so that each configured group can scan them; when node has
            // no tags key, tag handling is skipped entirely.
            ArrayList<String> keyList = new ArrayList<>(tagsNode.keySet());
            // Loops over SLIM_CONFIG.TAG_GROUPS rather than over the JSON keys. The resulting
            // tagGroups therefore follow the configured order, and any group in the JSON that is
            // not listed there is ignored.
            for (SLIM_CONFIG.TagGroupType type : SLIM_CONFIG.TAG_GROUPS) {
                String key = null;
                String tagGroupName = type.toString();
                for (String currentKey : keyList) {
                    // Compares the constant name with no regard to case, so a key
                    // search_list_items matches SEARCH_LIST_ITEMS, and the first matching key
                    // wins.
                    if (tagGroupName.equalsIgnoreCase(currentKey)) {
                        key = currentKey;
                        break;
                    }
                }
                if (key != null) {
                    ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupInfos = new ArrayList<>();
                    Map tagsGroupInfoNode = (Map) tagsNode.get(key);
                    // On JSONException the error is logged, and the group is still added with
                    // whatever tagGroupInfos holds at that point.
                    try {
                        purchaseContentsManager.addTagGroups(tagsGroupInfoNode, tagGroupInfos);
                    } catch (JSONException e) {
                        Log.e("PUBLIS", "SerialsConnectTools" + "::" + "parseContentsListItem()" + " JSONException");
                        e.printStackTrace();
                    }
                    tagGroups.add(new MGOnlineContentsListItem.TagGroup(type, tagGroupInfos));
                }
            }
        }
        // Optional: sort_code
        if (node.containsKey("sort_code")) {
            // sort_code loses any fraction and is passed as the item's createTime; without it
            // createTime stays 0.
            createTime = ((Double) node.get("sort_code")).intValue();
        }
        // Optional: deliver_start_date
        Date createTimeDate = null;
        // A date that fails to parse prints its stack trace and leaves createTimeDate null; the
        // item is still built.
        if (node.containsKey("deliver_start_date")) {
            try {
                createTimeDate = formatter.parse((String) node.get("deliver_start_date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // seriesName and seriesNameReading appear twice in the argument list, the second time
        // followed by the abbreviation and the volume. Every item built here shares
        // MGContentsManager's global read and write locks.
        return new MGOnlineContentsListItem(contentsId, seriesName, seriesNameReading, smallCoverFileName, coverTimestamp, null,
                null, null, null, 0, null, null, null,
                null, author, authorKana, null, null, createTime, createTimeDate,
                null, null, null, tagGroups, false, false, null,
                false, 0, 0,
                coverRenderer, databaseManager, null, null, false,
                false, null, null, seriesName, seriesNameReading, seriesNameAbbr,
                volume, false, null, false, MGContentsManager.globalReadLock, MGContentsManager.globalWriteLock);
    }

    /**
     * Appends to the caller's list without clearing it, and serials keep their input order. The
     * checks run id, name, name_abbreviation, name_pronunciation, latest_content and then
     * first_content, so when an earlier check fails, neither content map is parsed.
     */
    public final void parseSerialGetItemInfo(List<Object> serialList, SimpleDateFormat formatter, ArrayList<SerialsGetItemInfo> serialsGetItemInfoList) {
        for (Object serialNode : serialList) {
            String serialName = null;
            String serialNameAbbr = null;
            String serialNameReading = null;
            int seriesId = 0;
            MGOnlineContentsListItem latestContents = null;
            MGOnlineContentsListItem firstContents = null;

            // Required: id
            Map serialMap = (Map) serialNode;
            if (serialMap.containsKey("id")) {
                // The id arrives as a Double and loses any fraction, so 42.0 becomes series id 42.
                seriesId = ((Double) serialMap.get("id")).intValue();
            } else {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " id not found");
                continue;
            }

            // Required: name
            if (serialMap.containsKey("name")) {
                serialName = (String) serialMap.get("name");
                if (serialName.length() == 0) {
                    Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " serialName length is 0");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " name not found");
                continue;
            }

            // Required: name_abbreviation
            if (serialMap.containsKey("name_abbreviation")) {
                serialNameAbbr = (String) serialMap.get("name_abbreviation");
                if (serialNameAbbr.length() == 0) {
                    Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " serialNameAbbreviation length is 0");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " name_abbreviation not found");
                continue;
            }

            // Required: name_pronunciation
            if (serialMap.containsKey("name_pronunciation")) {
                serialNameReading = (String) serialMap.get("name_pronunciation");
                if (serialNameReading.length() == 0) {
                    Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " serialNamePronunciation length is 0");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " name_pronunciation not found");
                continue;
            }

            // Required: latest_content
            if (serialMap.containsKey("latest_content")) {
                // Passes the serial's validated names into the item, so the latest content carries
                // the serial's name, abbreviation and reading.
                latestContents = parseContentsListItem((Map) serialMap.get("latest_content"), formatter, serialName, serialNameAbbr, serialNameReading);
                if (latestContents == null) {
                    Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " fail to parse latest_content");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " latest_content not found");
                continue;
            }

            // Required: first_content
            if (serialMap.containsKey("first_content")) {
                // first_content must also parse, or the whole serial is skipped even when its
                // latest_content was valid.
                firstContents = parseContentsListItem((Map) serialMap.get("first_content"), formatter, serialName, serialNameAbbr, serialNameReading);
                if (firstContents == null) {
                    Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " fail to parse first_content");
                    continue;
                }
            } else {
                Log.w("PUBLIS", "SerialsConnectTools" + "::" + "parseSerialGetItemInfo()" + " first_content not found");
                continue;
            }
            // Reached only when all six checks pass, so every entry added has non-empty names and
            // both contents parsed.
            serialsGetItemInfoList.add(new SerialsGetItemInfo(seriesId, serialName, serialNameAbbr, serialNameReading, latestContents, firstContents));
        }
    }
}
