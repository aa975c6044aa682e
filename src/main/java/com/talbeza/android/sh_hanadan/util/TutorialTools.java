package com.talbeza.android.sh_hanadan.util;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Observers receive a Boolean: true when the tutorial is finished, false when it is cancelled.
 */
public class TutorialTools extends Observable {
    public static WeakReference<TutorialTools> instance = null;
    public WeakReference<TutorialDialog> dialogRef = null;
    public final List<ImageView> indicators = new ArrayList<>();
    public ViewPager viewPager = null;
    public ImageView finishButton = null;
    public View nextButton = null;
    public final List<Integer> imageIds = new ArrayList<>();
    /**
     * Static, so one page count is shared by every instance; the page listener loops up to it.
     */
    public static int pageCount = 0;
    public TutorialAdapter pagerAdapter = null;

    public static class TutorialDialog extends Dialog {
        protected TutorialDialog() {
            super(null);
        }
    }

    public static void notifyStateChanged(TutorialTools tools, boolean on) {
        // java.util.Observable delivers nothing unless setChanged is called first.
        tools.setChanged();
        tools.notifyObservers(on);
    }

    public static void finishTutorial(TutorialTools tools, MGDatabaseManager databaseManager, TutorialDialog dialog) {
        // The shown flag is stored before observers are told and before the dialog is dismissed.
        databaseManager.savePreferenceString("ALREADY_SHOWN_TUTORIAL", "TRUE");
        tools.setChanged();
        tools.notifyObservers(true);

        dialog.dismiss();
        if (tools.dialogRef != null) {
            TutorialDialog d = tools.dialogRef.get();
            tools.dialogRef = null;
        }
        tools.indicators.clear();
        if (tools.viewPager != null) {
            // The listener is detached before the pager is dropped, so page events no longer reach
            // the cleared fields.
            tools.viewPager.setOnPageChangeListener(null);
            tools.viewPager = null;
        }
        tools.finishButton = null;
        tools.nextButton = null;
        tools.imageIds.clear();
        if (tools.pagerAdapter != null) {
            tools.pagerAdapter.notifyDataSetChanged();
            tools.pagerAdapter = null;
        }
        if (TutorialTools.instance != null) {
            TutorialTools ins = TutorialTools.instance.get();
            TutorialTools.instance = null;
        }
    }
}
