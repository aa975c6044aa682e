package com.talbeza.android.sh_hanadan.bookshelf;

public class ShelfActivity$39 extends ShelfActivity.GenerateShelfTask {
    public final ShelfActivity activity;

    public ShelfActivity$39(ShelfActivity activity) {
        // Passes null to the outer task constructor.
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // The shelf task field is cleared only after the base post-execute step finishes.
        super.onPostExecute(aVoid);
        activity.shelfTask = null;
    }
}
