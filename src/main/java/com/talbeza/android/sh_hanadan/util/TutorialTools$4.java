package com.talbeza.android.sh_hanadan.util;

import android.view.View;

import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;

/**
 * Same finish as the other handler, but no completion event is sent.
 */
public class TutorialTools$4 implements View.OnClickListener {
    public MGDatabaseManager databaseManager;
    public TutorialTools.TutorialDialog dialog;
    public TutorialTools tutorialTools;

    @Override
    public void onClick(View view) {
        TutorialTools.finishTutorial(tutorialTools, databaseManager, dialog);
    }
}
