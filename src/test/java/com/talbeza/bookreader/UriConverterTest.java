/*
 * Builds a two-chapter EPUB zip in a temporary folder, opens it with ReflowableEpubZipContainer
 * and feeds batches of URIs to UriConverter. The converter answers through a callback that is
 * posted to the main looper, so a helper polls and idles that looper until the answer arrives. One
 * test turns a span-format URI into a CFI and then checks CFIs in validate mode. The other sends
 * DOM-position URIs, where entries that cannot be resolved fail one by one while the rest of the
 * batch still converts.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.talbeza.bookreader.container.ReflowableEpubZipContainer;
import com.talbeza.bookreader.container.SpineItemRef;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UriConverterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two manifest items in spine order, so ch1.xhtml takes the spine step /2 and ch2.xhtml the
     * step /4 under the package's spine step /6, as the expected CFIs show.
     */
    private static final String OPF =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
            + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">u</dc:identifier>"
            + "<dc:title>t</dc:title></metadata><manifest>"
            + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
    /**
     * One paragraph p1 (the body's first element child, step /2) holding two spans; "Hello world."
     * has 12 characters and "Bye." has 4, so offset 3 in the second span is valid and offset 99 is
     * not.
     */
    private static final String CHAPTER =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c</title></head>"
            + "<body><p id=\"p1\"><span class=\"koboSpan\" id=\"kobo.1.1\">Hello world.</span>"
            + "<span class=\"koboSpan\" id=\"kobo.1.2\">Bye.</span></p></body></html>";

    /**
     * container.xml points to content.opf at the zip root, so manifest hrefs resolve to root-level
     * entries; no mimetype entry is written.
     */
    private File makeEpub() throws Exception {
        File file = tmp.newFile("kobo.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "META-INF/container.xml",
                    "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "content.opf", OPF);
            put(zip, "ch1.xhtml", CHAPTER);
            put(zip, "ch2.xhtml", CHAPTER);
            // in the zip, but neither in the manifest nor in the spine
            put(zip, "extra.xhtml", CHAPTER);
        }
        return file;
    }

    /**
     * Writes one UTF-8 text entry; each entry must be closed before the next putNextEntry call.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Gives each URI a request id "r0", "r1" and so on, in input order, so response i belongs to
     * URI i.
     */
    private static UriConverter.ResponseData[] convert(UriConverter converter, UriConverter.Type type,
                                                       boolean validate, String... uris) throws Exception {
        UriConverter.RequestData[] data = new UriConverter.RequestData[uris.length];
        for (int i = 0; i < uris.length; i++) {
            data[i] = new UriConverter.RequestData("r" + i, uris[i]);
        }
        // A one-slot array, because the lambda cannot assign to a local variable directly.
        final UriConverter.ResponseData[][] result = new UriConverter.ResponseData[1][];
        converter.request(type, data, validate, responses -> result[0] = responses);
        // the conversion runs on the converter's thread and answers on the main looper
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void convertsSpanFormatUriToCfiAndChecksCfiRanges() throws Exception {
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(makeEpub().getPath());
        SpineItemRef[] spine = container.getPublication().getSpineList();
        UriConverter converter = new UriConverter(container.asFileProvider(null), spine, new XhtmlDocumentCache(1 << 20));
        try {
            // Start is offset 6 in span kobo.1.1 and end is offset 3 in span kobo.1.2; the
            // expected CFI names their common parent /4/2[p1], then /2[kobo.1.1]/1:6 and
            // /4[kobo.1.2]/1:3 in each span's first text node.
            UriConverter.ResponseData[] spans = convert(converter, UriConverter.Type.SPAN_FORMAT, false,
                    "ch2.xhtml#-span-format-/kobo.1.1-6/kobo.1.2-3");
            assertNotNull(spans);
            assertEquals(UriConverter.Status.CONVERTED, spans[0].mStatus);
            String cfi = spans[0].mCfi;
            assertEquals("epubcfi(/6/4!/4/2[p1],/2[kobo.1.1]/1:6,/4[kobo.1.2]/1:3)", cfi);

            // the CFI made above resolves back into ch2.xhtml; an offset past the text does not
            UriConverter.ResponseData[] checked = convert(converter, UriConverter.Type.SPAN_FORMAT, true,
                    cfi, "epubcfi(/6/4!/4/2[p1],/2[kobo.1.1]/1:6,/4[kobo.1.2]/1:99)", "epubcfi(/6/4!/4/2,/9/1:0,/9/1:1)");
            assertEquals(UriConverter.Status.UNCONVERTED, checked[0].mStatus);
            assertEquals(cfi, checked[0].mCfi);
            assertEquals(UriConverter.Status.FAILED, checked[1].mStatus);
            assertNull(checked[1].mCfi);
            assertEquals(UriConverter.Status.FAILED, checked[2].mStatus);
        } finally {
            converter.close();
            container.close();
        }
    }

    @Test
    public void domPositionOutsideTheSpineOrWithABadRouteFailsAloneInItsBatch() throws Exception {
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(makeEpub().getPath());
        SpineItemRef[] spine = container.getPublication().getSpineList();
        UriConverter converter = new UriConverter(container.asFileProvider(null), spine, new XhtmlDocumentCache(1 << 20));
        try {
            // "/body-p(0)-0/body-p(0)-5" selects the first p in the body, offsets 0 to 5; both
            // fall inside the first span's text, so the expected CFI goes down to /2[kobo.1.1]
            // with /1:0 and /1:5 in ch1.xhtml (/6/2).
            UriConverter.ResponseData[] r = convert(converter, UriConverter.Type.DOM_POSITION, false,
                    "ch1.xhtml#-dom-position-/body-p(0)-0/body-p(0)-5",
                    "extra.xhtml#-dom-position-/body-p(0)-0/body-p(0)-5",
                    "ch1.xhtml#-dom-position-/body-p()-0/body-p(0)-5");
            // the other two do not take the good one down with them
            assertNotNull(r);
            assertEquals(UriConverter.Status.CONVERTED, r[0].mStatus);
            assertEquals("epubcfi(/6/2!/4/2[p1]/2[kobo.1.1],/1:0,/1:5)", r[0].mCfi);
            // a file that is no spine item has no place in a CFI
            assertEquals(UriConverter.Status.FAILED, r[1].mStatus);
            assertNull(r[1].mCfi);
            // Only the status of the malformed route is checked, not its CFI.
            assertEquals(UriConverter.Status.FAILED, r[2].mStatus);
        } finally {
            converter.close();
            container.close();
        }
    }
}
