/*
 * Builds a small EPUB 3 in a temporary zip with its package under OEBPS, a navigation document, an
 * NCX and two chapters, then opens it with ReflowableEpubZipContainer. The first test reads
 * metadata, the spine, navigation items and NCX nav points from the publication. It also checks
 * that a CFI's spine step resolves to the right spine item through CfiParser. The second test
 * opens a zip that has no container.xml and expects the container to hold no publication rather
 * than throw.
 */
package com.talbeza.bookreader.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.talbeza.bookreader.container.cfi.CfiParser;
import com.talbeza.bookreader.container.cfi.StepsAndRemainder;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReflowableEpubZipContainerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The rootfile lives in OEBPS/, so every href in the package is resolved against that folder;
     * the asserted paths all start with "OEBPS/".
     */
    private static final String CONTAINER =
            "<?xml version=\"1.0\"?>\n"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
            + "</rootfiles></container>";
    /**
     * The nav and ncx items are in the manifest but not in the spine, so the spine holds two
     * items; page-progression-direction rtl maps to RIGHT_TO_LEFT.
     */
    private static final String OPF =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
            + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<dc:identifier id=\"uid\">urn:uuid:1</dc:identifier><dc:title>Small Book</dc:title>"
            + "<dc:creator>An Author</dc:creator><dc:language>ja</dc:language><dc:date>2012-03-04</dc:date></metadata>"
            + "<manifest>"
            + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
            + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
            + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "</manifest>"
            + "<spine toc=\"ncx\" page-progression-direction=\"rtl\">"
            + "<itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
    /**
     * The second link keeps its fragment #s1, which the test expects to survive in the resolved
     * URI.
     */
    private static final String NAV =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>t</title></head><body>"
            + "<nav epub:type=\"toc\"><h1>Contents</h1><ol>"
            + "<li><a href=\"text/ch1.xhtml\">Chapter 1</a></li>"
            + "<li><a href=\"text/ch2.xhtml#s1\">Chapter 2</a></li>"
            + "</ol></nav></body></html>";
    /**
     * The nav points are listed in reverse playOrder and the first label has two spaces; the test
     * expects them back in playOrder with the label read as "Chapter 1".
     */
    private static final String NCX =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
            + "<docTitle><text>Small Book</text></docTitle><navMap>"
            + "<navPoint id=\"p2\" playOrder=\"2\"><navLabel><text>Chapter 2</text></navLabel><content src=\"text/ch2.xhtml\"/></navPoint>"
            + "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>Chapter  1</text></navLabel><content src=\"text/ch1.xhtml\"/></navPoint>"
            + "</navMap></ncx>";
    /**
     * The paragraph id s1 is both the nav link's fragment target and the assertion in the test's
     * CFI.
     */
    private static final String CHAPTER =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c</title></head><body><p id=\"s1\">text</p></body></html>";

    private File makeEpub() throws Exception {
        File file = tmp.newFile("small.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first, before any other entry.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", CONTAINER);
            put(zip, "OEBPS/content.opf", OPF);
            put(zip, "OEBPS/nav.xhtml", NAV);
            put(zip, "OEBPS/toc.ncx", NCX);
            put(zip, "OEBPS/text/ch1.xhtml", CHAPTER);
            put(zip, "OEBPS/text/ch2.xhtml", CHAPTER);
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void opensEpubAndReadsSpineNavigationAndCfi() throws Exception {
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(makeEpub().getPath());
        try {
            EpubPublication publication = container.getPublication();
            assertNotNull(publication);
            assertEquals("Small Book", publication.getTitles()[0]);
            assertEquals("An Author", publication.getCreators()[0]);
            assertEquals(PageProgressionDirection.RIGHT_TO_LEFT, publication.getPageProgressionDirection());

            SpineItemRef[] spine = publication.getSpineList();
            assertEquals(2, spine.length);
            assertEquals("OEBPS/text/ch1.xhtml", spine[0].getHref());
            assertEquals("OEBPS/text/ch2.xhtml", spine[1].getManifestItem().getPath());
            // The second spine item has CFI index 4, since spine steps are even numbers: item 0 is
            // 2 and item 1 is 4.
            assertEquals(4, spine[1].getCfiIndex());

            EpubNavigationItem[] toc = publication.getNavigationItems();
            assertEquals(2, toc.length);
            assertEquals("Chapter 1", toc[0].getCaption());
            // The href "text/ch2.xhtml#s1" is resolved against OEBPS/ and its fragment is kept.
            assertEquals("OEBPS/text/ch2.xhtml#s1", toc[1].getUri().toString());

            NavPoint[] navPoints = publication.getNavPoints();
            assertEquals(2, navPoints.length);
            // Index 0 holds playOrder 1 even though it was listed second in the NCX.
            assertEquals(1, navPoints[0].getPlayOrder());
            assertEquals("Chapter 1", navPoints[0].getDefaultLabel());

            // a CFI's spine step resolves to its spine item
            String cfi = "epubcfi(/6/4[c2]!/4/2[s1]/1:0)";
            // Step /4 maps back to spine index 1, the inverse of getCfiIndex.
            int spineIndex = CfiParser.getSpineIndex(cfi);
            assertEquals(1, spineIndex);
            assertEquals("c2", spine[spineIndex].getIdRef());
            // Step 0 is the /6 spine step and step 1 is the itemref step, whose index and
            // assertion must match the spine item.
            StepsAndRemainder steps = CfiParser.parseBeginningStepsOfFragment(cfi);
            assertEquals(spine[spineIndex].getCfiIndex(), steps.steps.get(1).index);
            assertEquals("c2", steps.steps.get(1).assertion);
        } finally {
            container.close();
        }
    }

    @Test
    public void missingContainerXmlGivesNoPublication() throws Exception {
        // The zip has a mimetype entry and nothing else, so no package document can be found.
        File file = tmp.newFile("empty.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
        }
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(file.getPath());
        // The constructor does not throw; the missing publication shows up as a null
        // getPublication and an empty getPublications array.
        assertNull(container.getPublication());
        assertEquals(0, container.getPublications().length);
        container.close();
    }
}
