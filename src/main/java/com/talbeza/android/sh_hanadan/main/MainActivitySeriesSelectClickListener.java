/*
 * Click handler that starts the series selection screen from the main activity, with no extras and
 * the default transition; the clicked view itself is not used.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_hanadan.series.SeriesSelectActivity;

public class MainActivitySeriesSelectClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivitySeriesSelectClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, SeriesSelectActivity.class);
        activity.startActivity(intent);
    }
}
