/*
 * An empty interface with no methods, so implementing it requires nothing.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public interface OnDragListener {
}
