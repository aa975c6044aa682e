/*
 * Makes Observable.setChanged public, so code outside a subclass can mark it changed before
 * notifying observers.
 */
package com.talbeza.android.sh_hanadan.news;

import java.util.Observable;

/*
 * setChangedを公開したObservable
 */
public class ExtObservable extends Observable {
    /**
     * 変更ありの状態にする
     */
    public void setChanged() {
        super.setChanged();
    }

}
