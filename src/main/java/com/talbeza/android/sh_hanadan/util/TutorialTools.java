/*
 * Holds the shared widgets and data of a paged tutorial dialog and reports how the tutorial ended
 * through Observable: true when it is finished, false when it is cancelled. The nested listener
 * classes each need a TutorialTools assigned to them before use. The page-change listener redraws
 * the indicator dots and the finish and next buttons for each selected page. Both finish click
 * listeners run finishTutorial, which saves the shown flag, notifies observers, dismisses the
 * dialog and drops every reference. The back key is swallowed so the dialog cannot be cancelled
 * with it.
 */
package com.talbeza.android.sh_hanadan.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class TutorialTools extends Observable {
    /**
     * Static weak handle to the current instance; both finishTutorial and the cancel listener set
     * it back to null.
     */
    public static WeakReference<TutorialTools> instance = null;
    public WeakReference<TutorialDialog> dialogRef = null;
    public final List<ImageView> indicators = new ArrayList<>();
    public ViewPager viewPager = null;
    public ImageView finishButton = null;
    public View nextButton = null;
    public final List<Integer> imageIds = new ArrayList<>();
    /**
     * Static, so it is shared by all instances; onPageSelected calls indicators.get(i) for every i
     * below it, so it must not exceed indicators.size().
     */
    public static int pageCount = 0;
    public TutorialAdapter pagerAdapter = null;

    public static class TutorialDialog extends Dialog {
        protected TutorialDialog() {
            super(null);
        }
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged was called first; observers
     * receive the flag as a Boolean.
     */
    public static void notifyStateChanged(TutorialTools tools, boolean on) {
        tools.setChanged();
        tools.notifyObservers(on);
    }

    /**
     * Persists ALREADY_SHOWN_TUTORIAL as "TRUE" and notifies observers with true before dismissing
     * the dialog, then releases all held views, data and the static instance.
     */
    public static void finishTutorial(TutorialTools tools, MGDatabaseManager databaseManager, TutorialDialog dialog) {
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
            // The listener is detached first, so a later page change cannot call onPageSelected
            // against the now-empty indicators list.
            tools.viewPager.setOnPageChangeListener(null);
            tools.viewPager = null;
        }
        tools.finishButton = null;
        tools.nextButton = null;
        tools.imageIds.clear();
        if (tools.pagerAdapter != null) {
            // Refreshes the adapter after imageIds has been emptied, then drops it.
            tools.pagerAdapter.notifyDataSetChanged();
            tools.pagerAdapter = null;
        }
        if (TutorialTools.instance != null) {
            TutorialTools ins = TutorialTools.instance.get();
            TutorialTools.instance = null;
        }
    }

    /**
     * Cancel path: notifies observers with false and releases the same references, but writes no
     * preference.
     */
    public static class CancelTutorialListener implements DialogInterface.OnCancelListener {
        /**
         * Must be set before the dialog can be cancelled, because onCancel dereferences it without
         * a check.
         */
        public TutorialTools tutorialTools;

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            TutorialTools.notifyStateChanged(tutorialTools, false);

            if (tutorialTools.dialogRef != null) {
                TutorialTools.TutorialDialog d = tutorialTools.dialogRef.get();
                tutorialTools.dialogRef = null;
            }
            tutorialTools.indicators.clear();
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

    public static class BackKeyBlockingListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            // Returning true consumes the back key, so it never reaches the dialog's cancel
            // handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // ダイアログのキャンセルは許可しない
                return true;
            }
            // Any other key is consumed only when MGDialogManager.isBlockingKey reports it as
            // blocking.
            return MGDialogManager.isBlockingKey(keyCode);
        }
    }

    /**
     * Runs finishTutorial and then logs a "tutorial_complete" event to AppsFlyer with no values,
     * using the context held by MGAFInAppEventManager.
     */
    public static class FinishWithEventClickListener implements View.OnClickListener {
        public MGDatabaseManager databaseManager;
        public TutorialTools.TutorialDialog dialog;
        public Context context;
        public TutorialTools tutorialTools;

        @Override
        public void onClick(View view) {
            TutorialTools.finishTutorial(tutorialTools, databaseManager, dialog);
            // チュートリアル完了イベントを出力する
            MGAFInAppEventManager inAppEventManager = MGAFInAppEventManager.getInstance(context);
            AppsFlyerLib.getInstance().trackEvent(inAppEventManager.context, "tutorial_complete", null);
        }
    }

    public static class FinishClickListener implements View.OnClickListener {
        public MGDatabaseManager databaseManager;
        public TutorialTools.TutorialDialog dialog;
        public TutorialTools tutorialTools;

        @Override
        public void onClick(View view) {
            TutorialTools.finishTutorial(tutorialTools, databaseManager, dialog);
        }
    }

    public static class IndicatorPageChangeListener implements ViewPager.OnPageChangeListener {
        public TutorialTools tutorialTools;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * ViewPagerでページ移動があった際に呼ばれるメソッド
         * @param position 移動後のpositionが通知される
         */
        @Override
        public void onPageSelected(int position) {
            // The last-page test compares indicators.size() with position + 1 and does not depend
            // on i, so every iteration gives the finish button and all dots the same visibility;
            // with 3 pages and position 2, 3 == 3, so the finish button is shown and every dot is
            // hidden, while at position 1 the finish button is hidden and every dot is visible.
            for (int i = 0; i < TutorialTools.pageCount; i++) {
                // ドットのリソースを変更して、現在のポジションを示す
                if (i == position) {
                    tutorialTools.indicators.get(i).setImageResource(R.drawable.tutorial_circle_select);
                } else {
                    tutorialTools.indicators.get(i).setImageResource(R.drawable.tutorial_circle_non_select);
                }
                // 最終ページではFINISHボタンを表示し、インジケータは4(INVISIBLE: 「有効ゾーンは保たれるが不可視」の状態)に切り替える
                if (tutorialTools.indicators.size() == position + 1) {
                    tutorialTools.finishButton.setVisibility(View.VISIBLE);
                    tutorialTools.indicators.get(i).setVisibility(View.INVISIBLE);
                } else {
                    tutorialTools.finishButton.setVisibility(View.INVISIBLE);
                    tutorialTools.indicators.get(i).setVisibility(View.VISIBLE);
                }
            }
            // 最終ページでは次へボタンを非表示にする
            if (position + 1 == TutorialTools.pageCount) {
                tutorialTools.nextButton.setVisibility(View.GONE);
            } else {
                tutorialTools.nextButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
