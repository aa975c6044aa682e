package com.talbeza.android.sh_hanadan.store.screen;

import java.util.Objects;

public class StoreWebTabView$6 implements Runnable {

    public final StoreWebTabView view;

    public StoreWebTabView$6(StoreWebTabView view) {
        this.view = view;
    }

    /**
     * Only checks that view is non-null; a null view throws NullPointerException.
     */
    @Override
    public void run() {
        Objects.requireNonNull(this.view);
    }
}
