/*
 * Converts bookshelf sync data to and from JSON. BookShelfJsonData holds a timestamp, a sync
 * interval and a list of BookshelfInfo. toJson flattens it into nested maps and lets Gson write
 * them, while parseShelfJson reads Gson's generic map back into the same types. Both directions
 * put a MAIN shelf at index 0 of the shelf list. Ids are upper-cased on write and lower-cased on
 * read, and dates go through the shared UTC format from DateUtils.
 */
package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import android.util.Log;

import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfConfig;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookShelfJsonTools {

    /**
     * Gson type for a String-keyed map of arbitrary values, used both for writing and reading;
     * with it Gson reads JSON numbers as Double, which is why the parser casts numeric fields to
     * Double.
     */
    public static final Type mapType = new TypeToken<Map<String, Object>>(){}.getType();

    public static class BookShelfJsonData {
        /**
         * One shelf as sent or received; changed decides whether toJson writes the shelf's details
         * or only its id, and contents is held behind a read-only view.
         */
        public static class BookshelfInfo {
            public enum ShelfType {
                MAIN,
                MY,
            }
            public final Boolean changed;
            public final String  id;
            public final String  name;
            public final String  description;
            public final ShelfType type;
            public final Bookshelf.SortType sortMode;
            public final List<String>contents;

            public BookshelfInfo(Boolean changed, String id, String name, String description, ShelfType type, Bookshelf.SortType sortMode, List<String> contents) {
                this.changed = changed;
                this.id = id;
                this.name = name;
                this.description = description;
                this.type = type;
                this.sortMode = sortMode;
                this.contents = Collections.unmodifiableList(contents);
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof BookshelfInfo)) {
                    return false;
                }
                BookshelfInfo info = (BookshelfInfo)o;
                // A MAIN shelf matches any other MAIN shelf whatever their id, name and
                // description, while any other pair must agree on all three, so those must be
                // non-null for MY shelves; type and sort mode must match in every case. Example:
                // two MAIN shelves with ids "a" and "b" and the same sort mode and contents are
                // equal.
                if (!((type == ShelfType.MAIN && info.type == ShelfType.MAIN) || (id.equals(info.id) && name.equals(info.name) && description.equals(info.description))) ||
                        type != info.type ||
                        sortMode != info.sortMode) {
                    return false;
                }
                // Contents are compared element by element in order, so the same ids in a
                // different order make the shelves unequal.
                int contentsSize = contents.size();
                if (contentsSize != info.contents.size()) {
                    return false;
                }
                for (int i = 0; i < contentsSize; i++) {
                    if (!contents.get(i).equals(info.contents.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }

        public final Date timestamp;
        public final int syncInterval;
        public final List<BookshelfInfo> shelves;

        public BookShelfJsonData(Date timestamp, int syncInterval, List<BookshelfInfo> shelves) {
            this.timestamp = timestamp;
            this.syncInterval = syncInterval;
            // Shelves are exposed through a read-only view, so callers cannot add or remove
            // entries through this object.
            this.shelves = Collections.unmodifiableList(shelves);
        }

        /** timestampがこの値の場合、JSONには空文字が書き出される */
        public static final Date emptyDate = new Date(0);
    }

    public static String toJson(BookShelfJsonData data) throws IOException {
        SimpleDateFormat sdf = DateUtils.UTC_FORMAT;
        Map<String, Object> shelfinfoMap = new HashMap<String, Object>();

        //ここに同期情報が作成された日付を記載します
        Date timestamp = data.timestamp;
        // The comparison is by reference, so only the emptyDate instance itself becomes an empty
        // string; a separately created Date(0) is formatted as a normal date.
        shelfinfoMap.put("timestamp", (timestamp != BookShelfJsonData.emptyDate) ? sdf.format(timestamp) : "");

        //ここに同期間隔を記載します。
        shelfinfoMap.put("sync_interval", data.syncInterval);

        //本棚のリスト
        List<Map<String, Object>> shelves = new ArrayList<Map<String, Object>>();
        shelfinfoMap.put("shelves", shelves);
        List<BookShelfJsonData.BookshelfInfo> bookshelves = data.shelves;
        for (int index = 0; index < bookshelves.size(); index++) {
            Map<String, Object> shelf = new HashMap<String, Object>();
            BookShelfJsonData.BookshelfInfo bookshelf = bookshelves.get(index);
            // MAIN shelves are always written with the fixed constant id rather than their own,
            // and every id is upper-cased; parseShelfJson lower-cases on read, so "ab-12" goes out
            // as "AB-12" and comes back as "ab-12".
            shelf.put("id", (bookshelf.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN ? "00000000-0000-0000-0000-000000000000" : bookshelf.id).toUpperCase());
            // changed is a Boolean that is unboxed here, so it must not be null; it is sent as 1
            // or 0.
            shelf.put("changed", bookshelf.changed ? 1 : 0);
            if (bookshelf.changed) {
                if (bookshelf.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                    // A MAIN shelf always sends a blank name and description, whatever it holds.
                    shelf.put("name", "");
                    shelf.put("description", "");
                } else {
                    shelf.put("name", bookshelf.name);
                    shelf.put("description", bookshelf.description);
                }
                String type = null;
                switch (bookshelf.type) {
                    case MAIN:
                        type = "main_shelf";
                        break;
                    case MY:
                        type = "my_shelf";
                        break;
                    default:
                        throw new IllegalStateException("can not found ShelfType type=" + bookshelf.type);
                }
                shelf.put("type", type);
                shelf.put("contents", bookshelf.contents);
                String order = null;
                // PURCHASED_DATE maps to recent_buy, SERIES to series, and every other sort type
                // to recent_read; on read, recent_read falls back to ShelfConfig.sortType rather
                // than to a fixed type.
                switch (bookshelf.sortMode) {
                    case PURCHASED_DATE:
                        order = "recent_buy";
                        break;
                    case SERIES:
                        order = "series";
                        break;
                    default:
                        order = "recent_read";
                        break;
                }
                shelf.put("sort_mode", order);
            } else {
                // An unchanged shelf carries only its id and the changed flag; every other field
                // is set to null.
                shelf.put("name", null);
                shelf.put("description", null);
                shelf.put("type", null);
                shelf.put("contents", null);
                shelf.put("sort_mode", null);
            }
            // Inserting at 0 keeps the MAIN shelf first; with more than one MAIN shelf, the last
            // one seen ends up first.
            if (bookshelf.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                //本棚のリストの先頭にメイン本棚が来るようにしておく
                shelves.add(0, shelf);
            } else {
                shelves.add(shelf);
            }
        }
        Gson gson = new Gson();
        return gson.toJson(shelfinfoMap, mapType);
    }

    /**
     * 本棚同期のJSONをパースする。
     * @param data　JSONを保持したバイト配列
     */
    @SuppressWarnings("unchecked")
    public static BookShelfJsonData parseShelfJson(byte[] data, List<String> downshelfContentsIds, BookshelfDB bookshelfDB) throws ParseException, IOException {
        // バイト配列をMapに変換する
        BookShelfJsonData parseData;
        // A null byte array is logged and gives null instead of an exception.
        if (data == null) {
            Log.w("PUBLIS", "BookShelfJsonTools:parseShelfJson() data == null");
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        // InputStreamReader decodes the bytes with the platform default charset.
        InputStreamReader reader = new InputStreamReader(bais);
        Gson gson = new Gson();
        Map<String, Object> map = gson.fromJson(reader, mapType);

        SimpleDateFormat sdf = DateUtils.UTC_FORMAT;
        // An empty or malformed timestamp throws ParseException to the caller.
        Date timestamp = sdf.parse((String)map.get("timestamp"));
        // Gson delivers the number as a Double; intValue truncates it, so 3600.0 becomes 3600.
        int syncInterval = ((Double)map.get("sync_interval")).intValue();

        //全本棚のリストを作成
        List<BookShelfJsonData.BookshelfInfo> shelves = new ArrayList<BookShelfJsonData.BookshelfInfo>();
        ArrayList<Map<String, Object>> jsonList = (ArrayList<Map<String, Object>>)map.get("shelves");
        // Without a shelves key the result has an empty shelf list.
        if (jsonList == null) {
            parseData = new BookShelfJsonData(timestamp, syncInterval, shelves);
        } else {
            for (int i = 0; i < jsonList.size(); i++) {
                Map<String, Object> shelfData = jsonList.get(i);
                // id, sort_mode and type are dereferenced below, so each shelf must carry them.
                String id = ((String)shelfData.get("id")).toLowerCase();
                String name = (String)shelfData.get("name");
                String description = (String)shelfData.get("description");
                String type = (String)shelfData.get("type");
                String order = (String)shelfData.get("sort_mode");
                // Starts from the configured default, so any sort_mode other than recent_buy or
                // series, including recent_read, ends up as ShelfConfig.sortType.
                Bookshelf.SortType sortType = ShelfConfig.sortType;
                if (order.equals("recent_buy")) {
                    sortType = Bookshelf.SortType.PURCHASED_DATE;
                } else if (order.equals("series")) {
                    sortType = Bookshelf.SortType.SERIES;
                }
                BookShelfJsonData.BookshelfInfo.ShelfType shelfType = BookShelfJsonData.BookshelfInfo.ShelfType.MAIN;
                // Only the exact string main_shelf gives MAIN; any other type value is taken as
                // MY.
                if (!type.equals("main_shelf")) {
                    shelfType = BookShelfJsonData.BookshelfInfo.ShelfType.MY;
                }
                ArrayList<?> contentsList = (ArrayList<?>)shelfData.get("contents");
                List<String> contents = new ArrayList<String>();
                // A missing contents list yields an empty one; each element is cast to String.
                if (contentsList != null) {
                    for (int j = 0; j < contentsList.size(); j++) {
                        contents.add((String)contentsList.get(j));
                    }
                }
                // Every parsed shelf is marked unchanged; name and description keep whatever the
                // JSON held, which may be null.
                BookShelfJsonData.BookshelfInfo bookshelfInfo = new BookShelfJsonData.BookshelfInfo(false, id, name, description, shelfType, sortType, contents);

                //メイン本棚のインデックスは常に0とする
                if (shelfType == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                    // This matches the ordering in toJson, so a round trip keeps the MAIN shelf
                    // first.
                    shelves.add(0, bookshelfInfo);
                } else {
                    shelves.add(bookshelfInfo);
                }
            }
            parseData = new BookShelfJsonData(timestamp, syncInterval, shelves);
        }

        return parseData;
    }
}
