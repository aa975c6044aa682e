package jp.welvimex.android.mars.core;

/**
 * Tables that turn enum ordinals into 1-based case numbers for switch statements over five enums.
 * A slot left at 0 matches no case.
 */
public class MarsViewSwitchMaps {
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture;
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage;
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection;
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation;
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type;

    static {
        MarsView.PageChangingGesture.values();
        // Four slots for the four PageChangingGesture constants below. For example, FLICK's
        // ordinal maps to 2.
        $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture = new int[4];
        // Each store has its own try. If a constant is absent at run time, NoSuchFieldError skips
        // only that store, its slot stays 0, and the other slots still fill.
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture[MarsView.PageChangingGesture.DISABLE.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture[MarsView.PageChangingGesture.FLICK.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture[MarsView.PageChangingGesture.SWIPE.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageChangingGesture[MarsView.PageChangingGesture.FLICK_AND_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        ViewerProcessingStage.values();
        // Six slots, but only four constants are mapped. Any ordinal not assigned here keeps 0 and
        // so matches no case.
        $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage = new int[6];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.BLANK.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.FORMATTING.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.INTERNAL_BUSY.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        PhysicalDirection.values();
        $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection = new int[4];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.UP.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        MarsView.PageTransitionAnimation.values();
        // Three slots: CURL, FADE and SLIDE become 1, 2 and 3.
        $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation = new int[3];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation[MarsView.PageTransitionAnimation.CURL.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation[MarsView.PageTransitionAnimation.FADE.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$PageTransitionAnimation[MarsView.PageTransitionAnimation.SLIDE.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        MarsView.InitialReference.Type.values();
        // The six Type constants get 1 to 6 in the order listed, from UNSPECIFIED up to
        // CSS_SELECTOR as 6.
        $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type = new int[6];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.UNSPECIFIED.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CFI.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.ACS_POSITION.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CHAR_INDEX.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.RATE_IN_ITEM.ordinal()] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CSS_SELECTOR.ordinal()] = 6;
        } catch (NoSuchFieldError unused) {
        }
    }
}
