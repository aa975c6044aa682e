/*
 * Handles the result of a daily-episode setting request. On success, it clears the progress bar
 * and the SELECT_SERIES dialog status on the UI thread. If settings came back, it also replaces
 * the DAILY_EPISODE_SETTING table with them, refreshes the navigation logo and daily-episode
 * items, and on first start sets an analytics dimension from the first entry's work id token. On
 * failure, it picks a dialog by response code. The SELECT_SERIES status is then cleared at once or
 * when that dialog is dismissed, except for -4 without a stored series id, which hands off to
 * MainActivityRetrySelectSeriesListener.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.DialogInterface;
import android.util.Log;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect;

import java.util.List;

public class MainActivityDailyEpisodeSettingListener implements DailyEpisodeConnect.GetDailyEpisodeSettingListener {
    public final MainActivity activity;
    public final MainDialogManager dialogManager;

    public MainActivityDailyEpisodeSettingListener(MainActivity activity, MainDialogManager dialogManager) {
        this.activity = activity;
        this.dialogManager = dialogManager;
    }

    @Override
    public void onSuccess(int status, List<DailyEpisodeSettingInfo> dataList) {
        // This is posted before the list is checked, so the progress bar and dialog status are
        // cleared even when the response holds no settings.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivityDailyEpisodeSettingListener.this.activity;
                MainActivity.hideProgressBar(activity);
                MainActivityDailyEpisodeSettingListener.this.dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
            }
        });
        // An empty list returns before the table is cleared, so previously stored settings are
        // kept.
        if (dataList.size() == 0) {
            Log.w("PUBLIS", "MainActivity::prepareGetDailyEpisodeSettingListener() onGetDailyEpisodeSetting() data size is 0.");
            return;
        }
        // The table is cleared first so that, after the inserts, only the rows of this response
        // remain.
        activity.databaseManager.clearDailyEpisodeTableData("DAILY_EPISODE_SETTING");

        for (DailyEpisodeSettingInfo info : dataList) {
            activity.databaseManager.insertDailyEpisodeSetting(info.workIdToken, info.startDate, info.startEpisode,
                    info.deliveryState, info.currentDownloadableEpisode);
        }

        // The UI refresh is posted only after every row has been inserted on the calling thread,
        // so loadDailyEpisodeItems sees the new settings.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MainActivity activity = MainActivityDailyEpisodeSettingListener.this.activity;
                activity.updateNavigationLogo();
                activity.loadDailyEpisodeItems();
            }
        });

        // A missing preference counts as a first start, the same as the string "true". Afterwards
        // the flag is saved as "false", so later responses skip this block. Index 0 always exists
        // here because the empty case returned above.
        String firstTimeStart = activity.databaseManager.getPreferences().getString("FIRST_TIME_START_APP", null);
        if (firstTimeStart == null || firstTimeStart.equals(String.valueOf(true))) {
            AnalyticsConfig.action.setCustomDimension(AnalyticsConfig.CustomDimensionIndex.DAILY_SERIES_ID.index,
                    dataList.get(0).workIdToken);
            activity.databaseManager.savePreferenceString("FIRST_TIME_START_APP", String.valueOf(false));
        }
    }

    @Override
    public void onFailure(final int responseCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivityDailyEpisodeSettingListener.this.activity;
                MainActivity.hideProgressBar(activity);
                // Read on the UI thread before the switch; only the -4 case uses it.
                String seriesId = activity.databaseManager.getWorkIdToken();
                switch (responseCode) {
                    // For -24 the maintenance dialog is shown, and the SELECT_SERIES status is
                    // cleared only when that dialog is dismissed.
                    case -24:
                        MGDialogManager.showMaintenanceDialog(activity, null).setOnDismissListener(
                                new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                MainActivityDailyEpisodeSettingListener.this.dialogManager.updateDialogStatus(
                                        MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                            }
                        });
                        break;
                    case -4:
                        // With no stored series id, the user can retry through MainActivityRetrySelectSeriesListener;
                        // otherwise the status is cleared without a message.
                        if (seriesId == null) {
                            MGDialogManager.showSimpleAlertDialog(activity,
                                    activity.getString(R.string.daily_episode_connection_failed),
                                    activity.getString(R.string.MGV_DLG_LABEL_OK), false,
                                    new MainActivityRetrySelectSeriesListener(activity, MainDialogManager.INSTANCE));
                        } else {
                            MainActivityDailyEpisodeSettingListener.this.dialogManager.updateDialogStatus(
                                    MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                        }
                        break;
                    default:
                        // Any other code is converted to text and inserted into the
                        // general-failure format string. As with -24, the status is cleared only
                        // on dismissal.
                        String buffer = MGConnectionManager.errorCodeToString(responseCode);
                        String errorMessage = String.format(activity.getString(R.string.daily_episode_connection_general_failure), buffer);
                        MGDialogManager.showSingleBtnAlertDialog(activity, errorMessage,
                                activity.getString(R.string.MGV_DLG_LABEL_OK), null).setOnDismissListener(
                                new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                MainActivityDailyEpisodeSettingListener.this.dialogManager.updateDialogStatus(
                                        MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                            }
                        });
                        break;
                }
            }
        });
    }
}
