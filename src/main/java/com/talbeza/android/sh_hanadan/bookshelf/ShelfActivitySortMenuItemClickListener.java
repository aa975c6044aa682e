/*
 * Handles a tap on the sort-choice list. The tapped row runs the matching sort menu action, then
 * shelf generation restarts, the shelf layout goes back on screen and the sync state is updated.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.view.View;
import android.widget.AdapterView;

/**
 * ソート種類選択リスト表示時のリストビュー上でのタッチイベントのハンドラ
 */
public class ShelfActivitySortMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final ShelfActivity shelfActivity;

    public ShelfActivitySortMenuItemClickListener(ShelfActivity activity) {
        shelfActivity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position selects the action, and it runs first so that whatever state the
        // action changes is in place before generation starts.
        shelfActivity.sortMenuView.performAction(position);
        shelfActivity.startShelfGeneration(true, false, true);
        shelfActivity.setContentView(shelfActivity.shelfRootView);
        shelfActivity.updateSyncState(false);
    }
}
