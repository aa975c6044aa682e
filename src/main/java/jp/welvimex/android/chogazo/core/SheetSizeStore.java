/*
 * Collects the pixel size of every sheet item. Once all sizes are known and the view has a nonzero
 * size, it turns them into laid-out sheet sizes for each scale mode. Blank items take the view
 * size directly. Every other item gets an asynchronous size request queued on the load executor,
 * and its callback fills the sizes array and calls updateProgress. The nested runnables are the
 * entry points: ReplaceItemsRunnable swaps the item list and resets state, RequestSizesRunnable
 * issues requests, UpdateViewSizeRunnable applies a new view size and CancelRequestsRunnable drops
 * outstanding requests.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.SizeF;

public class SheetSizeStore {

    public interface OnProgressListener {
        void onProgress(int completed, int total);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public final BitmapLoader bitmapLoader;
    public final LoadExecutor loadExecutor;
    public List<SheetItem> items;
    /**
     * The sizes array runs parallel to items, so sizes[i] belongs to items.get(i) and stays null
     * until that size is known.
     */
    public Size[] sizes;
    public int width;
    public int height;
    /**
     * allSizesKnown is set once every slot of sizes is filled. prepared additionally requires that
     * the four size lists were built for a nonzero view.
     */
    public boolean allSizesKnown;
    public boolean prepared;
    @Nullable
    public OnProgressListener progressListener;
    @Nullable
    public OnPreparedListener preparedListener;
    /**
     * Single pages have lists for all three scale types, but spreads only have one for FIT_HEIGHT,
     * so getSizeList throws for any other spread pairing.
     */
    public final HashMap<BookView.ScaleType, ArrayList<SizeF>> singleSizes = new HashMap<>();
    public final HashMap<BookView.ScaleType, ArrayList<SizeF>> spreadSizes = new HashMap<>();
    /**
     * Outstanding size requests are keyed by item position, so the request for a slot can be
     * cancelled or replaced.
     */
    public final SparseArray<LoadExecutor.LoadRequest<?>> pendingRequests = new SparseArray<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SheetSizeStore(@NonNull BitmapLoader bitmapLoader, @NonNull LoadExecutor loadExecutor) {
        this.bitmapLoader = bitmapLoader;
        this.loadExecutor = loadExecutor;
        singleSizes.put(BookView.ScaleType.FIT_CENTER, new ArrayList<>());
        singleSizes.put(BookView.ScaleType.FIT_WIDTH, new ArrayList<>());
        singleSizes.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<>());
        spreadSizes.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<>());
    }

    /**
     * Gives every BlankSheetItem the current view size, overwriting any earlier value so blanks
     * follow view resizes. It does nothing unless items, sizes and both view dimensions are set.
     * It calls updateProgress only when at least one blank was found, and the return value tells
     * callers whether that happened.
     */
    public static boolean fillBlankSizes(SheetSizeStore store) {
        boolean filled = false;
        if (store.items != null && store.sizes != null && store.width != 0 && store.height != 0) {
            Size baseSize = new Size(store.width, store.height);
            for (int i = 0, n = store.items.size(); i < n; i++) {
                SheetItem item = store.items.get(i);
                if (item instanceof BlankSheetItem) {
                    store.sizes[i] = baseSize;
                    filled = true;
                }
            }
            if (filled) {
                store.updateProgress();
            }
        }
        return filled;
    }

    /**
     * Cancels every outstanding request and empties the map; sizes already stored are kept.
     */
    public static void cancelAllRequests(SheetSizeStore store) {
        for (int i = 0, n = store.pendingRequests.size(); i < n; i++) {
            store.pendingRequests.valueAt(i).cancel();
        }
        store.pendingRequests.clear();
    }

    /**
     * Divides both sides by one ratio, so the aspect ratio is kept. For a 1000x1500 image in a
     * 500x500 area the ratios are 2 and 3. FIT_CENTER uses the larger one, 3, giving about 333x500
     * so the whole image fits. FIT_WIDTH uses 2, giving 500x750, and FIT_HEIGHT uses 3.
     */
    @NonNull
    public static SizeF fitSize(
            @NonNull Size size,
            @NonNull SizeF area,
            @NonNull BookView.ScaleType scaleType) {
        float widthRatio = size.width / area.width;
        float heightRatio = size.height / area.height;
        switch (scaleType) {
            case FIT_CENTER:
                widthRatio = Math.max(widthRatio, heightRatio);
                break;
            case FIT_WIDTH:
                break;
            case FIT_HEIGHT:
                widthRatio = heightRatio;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return new SizeF(size.width / widthRatio, size.height / widthRatio);
    }

    /**
     * Rebuilds the size list for one mode in place from sizes and the view area, so items, sizes
     * and a nonzero width and height must be set. In spread mode a paired item is folded into its
     * partner's entry, so the list can be shorter than items.
     */
    public final void buildSizes(boolean doubled, @NonNull BookView.ScaleType scaleType) {
        if (doubled && scaleType == BookView.ScaleType.FIT_WIDTH) {
            throw new IllegalArgumentException();
        }
        ArrayList<SizeF> sizeList = getSizeList(doubled, scaleType);
        sizeList.clear();
        SizeF area;
        if (doubled && scaleType == BookView.ScaleType.FIT_CENTER) {
            area = new SizeF(width / 2.0f, height);
        } else {
            area = new SizeF(width, height);
        }
        for (int n = sizes.length, i = 0; i < n; i++) {
            SheetItem item = items.get(i);
            Size sheetSize = sizes[i];
            Size pairedSize = null;
            // In spread mode, consecutive items sharing an index are laid out side by side
            if (doubled && items.size() > i + 1 && item.index == items.get(i + 1).index) {
                pairedSize = sizes[i + 1];
            }
            SizeF singleSize = fitSize(sheetSize, area, scaleType);
            SizeF doubledSize = pairedSize != null ? fitSize(pairedSize, area, scaleType) : null;
            float w = singleSize.width;
            float h = singleSize.height;
            // A pair's entry puts the two fitted widths side by side at the first item's height. i
            // is advanced so the partner is not listed a second time.
            if (doubledSize != null) {
                w += doubledSize.width;
                i++;
            } else if (doubled && scaleType == BookView.ScaleType.FIT_HEIGHT) {
                if (item.layout != SheetLayout.CENTER) {
                    w *= 2;
                } else {
                    w = w < area.width ? area.width : w;
                }
            }
            sizeList.add(new SizeF(w, h));
        }
    }

    @NonNull
    public final ArrayList<SizeF> getSizeList(boolean doubled, @NonNull BookView.ScaleType scaleType) {
        ArrayList<SizeF> list;
        HashMap<BookView.ScaleType, ArrayList<SizeF>> map = doubled ? spreadSizes : singleSizes;
        list = map.get(scaleType);
        if (list == null) {
            throw new IllegalStateException();
        }
        return list;
    }

    /**
     * Counts the filled slots and reports the count to the progress listener on every call. When
     * every slot is filled it marks allSizesKnown. If the view size is also known, it then builds
     * all four lists, sets prepared and notifies the prepared listener. sizes must be non-null.
     */
    @MainThread
    public final void updateProgress() {
        int progress = 0;
        for (Size size : sizes) {
            if (size != null) {
                progress += 1;
            }
        }
        final OnProgressListener callback = this.progressListener;
        if (callback != null) {
            callback.onProgress(progress, sizes.length);
        }
        if (progress == sizes.length) {
            allSizesKnown = true;
            if (width != 0 && height != 0) {
                buildSizes(false, BookView.ScaleType.FIT_CENTER);
                buildSizes(false, BookView.ScaleType.FIT_WIDTH);
                buildSizes(false, BookView.ScaleType.FIT_HEIGHT);
                buildSizes(true, BookView.ScaleType.FIT_HEIGHT);
                prepared = true;
                final OnPreparedListener callback2 = this.preparedListener;
                if (callback2 != null) {
                    callback2.onPrepared();
                }
            }
        }
    }

    /**
     * Throws unless the size lists have been built.
     */
    public final void checkPrepared() {
        if (!prepared) {
            throw new IllegalStateException();
        }
    }

    /**
     * Loads the size for one item key from the bitmap loader and passes it to the callback through
     * deliver. It is built with the store's main-thread handler.
     */
    public class ImageSizeRequest extends LoadExecutor.LoadRequest<Size> {
        public final String key;

        public ImageSizeRequest(@NonNull LoadExecutor.ResultCallback<Size> callback, @NonNull String key) {
            super(mainHandler, callback);
            this.key = key;
        }

        @Override
        public void load() {
            deliver(bitmapLoader.loadPseudoSize(key));
        }
    }

    public static class UpdateViewSizeRunnable implements Runnable {

        public final SheetSizeStore store;
        public final int width;
        public final int height;

        public UpdateViewSizeRunnable(SheetSizeStore store, int width, int height) {
            this.store = store;
            this.width = width;
            this.height = height;
        }

        /**
         * Applies a new view size. If blank slots were filled, updateProgress already rebuilt the
         * lists. Otherwise the lists are rebuilt here, but only when every size is already known
         * and the view area is not empty.
         */
        @Override
        public void run() {
            // The width and height must be stored first, because fillBlankSizes reads them to size
            // the blank items.
            store.width = width;
            store.height = height;
            if (!SheetSizeStore.fillBlankSizes(store) && store.allSizesKnown && width > 0 && height > 0) {
                store.buildSizes(false, BookView.ScaleType.FIT_CENTER);
                store.buildSizes(false, BookView.ScaleType.FIT_WIDTH);
                store.buildSizes(false, BookView.ScaleType.FIT_HEIGHT);
                store.buildSizes(true, BookView.ScaleType.FIT_HEIGHT);
                store.prepared = true;
                SheetSizeStore.OnPreparedListener listener = store.preparedListener;
                if (listener != null) {
                    listener.onPrepared();
                }
            }
        }
    }

    /**
     * Replaces the item list and starts over: the flags are cleared, a fresh sizes array is
     * created and all pending requests are cancelled.
     */
    public static class ReplaceItemsRunnable implements Runnable {

        public final SheetSizeStore store;
        public final List items;
        public final boolean withProgress;

        public ReplaceItemsRunnable(SheetSizeStore store, List items, boolean withProgress) {
            this.store = store;
            this.items = items;
            this.withProgress = withProgress;
        }

        @Override
        public void run() {
            store.allSizesKnown = false;
            store.prepared = false;
            store.items = items;
            // A new array, not a cleared one, lets callbacks of older requests see that their
            // captured array is no longer current and drop their result.
            store.sizes = new Size[store.items.size()];
            SheetSizeStore.cancelAllRequests(store);
            // If every item is blank and the view size is known, this step alone can make the
            // store prepared, and the size requests posted next then do nothing.
            SheetSizeStore.fillBlankSizes(store);
            if (withProgress) {
                // Posting defers the requests to a later turn of the main looper instead of
                // issuing them inside this run.
                store.mainHandler.post(new RequestSizesRunnable(store));
            }
        }
    }

    /**
     * Issues one size request for each non-blank item whose size is still null. It does nothing
     * before items are set or once the store is prepared. Running it again replaces a slot's
     * pending request instead of adding a second one.
     */
    public static class RequestSizesRunnable implements Runnable {

        public final SheetSizeStore store;

        public RequestSizesRunnable(SheetSizeStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            if (store.items != null && !store.prepared) {
                int length = store.sizes.length;
                for (int i = 0; i < length; i++) {
                    // The array is captured per item so the callback can compare it with the
                    // store's current one.
                    final Size[] curSizes = store.sizes;
                    if (curSizes[i] == null) {
                        SheetItem sheetItem = store.items.get(i);
                        if (!(sheetItem instanceof BlankSheetItem)) {
                            LoadExecutor.LoadRequest<?> request = store.pendingRequests.get(i);
                            if (request != null) {
                                request.cancel();
                                store.pendingRequests.delete(i);
                            }
                            final int index = i;
                            // Only a non-null result fills the slot and removes the request entry;
                            // a null result leaves both as they are.
                            LoadExecutor.ResultCallback<Size> callback = new LoadExecutor.ResultCallback<Size>() {
                                @Override
                                public void accept(@Nullable Size size) {
                                    // Results for a replaced size array are stale and ignored
                                    if (size != null && curSizes == store.sizes) {
                                        curSizes[index] = size;
                                        store.pendingRequests.delete(index);
                                        store.updateProgress();
                                    }
                                }
                            };
                            SheetSizeStore.ImageSizeRequest sizeRequest =
                                    store.new ImageSizeRequest(callback, sheetItem.item.getKey());
                            // The request is registered before it is queued, so cancelAllRequests
                            // can reach it while it waits.
                            store.pendingRequests.put(i, sizeRequest);
                            store.loadExecutor.requestQueue.add(sizeRequest);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels all outstanding size requests without touching the stored sizes or flags.
     */
    public static class CancelRequestsRunnable implements Runnable {

        public final SheetSizeStore store;

        public CancelRequestsRunnable(SheetSizeStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            SheetSizeStore.cancelAllRequests(store);
        }
    }
}
