/*
 * Sets the view's purchasing flag to a fixed value when run; posting it to uiHandler makes the
 * change run on that handler's thread after earlier posts.
 */
package com.talbeza.android.sh_hanadan.store;

public class SetPurchasingRunnable implements Runnable{

    public final SelectedSubContentsListView view;
    public final boolean purchasing;

    public SetPurchasingRunnable(SelectedSubContentsListView view, boolean purchasing) {
        this.view = view;
        this.purchasing = purchasing;
    }

    @Override
    public void run() {
        view.purchasing = purchasing;
    }
}
