package com.talbeza.android.sh_hanadan.inapp_billing;

/**
 * Holds only SelectionFinishedListener, so it carries no state or behavior of its own.
 */
public class BillingDebug {

    /**
     * The interface it implements declares no methods, so this adds no behavior.
     */
    public static class SelectionFinishedListener implements BillingDebugSelectionDialog.OnSelectionFinished {
    }
}
