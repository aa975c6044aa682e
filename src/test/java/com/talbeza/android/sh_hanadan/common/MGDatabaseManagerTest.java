/*
 * Exercises MGDatabaseManager on the Robolectric SQLite database with a ContentsInfo round trip
 * through save, get, loadDownloadedContents and deleteDownloadList. It also covers bookmark page
 * conversion during an upgrade, and the two-table content list, where a write goes to the table
 * not being read and queryCoverValue still finds the row. Cover timestamps are merged with the
 * static CoverUtils cache, and a daily episode setting is parsed from JSON and stored. Each test
 * builds its own manager on the application context, and the cache is cleared around its use
 * because it is static.
 */
package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * MGDatabaseManager (joined from its pieces) stores a downloaded content's record in DOWNLOAD_LIST and reads it
 * back, and the content list database (MGContentListDatabaseManager) stores a store list row that the main
 * manager then reads through queryCoverValue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MGDatabaseManagerTest {

    @Test
    public void storesAndReadsContentRecord() {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        // The three lists (languages, index pages, daily pages) are checked after the read,
        // showing that list columns come back in their order.
        ContentsInfo info = new ContentsInfo("1.0", "C001", "Title", "1.2.0", 3, true,
                new ArrayList<>(Arrays.asList("ja", "en")), true, new ArrayList<>(Arrays.asList(2, 5)), true,
                new ArrayList<>(Arrays.asList(1, 3, 4)), null, 2, 48, 1, "page", ".jpg", ".txt", ".enc", 1,
                600, 800, 1200, 1600, new Date(1700000000000L));
        // The look-inside fields are set after construction, so they test columns the constructor
        // does not fill.
        info.isLookInside = true;
        info.lookInsideStartPage = 0;
        info.lookInsideEndPage = 9;
        db.saveContentsInfo(info);

        ContentsInfo read = db.getContentsInfo("C001");
        assertEquals("1.2.0", read.version);
        assertEquals(48, read.pageCount);
        assertEquals(Arrays.asList("ja", "en"), read.languageList);
        assertEquals(Arrays.asList(2, 5), read.indexPageList);
        assertEquals(Arrays.asList(1, 3, 4), read.dailyPageList);
        assertTrue(read.isLookInside);
        assertEquals(9, read.lookInsideEndPage);
        // An id that was never saved reads back as null rather than an empty record.
        assertNull(db.getContentsInfo("C002"));

        HashMap<String, MGDownloadedContentsListItem> downloaded = new HashMap<>();
        // loadDownloadedContents fills the map by content id and returns how many rows it loaded,
        // here the one saved.
        assertEquals(1, db.loadDownloadedContents(downloaded));
        assertTrue(downloaded.get("C001").isLookInside);

        // After this delete getContentsInfo returns null, so the record is read from the download
        // list.
        db.deleteDownloadList("C001");
        assertNull(db.getContentsInfo("C001"));
    }

    /** An upgrade from a version (14 to 16) whose bookmarks held the viewer's page converts each bookmark from that page. */
    @Test
    public void oldBookmarkIsConvertedFromItsViewerPage() {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        ContentsInfo info = new ContentsInfo("1.0", "C001", "Title", "1.2.0", 3, false, new ArrayList<>(), false,
                new ArrayList<>(), false, new ArrayList<>(), null, 2, 10, 1, "page", ".jpg", ".txt", ".enc", 1,
                600, 800, 1200, 1600, new Date(0));
        // The conversion reads the current content's info through contentsManager, so that info is
        // set before the bookmark is written.
        db.contentsManager = new MGContentsManager(RuntimeEnvironment.getApplication(), "key", null);
        db.contentsManager.setCurrentContentsInfo(info);
        // Paired with releaseDatabase at the end; the writable database is used in between for the
        // save and the conversion.
        db.acquireDatabase();
        db.saveBookMark(db.getWritableDatabase(), new BookMarkListItem("C001", 3, -1, -1, -1, null, 1L, null));
        // 14 is the old version passed in, which makes the conversion treat the stored page as a
        // viewer page.
        db.databaseHelper.convertBookmarkPages(db.getWritableDatabase(), 14, info, "C001");
        ArrayList<BookMarkListItem> read = new ArrayList<>();
        db.loadBookMarks(read, "C001");
        // viewer page 3 of 10, counted from the end, is index 6: the unified page 7
        assertEquals(MGContentsManager.convertPageIndex(6, 10), read.get(0).page);
        db.releaseDatabase();
    }

    @Test
    public void contentListRowIsReadFromReadTargetThenOtherTable() {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        // The content list manager needs a back reference to the main manager, set here by hand.
        MGContentListDatabaseManager list = db.contentListDatabaseManager;
        list.databaseManager = db;
        MGOnlineContentsListItemForDBStore row = new MGOnlineContentsListItemForDBStore();
        row.contentsIdentifier = "C010";
        row.name = "https://assets.example/covers/C010.jpg";
        row.label = "1.0.0";
        // The store runs under the write lock, which is released in finally so a failed store does
        // not leave it held.
        list.lockWrite();
        try {
            // a list update writes the table that is not being read
            assertTrue(list.storeItem(list.getWritableDatabase(), list.getWritableTableName(), row));
        } finally {
            list.unlockWrite();
        }
        // The row is absent from the readable table, so the next line shows that queryCoverValue
        // looks in the other table as well.
        assertFalse(list.containsContent("C010", list.getReadableTableName()));
        assertEquals("https://assets.example/covers/C010.jpg", db.queryCoverValue("C010", "COVER_URL"));
        // Marks C010 purchased; the PURCHASED column then reads "1" through the same lookup.
        assertTrue(list.updateContentList("C010", true, new Date(0), 1, "300", null, null, null, null, false, false));
        assertEquals("1", db.queryCoverValue("C010", "PURCHASED"));
    }

    /** A new cover or custom image 2 timestamp, saved while the cover timestamps are cached, keeps the entry's other two. */
    @Test
    public void coverTimestampSaveKeepsTheOtherCachedTimestamps() {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        // Both custom image timestamps are written to the database before the cache is loaded from
        // it.
        db.saveCustomImageTimestamp("C020", 200L);
        db.saveCustomImage2Timestamp("C020", 300L);
        // Clearing the static cache makes getTimeStamps load from the database, so the C020 entry
        // holds 200 and 300 before the next saves.
        CoverUtils.timeStampsCache = null;
        CoverUtils.getTimeStamps(db);

        // The asserts below expect A to set coverTimestamp to 100 and C to set accessTime to 400,
        // while customImageTimestamp keeps the 200 loaded earlier.
        CoverUtils.saveTimeStampA("C020", 100L, db);
        CoverUtils.saveTimeStampC("C020", 400L, db);
        MGDatabaseManager.TimeStamps cached = CoverUtils.getTimeStamps(db).get("C020");
        // Cleared again so this entry does not carry into other tests through the static cache.
        CoverUtils.timeStampsCache = null;
        assertEquals(100L, cached.coverTimestamp);
        assertEquals(200L, cached.customImageTimestamp);
        assertEquals(400L, cached.accessTime);
    }

    /** A daily episode setting with more than 20 downloadable contents is stored and read back with all of them. */
    @Test
    public void dailySettingKeepsEveryDownloadableContent() {
        StringBuilder json = new StringBuilder("{\"work_id_token\":\"W001\",\"current_downloadable_contents\":[");
        // Writes 21 entries, one more than 20: C1 to C21 with serial volumes 1 to 21, all for
        // W001.
        for (int volume = 1; volume <= 21; volume++) {
            json.append(volume > 1 ? "," : "").append("{\"work_id_token\":\"W001\",\"serial_volume\":").append(volume)
                    .append(",\"content_id_token\":\"C").append(volume).append("\",\"individual_sequential_delivery_id\":\"D1\"}");
        }
        ArrayList<DailyEpisodeSettingInfo> settings = new ArrayList<>();
        // One setting is expected for the single work W001, read at index 0.
        new DailyEpisodeConnectTools().parseEpisodeSettings(json.append("]}").toString().getBytes(), settings);
        DailyEpisodeSettingInfo setting = settings.get(0);

        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        // Only the current downloadable episodes are checked on the way back; the other fields are
        // passed on as parsed.
        db.insertDailyEpisodeSetting(setting.workIdToken, setting.startDate, setting.startEpisode, setting.deliveryState,
                setting.currentDownloadableEpisode);
        ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> episodes = new ArrayList<>();
        // Reads the stored episodes back into the list; all 21 return, with C1 first.
        db.parseCurrentDownloadableEpisodes(episodes);
        assertEquals(21, episodes.size());
        assertEquals("C1", episodes.get(0).contentId);
    }
}
