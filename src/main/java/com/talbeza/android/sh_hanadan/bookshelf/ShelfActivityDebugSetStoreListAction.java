/*
 * Debug menu action that fills the current shelf with store contents through a background task. If
 * the purchase contents manager reports that its contents list is still updating, it shows a
 * cancellation toast instead. In both cases the screen goes back to view mode 0.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

public class ShelfActivityDebugSetStoreListAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivityDebugSetStoreListAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        // The UUID is read at tap time, so the task targets the shelf that was current then.
        String shelfId = activity.currentShelf.getUuid();
        PBApplication application = (PBApplication) activity.getApplication();
        MGPurchaseContentsManager mgpManager = application.getMGPurchaseContentsManager();
        boolean ret = mgpManager.isContentsListUpdating();

        if (ret) {
            Toast.makeText(activity, "process cancelled: store is not prepared yet.",
                    Toast.LENGTH_SHORT).show();
        } else {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            // The progress dialog is registered with MGDialogManager for this activity before it
            // is handed to the fill task.
            MGDialogManager.trackDialog(progressDialog, activity);
            new ShelfUtilsFillShelfWithStoreContentsTask(progressDialog, application, shelfId, mgpManager).execute();
        }

        activity.setViewMode(0);
        return true;
    }
}
