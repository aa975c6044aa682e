package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;

public class DailyEpisodeGridView$2 implements View.OnClickListener {
    public final DailyEpisodeGridView gridView;

    public DailyEpisodeGridView$2(final DailyEpisodeGridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public void onClick(final View view) {
        // Opens the same series-change screen as the bottom menu's series button. When context is
        // not an Activity, the tap is ignored.
        if (this.gridView.context instanceof Activity) {
            final Intent intent = new Intent(this.gridView.context, DailyEpisodeSelectActivity.class);
            intent.putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_CHANGE);
            ((Activity) this.gridView.context).startActivity(intent);
        }
    }
}
