/*
 * Menu action that toggles between list and grid display and then returns to view mode 0. Before
 * toggling, it queues a pending scroll position taken from the slide layout's dummy bookshelf
 * view.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public class ShelfActivitySwitchViewAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivitySwitchViewAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {

        PseudoSlideLayout psl = activity.slideLayout;
        String searchString = psl.dummyBookshelfView.searchString;
        int pendingScrollPosition;
        // Example: with an empty search string and headerPadding 48, the pending offset is -48.
        // Any non-empty search string gives 0.
        if (searchString.length() == 0) {  // 検索クエリが無い場合のみパディング補正
            pendingScrollPosition = -(psl.dummyBookshelfView.headerPadding);
        } else {                                                // 検索中の場合は補正パディング無し
            pendingScrollPosition = 0;
        }

        // Set before toggleListGridView is called. The first argument is always 0.
        activity.setPendingScrollPosition(0, pendingScrollPosition);

        activity.toggleListGridView();
        activity.setViewMode(0);
        return true;
    }
}
