/*
 * Lookup tables that turn each constant of five enums into a fixed case number starting at 1, for
 * switches that index a table by ordinal(). Code that switches through these numbers does not
 * depend on the declared order of the constants.
 */
package jp.welvimex.android.mars.core;

public class MarsViewSwitchMaps {
    /**
     * Indexed by PageChangingGesture ordinal. DISABLE, FLICK, SWIPE and FLICK_AND_SWIPE map to 1
     * to 4, whatever their ordinals are.
     */
    public static final int[] PAGE_CHANGING_GESTURE;
    /**
     * Indexed by ViewerProcessingStage ordinal. BLANK, LOADING, FORMATTING and INTERNAL_BUSY map
     * to 1 to 4.
     */
    public static final int[] VIEWER_PROCESSING_STAGE;
    public static final int[] PHYSICAL_DIRECTION;
    public static final int[] PAGE_TRANSITION_ANIMATION;
    /**
     * Indexed by InitialReference.Type ordinal. The six types from UNSPECIFIED to CSS_SELECTOR map
     * to 1 to 6.
     */
    public static final int[] INITIAL_REFERENCE_TYPE;

    static {
        // values() is called before any ordinal is read, and it sets up the enum class that the
        // tables depend on.
        MarsView.PageChangingGesture.values();
        PAGE_CHANGING_GESTURE = new int[4];
        // If a constant is missing at run time, the field lookup throws NoSuchFieldError. That
        // slot then stays 0, which matches no case, instead of failing class initialization.
        try {
            PAGE_CHANGING_GESTURE[MarsView.PageChangingGesture.DISABLE.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PAGE_CHANGING_GESTURE[MarsView.PageChangingGesture.FLICK.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PAGE_CHANGING_GESTURE[MarsView.PageChangingGesture.SWIPE.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PAGE_CHANGING_GESTURE[MarsView.PageChangingGesture.FLICK_AND_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        ViewerProcessingStage.values();
        // The array has length 6 but only four stages get numbers, so every other slot holds 0 and
        // falls to a switch's default branch.
        VIEWER_PROCESSING_STAGE = new int[6];
        try {
            VIEWER_PROCESSING_STAGE[ViewerProcessingStage.BLANK.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            VIEWER_PROCESSING_STAGE[ViewerProcessingStage.LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            VIEWER_PROCESSING_STAGE[ViewerProcessingStage.FORMATTING.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            VIEWER_PROCESSING_STAGE[ViewerProcessingStage.INTERNAL_BUSY.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        PhysicalDirection.values();
        PHYSICAL_DIRECTION = new int[4];
        try {
            PHYSICAL_DIRECTION[PhysicalDirection.UP.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PHYSICAL_DIRECTION[PhysicalDirection.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PHYSICAL_DIRECTION[PhysicalDirection.LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PHYSICAL_DIRECTION[PhysicalDirection.RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        MarsView.PageTransitionAnimation.values();
        // The array length of 3 matches the three animations CURL, FADE and SLIDE, which map to 1,
        // 2 and 3.
        PAGE_TRANSITION_ANIMATION = new int[3];
        try {
            PAGE_TRANSITION_ANIMATION[MarsView.PageTransitionAnimation.CURL.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PAGE_TRANSITION_ANIMATION[MarsView.PageTransitionAnimation.FADE.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PAGE_TRANSITION_ANIMATION[MarsView.PageTransitionAnimation.SLIDE.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        MarsView.InitialReference.Type.values();
        INITIAL_REFERENCE_TYPE = new int[6];
        try {
            INITIAL_REFERENCE_TYPE[MarsView.InitialReference.Type.UNSPECIFIED.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            INITIAL_REFERENCE_TYPE[MarsView.InitialReference.Type.CFI.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            INITIAL_REFERENCE_TYPE[MarsView.InitialReference.Type.ACS_POSITION.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            INITIAL_REFERENCE_TYPE[MarsView.InitialReference.Type.CHAR_INDEX.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            INITIAL_REFERENCE_TYPE[MarsView.InitialReference.Type.RATE_IN_ITEM.ordinal()] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            INITIAL_REFERENCE_TYPE[MarsView.InitialReference.Type.CSS_SELECTOR.ordinal()] = 6;
        } catch (NoSuchFieldError unused) {
        }
    }
}
