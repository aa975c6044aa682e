/*
 * Declares an empty final class with no fields or methods.
 */
package com.talbeza.android.sh_hanadan.preference;

public final class PurchaseHistoryConfig {
}
