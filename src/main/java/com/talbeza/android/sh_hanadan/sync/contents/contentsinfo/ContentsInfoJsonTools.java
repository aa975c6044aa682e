/*
 * Converts reading-progress and bookmark sync data to and from JSON. ContentsInfoJsonData holds a
 * timestamp and a list of ContentsInfo, each with a position, date, format, finished flag and
 * bookmarks. toJson builds nested maps keyed by content id and has Gson write them.
 * parseContentsInfo reads a stream into Gson's generic map and passes the contents map to
 * fillContentsInfoList, which calls fillBookmarkList for each entry. Format types travel as
 * lower-case names, and dates use the shared UTC format from DateUtils.
 */
package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentsInfoJsonTools {
    static public class ContentsInfoJsonData {
        static public class ContentsInfo {
            static public enum FormatType {
                NOVEL,
                MAGAZINE,
                EPUB,
                XMDF,
                PDF,
                UNKOWN;

                /**
                 * Matches case-insensitively against the lower-case names from toString, so "EPUB"
                 * and "epub" both give EPUB; any other string gives UNKOWN, and str must not be
                 * null.
                 */
                static public FormatType fromString(String str) {
                    if (str.equalsIgnoreCase(NOVEL.toString())) {
                        return NOVEL;
                    }
                    if (str.equalsIgnoreCase(MAGAZINE.toString())) {
                        return MAGAZINE;
                    }
                    if (str.equalsIgnoreCase(EPUB.toString())) {
                        return EPUB;
                    }
                    if (str.equalsIgnoreCase(XMDF.toString())) {
                        return XMDF;
                    }
                    if (str.equalsIgnoreCase(PDF.toString())) {
                        return PDF;
                    }
                    return UNKOWN;
                }

                /**
                 * These lower-case names are what toJson writes as the type field, e.g. "xmdf".
                 */
                @Override
                public String toString() {
                    // 小文字で返す
                    return super.toString().toLowerCase();
                }
            };

            /**
             * One bookmark; fillBookmarkList builds it only when position, label and date are
             * present, while name may be null.
             */
            static public class BookmarkInfo {
                public final String position;
                public final String label;
                public final Date date;
                public final String name;

                public BookmarkInfo(String position, String label, Date date, String name) {
                    this.position = position;
                    this.label = label;
                    this.date = date;
                    this.name = name;
                }

            }

            public final String contentsId;
            /**
             * Selects between a full entry and a bare changed flag in toJson; entries built by the
             * parser are always false.
             */
            public final boolean changed;
            public final String position;
            public final Date date;
            public final FormatType formatType;
            public final boolean finished;
            public final int bookmarkSuffixMax;
            public final List<BookmarkInfo> bookmarks;

            public ContentsInfo(String contentsId,
                                boolean changed,
                                String position,
                                Date date,
                                FormatType formatType,
                                boolean finished,
                                int bookmarkSuffixMax,
                                List<BookmarkInfo> bookmarks) {
                this.contentsId = contentsId;
                this.changed = changed;
                this.position = position;
                this.date = date;
                this.formatType = formatType;
                this.finished = finished;
                this.bookmarkSuffixMax = bookmarkSuffixMax;
                this.bookmarks = Collections.unmodifiableList(bookmarks);
            }
        }

        /**
         * toJson compares against this exact instance by reference and writes an empty timestamp
         * only for it.
         */
        public static final Date emptyDate = new Date(0);
        public final Date timestamp;
        public final List<ContentsInfo> contents;

        public ContentsInfoJsonData(Date timestamp, List<ContentsInfo> contents) {
            this.timestamp = timestamp;
            this.contents = Collections.unmodifiableList(contents);
        }

    }

    public static final Type mapType = new TypeToken<Map<String, Object>>(){}.getType();

    // jsonからのデータをリスト形式に変換
    public static void fillContentsInfoList(List<ContentsInfoJsonData.ContentsInfo> contentsList, Map<String, Object> contents) throws ParseException{
        SimpleDateFormat sdf = DateUtils.UTC_FORMAT;
        // Each key of the contents map is taken as a content id, and each value as that content's
        // field map.
        for (String contentId : contents.keySet()) {
            try {
                // A ClassCastException in an entry skips just that entry after logging, but a
                // ParseException from a date ends the whole loop and reaches the caller.
                Map<String, Object> data = (Map<String, Object>) contents.get(contentId);
                Date date = sdf.parse((String)data.get("date"));
                String position = (String)data.get("position");
                // Any non-zero finished number counts as true, so 2.0 and 1.0 both mean finished.
                boolean finished = (((Double)data.get("finished")).intValue() == 0) ? false : true;
                ContentsInfoJsonData.ContentsInfo.FormatType formatType = ContentsInfoJsonData.ContentsInfo.FormatType.fromString((String)data.get("type"));
                // Entries of unknown type are dropped, but only after their date has parsed, so a
                // bad date still throws first.
                if (formatType == ContentsInfoJsonData.ContentsInfo.FormatType.UNKOWN) {
                    continue;
                }

                List<Map<String, Object>> bookmarksMapList = (List<Map<String, Object>>)data.get("bookmarks");
                List<ContentsInfoJsonData.ContentsInfo.BookmarkInfo> bookmarkInfoList = new ArrayList<ContentsInfoJsonData.ContentsInfo.BookmarkInfo>();
                fillBookmarkList(bookmarkInfoList, bookmarksMapList);

                // Gson gives numbers as Double, and intValue truncates any fraction.
                int bookmarkSuffixMax = ((Double)data.get("bookmark_suffix_max")).intValue();

                ContentsInfoJsonData.ContentsInfo curInfo = new ContentsInfoJsonData. ContentsInfo(contentId,
                        false,
                        position,
                        date,
                        formatType,
                        finished,
                        bookmarkSuffixMax,
                        bookmarkInfoList);
                contentsList.add(curInfo);
            } catch (ClassCastException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentsInfoJsonTools:convertMapToContentsInfoList fail to cast class.");
            }
        }
    }

    public static void fillBookmarkList(List<ContentsInfoJsonData.ContentsInfo.BookmarkInfo> bookmarksList, List<Map<String, Object>> bookmarkMapList) throws ParseException{
        SimpleDateFormat sdf = DateUtils.UTC_FORMAT;
        // bookmarkMapList is iterated directly, so it must not be null.
        for (Map<String, Object> data : bookmarkMapList) {
            String label = (String)data.get("label");
            String position = (String)data.get("position");
            String name = (String)data.get("name");
            String parseDate = (String)data.get("date");
            // Bookmarks missing label, position or date are skipped silently; a present but
            // malformed date throws ParseException.
            if (label != null && position != null && parseDate != null) {
                Date date = sdf.parse(parseDate);
                ContentsInfoJsonData.ContentsInfo.BookmarkInfo curBookmarkInfo = new ContentsInfoJsonData.ContentsInfo.BookmarkInfo(position, label, date, name);
                bookmarksList.add(curBookmarkInfo);
            }
        }
    }

    public static String toJson(ContentsInfoJsonData contentInfoJsonData) {
        SimpleDateFormat sdf = DateUtils.UTC_FORMAT;
        Map<String, Object> contentsInfoMap = new HashMap<String, Object>();
        Date timestamp = contentInfoJsonData.timestamp;
        // Only the emptyDate instance itself is written as an empty string, since the check is by
        // reference.
        contentsInfoMap.put("timestamp", (timestamp != ContentsInfoJsonData.emptyDate) ? sdf.format(timestamp) : "");

        Map<String, Object> contentsMap = new HashMap<String, Object>();
        for (ContentsInfoJsonData.ContentsInfo info : contentInfoJsonData.contents) {
            Map<String, Object> contentMap = new HashMap<String, Object>();
            // Unchanged entries go out as just {"changed": 0} under their id; only changed ones
            // carry the full field set.
            contentMap.put("changed", info.changed ? 1 : 0);
            if (!info.changed) {
                contentsMap.put(info.contentsId, contentMap);
                continue;
            }
            // A changed entry must have a non-null date, because it is formatted here.
            contentMap.put("date", sdf.format(info.date));
            contentMap.put("position", info.position);
            // Writes the lower-case name, e.g. "pdf", which fromString reads back.
            contentMap.put("type", info.formatType.toString());
            contentMap.put("finished", info.finished ? 1 : 0);
            contentMap.put("bookmark_suffix_max", info.bookmarkSuffixMax);
            List<Map<String, String>> bookmarks = new ArrayList<Map<String, String>>();
            SimpleDateFormat infoSdf = DateUtils.UTC_FORMAT;
            for (ContentsInfoJsonData.ContentsInfo.BookmarkInfo bookmarkInfo : info.bookmarks) {
                Map<String, String> bookmark = new HashMap<String, String>();
                bookmark.put("position", bookmarkInfo.position);
                bookmark.put("label", bookmarkInfo.label);
                bookmark.put("date", infoSdf.format(bookmarkInfo.date));
                bookmark.put("name", bookmarkInfo.name);

                bookmarks.add(bookmark);
            }
            contentMap.put("bookmarks", bookmarks);
            // The map is keyed by contentsId, so a later entry with the same id replaces an
            // earlier one.
            contentsMap.put(info.contentsId, contentMap);
        }
        contentsInfoMap.put("contents", contentsMap);
        Gson gson = new Gson();
        return gson.toJson(contentsInfoMap, mapType);
    }

    /**
     * Returns null on malformed JSON, a Gson I/O failure or an unparseable date; other runtime
     * errors, such as a failed cast of the top-level fields, are not caught here.
     */
    public static ContentsInfoJsonData parseContentsInfo(InputStream is){
        Map<String, Object> dataMap;
        try {
            SimpleDateFormat sdf = DateUtils.UTC_FORMAT;
            Reader reader = new InputStreamReader(is);
            Gson gson = new Gson();
            dataMap = gson.fromJson(reader, mapType);
            // timestamp must be a non-empty string in the UTC format; an empty one throws
            // ParseException, so this method returns null.
            Date timestamp = sdf.parse((String)dataMap.get("timestamp"));
            Map<String, Object> contents = (Map)dataMap.get("contents");
            List<ContentsInfoJsonData.ContentsInfo> contentsList = new ArrayList<ContentsInfoJsonData.ContentsInfo>();
            // The contents map is required; each entry becomes one ContentsInfo unless
            // fillContentsInfoList skips it.
            fillContentsInfoList(contentsList, contents);
            return new ContentsInfoJsonData(timestamp, contentsList);
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "JsonSyntaxException in parseContentsInfo");
            e.printStackTrace();
        } catch (JsonIOException e) {
            Log.e("PUBLIS", "JsonIOException in parseContentsInfo");
            e.printStackTrace();
        } catch(ParseException e) {
            Log.e("PUBLIS", "ParseException in parseContentsInfo");
            e.printStackTrace();
        }
        return null;
    }
}
