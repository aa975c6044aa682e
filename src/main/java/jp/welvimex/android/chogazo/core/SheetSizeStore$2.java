package jp.welvimex.android.chogazo.core;

import java.util.List;

import jp.welvimex.android.ramen.Size;

public class SheetSizeStore$2 implements Runnable {

    public final SheetSizeStore store;
    public final List items;
    public final boolean withProgress;

    public SheetSizeStore$2(SheetSizeStore store, List items, boolean withProgress) {
        this.store = store;
        this.items = items;
        this.withProgress = withProgress;
    }

    /**
     * Swaps in a new item list. The fresh sizes array makes callbacks from earlier requests fail
     * their identity check. Blank items are sized at once. Loads for the other items are posted
     * only when withProgress is set.
     */
    @Override
    public void run() {
        store.allSizesKnown = false;
        store.prepared = false;
        store.items = items;
        store.sizes = new Size[store.items.size()];
        SheetSizeStore.cancelAllRequests(store);
        SheetSizeStore.fillBlankSizes(store);
        if (withProgress) {
            store.mainHandler.post(new SheetSizeStore$3(store));
        }
    }
}
