package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class MainActivityClearSessionAndFinishListener implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
    public final MainActivity activity;

    public MainActivityClearSessionAndFinishListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Shuts the application implementation down while holding the application lock, then finishes
     * the activity. Cancelling the dialog takes the same path.
     */
    @Override
    public void onConfirm() {
        PBApplication application = (PBApplication) activity.getApplication();
        synchronized (application) {
            application.getApplicationImpl().clearSession();
        }
        synchronized (activity.purchaseContentsManager) {
        }
        activity.finish();
    }

    @Override
    public void onCancel() {
        onConfirm();
    }
}
