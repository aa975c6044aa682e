/*
 * Robolectric tests open the content detail screen with a content_id extra and poll, through
 * ScreenWait, until its views show what the StoreServer serves. The class-wide setup copies the
 * server's data into a new directory under target, adds a free copy of E0001 as E0002 to that
 * catalogue, and points the server at the copy through the stubserver.dir property before starting
 * it, leaving the source files as they were. One test checks E0001's title; the other records a
 * purchase of E0002 for this device's user, updates the owned list, and expects the price line to
 * read as already bought.
 */
package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Json;
import stubserver.StoreServer;

/** A content's detail, opened by its id as the store's links open it, shows the content the server stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class ContentsDetailViewActivityTest {

    /** The stand-in serves a copy of its data with one more book, E0002: a free EPUB (yen price 0, no coin price). */
    @BeforeClass
    public static void startServer() throws Exception {
        // The source directory comes from the stubserver.dir property, defaulting to stubs/server;
        // the property is overwritten below, so later reads of it in this JVM get the copy.
        File from = new File(System.getProperty("stubserver.dir", "stubs/server"));
        // Each run gets a new uniquely named directory under target, so editing the catalogue
        // never touches the source files; createTempDirectory throws if target does not exist.
        File dir = Files.createTempDirectory(new File("target").toPath(), "stubserver").toFile();
        new File(dir, "data").mkdir();
        // listFiles returns null when the data folder is missing, and the loop then throws a
        // NullPointerException.
        for (File f : new File(from, "data").listFiles()) {
            Files.copy(f.toPath(), new File(dir, "data/" + f.getName()).toPath());
        }
        // server.p12 sits beside data in the copy, as it does in the source directory.
        Files.copy(new File(from, "server.p12").toPath(), new File(dir, "server.p12").toPath());
        File catalogue = new File(dir, "data/catalogue.json");
        // The unchecked casts assume the catalogue's root is a JSON object holding a contents
        // array.
        Map<String, Object> root = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
        List<Map<String, Object>> contents = (List<Map<String, Object>>) root.get("contents");
        // E0002 starts as a shallow copy of E0001's entry, so only the fields changed below
        // differ; findFirst().get() throws if E0001 is absent.
        Map<String, Object> free = new LinkedHashMap<>(contents.stream().filter(c -> "E0001".equals(c.get("content_id"))).findFirst().get());
        free.put("content_id", "E0002");
        // The price is stored as a Long with value 0, and the coin price and product id are
        // removed, so the copy is a free EPUB.
        free.put("price", 0L);
        free.remove("price_in_coin");
        free.remove("android_product_id");
        contents.add(free);
        // The edited tree replaces the copy's catalogue before startShared runs.
        Files.write(catalogue.toPath(), Json.write(root).getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.dir", dir.getPath());
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        // Runs before each test, so each screen opened below finds the handler threads started and
        // the storage mounted.
        ScreenWait.startSession();
    }

    @Test
    public void showsTheContent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsDetailViewActivity.class)
                .putExtra("content_id", "E0001");
        ContentsDetailViewActivity activity = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get();
        // Polls for up to 20 seconds, running the main looper between checks, so the screen's
        // request can answer; the null check covers polls made before the layout holds the view.
        assertTrue(ScreenWait.until(() -> {
            TextView title = activity.findViewById(R.id.detail_title);
            return title != null && "River Notes".contentEquals(title.getText());
        }, 20000));
    }

    /** A free book that the account has acquired on the server shows as bought after the owned-list update, as a bought paid one does. */
    @Test
    public void anAcquiredFreeBookShowsAsBought() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // Prepares the app through the shared download test's helper before anything touches the
        // owned list.
        DownloadToBookshelfTest.startWithDownloadService(app);
        // startShared is called again here only to get the running server to record into.
        StoreServer server = StoreServer.startShared();
        server.recordPurchase(server.user(app.getDid()), server.catalogue.content("E0002"), false);
        // The owned list is fetched after the purchase is recorded, so the detail screen opened
        // next can already count E0002 as owned.
        DownloadToBookshelfTest.updateOwnedList(app);

        Intent intent = new Intent(app, ContentsDetailViewActivity.class).putExtra("content_id", "E0002");
        ContentsDetailViewActivity activity = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get();
        // Passes only once the price view's text equals the already-bought string, the same text a
        // bought paid book shows.
        assertTrue(ScreenWait.until(() -> {
            TextView price = activity.findViewById(R.id.detail_price);
            return price != null && app.getString(R.string.MGV_ALREADY_BOUGHT).contentEquals(price.getText());
        }, 20000));
    }
}
