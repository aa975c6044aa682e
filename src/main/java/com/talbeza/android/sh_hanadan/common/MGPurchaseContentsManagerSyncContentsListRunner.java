/*
 * Contents-list operation runner whose run ignores the item list and throws via throw null instead
 * of returning a count.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.List;

public class MGPurchaseContentsManagerSyncContentsListRunner implements MGContentsManager.ContentsListOperationRunner {

    @Override
    public int run(List<MGOnlineContentsListItem> contentsItems) {
        throw null;
    }
}
