/*
 * Writes a one-chapter EPUB into a temporary folder, opens it in BookPageView, and feeds
 * ViewerCore's callbacks by reflection to play the native core's part. openBook must run first: it
 * adds a MarsView child that holds the ViewerCore the messages go to. Requests for the page
 * direction and the page reference wait until the matching core message arrives. A state report
 * moves the view from analysing to laid out, and its 0-based pages come back as 1-based page
 * numbers. A container with no content must end in an error and a failed analysis, with no
 * MarsView left behind.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talbeza.bookreader.container.ReflowableEpubZipContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.ViewerCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Opens a small reflowable EPUB in BookPageView. The mars core's native library is a stand-in that
 * lays out nothing, so the test plays its part: it delivers the core's "book loaded" message and
 * its page states the way the native side does (through ViewerCore's callbacks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookPageViewTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so both tests can create
     * small.epub without clashing.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The full-path here must equal the entry name makeEpub writes for the package file, or the
     * container cannot find its root file.
     */
    private static final String CONTAINER =
            "<?xml version=\"1.0\"?>\n"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
            + "</rootfiles></container>";
    /**
     * The spine lists only c1, so the book has a single reading item; deliverStates reports item
     * index 0 to match. The hrefs resolve relative to the OEBPS folder.
     */
    private static final String OPF =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
            + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<dc:identifier id=\"uid\">urn:uuid:1</dc:identifier><dc:title>Small Book</dc:title>"
            + "<dc:language>ja</dc:language></metadata>"
            + "<manifest>"
            + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
            + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "</manifest>"
            + "<spine><itemref idref=\"c1\"/></spine></package>";
    /**
     * The table of contents has one entry, linking to the only chapter.
     */
    private static final String NAV =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>t</title></head><body>"
            + "<nav epub:type=\"toc\"><ol><li><a href=\"text/ch1.xhtml\">Chapter 1</a></li></ol></nav></body></html>";
    private static final String CHAPTER =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c</title></head><body><p>text</p></body></html>";

    private File makeEpub() throws Exception {
        File file = tmp.newFile("small.epub");
        // try-with-resources closes the zip, which writes its central directory. Without the close
        // the file would not be a readable zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // mimetype is written first, which is where EPUB containers place it.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", CONTAINER);
            put(zip, "OEBPS/content.opf", OPF);
            put(zip, "OEBPS/nav.xhtml", NAV);
            put(zip, "OEBPS/text/ch1.xhtml", CHAPTER);
        }
        return file;
    }

    /**
     * Each entry is stored as UTF-8 bytes and closed before the next putNextEntry.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Only direct children are scanned. The first MarsView found is returned, and null means none,
     * as after destroy() or a failed open.
     */
    private static MarsView marsViewOf(BookPageView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof MarsView) {
                return (MarsView) view.getChildAt(i);
            }
        }
        return null;
    }

    /** What the native core sends once it has read the book: message 6, left-to-right, then the end. */
    private static void deliverBookLoaded(ViewerCore core) throws Exception {
        // setAccessible lets the test call the callback even if it is not public, as the native
        // side would.
        Method m = ViewerCore.class.getDeclaredMethod("onHandleMessages", byte[].class);
        m.setAccessible(true);
        m.invoke(core, (Object) new byte[] {6, 1, 0});
    }

    /** The native core's state report: a book of pageCount pages showing page currentPage alone. */
    private static void deliverStates(ViewerCore core, int currentPage, int pageCount) throws Exception {
        // The method is found by name rather than by its long parameter list. If several match,
        // the last one wins. If none matches, update stays null and setAccessible throws, failing
        // the test.
        Method update = null;
        for (Method m : ViewerCore.class.getDeclaredMethods()) {
            if (m.getName().equals("onUpdateStates")) {
                update = m;
            }
        }
        update.setAccessible(true);
        // The array length must equal the method's parameter count, or Method.invoke throws
        // IllegalArgumentException. Boxed Integers unwrap into the int parameters.
        Object[] args = new Object[35];
        args[0] = (byte) 0; // stage BLANK: not analysing
        // Slots 1 to 34 start as Integer 0, and the lines below overwrite the ones this report
        // needs.
        for (int i = 1; i < 35; i++) {
            args[i] = 0;
        }
        args[4] = 0;                // first page
        args[5] = currentPage;      // current page
        args[6] = pageCount - 1;    // last page
        args[7] = currentPage;      // left page
        args[8] = -1;               // right page
        args[14] = pageCount;
        args[15] = 0;               // item index
        args[16] = currentPage;     // page in item
        // For s = 0, 1 and 2 this sets slots 17–19, 23–25 and 29–31 to 1.0f. The other slots in
        // each group of six stay 0.
        for (int s = 0; s < 3; s++) {
            args[17 + s * 6] = 1.0f;
            args[18 + s * 6] = 1.0f;
            args[19 + s * 6] = 1.0f;
        }
        update.invoke(core, args);
    }

    @Test
    public void opensEpubAndReportsItsFirstPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BookPageView view = new BookPageView(context);
        final List<String> analysis = new ArrayList<>();
        // Both listeners append to a list, so the order of the callbacks can be asserted.
        view.setAnalysisListener(new AnalysisListener() {
            @Override
            public void onAnalysisStarted(boolean animationRequested) {
                analysis.add("started");
            }

            @Override
            public void onAnalysisFinished(boolean isSuccess) {
                analysis.add("finished " + isSuccess);
            }
        });
        final List<PageChangeListener.PageChangeEvent> pages = new ArrayList<>();
        view.setPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageChanged(PageChangeEvent e) {
                pages.add(e);
            }
        });

        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(makeEpub().getPath());
        try {
            view.openBook(container, null);
            MarsView marsView = marsViewOf(view);
            assertNotNull(marsView);
            // The single "started" entry shows onAnalysisStarted fires synchronously inside
            // openBook.
            assertEquals(1, analysis.size());
            // nothing is laid out until the core reports pages
            assertNull(view.getCurrentPageNumbers());
            assertEquals(-1, view.getTotalPageCount());
            assertFalse(marsView.loadCompleted);

            final List<Object> direction = new ArrayList<>();
            // The callback is stored until the core reports the book as loaded, so the list stays
            // empty for now.
            view.requestPageProgressionDirection(new ResultCallback<com.talbeza.bookreader.container.PageProgressionDirection>() {
                @Override
                public void accept(com.talbeza.bookreader.container.PageProgressionDirection d) {
                    direction.add(d);
                }
            });
            assertTrue(direction.isEmpty());

            // Message 6 completes the load and answers the waiting direction request with
            // LEFT_TO_RIGHT.
            deliverBookLoaded(marsView.viewerCore);
            assertTrue(marsView.loadCompleted);
            assertEquals(com.talbeza.bookreader.container.PageProgressionDirection.LEFT_TO_RIGHT, direction.get(0));

            // Reporting page 0 of 3 ends the analysis successfully. Core page 0 becomes page
            // number 1, and one page-change event goes out.
            deliverStates(marsView.viewerCore, 0, 3);
            assertEquals("finished true", analysis.get(1));
            assertFalse(view.isAnalyzing());
            assertArrayEquals(new int[] {1}, view.getCurrentPageNumbers());
            assertEquals(3, view.getTotalPageCount());
            assertEquals(1, pages.size());
            assertEquals(1, pages.get(0).getNewPageNumber());

            // the next page exists; past the last one there is none
            assertTrue(view.goNextPage(null));
            deliverStates(marsView.viewerCore, 2, 3);
            assertEquals(3, pages.get(1).getNewPageNumber());
            assertFalse(view.goNextPage(null));

            // destroy() removes the MarsView child.
            view.destroy();
            assertNull(marsViewOf(view));
        } finally {
            // The container is closed even when an assertion fails.
            container.close();
        }
    }

    @Test
    public void pageReferenceWaitsForTheCoresReadingPosition() throws Exception {
        BookPageView view = new BookPageView(RuntimeEnvironment.getApplication());
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(makeEpub().getPath());
        try {
            view.openBook(container, null);
            MarsView marsView = marsViewOf(view);
            deliverBookLoaded(marsView.viewerCore);
            deliverStates(marsView.viewerCore, 0, 3);

            final List<android.net.Uri> references = new ArrayList<>();
            view.requestPageReference(new ResultCallback<android.net.Uri>() {
                @Override
                public void accept(android.net.Uri uri) {
                    references.add(uri);
                }
            });
            // The reference waits for the core's reading-position answer, so nothing has arrived
            // yet.
            assertTrue(references.isEmpty());

            // the core answers the page change's request (key 1) with the left page's position
            String cfi = "epubcfi(/6/2!/4/2/1:0)";
            // DataOutputStream writes ints big-endian and each string with a two-byte length
            // prefix. The field order must match what onHandleMessages reads for message 13. The
            // key is read from readingPositionManager so the answer matches the pending request.
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeByte(13);
            out.writeInt(marsView.readingPositionManager.requestKey);
            out.writeBoolean(true);
            out.writeInt(0);
            out.writeInt(0);
            out.writeUTF("OEBPS/text/ch1.xhtml");
            out.writeUTF(cfi);
            out.writeUTF("p");
            out.writeBoolean(false);
            out.writeByte(0);
            Method m = ViewerCore.class.getDeclaredMethod("onHandleMessages", byte[].class);
            m.setAccessible(true);
            m.invoke(marsView.viewerCore, (Object) bytes.toByteArray());

            // The reference is the CFI as a URI fragment, for example "#epubcfi(/6/2!/4/2/1:0)".
            assertEquals("#" + cfi, references.get(0).toString());
            view.destroy();
        } finally {
            container.close();
        }
    }

    @Test
    public void brokenContainerReportsErrorAndFailedAnalysis() throws Exception {
        // The zip holds only mimetype, with no META-INF/container.xml, so no root file can be
        // found.
        File file = tmp.newFile("empty.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
        }
        BookPageView view = new BookPageView(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<>();
        view.setAnalysisListener(new AnalysisListener() {
            @Override
            public void onAnalysisStarted(boolean animationRequested) {
                events.add("started");
            }

            @Override
            public void onAnalysisFinished(boolean isSuccess) {
                events.add("finished " + isSuccess);
            }
        });
        view.setViewerErrorListener(new ViewerErrorListener() {
            @Override
            public void onError(ViewerError error) {
                events.add(error.errorType.name());
            }
        });
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(file.getPath());
        try {
            // All three events fire synchronously during openBook, so their order can be checked
            // after the container is closed.
            view.openBook(container, null);
        } finally {
            container.close();
        }
        assertEquals("started", events.get(0));
        assertEquals("EPUB_BROKEN_CONTAINER", events.get(1));
        assertEquals("finished false", events.get(2));
        // A failed open leaves no MarsView child.
        assertNull(marsViewOf(view));
    }
}
