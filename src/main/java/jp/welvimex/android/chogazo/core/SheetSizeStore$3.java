package jp.welvimex.android.chogazo.core;

import androidx.annotation.Nullable;

import jp.welvimex.android.ramen.Size;

public class SheetSizeStore$3 implements Runnable {

    public final SheetSizeStore store;

    public SheetSizeStore$3(SheetSizeStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        // Queues one size load for every unknown, non-blank slot. Nothing is queued once prepared,
        // or when there are no items yet.
        if (store.items != null && !store.prepared) {
            int length = store.sizes.length;
            for (int i = 0; i < length; i++) {
                // This array reference is captured so that results arriving after the item list
                // has been replaced can be recognised.
                final Size[] curSizes = store.sizes;
                if (curSizes[i] == null) {
                    SheetItem sheetItem = store.items.get(i);
                    if (!(sheetItem instanceof BlankSheetItem)) {
                        LoadExecutor.LoadRequest<?> request = store.pendingRequests.get(i);
                        // Cancels any earlier request for this slot, so the map holds at most one
                        // request per index.
                        if (request != null) {
                            request.cancel();
                            store.pendingRequests.delete(i);
                        }
                        final int index = i;
                        LoadExecutor.ResultCallback<Size> callback = new LoadExecutor.ResultCallback<Size>() {
                            @Override
                            public void accept(@Nullable Size size) {
                                // Results for a replaced size array are stale and ignored
                                if (size != null && curSizes == store.sizes) {
                                    // A null result leaves the slot empty and its request still in
                                    // the map.
                                    curSizes[index] = size;
                                    store.pendingRequests.delete(index);
                                    store.updateProgress();
                                }
                            }
                        };
                        SheetSizeStore.ImageSizeRequest sizeRequest =
                                store.new ImageSizeRequest(callback, sheetItem.item.getKey());
                        store.pendingRequests.put(i, sizeRequest);
                        store.loadExecutor.requestQueue.add(sizeRequest);
                    }
                }
            }
        }
    }
}
