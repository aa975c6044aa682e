/*
 * Implements StoreUtils.UpdateSubscriptionContentMapListener while declaring no members, so it
 * adds no behavior.
 */
package com.talbeza.android.sh_hanadan.store;

public class StoreUtilsEmptySubscriptionContentMapListener implements StoreUtils.UpdateSubscriptionContentMapListener {
}
