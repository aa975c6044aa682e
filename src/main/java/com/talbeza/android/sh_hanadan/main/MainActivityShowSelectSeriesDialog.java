/*
 * Builds a two-button alert with an image asking the user to pick a first daily-episode series,
 * and stores it in the activity's alertDialog field so that a later run does not stack a second
 * one. The positive button opens the series selection screen for a result. The negative button
 * shows the progress bar and requests a fixed default series, and
 * MainActivitySetDailyEpisodeSettingListener handles the reply. Cancelling, or finding a dialog
 * already open, clears the SELECT_SERIES status at once. Since it inflates views and shows a
 * dialog, it must run on the UI thread.
 */
package com.talbeza.android.sh_hanadan.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManagerTwinBtnKeyListener;
import com.talbeza.android.sh_hanadan.common.MGDialogManagerTwinBtnPositiveClickListener;
import com.talbeza.android.sh_hanadan.common.MGDialogManagerTwinBtnNegativeClickListener;
import com.talbeza.android.sh_hanadan.common.MGDialogManagerTwinBtnCancelListener;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;

import java.io.Serializable;

/**
 * Shows the series choice dialog once. If one is already showing, it only clears the SELECT_SERIES
 * status.
 */
public class MainActivityShowSelectSeriesDialog implements Runnable {
    /**
     * Supplies strings, the layout context and the shared alertDialog slot, and holds the state
     * that the button handlers read or set.
     */
    public final MainActivity activity;
    /**
     * Receives the SELECT_SERIES updates on cancel and when a dialog is already open. The negative
     * path hands MainDialogManager.INSTANCE to its listener instead.
     */
    public final MainDialogManager dialogManager;

    public MainActivityShowSelectSeriesDialog(MainActivity activity, MainDialogManager dialogManager) {
        this.activity = activity;
        this.dialogManager = dialogManager;
    }

    @Override
    public void run() {
        // A held reference to a dialog that has since closed does not block a new one, because
        // isShowing() is checked as well as null.
        if (this.activity.alertDialog == null || !this.activity.alertDialog.isShowing()) {
            final MainActivity activity = this.activity;
            String message = activity.getString(R.string.select_first_series);
            String okLabel = activity.getString(R.string.select_other_series);
            String cancelLabel = activity.getString(R.string.read_first_episode);
            // Passed to the positive, negative and cancel wrappers built below. The key listener
            // gets no reference to it.
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                @Override
                public void onResult(boolean isOkOrCancel) {
                    // true comes from the positive button and opens the series selection screen.
                    // Its result returns under the SERIES_SELECT ordinal as request code.
                    if (isOkOrCancel) {
                        Intent intent = new Intent(activity, DailyEpisodeSelectActivity.class);
                        intent.putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_SELECT);
                        // The cast requires the list's runtime class to be Serializable.
                        intent.putExtra("KEY_SERIES_INFO", (Serializable) activity.dailyEpisodeSeriesList);
                        activity.startActivityForResult(intent, DailyEpisodeSelectActivity.FragmentKind.SERIES_SELECT.ordinal());
                        // Set as soon as the selection screen is launched, whether or not the user
                        // goes on to pick a series there.
                        activity.reloadDailyEpisode = true;
                        AnalyticsConfig.action.trackEventDetailed("daily_episode_select", "daily_episode", "select_another_series", null, null, null, null);
                    } else {
                        // The negative button sets a fixed default series. The reply goes to
                        // MainActivitySetDailyEpisodeSettingListener, which is kept on the activity.
                        activity.progressBar.setVisibility(View.VISIBLE);
                        activity.setDailyEpisodeSettingListener = new MainActivitySetDailyEpisodeSettingListener(activity, MainDialogManager.INSTANCE);
                        // The progress bar made visible above stays up until the listener's
                        // onSuccess or onFailure hides it on the UI thread.
                        DailyEpisodeConnect.getInstance().requestSetDailyEpisodeSetting(activity.accountManager, activity.accountId, "MAINICHI_HANAYORIDANGO_COLOR", 1, activity.setDailyEpisodeSettingListener);
                        AnalyticsConfig.action.trackEventDetailed("daily_episode_select", "daily_episode", "select_default_daily_episode", "MAINICHI_HANAYORIDANGO_COLOR", null, null, null);
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling sends no setting and opens no screen, so only the status is
                    // released.
                    dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                }
            };
            AlertDialog dialog = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated with a null root, so the layout root's own layout params are not
                // applied and the dialog sizes the view.
                View view = inflater.inflate(R.layout.alert_dialog_with_image, null);
                ImageView image = view.findViewById(R.id.dialogImage);
                TextView messageView = view.findViewById(R.id.messageText);
                image.setImageResource(R.drawable.mainichi_hanadan_or_othert);
                messageView.setText(message);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(okLabel, new MGDialogManagerTwinBtnPositiveClickListener(listener));
                builder.setNegativeButton(cancelLabel, new MGDialogManagerTwinBtnNegativeClickListener(listener));
                // Not cancelable, so back and outside touches do not dismiss it.
                builder.setCancelable(false);
                builder.setOnCancelListener(new MGDialogManagerTwinBtnCancelListener(listener));
                builder.setOnKeyListener(new MGDialogManagerTwinBtnKeyListener());
                builder.setView(view);
                AlertDialog shownDialog = builder.show();
                // The buttons exist only after show(), so their colors are set here.
                shownDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.text_color_pink));
                shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.text_color_pink));
                // The dialog is registered in the tracked map and tied to the activity before it
                // is stored in the activity's field below.
                MGDialogManager.trackedAlertDialogs.put(shownDialog, null);
                MGDialogManager.trackDialog(shownDialog, activity);
                dialog = shownDialog;
            } catch (WindowManager.BadTokenException e) {
                // If the window is gone, dialog stays null.
                e.printStackTrace();
            }
            // A null after a failed show lets a later run try again.
            activity.alertDialog = dialog;
        } else {
            // No second dialog is shown, and the status is cleared right away so that
            // SELECT_SERIES does not stay marked for this run.
            dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
        }
    }
}
