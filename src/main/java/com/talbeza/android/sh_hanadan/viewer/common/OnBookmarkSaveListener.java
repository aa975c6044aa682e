/*
 * Callback for saving a bookmark item, optionally at a given position, each returning a boolean.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

public interface OnBookmarkSaveListener {
    public boolean onBookmarkSave(BookMarkListItem bookmarkItem);
    public boolean onBookmarkSaveAtPosition(BookMarkListItem bookmarkItem, int position);
}
