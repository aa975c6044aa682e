/*
 * Contents list item that only subclasses or same-package code can create; it passes null to its
 * parent constructor.
 */
package com.talbeza.android.sh_hanadan.store.common;

import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;

public class StoreFreeContentsListItem extends MGLightContentsListItem {

    protected StoreFreeContentsListItem() {
        super(null);
    }
}
