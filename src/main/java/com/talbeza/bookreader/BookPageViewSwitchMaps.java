/*
 * Builds lookup tables that turn constants of eleven enums into small case numbers. Each table is
 * indexed by a constant's ordinal() and holds the 1-based position at which that constant is
 * listed here, so the numbering follows this listing and not the enum's own order. Slots never
 * assigned stay 0, which no listed constant uses. All tables are filled once in the static
 * initializer when the class is first used, and nothing in the class writes them afterwards.
 */
package com.talbeza.bookreader;

import com.talbeza.bookreader.container.PageLayout;

import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.mars.core.MarsView;

public class BookPageViewSwitchMaps {
    /**
     * Index with ViewerStage.ordinal(): LAYOUT, ARRANGING and READY give 1, 2 and 3.
     */
    public static final int[] VIEWER_STAGE;
    public static final int[] TAP_TARGET_TYPE;
    public static final int[] PAGE_LAYOUT;
    public static final int[] GUTTER_DISPLAY_MODE;
    public static final int[] FONT_FACE;
    public static final int[] LANDSCAPE_SYNTHETIC_SPREAD;
    public static final int[] PROGRESSION_DIRECTION;
    public static final int[] PAGE_CHANGING_GESTURE;
    public static final int[] URI_TYPE;
    public static final int[] PAGE_ANIMATION_TYPE;
    public static final int[] PHYSICAL_DIRECTION;

    static {
        // values() is called and its result dropped before the table is built. The length 3 must
        // exceed every mapped ordinal; an ordinal of 3 or more would throw
        // ArrayIndexOutOfBoundsException, which the catch blocks do not handle.
        BookView.ViewerStage.values();
        VIEWER_STAGE = new int[3];
        // Each assignment has its own try so that a constant absent at run time, which raises
        // NoSuchFieldError, only leaves its slot at 0 while the other slots are still filled.
        try {
            // If LAYOUT had ordinal 2, this would set VIEWER_STAGE[2] to 1, so a lookup of LAYOUT
            // yields 1 whatever its position in the enum.
            VIEWER_STAGE[BookView.ViewerStage.LAYOUT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            VIEWER_STAGE[BookView.ViewerStage.ARRANGING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            VIEWER_STAGE[BookView.ViewerStage.READY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Seven tap target kinds, numbered 1 to 7 from NONE to UNKNOWN; the array has exactly one
        // slot per mapped constant.
        MarsView.TapEventListener.TargetType.values();
        TAP_TARGET_TYPE = new int[7];
        try {
            TAP_TARGET_TYPE[MarsView.TapEventListener.TargetType.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TAP_TARGET_TYPE[MarsView.TapEventListener.TargetType.MARKER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TAP_TARGET_TYPE[MarsView.TapEventListener.TargetType.IMAGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            TAP_TARGET_TYPE[MarsView.TapEventListener.TargetType.VIDEO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            TAP_TARGET_TYPE[MarsView.TapEventListener.TargetType.INTERNAL_LINK.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            TAP_TARGET_TYPE[MarsView.TapEventListener.TargetType.EXTERNAL_LINK.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            TAP_TARGET_TYPE[MarsView.TapEventListener.TargetType.UNKNOWN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // PageLayout comes from the container package; DEFAULT is listed last and so gets 4,
        // whatever its ordinal.
        PageLayout.values();
        PAGE_LAYOUT = new int[4];
        try {
            PAGE_LAYOUT[PageLayout.LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_LAYOUT[PageLayout.RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_LAYOUT[PageLayout.CENTER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_LAYOUT[PageLayout.DEFAULT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Each of the three Configuration tables that follow is built the same way, with a slot
        // for each of its three listed constants.
        Configuration.GutterDisplayMode.values();
        GUTTER_DISPLAY_MODE = new int[3];
        try {
            GUTTER_DISPLAY_MODE[Configuration.GutterDisplayMode.VISIBLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            GUTTER_DISPLAY_MODE[Configuration.GutterDisplayMode.DEPEND_ON_CONTENT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            GUTTER_DISPLAY_MODE[Configuration.GutterDisplayMode.INVISIBLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        Configuration.FontFace.values();
        FONT_FACE = new int[3];
        try {
            FONT_FACE[Configuration.FontFace.SANS_SERIF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            FONT_FACE[Configuration.FontFace.SERIF.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            FONT_FACE[Configuration.FontFace.AUTHOR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        Configuration.LandscapeSyntheticSpread.values();
        LANDSCAPE_SYNTHETIC_SPREAD = new int[3];
        try {
            LANDSCAPE_SYNTHETIC_SPREAD[Configuration.LandscapeSyntheticSpread.SINGLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            LANDSCAPE_SYNTHETIC_SPREAD[Configuration.LandscapeSyntheticSpread.SINGLE_SCROLLABLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            LANDSCAPE_SYNTHETIC_SPREAD[Configuration.LandscapeSyntheticSpread.DOUBLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        BookView.ProgressionDirection.values();
        PROGRESSION_DIRECTION = new int[3];
        try {
            PROGRESSION_DIRECTION[BookView.ProgressionDirection.LEFT_TO_RIGHT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PROGRESSION_DIRECTION[BookView.ProgressionDirection.RIGHT_TO_LEFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PROGRESSION_DIRECTION[BookView.ProgressionDirection.TOP_TO_BOTTOM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // FLICK_AND_SWIPE gets its own number 4; a lookup never combines the numbers of FLICK and
        // SWIPE.
        BookPageView.PageChangingGesture.values();
        PAGE_CHANGING_GESTURE = new int[4];
        try {
            PAGE_CHANGING_GESTURE[BookPageView.PageChangingGesture.FLICK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_CHANGING_GESTURE[BookPageView.PageChangingGesture.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_CHANGING_GESTURE[BookPageView.PageChangingGesture.DISABLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_CHANGING_GESTURE[BookPageView.PageChangingGesture.FLICK_AND_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Six reference kinds take six slots; a UriType constant whose ordinal is below 6 but is
        // not assigned here would read 0.
        PageReference.UriType.values();
        URI_TYPE = new int[6];
        try {
            URI_TYPE[PageReference.UriType.CFI.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            URI_TYPE[PageReference.UriType.ACS_POSITION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            URI_TYPE[PageReference.UriType.CHAR_INDEX.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            URI_TYPE[PageReference.UriType.SPINE_INDEX.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            URI_TYPE[PageReference.UriType.PAGE_RATE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            URI_TYPE[PageReference.UriType.URI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // CURL, FADE, SLIDE and SCROLL map to 1 through 4 in the order listed.
        BookPageView.PageAnimationType.values();
        PAGE_ANIMATION_TYPE = new int[4];
        try {
            PAGE_ANIMATION_TYPE[BookPageView.PageAnimationType.CURL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_ANIMATION_TYPE[BookPageView.PageAnimationType.FADE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_ANIMATION_TYPE[BookPageView.PageAnimationType.SLIDE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PAGE_ANIMATION_TYPE[BookPageView.PageAnimationType.SCROLL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // PhysicalDirection is read from this package, unlike the BookView and MarsView enums
        // above.
        PhysicalDirection.values();
        PHYSICAL_DIRECTION = new int[4];
        try {
            PHYSICAL_DIRECTION[PhysicalDirection.UP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PHYSICAL_DIRECTION[PhysicalDirection.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PHYSICAL_DIRECTION[PhysicalDirection.LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            // Last table: once this runs every array is complete, and a failure here leaves only
            // the RIGHT slot at 0.
            PHYSICAL_DIRECTION[PhysicalDirection.RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
