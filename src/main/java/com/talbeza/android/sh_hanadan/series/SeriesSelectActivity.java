/*
 * Shows a fixed set of series buttons and opens a SeriesScreenActivity for the one tapped.
 * onCreate wires seriesClickListener to each view listed in seriesIds and wires the cancel button
 * to finish. A tap maps the view id to a work-id string resource through selectedSeriesId, passes
 * it in the KEY_WORK_ID_TOKEN extra and finishes this activity.
 */
package com.talbeza.android.sh_hanadan.series;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;

import java.util.ArrayList;
import java.util.List;

public class SeriesSelectActivity extends CustomActivity {
    /**
     * Must list the same ids as the cases in selectedSeriesId. An id that appears only here gets
     * the listener but maps to null. One that appears only in the switch never gets a listener.
     */
    public static final List<Integer> seriesIds = new ArrayList<Integer>();
    static {
        seriesIds.add(R.id.series_hana_nochi_hare);
        seriesIds.add(R.id.series_tora_to_okami);
        seriesIds.add(R.id.series_cat_street);
        seriesIds.add(R.id.series_matsuri_special);
        seriesIds.add(R.id.series_ibara_no_kanmuri);
        seriesIds.add(R.id.series_hana_yori_dango);
    }

    public final View.OnClickListener seriesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int id = v.getId();
            String seriesId = selectedSeriesId(id);
            // A null id means the view is not a known series, so the tap is ignored and the
            // activity stays open.
            if (seriesId == null) return;
            Intent intent = new Intent(SeriesSelectActivity.this, SeriesScreenActivity.class);
            intent.putExtra("KEY_WORK_ID_TOKEN", seriesId);
            startActivity(intent);
            finish();
        }
    };

    private String selectedSeriesId(int viewId) {
        switch (viewId) {
            case R.id.series_hana_nochi_hare:
                return getString(R.string.series_select_work_id_hana_nochi_hare);
            case R.id.series_tora_to_okami:
                return getString(R.string.series_select_work_id_tora_to_okami);
            case R.id.series_cat_street:
                return getString(R.string.series_select_work_id_cat_street);
            case R.id.series_matsuri_special:
                return getString(R.string.series_select_work_id_matsuri_special);
            case R.id.series_ibara_no_kanmuri:
                return getString(R.string.series_select_work_id_ibara_no_kanmuri);
            case R.id.series_hana_yori_dango:
                return getString(R.string.series_select_work_id_hana_yori_dango);
            default:
                return null;
        }
    }

    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            finish();
        }
    };


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_select_activity);
        AnalyticsConfig.action.trackScreen("series_select");

        for (Integer seriesId : seriesIds) {
            View view = findViewById(seriesId);
            // A layout that lacks a listed id skips it instead of throwing.
            if (view == null) continue;
            view.setOnClickListener(seriesClickListener);
        }
        View cancel = findViewById(R.id.cancel_button);
        if (cancel == null) return;
        cancel.setOnClickListener(cancelClickListener);
	}
}
