package com.talbeza.android.sh_hanadan.viewer.ibunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ContentsV1Tool;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItemForDBStore;
import com.talbeza.android.sh_hanadan.common.OnlineContentsItemCache;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.viewer.common.IndexDialog;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.bookreader.BookPageView;

import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MarsView$2;
import jp.welvimex.android.mars.core.ViewerCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StoreServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A downloaded EPUB opens in ReaderActivity, its table of contents lists the chapters, a chapter is chosen, and the
 * position read last is where the book opens next time. The mars core's native library is a stand-in that lays out
 * nothing, so the test plays its part as BookPageViewTest does: it delivers the core's "book loaded" message, its page
 * states and its reading position through ViewerCore's own callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    static final String CID = "E0001";

    static byte[] makeEpub() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package "
                    + "xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\"><metadata "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:uuid:e001</dc:identifier>"
                    + "<dc:title>Essays</dc:title><dc:language>ja</dc:language></metadata><manifest>"
                    + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                    + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>t</title></head><body><nav epub:type=\"toc\"><ol>"
                    + "<li><a href=\"ch1.xhtml\">Spring</a></li><li><a href=\"ch2.xhtml\">Summer</a></li></ol></nav></body></html>");
            for (int i = 1; i <= 2; i++) {
                put(zip, "OEBPS/ch" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html "
                        + "xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c</title></head><body><p>text " + i + "</p></body></html>");
            }
        }
        return bytes.toByteArray();
    }

    static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The store's list entry for the book (format "epub"), parsed as the contents list sync does into the catalogue. */
    static void registerCatalogueItem(PBApplication application) {
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        ContentsV1Tool tool = new ContentsV1Tool(null, application.getMGDatabaseManager(), new OnlineContentsItemCache(),
                lock.readLock(), lock.writeLock(), null);
        ArrayList<Object> contents = new Gson().fromJson("[{\"content_id\":\"" + CID + "\",\"latest_versions\":{\"epub\":1},"
                + "\"name\":\"River Notes\",\"cover_url\":\"https://assets.example/covers/" + CID + ".jpg\",\"price\":300,"
                + "\"currency\":\"JPY\",\"price_in_coin\":300,\"android_product_id\":\"content.e0001\"}]",
                new TypeToken<ArrayList<Object>>() {}.getType());
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<>();
        tool.parseContents2(contents, 0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), MGContentsManager.versionPattern(), items,
                new HashMap<String, MGOnlineContentsListItemForDBStore>());
        MGContentsManager.cacheItemById(items.get(0));
    }

    /**
     * The storage root mounted as a device has it and the managers the main screen starts (ScreenWait), the book's
     * catalogue entry, and what its download leaves: the licence and the book file (the stand-in's content passes
     * through unencrypted).
     */
    static PBApplication setUpDownloadedBook() throws Exception {
        // the viewer's start syncs the contents list with the store (its stand-in)
        StoreServer.startShared();
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        ScreenWait.startSession();
        assertEquals(MGFileManager.StorageUpdateResult.OK, application.getMGFileManager().updateStorage(false));
        registerCatalogueItem(application);
        assertNotNull(MGContentsManager.getOnlineItem(CID));
        // the device's data partition has room for the book's work copy, and the work directory exists (the covers
        // are kept there)
        MGFileManager.checkDirectory("tmp", true);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(Environment.getDataDirectory().getParentFile(), 1 << 20, 1 << 20, 1 << 20);
        assertTrue(MGFileManager.writeFile(CID + "/license", "{\"license\":{}}".getBytes("UTF-8")));
        assertTrue(MGFileManager.writeFile(CID + "/" + CID + ".epub.enc", makeEpub()));
        return application;
    }

    /** Opens the book as the shelf does, once a contents list sync that the app runs has ended. */
    static ActivityController<ReaderActivity> open(PBApplication application) throws Exception {
        final MGPurchaseContentsManager contents = application.getMGPurchaseContentsManager();
        assertTrue(ScreenWait.until(() -> !contents.isSyncInProgress(), 20000));
        Intent intent = new Intent(application, ReaderActivity.class).putExtra("CONTENT_ID", CID).putExtra("CONTENT_TITLE", "River Notes");
        final ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        assertTrue(ScreenWait.until(() -> marsViewOf(controller.get().bookPageView) != null, 5000));
        return controller;
    }

    static MarsView marsViewOf(BookPageView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof MarsView) {
                return (MarsView) view.getChildAt(i);
            }
        }
        return null;
    }

    /** The core's "book loaded" message: message 6, left-to-right, then the end. */
    static void deliverBookLoaded(ViewerCore core) throws Exception {
        Method m = ViewerCore.class.getDeclaredMethod("onHandleMessages", byte[].class);
        m.setAccessible(true);
        m.invoke(core, (Object) new byte[] {6, 1, 0});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The core's state report: a book of pageCount pages showing page currentPage (in spine item item) alone. */
    static void deliverStates(ViewerCore core, int currentPage, int pageCount, int item) throws Exception {
        Method update = null;
        for (Method m : ViewerCore.class.getDeclaredMethods()) {
            if (m.getName().equals("onUpdateStates")) {
                update = m;
            }
        }
        update.setAccessible(true);
        Object[] args = new Object[35];
        args[0] = (byte) 0;
        for (int i = 1; i < 35; i++) {
            args[i] = 0;
        }
        args[5] = currentPage;
        args[6] = pageCount - 1;
        args[7] = currentPage;
        args[8] = -1;
        args[14] = pageCount;
        args[15] = item;
        args[16] = 0;
        for (int s = 0; s < 3; s++) {
            args[17 + s * 6] = 1.0f;
            args[18 + s * 6] = 1.0f;
            args[19 + s * 6] = 1.0f;
        }
        update.invoke(core, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The core's answer (message 13) to the position request that a page change makes. */
    static void deliverReadingPosition(MarsView marsView, String item, String cfi) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(13);
        out.writeInt(marsView.readingPositionManager.requestKey);
        out.writeBoolean(true);
        out.writeInt(0);
        out.writeInt(0);
        out.writeUTF(item);
        out.writeUTF(cfi);
        out.writeUTF("p");
        out.writeBoolean(false);
        out.writeByte(0);
        Method m = ViewerCore.class.getDeclaredMethod("onHandleMessages", byte[].class);
        m.setAccessible(true);
        m.invoke(marsView.viewerCore, (Object) bytes.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The commands last handed to the core, as text. */
    static String lastCommands(ViewerCore core) {
        ByteBuffer flushed = core.bufferPool.peekFirst();
        return new String(flushed.array(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void epubOpensShowsContentsAndMovesToChapter() throws Exception {
        PBApplication application = setUpDownloadedBook();
        ReaderActivity activity = open(application).get();
        assertFalse(activity.isFinishing());
        MarsView marsView = marsViewOf(activity.bookPageView);
        assertNotNull(marsView);
        deliverBookLoaded(marsView.viewerCore);
        deliverStates(marsView.viewerCore, 0, 4, 0);
        assertFalse(activity.bookPageView.isAnalyzing());
        assertEquals(1, activity.getCurrentPageNumber());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reader_index));
        IndexDialog index = (IndexDialog) ShadowDialog.getLatestDialog();
        assertTrue(index.isShowing());
        assertEquals(2, index.indexList.getCount());
        assertEquals("Spring", index.bookmarkItems.get(0).description);
        assertEquals("Summer", index.bookmarkItems.get(1).description);

        index.indexList.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(index.isShowing());
        // the jump to the second chapter went to the core; the core then reports its first page
        assertTrue(lastCommands(marsView.viewerCore).contains("ch2.xhtml"));
        deliverStates(marsView.viewerCore, 2, 4, 1);
        assertEquals(3, activity.getCurrentPageNumber());
    }

    @Test
    public void lastPositionIsWhereTheBookOpensNextTime() throws Exception {
        PBApplication application = setUpDownloadedBook();
        ActivityController<ReaderActivity> controller = open(application);
        ReaderActivity activity = controller.get();
        MarsView marsView = marsViewOf(activity.bookPageView);
        deliverBookLoaded(marsView.viewerCore);
        deliverStates(marsView.viewerCore, 2, 4, 1);
        String cfi = "epubcfi(/6/4!/4/2/1:0)";
        deliverReadingPosition(marsView, "OEBPS/ch2.xhtml", cfi);
        assertEquals(cfi, ViewerUtil.getResumePageData(application.getMGDatabaseManager(), false, CID).pageRef);
        controller.pause().stop().destroy();

        ReaderActivity next = open(application).get();
        MarsView nextView = marsViewOf(next.bookPageView);
        MarsView.InitialReference start = null;
        for (Object listener : nextView.viewerCore.stateListeners) {
            if (listener instanceof MarsView$2) {
                start = ((MarsView$2) listener).reference;
            }
        }
        assertEquals(MarsView.InitialReference.Type.CFI, start.type);
        assertEquals(cfi, start.reference);
    }
}
