/*
 * Switches the series screen to another edition of the work: a click removes the current
 * SeriesScreenFragment and has SeriesScreenActivity add a new one for colorKey, keeping the tab
 * that was showing.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

/**
 * シリーズ画像の色切り替え用のリスナー。
 */
public class ColorChangeClickListener implements View.OnClickListener {
    // 対象のシリーズ画面Fragment。
    public final SeriesScreenFragment fragment;
    // 切り替え先の作品ID。
    public final String colorKey;

    public ColorChangeClickListener(SeriesScreenFragment fragment, String colorKey) {
        this.fragment = fragment;
        this.colorKey = colorKey;
    }

    @Override
    public void onClick(View view) {
        // 現在のFragmentを削除する。
        FragmentManager fm = fragment.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(fragment);
        ft.commit();

        // Activity経由で切り替え先のシリーズ画面を開く。
        boolean episodeTabShowing = fragment.volumeListButton.isEnabled();
        // An enabled volume button means episodes are showing, so the new screen opens on the same
        // tab. commit only schedules the removal, so the fragment's activity can still be read
        // here.
        SeriesScreenActivity parent = (SeriesScreenActivity) fragment.getActivity();
        parent.addSeriesFragment(colorKey, episodeTabShowing, -1);
    }
}
