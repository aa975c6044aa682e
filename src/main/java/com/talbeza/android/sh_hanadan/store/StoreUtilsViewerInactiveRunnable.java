/*
 * Runnable that marks the viewer inactive via StoreUtils.setViewerActive(false) on whichever
 * thread runs it.
 */
package com.talbeza.android.sh_hanadan.store;

public class StoreUtilsViewerInactiveRunnable implements Runnable {
    @Override
    public void run() {
        StoreUtils.setViewerActive(false);
    }
}
