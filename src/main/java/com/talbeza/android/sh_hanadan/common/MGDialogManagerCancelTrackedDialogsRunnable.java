/*
 * Cancels every still-showing dialog in MGDialogManager.trackedAlertDialogs and empties that
 * registry.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.AlertDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MGDialogManagerCancelTrackedDialogsRunnable implements Runnable {
    public void run() {
        // The keys are copied first because clear() empties the shared map; dialogs registered by
        // cancel callbacks during the loop remain for the next run.
        Set<AlertDialog> localSet = Collections.unmodifiableSet(new HashSet(MGDialogManager.trackedAlertDialogs.keySet()));
        MGDialogManager.trackedAlertDialogs.clear();
        Iterator it = localSet.iterator();
        while (it.hasNext()) {
            AlertDialog ad = (AlertDialog) it.next();
            if (ad.isShowing()) {
                ad.cancel();
            }
        }
    }
}
