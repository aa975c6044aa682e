/*
 * Regenerates the shelf through the inherited generation work; on completion it posts the
 * activity's refresh runnable on handler2 and clears the activity's shelfTask reference.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

/**
 * 棚を生成し、完了後に更新処理をポストするタスク
 */
public class ShelfActivityGenerateShelfAndRefreshTask extends ShelfActivity.GenerateShelfTask {
    public final ShelfActivity shelfActivity;

    public ShelfActivityGenerateShelfAndRefreshTask(ShelfActivity activity) {
        // Qualified super call makes the given activity the enclosing instance that the inner
        // GenerateShelfTask needs.
        activity.super();
        shelfActivity = activity;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        shelfActivity.handler2.post(shelfActivity.refreshRunnable);
        shelfActivity.shelfTask = null;
    }
}
