package com.talbeza.android.sh_hanadan.store;

/**
 * ストア内の定期購読のアイテム
 */
public class StoreSubscriptionItem  {
}
