/*
 * Runnable that posts to activity.handler2 a refresh of whichever shelf is current when the posted
 * task runs. The activity field must be assigned beforehand.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public class ShelfActivityRefreshCurrentShelfRunnable implements Runnable {
    public ShelfActivity activity;

    @Override
    public void run() {
        activity.handler2.post(new Runnable() {
            @Override
            public void run() {
                activity.refreshShelfView(activity.currentShelf);
            }
        });
    }
}
