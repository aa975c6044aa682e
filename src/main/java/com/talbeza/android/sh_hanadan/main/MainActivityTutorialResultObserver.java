/*
 * Waits for the tutorial result: on update it unregisters itself, sets the tutorial dialog status
 * to false, and finishes the activity if the result is false.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.util.TutorialTools;

import java.util.Observable;
import java.util.Observer;

public class MainActivityTutorialResultObserver implements Observer {
    public TutorialTools tutorialTools;
    public MainDialogManager dialogManager;
    public MainActivity activity;

    @Override
    public void update(Observable observable, Object result) {
        tutorialTools.deleteObserver(this);
        dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.TUTORIAL, false);
        // The result must be a non-null Boolean; anything else throws on the cast or unboxing.
        boolean tutorialResult = (Boolean) result;
        if (!tutorialResult) {
            activity.finish();
        }
    }
}
