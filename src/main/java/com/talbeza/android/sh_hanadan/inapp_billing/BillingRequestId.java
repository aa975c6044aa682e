/*
 * Serializable type with no fields and a pinned serialVersionUID.
 */
package com.talbeza.android.sh_hanadan.inapp_billing;

import java.io.Serializable;

public class BillingRequestId implements Serializable {
    private static final long serialVersionUID = 5146493721418239466L;
}
