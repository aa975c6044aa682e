/*
 * Variant of the activity's GenerateShelfTask that clears activity.shelfTask after the inherited
 * post-execute work, so the activity drops its reference to the finished task.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public class ShelfActivityGenerateShelfWithoutRefreshTask extends ShelfActivity.GenerateShelfTask {
    public final ShelfActivity activity;

    public ShelfActivityGenerateShelfWithoutRefreshTask(ShelfActivity activity) {
        // GenerateShelfTask is an inner class of ShelfActivity, so its enclosing instance is
        // supplied with the qualified activity.super() call.
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        activity.shelfTask = null;
    }
}
