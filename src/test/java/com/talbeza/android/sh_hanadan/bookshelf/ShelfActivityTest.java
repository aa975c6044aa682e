package com.talbeza.android.sh_hanadan.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talbeza.android.sh_hanadan.PBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bookshelf screen opens on the all-books shelf. */
@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {

    @Test
    public void opensOnTheAllBooksShelf() {
        ShelfActivity activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        assertNotNull(activity.currentShelf);
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, activity.currentShelf.shelfType);
    }
}
