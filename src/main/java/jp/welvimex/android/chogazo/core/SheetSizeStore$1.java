package jp.welvimex.android.chogazo.core;

public class SheetSizeStore$1 implements Runnable {

    public final SheetSizeStore store;
    public final int width;
    public final int height;

    public SheetSizeStore$1(SheetSizeStore store, int width, int height) {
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
