package com.talbeza.android.sh_hanadan.util;

import android.content.DialogInterface;

public class TutorialTools$1 implements DialogInterface.OnCancelListener {
    public TutorialTools tutorialTools;

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling reports false and stores no shown flag, so the tutorial is not marked as
        // shown.
        TutorialTools.notifyStateChanged(tutorialTools, false);

        if (tutorialTools.dialogRef != null) {
            TutorialTools.TutorialDialog d = tutorialTools.dialogRef.get();
            tutorialTools.dialogRef = null;
        }
        tutorialTools.indicators.clear();
        // Unlike finishTutorial, the pager's page-change listener stays attached here.
        tutorialTools.viewPager = null;
        tutorialTools.finishButton = null;
        tutorialTools.nextButton = null;
        tutorialTools.imageIds.clear();
        if (tutorialTools.pagerAdapter != null) {
            tutorialTools.pagerAdapter.notifyDataSetChanged();
            tutorialTools.pagerAdapter = null;
        }
        if (TutorialTools.instance != null) {
            TutorialTools ins = TutorialTools.instance.get();
            TutorialTools.instance = null;
        }
    }
}
