/*
 * Routes the book view's tap events to the activity. Only single taps act; long presses and double
 * taps do nothing. A single tap closes an open main menu, or else turns the page or opens the menu
 * depending on where on the screen it lands.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.bookreader.PhysicalDirection;
import com.talbeza.bookreader.TapEventListener;

public class ReaderActivityTapEventListener implements TapEventListener {
    public final ReaderActivity activity;

    public ReaderActivityTapEventListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    @Override // com.talbeza.bookreader.TapEventListener
    public void onLongPress(@NonNull TapEvent e) {
    }

    /**
     * A tap the view did not handle turns the page in the left or right page-move area and
     * otherwise shows or hides the menu.
     */
    @Override // com.talbeza.bookreader.TapEventListener
    public void onSingleTap(@NonNull TapEvent e) {
        // Taps the book view already consumed, and taps while the activity is closing, are
        // ignored.
        if (e.isHandled() || this.activity.isFinishing()) {
            return;
        }
        // While the menu is shown, a tap only closes it and never turns a page.
        if (this.activity.isMainMenuShown()) {
            this.activity.hideMenu();
            return;
        }
        // The novel flag is passed on because the page-move areas are worked out with it.
        boolean isNovel = BookInfoUtils.getCategory(this.activity.contentsItem) == BookInfoUtils.Category.NOVEL;
        ViewerUtil.TapPageMoveDirection direction = ViewerUtil.getTapPageMoveDirection(this.activity.context, e.getX(), e.getY(), isNovel);
        if (direction == ViewerUtil.TapPageMoveDirection.LEFT) {
            this.activity.bookPageView.goNeighborPage(PhysicalDirection.LEFT, null);
        } else if (direction == ViewerUtil.TapPageMoveDirection.RIGHT) {
            this.activity.bookPageView.goNeighborPage(PhysicalDirection.RIGHT, null);
        } else {
            // A tap outside both page-move areas opens the menu.
            this.activity.showMenu();
        }
    }

    @Override // com.talbeza.bookreader.TapEventListener
    public void onDoubleTap(@NonNull TapEvent e) {
    }
}
