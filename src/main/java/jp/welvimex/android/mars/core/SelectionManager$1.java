package jp.welvimex.android.mars.core;

/**
 * Maps HandleHitsState ordinals to 1, 2 and 3 for switch statements. A constant missing at run
 * time is skipped and its slot stays 0.
 */
public class SelectionManager$1 {
    public static final int[] $SwitchMap$jp$welvimex$android$mars$core$SelectionManager$HandleHitsState;

    static {
        SelectionManager.HandleHitsState.values();
        $SwitchMap$jp$welvimex$android$mars$core$SelectionManager$HandleHitsState = new int[3];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$SelectionManager$HandleHitsState[SelectionManager.HandleHitsState.UNDECIDED.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$SelectionManager$HandleHitsState[SelectionManager.HandleHitsState.HIT.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$SelectionManager$HandleHitsState[SelectionManager.HandleHitsState.NOT_HIT.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
    }
}
