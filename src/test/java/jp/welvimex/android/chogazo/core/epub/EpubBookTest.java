/*
 * Tests EpubBook on fixed-layout EPUBs held in memory by MapLoader. It checks how sheets are
 * paired by page-spread properties, the page keys and CFIs, reading the navigation document, and
 * the error codes raised for a missing rendition or a spine item absent from the manifest. It also
 * checks that PreRenderedFileSystemContainer pairs pages from configuration_pack.json in spine
 * order. The last test checks that AbstractNormalImageRenderer, with no bitmap cache, draws a
 * requested region of a larger image into a smaller bitmap.
 */
package jp.welvimex.android.chogazo.core.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import com.talbeza.bookreader.container.PreRenderedFileSystemContainer;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.NavItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.renderer.AbstractNormalImageRenderer;
import jp.welvimex.android.chogazo.core.renderer.NormalImageRendererParams;
import jp.welvimex.android.ramen.Size;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubBookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The single rootfile is OEBPS/book.opf, so every book path below is stored under OEBPS/.
     */
    private static final String CONTAINER = "<?xml version=\"1.0\"?>"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
            + "</container>";

    /** An in-memory book, read through the loader as the containers do. */
    static class MapLoader extends AbstractEpubLoader {
        /**
         * Full entry path to raw bytes; text goes through put, binary images go straight into this
         * map.
         */
        final HashMap<String, byte[]> files = new HashMap<>();

        void put(String path, String text) {
            files.put(path, text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InputStream getInputStream(@NonNull String path) throws FileNotFoundException {
            // A path that is not in the map throws FileNotFoundException, as a missing file in a
            // container would.
            byte[] bytes = files.get(path);
            if (bytes == null) {
                throw new FileNotFoundException(path);
            }
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public void close() {
            // Clears the cache kept by the loader's base class.
            clearCache();
        }
    }

    /**
     * Every generated package is marked pre-paginated, and only the spine's
     * page-progression-direction changes between tests; the manifest and spine markup are passed
     * in as raw XML.
     */
    private static String opf(String direction, String manifest, String spine) {
        return "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sample</dc:title>"
                + "<meta property=\"rendition:layout\">pre-paginated</meta></metadata>"
                + "<manifest>" + manifest + "</manifest>"
                + "<spine page-progression-direction=\"" + direction + "\">" + spine + "</spine></package>";
    }

    /**
     * A blank image of the given size, encoded as PNG, so that loadSize can report the size.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void opensFixedLayoutBookAndPairsPagesBySpread() {
        MapLoader loader = new MapLoader();
        loader.put("META-INF/container.xml", CONTAINER);
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        // The first page uses the prefixed rendition: form and the others the bare form; the
        // expected result is a center sheet, a right–left pair, then a left page on its own.
        String[] spreads = {"rendition:page-spread-center", "page-spread-right", "page-spread-left", "page-spread-left"};
        // Each page i gets an XHTML item pi.xhtml and an image item img/ii.png, but only the XHTML
        // goes into the spine; the XHTML's img src is relative to OEBPS/.
        for (int i = 0; i < spreads.length; i++) {
            manifest.append("<item id=\"p").append(i).append("\" href=\"p").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            manifest.append("<item id=\"i").append(i).append("\" href=\"img/i").append(i)
                    .append(".png\" media-type=\"image/png\"/>");
            spine.append("<itemref idref=\"p").append(i).append("\" properties=\"").append(spreads[i]).append("\"/>");
            loader.put("OEBPS/p" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                    + "</head>"
                    + "<body><img src=\"img/i" + i + ".png\"/></body></html>");
        }
        // Only the first page's image is stored, and only the first page's key is loaded below.
        loader.files.put("OEBPS/img/i0.png", png(60, 80));
        loader.put("OEBPS/book.opf", opf("rtl", manifest.toString(), spine.toString()));

        EpubBookParams params = new EpubBookParams(new EpubBookParams.Builder());
        EpubBook book = new EpubBook(loader, params);

        assertEquals("Sample", book.getTitle());
        assertTrue(book.isRtl());
        assertEquals(4, book.getPageCount());
        // center page alone; right+left paired (right first in RTL); a lone left page
        List<SheetItem> sheets = book.createSheetItems();
        assertEquals(4, sheets.size());
        assertEquals(SheetLayout.CENTER, sheets.get(0).layout);
        assertEquals(SheetLayout.RIGHT, sheets.get(1).layout);
        assertEquals(SheetLayout.LEFT, sheets.get(2).layout);
        assertEquals(sheets.get(1).index, sheets.get(2).index);
        assertEquals(SheetLayout.LEFT, sheets.get(3).layout);
        assertEquals(2, sheets.get(3).index);

        // The page key names the XHTML and the image it shows.
        String key = sheets.get(0).item.getKey();
        // The key joins the XHTML path and the image path it shows, both resolved against OEBPS/.
        assertEquals("//XHTML:OEBPS/p0.xhtml//IMAGE:OEBPS/img/i0.png", key);
        assertTrue(sheets.get(2).item.getCfi().matches("epubcfi(/6/6!/4/2)"));

        BitmapLoader bitmapLoader = book.getLoader();
        // The size is read from the stored 60×80 PNG through the image part of the key.
        Size size = bitmapLoader.loadSize(key);
        assertEquals(new Size(60, 80), size);
        assertNotNull(bitmapLoader.load(key));
    }

    @Test
    public void preRenderedBookPairsPagesBySideInSpineOrder() throws Exception {
        // p1 has no FixedLayoutSpec, p2 no page side, p3 is a left page: p1 and p2 make the
        // first spread, p3 starts the next one.
        File root = tmp.newFolder();
        // The contents list gives each page's file, index and type; the per-file entries hold the
        // layout data that decides the page side.
        String pack = "{\"configuration\":{\"page-progression-direction\":\"ltr\",\"contents\":["
                + "{\"file\":\"p1.jpg\",\"index\":1,\"type\":\"jpeg\"},"
                + "{\"file\":\"p2.jpg\",\"index\":2,\"type\":\"jpeg\"},"
                + "{\"file\":\"p3.jpg\",\"index\":3,\"type\":\"jpeg\"}]},"
                + "\"p1.jpg\":{\"Linear\":1},"
                + "\"p2.jpg\":{\"FixedLayoutSpec\":{\"PageSide\":0}},"
                + "\"p3.jpg\":{\"FixedLayoutSpec\":{\"PageSide\":1}}}";
        // Only the configuration file is written; the JPEG files are never created, and building
        // the sheet items does not need them.
        Files.write(new File(root, "configuration_pack.json").toPath(), pack.getBytes(StandardCharsets.UTF_8));
        PreRenderedFileSystemContainer container = new PreRenderedFileSystemContainer(root);

        List<SheetItem> sheets = container.getBook().createSheetItems();
        assertEquals(3, sheets.size());
        // The test expects each key to be formed from the file name, "/0." and the content type.
        assertEquals("p1.jpg/0.jpeg", sheets.get(0).item.getKey());
        assertEquals(SheetLayout.LEFT, sheets.get(0).layout);
        assertEquals("p2.jpg/0.jpeg", sheets.get(1).item.getKey());
        assertEquals(SheetLayout.RIGHT, sheets.get(1).layout);
        // p1 and p2 share spread index 0, and p3 starts spread 1.
        assertEquals(sheets.get(0).index, sheets.get(1).index);
        assertEquals("p3.jpg/0.jpeg", sheets.get(2).item.getKey());
        assertEquals(SheetLayout.LEFT, sheets.get(2).layout);
        assertEquals(1, sheets.get(2).index);
        container.close();
    }

    @Test
    public void readsTocWithHeadingAndSpanLabels() throws CgvError {
        MapLoader loader = new MapLoader();
        loader.put("META-INF/container.xml", CONTAINER);
        // The navigation document is in the manifest but not in the spine, so the book has a
        // single page, a.png.
        loader.put("OEBPS/book.opf", opf("ltr",
                "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"a\" href=\"a.png\" media-type=\"image/png\"/>",
                "<itemref idref=\"a\"/>"));
        // Both the heading and the link label are wrapped in spans; the test expects only the li
        // link to become an item, titled with its span text.
        loader.put("OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\""
                + " xmlns:epub=\"http://www.idpf.org/2007/ops\"><body><nav epub:type=\"toc\">"
                + "<h1><span>Contents</span></h1>"
                + "<ol><li><a href=\"a.png\"><span>Chapter 1</span></a></li></ol></nav></body></html>");

        // EpubBookParams built from a null builder still gives usable defaults here.
        List<NavItem> items = new EpubBook(loader, new EpubBookParams(null)).getNavItems();
        assertEquals(1, items.size());
        assertEquals("Chapter 1", items.get(0).title);
        // The location is the link href resolved against OEBPS/.
        assertEquals("OEBPS/a.png", items.get(0).location);
    }

    @Test
    public void missingRenditionIsBrokenContainer() {
        MapLoader loader = new MapLoader();
        loader.put("META-INF/container.xml", CONTAINER);
        // Rendition index 1 asks for a second rootfile, but container.xml lists only one, so
        // opening fails with 3001 before any package is read.
        EpubBookParams params = new EpubBookParams(null);
        params.renditionIndex = 1;
        try {
            new EpubBook(loader, params);
            fail();
        } catch (CgvError e) {
            assertEquals(3001, e.errorCode);
        }
    }

    @Test
    public void spineItemMissingFromManifestIsBrokenOpfUnlessSkipped() {
        MapLoader loader = new MapLoader();
        loader.put("META-INF/container.xml", CONTAINER);
        // The second itemref names an id that is not in the manifest, which by default fails with
        // 3002.
        loader.put("OEBPS/book.opf", opf("ltr",
                "<item id=\"a\" href=\"a.png\" media-type=\"image/png\"/>",
                "<itemref idref=\"a\"/><itemref idref=\"gone\"/>"));
        try {
            new EpubBook(loader, new EpubBookParams(null));
            fail();
        } catch (CgvError e) {
            assertEquals(3002, e.errorCode);
        }
        // An override that returns false makes the missing spine item be skipped, so only a.png
        // remains.
        EpubBook lenient = new EpubBook(loader, new EpubBookParams(null)) {
            @Override
            public boolean shouldThrowSpineItemNotFound() {
                return false;
            }
        };
        assertEquals(1, lenient.getPageCount());
        // The spine item is itself an image, so its key has only an IMAGE part and no XHTML part.
        assertEquals("//IMAGE:OEBPS/a.png", lenient.getKey(0));
    }

    @Test
    public void drawsRequestedRegionOfImageDecodedSmallerWithoutBitmapCache() {
        // A 40x40 WebP, red on the left half and blue on the right; its right half is drawn into
        // 10x20, so it is decoded at sample size 2.
        Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Paints the right half, x from 20 to 40, blue.
        new Canvas(image).drawRect(20, 0, 40, 40, blue);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Lossless WebP keeps the pure red and blue exact, so the pixel can be compared with
        // equality.
        image.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        final byte[] webp = out.toByteArray();
        NormalImageRendererParams.Builder builder = new NormalImageRendererParams.Builder();
        // With the bitmap cache off, the region must be decoded straight from the stream.
        builder.useBitmapCache = false;
        AbstractNormalImageRenderer renderer = new AbstractNormalImageRenderer(builder.build()) {
            @Override
            public InputStream openStream(@NonNull String data) {
                return new ByteArrayInputStream(webp);
            }
        };

        Bitmap tile = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        // Source 20–40 × 0–40 (20×40) goes into a 10×20 target, half in each direction; target
        // pixel (1, 10) maps back to about (22, 20), inside the blue half.
        renderer.drawImageRegion("a.webp", new Rect(20, 0, 40, 40), new Rect(0, 0, 10, 20), tile);
        assertEquals(Color.BLUE, tile.getPixel(1, 10));
    }
}
