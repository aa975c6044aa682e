package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_hanadan.series.SeriesScreenActivity;

public class DailyEpisodeGridView$1 implements View.OnClickListener {
    public final DailyEpisodeGridView gridView;

    public DailyEpisodeGridView$1(final DailyEpisodeGridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public void onClick(final View view) {
        // context must be an Activity here, and databaseManager must be set. Only MAINICHI_ tokens
        // open the series. replace removes every occurrence, so MAINICHI_CATSTREET_MONO is sent as
        // CATSTREET_MONO.
        final Activity activity = (Activity) this.gridView.context;
        final String workIdToken = this.gridView.databaseManager.getWorkIdToken();
        if (workIdToken != null && workIdToken.startsWith("MAINICHI_")) {
            final String replace = workIdToken.replace("MAINICHI_", "");
            final Intent intent = new Intent();
            intent.setClass(activity, SeriesScreenActivity.class);
            intent.putExtra("KEY_WORK_ID_TOKEN", replace);
            intent.putExtra("KEY_FOCUSED_EPISODE", this.gridView.focusedEpisode);
            activity.startActivity(intent);
        }
    }
}
