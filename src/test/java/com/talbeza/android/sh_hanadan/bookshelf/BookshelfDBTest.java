/*
 * Tests BookshelfDB's shelf book lists and the last-opened sort, with the database singleton
 * rebuilt before each test. BookshelfDB keeps its instance, its last-open date cache and its
 * preset shelf arrays in static fields. setUp clears those fields, builds a fresh database and
 * loads the presets from resources, and tearDown clears them again. Without that reset, one test's
 * state would carry into the next.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The bookshelf through BookshelfDB: taking a book off a shelf, and the last-opened sort's order
 * (making a shelf, sorting and deleting through the screen are in ShelfActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookshelfDBTest {
    private BookshelfDB shelves;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The static instance and cache outlive a single test, so both are reset before a new
        // database is built.
        BookshelfDB.instance = null;
        BookshelfDB.lastOpenDateCache = null;
        // The new object is not kept; the test reads the database back through getInstance, so
        // this constructor is relied on to become that instance.
        new BookshelfDB(context, new MGDatabaseManager(context), null, null, null);
        // The preset names, ids and types are three parallel resource arrays, set on the static
        // fields after construction.
        BookshelfDB.shelfNames = context.getResources().getStringArray(R.array.preset_shelf_title);
        BookshelfDB.shelfIds = context.getResources().getStringArray(R.array.preset_shelf_desc);
        BookshelfDB.shelfTypes = context.getResources().getIntArray(R.array.preset_shelf_type);
        shelves = BookshelfDB.getInstance();
    }

    @After
    public void tearDown() {
        // Clears the statics so later tests do not see this database or an injected date cache.
        BookshelfDB.instance = null;
        BookshelfDB.lastOpenDateCache = null;
    }

    @Test
    public void bookTakenOffAShelfIsGone() {
        Bookshelf all = shelves.getAllShelf();
        all.updateBooks(new ArrayList<String>(Arrays.asList("c1", "c2")));
        assertEquals(Arrays.asList("c1", "c2"), shelves.getShelfBookIds(all));

        // updateBooks replaces the shelf's list rather than adding to it, so passing only c2 takes
        // c1 off.
        all.updateBooks(new ArrayList<String>(Arrays.asList("c2")));
        assertEquals(Arrays.asList("c2"), shelves.getShelfBookIds(all));
    }

    @Test
    public void lastOpenedSortPutsNewestFirstAndUnopenedLast() {
        Map<String, Date> dates = new HashMap<String, Date>();
        dates.put("old", new Date(1000L));
        dates.put("new", new Date(5000L));
        // The cache is injected directly: "old" opened at 1000 ms, "new" at 5000 ms, and "never"
        // has no entry.
        BookshelfDB.lastOpenDateCache = dates;
        Bookshelf shelf = new Bookshelf(null, "x", "", Bookshelf.SortType.LAST_OPEN_DATE,
                Bookshelf.ShelfType.MY_SHELF, shelves);
        // The ids go in as old, never, new, which is not the expected order, so a sort that did
        // nothing would fail the check below.
        shelf.shelfBookInfoArray.bookIds.addAll(Arrays.asList("old", "never", "new"));

        shelf.sortBooks();

        // Newest first puts 5000 ms before 1000 ms, and the id with no date goes last.
        assertEquals(Arrays.asList("new", "old", "never"), shelf.shelfBookInfoArray.bookIds);
    }
}
