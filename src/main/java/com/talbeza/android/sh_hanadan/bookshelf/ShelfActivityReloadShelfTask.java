/*
 * Regenerates the shelf through the inherited generation work and clears the activity's reloadTask
 * reference after the inherited completion step has run.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

/**
 * 棚を再生成するタスク。完了時に参照を解放する
 */
public class ShelfActivityReloadShelfTask extends ShelfActivity.GenerateShelfTask {
    public final ShelfActivity shelfActivity;

    public ShelfActivityReloadShelfTask(ShelfActivity activity) {
        // Supplies the activity as the enclosing instance of the inner GenerateShelfTask.
        activity.super();
        shelfActivity = activity;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        shelfActivity.reloadTask = null;
    }
}
