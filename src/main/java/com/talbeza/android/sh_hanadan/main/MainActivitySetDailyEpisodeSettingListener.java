/*
 * Handles the server reply to saving the daily episode setting. On success it hides the progress
 * bar and sets the select-series dialog status to false on the UI thread, stores a flag marking
 * the setting as done, replaces the stored daily episode settings with the returned list, then
 * refreshes the navigation logo and reloads the daily episode items on the UI thread. On failure
 * it hides the progress bar and picks a dialog by status code. Except for the connection-error
 * case, each failure branch ends by setting the select-series status to false or by rerunning the
 * main dialog sequence.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.DialogInterface;
import android.util.Log;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect;

import java.util.List;

public class MainActivitySetDailyEpisodeSettingListener implements DailyEpisodeConnect.SetDailyEpisodeSettingListener {
    public final MainActivity activity;
    public final MainDialogManager dialogManager;

    public MainActivitySetDailyEpisodeSettingListener(MainActivity activity, MainDialogManager dialogManager) {
        this.activity = activity;
        this.dialogManager = dialogManager;
    }

    @Override
    public void onSuccess(int status, List<DailyEpisodeSettingInfo> dataList) {
        // Database work below runs on whichever thread delivers this callback; only view work is
        // posted to the UI thread.
        final MainActivity activity = this.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.hideProgressBar(activity);
                dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
            }
        });

        // The flag is saved before the size check, so an empty reply still counts as set while the
        // previously stored settings stay in the table.
        activity.databaseManager.savePreferenceString("ALREADY_SET_DAILY_EPISODE", Boolean.TRUE.toString());
        if (dataList.size() == 0) {
            Log.w("PUBLIS", "MainActivity::requestSetRecommendSeriesSetting() onSetDailyEpisodeSetting() data size is 0.");
            return;
        }
        // Clearing first makes this a replacement rather than a merge: after the loop the table
        // holds one insert per returned item and nothing older.
        activity.databaseManager.clearDailyEpisodeTableData("DAILY_EPISODE_SETTING");
        for (DailyEpisodeSettingInfo info : dataList) {
            activity.databaseManager.insertDailyEpisodeSetting(info.workIdToken, info.startDate, info.startEpisode,
                    info.deliveryState, info.currentDownloadableEpisode);
        }
        // Posted only after the inserts finish, so the reload reads the new rows.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.updateNavigationLogo();
                // The listener is told that the running item load has ended without items before
                // a new one starts.
                if (activity.dailyEpisodeItemListener != null) {
                    activity.dailyEpisodeItemListener.onLoadFailed();
                }
                activity.loadDailyEpisodeItems();
            }
        });
    }

    @Override
    public void onFailure(final int status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress bar is hidden before any dialog appears, whatever the status.
                MainActivity.hideProgressBar(activity);
                switch (status) {
                    // Statuses -5 and -4 share one branch that shows the connection error; this
                    // branch does not itself change the select-series status.
                    case -5:
                    case -4:
                        MainActivity.showConnectError(activity, true);
                        break;
                    // For -24 the maintenance dialog is shown, and the select-series status is set
                    // to false only once that dialog is dismissed, however it is closed.
                    case -24:
                        MGDialogManager.showMaintenanceDialog(activity, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                                    }
                                });
                        break;
                    // For -39 and -19 only the message differs; confirming reruns the main dialog
                    // sequence instead of setting the status.
                    case -39:
                        MGDialogManager.showSingleBtnAlertDialog(activity,
                                activity.getString(R.string.invalid_episode_is_set),
                                activity.getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        MainActivity.runMainDialogOnUiThread(activity);
                                    }
                                });
                        break;
                    case -19:
                        MGDialogManager.showSingleBtnAlertDialog(activity,
                                activity.getString(R.string.reached_limit_of_changing_series),
                                activity.getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        MainActivity.runMainDialogOnUiThread(activity);
                                    }
                                });
                        break;
                    // Any other status is turned into text by the connection manager and placed
                    // into the general failure message; for example a status of -7 lands here and
                    // its errorCodeToString text fills the format placeholder.
                    default:
                        String connectionErrorString = MGConnectionManager.errorCodeToString(status);
                        String failureMessage = String.format(activity.getString(R.string.daily_episode_connection_general_failure), connectionErrorString);
                        // The alert has no button listener of its own; setting the status is tied
                        // to dismissal, so it happens however the dialog is closed.
                        MGDialogManager.showSingleBtnAlertDialog(activity, failureMessage,
                                activity.getString(R.string.MGV_DLG_LABEL_OK), null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                                    }
                                });
                        break;
                }
            }
        });
    }
}
