/*
 * Lets an adapter ask its grid which positions are currently on screen.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public interface BookGridStatusListener {
    public boolean isPositionVisible(int position);
    public int getVisibleItemCount();
    public int getFirstVisiblePosition();
}
