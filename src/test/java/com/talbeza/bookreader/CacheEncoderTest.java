/*
 * Checks that a PageCountCache survives a round trip through CacheEncoder's JSON and CacheDecoder.
 * The first test fills one cache, encodes it as a one-element array and checks the version gate
 * before decoding. It then compares the fields read back, including the style sheets and the page
 * counts. The second test checks that JSON carrying a different version number is refused before
 * any decoding.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.welvimex.android.mars.core.AuxiliaryPresentationType;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SynthesisType;
import jp.welvimex.android.mars.core.setting.FontFamily;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheEncoderTest {
    /**
     * The built-in rules that the test prefixes to the user's rule; the decoded basicStyleSheet
     * must equal this combined text, while extendedStyleSheet must end with the user's rule alone.
     */
    private static final String BASIC = "body { margin: 0; }html { word-wrap: break-word; line-break: strict; "
            + "line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }";

    @Test
    public void pageCountCacheSurvivesEncodeAndDecode() {
        PageCountCache cache = new PageCountCache();
        cache.rootFileIndex = 1;
        cache.auxiliaryPresentationType = AuxiliaryPresentationType.SHOWN_AS_NORMAL_PAGES;
        cache.width = 1080;
        cache.height = 1920;
        cache.interpageSpace = 8;
        cache.screenOrientation = ScreenOrientation.LANDSCAPE;
        cache.twoPageSpread = true;
        cache.synthesisType = SynthesisType.JOIN_CENTER;
        cache.fontSize = 18;
        cache.fontFamily = FontFamily.SERIF;
        cache.scaleFactor = 1.5f;
        cache.usingRuby = true;
        cache.marginTop = 1;
        cache.marginBottom = 2;
        cache.marginLeft = 3;
        cache.marginRight = 4;
        cache.basicStyleSheet = BASIC + "p { color: red; }";
        // Two entries, so the round trip must keep both the length of the array and the order of
        // its values.
        cache.pageCounts = new int[] {12, 7};

        // The encoder takes an array of caches, so a single cache is wrapped in a one-element
        // array, and element 0 is read back after decoding.
        String json = CacheEncoder.encode(new PageCountCache[] {cache});
        // A caller checks the version before decoding; a fresh encoding must pass this check, or
        // its own output would be thrown away.
        assertTrue(CacheDecoder.hasApplicableCacheVersion(json));
        PageCountCache decoded = CacheDecoder.decode(json)[0];

        assertEquals(1, decoded.rootFileIndex);
        assertEquals(AuxiliaryPresentationType.SHOWN_AS_NORMAL_PAGES, decoded.auxiliaryPresentationType);
        assertEquals(1080, decoded.width);
        assertEquals(1920, decoded.height);
        assertEquals(8, decoded.interpageSpace);
        assertEquals(ScreenOrientation.LANDSCAPE, decoded.screenOrientation);
        assertTrue(decoded.twoPageSpread);
        assertEquals(SynthesisType.JOIN_CENTER, decoded.synthesisType);
        assertEquals(18, decoded.fontSize);
        assertEquals(FontFamily.SERIF, decoded.fontFamily);
        // The float is compared with a small tolerance, in case encoding it as text loses
        // exactness.
        assertEquals(1.5f, decoded.scaleFactor, 0.0001f);
        assertTrue(decoded.usingRuby);
        // Of the four margins, only the right one is checked after decoding.
        assertEquals(4, decoded.marginRight);
        // only the user's part of the style sheet is stored; the built-in rules come back on decode
        assertEquals(cache.basicStyleSheet, decoded.basicStyleSheet);
        assertTrue(decoded.extendedStyleSheet.endsWith("p { color: red; }"));
        assertArrayEquals(new int[] {12, 7}, decoded.pageCounts);
    }

    @Test
    public void otherCacheVersionIsNotApplicable() {
        // A well-formed document with an empty pagecache list is still refused when its version
        // field is 104, so the check looks at the version and not at the content.
        assertFalse(CacheDecoder.hasApplicableCacheVersion("{\"version\":104,\"pagecache\":[]}"));
    }
}
