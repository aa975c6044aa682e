/*
 * A variant of the series list used for the first series selection. It records an analytics screen
 * view, reuses the parent's layout and list behaviour, then swaps the title text and banner image
 * and hides the back button.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;
import com.talbeza.android.sh_hanadan.store.topscreen.TopUtils;

public class SeriesSelectFragment extends SeriesListFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which sets the activity and screenWidth that the parent
        // needs.
        AnalyticsConfig.action.trackScreen("daily_episode_series_first_select");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The parent inflates the layout and wires the list, so the views changed below already
        // exist; the back button keeps its listener but is hidden.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // タイトル変更
        final TextView titleView = (TextView) view.findViewById(R.id.series_list_title);
        final ImageView bannerView = (ImageView) view.findViewById(R.id.series_list_banner);
        final ImageButton backBtn = (ImageButton) view.findViewById(R.id.back_btn);
        titleView.setText(getActivity().getText(R.string.series_select_title));
        bannerView.setImageResource(R.drawable.mainichi_series);
        backBtn.setVisibility(View.GONE);
        // レイアウトを変更
        TopUtils.layoutSectionItem(getActivity(), bannerView, StoreTopView.enumViewPosition.middle, 105f, 318f);
        return view;
    }
}
