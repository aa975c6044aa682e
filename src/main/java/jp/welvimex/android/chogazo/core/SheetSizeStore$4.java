package jp.welvimex.android.chogazo.core;

public class SheetSizeStore$4 implements Runnable {

    public final SheetSizeStore store;

    public SheetSizeStore$4(SheetSizeStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        // Cancels outstanding size loads. Sizes and the prepared flag are left as they are.
        SheetSizeStore.cancelAllRequests(store);
    }
}
