/*
 * Holds the push and pull URLs for bookmark info sync, each built once by SLIM.storeUrl from a
 * relative path.
 */
package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import com.talbeza.android.sh_hanadan.common.SLIM;

public class ContentsInfoSyncConnect {
    public static final String bookmarkPushPath = SLIM.storeUrl("account_bookmark_info/push");
    public static final String bookmarkPullPath = SLIM.storeUrl("account_bookmark_info/pull");
}
