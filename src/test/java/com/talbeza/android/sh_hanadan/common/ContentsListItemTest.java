/*
 * Follows one V1 store-list entry through the code. ContentsV1Tool.parseContents turns the ENTRY
 * JSON into an MGOnlineContentsListItem. addV1Contents reads the same entry from a file into the
 * static MGContentsManager.itemCache and the content-list database, and loadContentsList reads the
 * row back. Other tests check that a cancel callback returning true yields RESULT_CANCEL, and that
 * PURCHASED_AND_DOWNLOADED status gates opening. They also check that isDownloadMissing follows
 * the supplied checker and that MGLightContentsListItem survives an object-stream round trip.
 * Every tool and load call shares the read and write halves of one ReentrantReadWriteLock.
 */
package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The store list: a V1 list entry parsed by ContentsV1Tool becomes a MGOnlineContentsListItem and a
 * database row, the row read back from the content list database gives the same item, the item's
 * status drives what it can do, and the light item survives the screen cache stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentsListItemTest {

    /**
     * The asserts tie these fields to getters: price 480 gives getSubCode "480" and price_in_coin
     * 48 gives getNumberThreadSafe "48". parent_id gives getParentIdSafe, serial_name gives
     * getThumbnailKey, and serial_volume 3 gives limitsForSecondaryItems.
     */
    static final String ENTRY = "[{\"content_id\":\"C100\",\"latest_versions\":{\"jpg\":120},\"name\":\"Volume 1\","
            + "\"cover_url\":\"https://assets.example/covers/C100.jpg\",\"price\":480,\"currency\":\"JPY\","
            + "\"price_in_coin\":48,\"android_product_id\":\"p.c100\",\"parent_id\":\"S100\","
            + "\"serial_name\":\"Series\",\"serial_volume\":3,\"look_inside\":1}]";

    /**
     * JUnit 4 creates a new instance for each test method, so each test has its own lock.
     */
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Parses ENTRY without a contents manager. Gson reads the array as generic objects, mostly
     * maps, which is the shape parseContents takes. Callers pass an empty rows map, and the
     * single-item assert fails if the entry is skipped.
     */
    MGOnlineContentsListItem parse(MGDatabaseManager db, HashMap<String, MGOnlineContentsListItemForDBStore> rows) {
        ContentsV1Tool tool = new ContentsV1Tool(null, db, new OnlineContentsItemCache(), lock.readLock(), lock.writeLock(), null);
        ArrayList<Object> contents = new Gson().fromJson(ENTRY, new TypeToken<ArrayList<Object>>() {}.getType());
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<>();
        tool.parseContents(contents, 0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), MGContentsManager.versionPattern(), items, rows);
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void v1ListFileIsCachedStoredAndReadBack() throws Exception {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        MGContentListDatabaseManager list = db.contentListDatabaseManager;
        // The list manager needs the database back-reference, and the contents manager needs the
        // same database so its writes and the later load see one store.
        list.databaseManager = db;
        MGContentsManager manager = new MGContentsManager(RuntimeEnvironment.getApplication(), "key", null);
        manager.databaseManager = db;
        // The static itemCache is what MGContentsManager.getOnlineItem("C100") reads below.
        ContentsV1Tool tool = new ContentsV1Tool(manager, db, MGContentsManager.itemCache, lock.readLock(), lock.writeLock(), null);
        File json = File.createTempFile("list", ".json");
        // Wraps ENTRY in a json_version 1 object, the file format addV1Contents reads.
        Files.write(json.toPath(), ("{\"json_version\":1,\"contents\":" + ENTRY + "}").getBytes(StandardCharsets.UTF_8));
        ArrayList<String> ids = new ArrayList<>();
        // The null is the cancel callback, which the cancel test replaces with a lambda. ids
        // collects each added content id, here only C100.
        assertEquals(MGContentsManager.UpdateDbResult.RESULT_OK,
                tool.addV1Contents(json.getPath(), true, null, true, new ArrayList<String>(), ids));
        assertEquals(Arrays.asList("C100"), ids);

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("C100");
        assertEquals("480", item.getSubCode());
        assertEquals("48", item.getNumberThreadSafe());
        assertEquals("S100", item.getParentIdSafe());
        assertEquals("Series", item.getThumbnailKey());
        assertEquals(3, item.limitsForSecondaryItems);
        assertTrue(item.isAvailable());

        // the update wrote the table that is not read; the list then reads it
        list.readTarget = list.getWritableTableName();
        // loadContentsList returns the number of rows it loaded, 1 for the single entry.
        HashMap<String, MGOnlineContentsListItem> loaded = new HashMap<>();
        assertEquals(1, db.loadContentsList(loaded, lock.readLock(), lock.writeLock(), 0, 10));
        MGOnlineContentsListItem read = loaded.get("C100");
        assertEquals("480", read.getSubCode());
        assertEquals("S100", read.getParentIdSafe());
        assertEquals("Series", read.getThumbnailKey());
        // No fixed value is asserted here; whatever count parsing derived must survive the
        // database round trip unchanged.
        assertEquals(item.renewableCount, read.renewableCount);
        assertEquals("https://assets.example/covers/C100.jpg", read.getCoverUrl());
    }

    /** A list update cancelled while more entries follow in the file reports the cancel, not a failure. */
    @Test
    public void cancelledV1UpdateReportsCancel() throws Exception {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        MGContentsManager manager = new MGContentsManager(RuntimeEnvironment.getApplication(), "key", null);
        manager.databaseManager = db;
        ContentsV1Tool tool = new ContentsV1Tool(manager, db, MGContentsManager.itemCache, lock.readLock(), lock.writeLock(), null);
        // Stripping the outer brackets leaves the bare object. The loop appends 100 copies, so the
        // file holds 101 entries, and entries still follow when the cancel check first returns
        // true.
        String entry = ENTRY.substring(1, ENTRY.length() - 1);
        StringBuilder contents = new StringBuilder("[").append(entry);
        for (int i = 0; i < 100; i++) {
            contents.append(",").append(entry);
        }
        File json = File.createTempFile("list", ".json");
        Files.write(json.toPath(), ("{\"json_version\":1,\"contents\":" + contents + "]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(MGContentsManager.UpdateDbResult.RESULT_CANCEL,
                tool.addV1Contents(json.getPath(), true, () -> true, true, new ArrayList<String>(), new ArrayList<String>()));
    }

    @Test
    public void downloadedStatusOpensUntilTheFilesAreGone() {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        MGOnlineContentsListItem item = parse(db, new HashMap<String, MGOnlineContentsListItemForDBStore>());
        // A freshly parsed item cannot be opened until its status is set to downloaded.
        assertFalse(item.isReadyToOpen());
        item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED);
        assertEquals(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED, item.getContentsStatus());
        assertTrue(item.isReadyToOpen());
        // The checker decides the answer: false when it reports the content downloaded, true when
        // it does not.
        assertFalse(item.isDownloadMissing(new MGOnlineContentsListItem.DownloadedChecker() {
            @Override
            public boolean isDownloaded(String contentId) {
                return true;
            }
        }));
        assertTrue(item.isDownloadMissing(new MGOnlineContentsListItem.DownloadedChecker() {
            @Override
            public boolean isDownloaded(String contentId) {
                return false;
            }
        }));
    }

    @Test
    public void lightItemSurvivesTheScreenCacheStream() throws Exception {
        MGDatabaseManager db = new MGDatabaseManager(RuntimeEnvironment.getApplication());
        MGLightContentsListItem light = new MGLightContentsListItem(parse(db, new HashMap<String, MGOnlineContentsListItemForDBStore>()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The output stream is closed before its bytes are taken, so everything written has been
        // flushed.
        MGLightContentsListItem.writeToStream(out, light);
        out.close();
        MGLightContentsListItem read = MGLightContentsListItem.readFromStream(
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, db, lock.readLock(), lock.writeLock());
        assertEquals("C100", read.contentsId);
        assertEquals("Volume 1", read.getTitle());
        assertEquals("480", read.getSubCode());
        assertEquals(3, read.limitsForSecondaryItems);
        // The type name shows that the stream restores a light item, not an online one.
        assertEquals("LightContentsListItem", read.getTypeName());
    }
}
