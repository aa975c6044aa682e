/*
 * Checks that a spine item of media type application/pdf becomes a page keyed by a //PDF: prefix
 * plus its href, that the loader sizes it from the PDF's MediaBox and renders it scaled to a
 * requested width, and that AbstractOnePagePdfRenderer still measures the page when the shared
 * document cache already holds an unrelated object under that path.
 */
package jp.welvimex.android.chogazo.core.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.pdf.PdfDocumentWrapper;
import jp.welvimex.android.chogazo.core.renderer.AbstractOnePagePdfRenderer;
import jp.welvimex.android.chogazo.core.renderer.LruCacheWrapper;
import jp.welvimex.android.chogazo.core.renderer.OnePagePdfRendererParams;
import jp.welvimex.android.ramen.Size;

/**
 * A fixed-layout book whose page is a PDF, opened and drawn through PdfiumCore (its native
 * stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfBookTest {

    /**
     * One page with MediaBox 0 0 200 300, the source of the 200 by 300 size both tests expect; it
     * has no xref table and no content stream.
     */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    @Test
    public void opensPdfPageThroughPdfium() {
        // The container points at book.opf, whose only manifest item is the PDF and whose spine
        // holds just that item, so page 0 is the PDF.
        EpubBookTest.MapLoader loader = new EpubBookTest.MapLoader();
        loader.put("META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>");
        loader.put("book.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><metadata/>"
                + "<manifest><item id=\"p\" href=\"pages/p1.pdf\" media-type=\"application/pdf\"/></manifest>"
                + "<spine><itemref idref=\"p\"/></spine></package>");
        // ISO-8859-1 turns each character of this ASCII string into exactly one byte, so the bytes
        // are the PDF text unchanged.
        loader.files.put("pages/p1.pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));

        EpubBook book = new EpubBook(loader, new EpubBookParams(null));
        // Page 0 gives the //PDF: prefix followed by the href, and that key is what the loader
        // calls below are given.
        String key = book.getKey(0);
        assertEquals("//PDF:pages/p1.pdf", key);

        BitmapLoader bitmapLoader = book.getLoader();
        Size size = bitmapLoader.loadSize(key);
        // The page's MediaBox, read by the stand-in.
        assertEquals(new Size(200, 300), size);

        BitmapLoader.LoadOptions options = new BitmapLoader.LoadOptions();
        // 200 / 2 = 100; the expected height of 150 shows the height is scaled by the same factor,
        // keeping the 2:3 ratio.
        options.width = size.width / 2;
        Bitmap page = bitmapLoader.load(key, options, null);
        assertNotNull(page);
        assertEquals(100, page.getWidth());
        assertEquals(150, page.getHeight());
        // The stand-in paints a rendered page white.
        assertEquals(0xFFFFFFFF, page.getPixel(50, 75));
        loader.close();
    }

    @Test
    public void measuresPageWhenSharedCacheHoldsOtherValueUnderItsPath() {
        final byte[] pdf = PDF.getBytes(StandardCharsets.ISO_8859_1);
        LruCache<String, Object> cache = new LruCache<>(10);
        // A 1x1 Bitmap sits under the exact string later passed as the page data, so the document
        // cache built over this LruCache finds an object that is not a PdfDocumentWrapper under
        // that key.
        cache.put("pages/p1.pdf", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        OnePagePdfRendererParams.Builder builder = new OnePagePdfRendererParams.Builder();
        builder.documentCache = new LruCacheWrapper<PdfDocumentWrapper>(cache) {};
        // Only openStream is overridden; it ignores the data string and returns a new stream over
        // the same bytes on each call.
        AbstractOnePagePdfRenderer renderer = new AbstractOnePagePdfRenderer(builder.build()) {
            @Override
            public InputStream openStream(@NonNull String data) {
                return new ByteArrayInputStream(pdf);
            }
        };

        // The MediaBox size is expected, not a failure caused by the Bitmap under that key.
        assertEquals(new Size(200, 300), renderer.getPageSize("pages/p1.pdf"));
    }
}
