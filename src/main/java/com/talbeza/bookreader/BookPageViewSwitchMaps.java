package com.talbeza.bookreader;

import com.talbeza.bookreader.container.PageLayout;

import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.mars.core.MarsView;

/**
 * Each array maps an enum constant's ordinal to a fixed case number counting up from 1. A slot
 * left at 0 matches no case, and because lookups go by ordinal(), reordering an enum's constants
 * does not change these case numbers.
 */
public class BookPageViewSwitchMaps {
    public static final int[] $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage;
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType;
    public static final int[] $SwitchMap$com$talbeza$bookreader$container$PageLayout;
    public static final int[] $SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode;
    public static final int[] $SwitchMap$com$talbeza$bookreader$Configuration$FontFace;
    public static final int[] $SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread;
    public static final int[] $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection;
    public static final int[] $SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture;
    public static final int[] $SwitchMap$com$talbeza$bookreader$PageReference$UriType;
    public static final int[] $SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType;
    public static final int[] $SwitchMap$com$talbeza$bookreader$PhysicalDirection;

    static {
        // Calling values() initializes BookView.ViewerStage before its ordinals are read; the
        // returned array is discarded.
        BookView.ViewerStage.values();
        // The length is fixed at 3, so each ordinal written below must be under 3 or the
        // assignment throws ArrayIndexOutOfBoundsException.
        $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage = new int[3];
        // If a constant is absent from the enum at run time, NoSuchFieldError is caught and its
        // slot stays 0, so the remaining constants are still mapped. Every try block below follows
        // the same rule.
        try {
            $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage[BookView.ViewerStage.LAYOUT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage[BookView.ViewerStage.ARRANGING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ViewerStage[BookView.ViewerStage.READY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        MarsView.TapEventListener.TargetType.values();
        // Seven slots for the seven TargetType constants, UNKNOWN last as case 7; a constant added
        // beyond these maps to no case.
        $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType = new int[7];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.MARKER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.IMAGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.VIDEO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.INTERNAL_LINK.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.EXTERNAL_LINK.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$TapEventListener$TargetType[MarsView.TapEventListener.TargetType.UNKNOWN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        PageLayout.values();
        // DEFAULT is mapped as its own case 4, separate from LEFT, RIGHT and CENTER.
        $SwitchMap$com$talbeza$bookreader$container$PageLayout = new int[4];
        try {
            $SwitchMap$com$talbeza$bookreader$container$PageLayout[PageLayout.LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$container$PageLayout[PageLayout.RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$container$PageLayout[PageLayout.CENTER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$container$PageLayout[PageLayout.DEFAULT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        Configuration.GutterDisplayMode.values();
        // DEPEND_ON_CONTENT sits between VISIBLE and INVISIBLE as case 2; the case numbers follow
        // this order, not the enum's.
        $SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode = new int[3];
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode[Configuration.GutterDisplayMode.VISIBLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode[Configuration.GutterDisplayMode.DEPEND_ON_CONTENT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$GutterDisplayMode[Configuration.GutterDisplayMode.INVISIBLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        Configuration.FontFace.values();
        // AUTHOR is case 3; the three slots cover SANS_SERIF, SERIF and AUTHOR only.
        $SwitchMap$com$talbeza$bookreader$Configuration$FontFace = new int[3];
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$FontFace[Configuration.FontFace.SANS_SERIF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$FontFace[Configuration.FontFace.SERIF.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$FontFace[Configuration.FontFace.AUTHOR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        Configuration.LandscapeSyntheticSpread.values();
        // SINGLE_SCROLLABLE gets its own case 2, distinct from SINGLE, so a switch over this table
        // can treat the two differently.
        $SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread = new int[3];
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread[Configuration.LandscapeSyntheticSpread.SINGLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread[Configuration.LandscapeSyntheticSpread.SINGLE_SCROLLABLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$Configuration$LandscapeSyntheticSpread[Configuration.LandscapeSyntheticSpread.DOUBLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        BookView.ProgressionDirection.values();
        // Only the three directions listed here are mapped; any other ProgressionDirection ordinal
        // must stay under 3 to be looked up without an exception.
        $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection = new int[3];
        try {
            $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection[BookView.ProgressionDirection.LEFT_TO_RIGHT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection[BookView.ProgressionDirection.RIGHT_TO_LEFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$jp$welvimex$android$chogazo$core$BookView$ProgressionDirection[BookView.ProgressionDirection.TOP_TO_BOTTOM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        BookPageView.PageChangingGesture.values();
        // FLICK_AND_SWIPE is a separate case 4, not a combination of cases 1 and 2.
        $SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture = new int[4];
        try {
            $SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture[BookPageView.PageChangingGesture.FLICK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture[BookPageView.PageChangingGesture.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture[BookPageView.PageChangingGesture.DISABLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$BookPageView$PageChangingGesture[BookPageView.PageChangingGesture.FLICK_AND_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        PageReference.UriType.values();
        // Six slots cover CFI through URI; an ordinal of 6 or more would throw when indexed.
        $SwitchMap$com$talbeza$bookreader$PageReference$UriType = new int[6];
        try {
            $SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.CFI.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.ACS_POSITION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.CHAR_INDEX.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.SPINE_INDEX.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.PAGE_RATE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$PageReference$UriType[PageReference.UriType.URI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        BookPageView.PageAnimationType.values();
        // Four slots, one for each animation type from CURL to SCROLL.
        $SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType = new int[4];
        try {
            $SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType[BookPageView.PageAnimationType.CURL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType[BookPageView.PageAnimationType.FADE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType[BookPageView.PageAnimationType.SLIDE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$BookPageView$PageAnimationType[BookPageView.PageAnimationType.SCROLL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        PhysicalDirection.values();
        // UP, DOWN, LEFT and RIGHT map to cases 1 to 4 in that order.
        $SwitchMap$com$talbeza$bookreader$PhysicalDirection = new int[4];
        try {
            $SwitchMap$com$talbeza$bookreader$PhysicalDirection[PhysicalDirection.UP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$PhysicalDirection[PhysicalDirection.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$PhysicalDirection[PhysicalDirection.LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talbeza$bookreader$PhysicalDirection[PhysicalDirection.RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
