package com.talbeza.android.sh_hanadan.inapp_billing;

/**
 * The interface it implements declares no methods, so this adds no behavior.
 */
public class BillingDebug$1 implements BillingDebugSelectionDialog.OnSelectionFinished {
}
