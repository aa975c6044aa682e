/*
 * Coalesces an observer notification into one delayed list refresh: it unregisters itself from the
 * Observable, so later notifications do not reach it, clears any pending what-0 messages on the
 * adapter's handler, and schedules notifyDataSetChanged for 400 ms later.
 */
package com.talbeza.android.sh_hanadan.store;

import java.util.Observable;
import java.util.Observer;

// 通知を受けると監視を解除し、400ms後にアダプタへデータ変更を通知します。
public class SearchCategoryObserver implements Observer {

    public SearchView.SearchCategoryListAdapter adapter;

    @Override
    public void update(Observable observable, Object data) {
        // 監視状態を一旦解除して、単一通知にする
        observable.deleteObserver(this);
        adapter.handler.removeMessages(0);
        adapter.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 400);
    }
}
