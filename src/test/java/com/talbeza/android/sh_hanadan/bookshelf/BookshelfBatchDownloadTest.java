/*
 * Checks which contents items BookshelfBatchDownload.canDownload accepts, using one paid item that
 * walks through ownership and download states. The item is built by the purchase manager's
 * contents parser from a one-entry JSON list, so it carries the same fields a parsed server list
 * would. The test then changes purchased and the contents status on that same object. Each
 * assertion therefore depends on the fields the steps before it left set.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItemForDBStore;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/** What the batch download takes: owned or free contents, not those downloaded, downloading or waiting already. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfBatchDownloadTest {

    @Test
    public void takesOwnedContentsNotYetDownloadedAndSkipsTheRest() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // Its return value is dropped; it is called for its effect before any manager is fetched
        // from the application.
        app.getApplicationImpl();
        MGPurchaseContentsManager manager = app.getMGPurchaseContentsManager();
        BookshelfBatchDownload batch = new BookshelfBatchDownload(manager, app.getMGDatabaseManager(),
                app.getMGFileManager(), app.getSyncManager(), app);
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<>();
        // Gson reads the array as a generic list of maps, which the parser takes; the parser
        // appends what it builds to items. The one entry has a price of 480 in JPY, so the item
        // starts as a paid, unowned book.
        manager.contentsV1Tool.parseContents(new Gson().fromJson("[{\"content_id\":\"B1\",\"latest_versions\":{\"jpg\":100},"
                        + "\"name\":\"B1\",\"cover_url\":\"https://assets.example/covers/B1.jpg\",\"price\":480,\"currency\":\"JPY\",\"android_product_id\":\"p.B1\"}]",
                new TypeToken<ArrayList<Object>>() {}.getType()), 0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
                MGContentsManager.versionPattern(), items, new HashMap<String, MGOnlineContentsListItemForDBStore>());
        // Relies on the parser having produced at least one item; an empty result would throw
        // here.
        MGOnlineContentsListItem book = items.get(0);

        // a paid book the device does not own
        assertFalse(batch.canDownload(book));
        // owned, not downloaded
        book.purchased = true;
        // Both purchased and the status are set, so the accepted case has an owned book whose
        // status still says not downloaded.
        book.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
        assertTrue(batch.canDownload(book));
        // owned, but downloaded already or still on its way
        book.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED);
        // purchased stays true here and in the next case, so only the status change makes these
        // rejections.
        assertFalse(batch.canDownload(book));
        book.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
        assertFalse(batch.canDownload(book));
    }
}
