package com.talbeza.android.sh_hanadan.viewer.ibunko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivity;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivityTest;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.viewer.common.IndexDialog;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.bookreader.BookPageView;

import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MarsViewInitialReferenceLoadListener;
import jp.welvimex.android.mars.core.ViewerCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL11;

import stubserver.StoreServer;

/**
 * An EPUB bought and downloaded from the server opens in ReaderActivity from the bookshelf, and its downloaded folder
 * stays; its table of contents lists the chapter, the chapter is chosen and its page is served through
 * OcfContentProvider, and the position read last is where the book, closed and still on the shelf, opens next time.
 * The mars core's native library is a stand-in that lays out nothing, so the test plays its part as BookPageViewTest
 * does: it delivers the core's "book loaded" message, its page states and its reading position through ViewerCore's
 * own callbacks. A fixed-layout comic, read file by file, opens in the chogazo BookView, whose renderer the test
 * drives with a GL that records.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    static final String CID = "E0001";

    /** The book opened from the bookshelf, once a contents list sync that the app runs has ended. */
    static ActivityController<ReaderActivity> openFromShelf() throws Exception {
        PBApplication application = DownloadToBookshelfTest.downloadFromServer(true, CID);
        Intent intent = ShelfActivityTest.tapOnShelf(CID);
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        return open(application, intent);
    }

    static ActivityController<ReaderActivity> open(PBApplication application, Intent intent) throws Exception {
        final MGPurchaseContentsManager contents = application.getMGPurchaseContentsManager();
        assertTrue(ScreenWait.until(() -> !contents.isSyncInProgress(), 20000));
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

    /**
     * The surface, as the GL thread gives it (here the test's thread draws the frames, the view's GL thread uploads
     * the textures): the current page's texture is bound and drawn.
     */
    static boolean drawsCurrentPage(BookView cgv) throws Exception {
        Thread frames = Thread.currentThread();
        List<String> calls = new ArrayList<>();
        int[] textures = {0};
        GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, (proxy, m, a) -> {
            if (Thread.currentThread() == frames) {
                calls.add(m.getName() + (m.getName().equals("glBindTexture") ? a[1] : ""));
            }
            if (m.getName().equals("glGenTextures")) {
                synchronized (textures) {
                    for (int k = 0; k < (Integer) a[0]; k++) {
                        ((int[]) a[1])[(Integer) a[2] + k] = ++textures[0];
                    }
                }
            }
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        });
        BookView.BookRenderer renderer = cgv.new BookRenderer();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 320, 470);
        return ScreenWait.until(() -> {
            calls.clear();
            renderer.onDrawFrame(gl);
            int page = cgv.bookPager.getCurrentSheet().pages[0].layer.textureIds[0];
            int bound = calls.indexOf("glBindTexture" + page);
            return page != 0 && bound >= 0 && calls.subList(bound, calls.size()).contains("glDrawArrays");
        }, 10000);
    }

    @Test
    public void epubOpensFromTheShelfShowsContentsAndServesTheChapter() throws Exception {
        ReaderActivity activity = openFromShelf().get();
        assertFalse(activity.isFinishing());
        // the read tap kept the downloaded book
        assertTrue(new File(new File(MGFileManager.getWriteRoot(), CID), CID + ".epub.enc").isFile());
        MarsView marsView = marsViewOf(activity.bookPageView);
        assertNotNull(marsView);
        deliverBookLoaded(marsView.viewerCore);
        deliverStates(marsView.viewerCore, 0, 2, 0);
        assertFalse(activity.bookPageView.isAnalyzing());
        assertEquals(1, activity.getCurrentPageNumber());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reader_index));
        IndexDialog index = (IndexDialog) ShadowDialog.getLatestDialog();
        assertTrue(index.isShowing());
        assertEquals(1, index.indexList.getCount());
        assertEquals("Chapter 1", index.bookmarkItems.get(0).description);
        index.indexList.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(index.isShowing());
        // the jump to the chapter went to the core
        assertTrue(lastCommands(marsView.viewerCore).contains("chapter1.xhtml"));

        // the chapter's page as the reader's content provider serves it
        Uri page = activity.bookPageView.getUriForMediaPlayer(Uri.parse("OEBPS/chapter1.xhtml"));
        try (InputStream in = activity.getContentResolver().openAssetFileDescriptor(page, "r").createInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Twelve essays on the river."));
        }
    }

    @Test
    public void lastPositionIsWhereTheBookOpensNextTime() throws Exception {
        ActivityController<ReaderActivity> controller = openFromShelf();
        ReaderActivity activity = controller.get();
        PBApplication application = (PBApplication) activity.getApplication();
        MarsView marsView = marsViewOf(activity.bookPageView);
        deliverBookLoaded(marsView.viewerCore);
        deliverStates(marsView.viewerCore, 2, 4, 0);
        String cfi = "epubcfi(/6/2!/4/2/1:0)";
        deliverReadingPosition(marsView, "OEBPS/chapter1.xhtml", cfi);
        assertEquals(cfi, ViewerUtil.getResumePageData(application.getMGDatabaseManager(), false, CID).pageRef);
        activity.finish();
        controller.pause().stop().destroy();

        // closed, the bought book stays on the device and on the shelf, and opens from there again
        assertTrue(new File(new File(MGFileManager.getWriteRoot(), CID), CID + ".epub.enc").isFile());
        ReaderActivity next = open(application, ShelfActivityTest.tapOnShelf(CID)).get();
        MarsView nextView = marsViewOf(next.bookPageView);
        MarsView.InitialReference start = null;
        for (Object listener : nextView.viewerCore.stateListeners) {
            if (listener instanceof MarsViewInitialReferenceLoadListener) {
                start = ((MarsViewInitialReferenceLoadListener) listener).reference;
            }
        }
        assertEquals(MarsView.InitialReference.Type.CFI, start.type);
        assertEquals(cfi, start.reference);
    }

    /** A text book opens on the background of the stored colour set. */
    @Test
    public void textBookOpensOnTheStoredBackgroundColour() throws Exception {
        PBApplication application = DownloadToBookshelfTest.downloadFromServer(true, CID);
        CustomConfig colours = new CustomConfig();
        colours.primaryIndex = 0xff202020;
        colours.secondaryIndex = 0xfff0e0c0;
        colours.label = "";
        Config.getInstance().put("syscfg", colours);
        ReaderActivity activity = open(application, ShelfActivityTest.tapOnShelf(CID)).get();
        assertEquals(0xfff0e0c0, activity.bookPageView.getConfiguration().getBackgroundColor());
    }

    @Test
    public void fixedLayoutComicFromTheShelfDrawsItsPageAndTurns() throws Exception {
        PBApplication app = DownloadToBookshelfTest.downloadFromServer(true, "F0001");
        Intent intent = ShelfActivityTest.tapOnShelf("F0001");
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(ScreenWait.until(() -> !app.getMGPurchaseContentsManager().isSyncInProgress(), 20000));
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        BookPageView view = reader.get().bookPageView;
        assertTrue(ScreenWait.until(() -> view.getTotalPageCount() == 4, 10000));
        BookView cgv = (BookView) view.getChildAt(0);
        assertTrue(drawsCurrentPage(cgv));
        assertArrayEquals(new int[] {1}, view.getCurrentPageNumbers());

        // a page turn shows the next page
        assertTrue(view.goNextPage(null));
        // the slide runs as the view is drawn
        assertTrue(ScreenWait.until(() -> {
            cgv.computeScroll();
            return Arrays.equals(new int[] {2}, view.getCurrentPageNumbers());
        }, 5000));
        reader.pause().stop().destroy();
    }

    @Test
    public void fixedLayoutComicOpenedWhileItDownloadsShowsItsPagesAsTheyArrive() throws Exception {
        // the device's shared storage is mounted: the read tap of a content the app already knows as bought (as its
        // list updates may tell it before the tap) fetches its licence there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoreServer server = StoreServer.startShared();
        PBApplication app = DownloadToBookshelfTest.downloadFromServer(false);
        server.recordPurchase(server.user(app.getDid()), server.catalogue.content("F0001"), true);
        DownloadToBookshelfTest.cacheContent(app, "F0001");
        // a slow network: the pages' images come only when the test lets them
        server.filesHeld = new CountDownLatch(1);
        try {
            // the shelf's read tap downloads it; the read-while-downloading start opens it once its first files are in
            ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
            shelf.onReadButtonClick("F0001");
            File page = new File(new File(MGFileManager.getWriteRoot(), "F0001"), "OEBPS/p001.xhtml.enc");
            assertTrue(DownloadToBookshelfTest.waitUntil(app, page::isFile, 20000));
            StoreUtils.startViewerStreaming(shelf, MGContentsManager.getOnlineItem("F0001"), app.getMGDatabaseManager(), false,
                    app.getMGFileManager(), app.getMGPurchaseContentsManager(), app.getSyncManager());
            Intent intent = shadowOf(shelf).getNextStartedActivity();
            assertTrue(intent.getBooleanExtra("IsStreaming", false));
            ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
            BookPageView view = reader.get().bookPageView;
            assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> view.getTotalPageCount() == 4, 10000));
            server.filesHeld.countDown();
            assertTrue(drawsCurrentPage((BookView) view.getChildAt(0)));
            reader.pause().stop().destroy();
        } finally {
            server.filesHeld.countDown();
            server.filesHeld = null;
        }
    }

    /** The executor that fetches a comic's missing files (message 17) is back after the reader pauses and resumes. */
    @Test
    public void fixedLayoutComicFetchesFilesAgainAfterPauseAndResume() throws Exception {
        PBApplication app = DownloadToBookshelfTest.downloadFromServer(true, "F0001");
        Intent intent = ShelfActivityTest.tapOnShelf("F0001");
        assertTrue(ScreenWait.until(() -> !app.getMGPurchaseContentsManager().isSyncInProgress(), 20000));
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        assertTrue(ScreenWait.until(() -> reader.get().bookPageView.getTotalPageCount() == 4, 10000));
        assertNotNull(reader.get().executorService);
        reader.pause().resume();
        assertNotNull(reader.get().executorService);
        reader.pause().stop().destroy();
    }
}
