/*
 * Handles the result of a daily-episode series request for the main activity. The progress bar is
 * always hidden first. Then, depending on the status, the SELECT_SERIES dialog status is cleared
 * and the returned series are stored in the database, or both daily-episode tables are wiped, the
 * list is copied into the activity and the main dialog is run. UI work is posted with
 * runOnUiThread. Database writes run directly on whichever thread delivers the callback.
 */
package com.talbeza.android.sh_hanadan.main;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_hanadan.common.connect.DailyEpisodeConnect;

import java.util.List;

public class MainActivityDailyEpisodeSeriesListener implements DailyEpisodeConnect.GetDailyEpisodeSeriesListener {
    public final MainActivity activity;
    public final MainDialogManager dialogManager;

    public MainActivityDailyEpisodeSeriesListener(MainActivity activity, MainDialogManager dialogManager) {
        this.activity = activity;
        this.dialogManager = dialogManager;
    }

    @Override
    public void onSuccess(int status, List<DailyEpisodeSeriesInfo> dataList) {
        final MainActivity activity = this.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.hideProgressBar(activity);
            }
        });
        // An empty list is handled before the status is examined. So even status -39 with no
        // series only clears the SELECT_SERIES status and leaves the stored tables untouched.
        if (dataList.size() == 0) {
            Log.w("PUBLIS", "MainActivity::prepareGetDailyEpisodeSeriesListener() onGetDailyEpisodeSeries() data size is 0.");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                }
            });
        } else if (status == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                }
            });
            // Status 0: the series table is emptied before inserting, so the stored rows match
            // exactly the list just received and nothing from an earlier response remains.
            activity.databaseManager.clearDailyEpisodeTableData("DAILY_EPISODE_SERIES");
            for (DailyEpisodeSeriesInfo info : dataList) {
                activity.databaseManager.insertDailyEpisodeSeries(info.seriesId, info.workIdToken, info.title,
                        info.totalEpisode, info.imageUrl);
            }
        } else if (status == -39) {
            // Status -39: both tables are cleared but nothing is inserted into them. The received
            // series go only into the in-memory list, and the SELECT_SERIES status is not cleared
            // on this path.
            activity.databaseManager.clearDailyEpisodeTableData("DAILY_EPISODE_SETTING");
            activity.databaseManager.clearDailyEpisodeTableData("DAILY_EPISODE_SERIES");
            // Clearing before addAll means the list holds only this response's series, with no
            // duplicates from an earlier call.
            activity.dailyEpisodeSeriesList.clear();
            activity.dailyEpisodeSeriesList.addAll(dataList);
            MainActivity.runMainDialogOnUiThread(activity);
        } else {
            Log.w("PUBLIS", "MainActivity::prepareGetDailyEpisodeSeriesListener() onGetDailyEpisodeSeries() invalid response: " + status);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
                }
            });
        }
    }

    @Override
    public void onFailure(int status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.hideProgressBar(activity);
                MainActivity.showConnectError(activity, false);
            }
        });
    }
}
