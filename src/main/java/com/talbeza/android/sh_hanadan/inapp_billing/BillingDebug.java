package com.talbeza.android.sh_hanadan.inapp_billing;

/**
 * Declares no members, so it carries no state or behavior of its own.
 */
public class BillingDebug {
}
