/*
 * Feeds the store top XML file that the StoreServer serves through StoreTopContentXmlParser and
 * checks the sections and fields it reads out. Truncated XML yields null rather than an empty
 * list.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talbeza.android.sh_hanadan.store.topscreen.SectionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The store top XML that the server stand-in serves, read by the app's own parser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreTopContentXmlParserTest {

    @Test
    public void readsSectionsAndTheirContents() throws Exception {
        ArrayList<SectionItem> sections;
        // The path is resolved against the test's working directory, and try-with-resources closes
        // the stream once parseXml returns.
        try (InputStream in = new FileInputStream("stubs/server/data/store_top.xml")) {
            sections = new StoreTopContentXmlParser(RuntimeEnvironment.getApplication(), in).parseXml();
        }
        // Sections come back in document order, so indexes 0, 2 and 3 below refer to the first,
        // third and fourth sections.
        assertEquals(4, sections.size());

        SectionItem banner = sections.get(0);
        assertEquals("top_banner", banner.id);
        assertEquals("banner", banner.type);
        assertEquals(2, banner.contentItems.size());
        assertEquals("Sakura Diary", banner.contentItems.get(0).label);
        // The width attribute is read as a number.
        assertEquals(360, banner.contentItems.get(0).width);
        assertEquals("https://shop.example/works/w0001", banner.contentItems.get(0).url);

        // The third section: its title, its subtitle, and the image URL of its second item are
        // checked.
        SectionItem list = sections.get(2);
        assertEquals("New episodes", list.title);
        assertEquals("This week", list.subtitle);
        assertEquals(2, list.contentItems.size());
        assertEquals("https://assets.example/covers/E0001.jpg", list.contentItems.get(1).imageUrl);

        // Only the fourth section's description is checked.
        assertEquals("One episode a day for free", sections.get(3).description);
    }

    @Test
    public void brokenXmlGivesNoSections() {
        // The input stops inside an attribute value, so parsing fails and parseXml returns null.
        InputStream in = new ByteArrayInputStream("<navigation><section id=".getBytes(StandardCharsets.UTF_8));
        assertNull(new StoreTopContentXmlParser(RuntimeEnvironment.getApplication(), in).parseXml());
    }
}
