/*
 * Observer whose update always fails: throw null raises a NullPointerException on every
 * notification.
 */
package com.talbeza.android.sh_hanadan.store;

import java.util.Observable;
import java.util.Observer;

public class StoreUtilsNullThrowingObserver implements Observer {
    @Override
    public void update(Observable obs, Object arg) {
        throw null;
    }
}
