/*
 * Holds the push and pull URLs for shelf sync, each built once by SLIM.storeUrl from a relative
 * path.
 */
package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.SLIM;

public class BookShelfSyncConnect {
    public static final String pushPath = SLIM.storeUrl("account_shelf_info/push");
    public static final String pullPath = SLIM.storeUrl("account_shelf_info/pull");
}
