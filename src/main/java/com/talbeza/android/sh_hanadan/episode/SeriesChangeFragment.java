/*
 * Reuses the series list view from SeriesListFragment and swaps in the series-change header text
 * and banner image, laid out through TopUtils. It also logs an analytics event each time the
 * fragment is created.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;
import com.talbeza.android.sh_hanadan.store.topscreen.TopUtils;

/**
 * シリーズ切替ページに必要な情報を表示するフラグメント。
 */
public class SeriesChangeFragment extends SeriesListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクションアナリティクス
        AnalyticsConfig.action.trackSimpleEvent("daily_episode_series_change", null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent layout must contain series_list_title and series_list_banner, or the calls
        // below fail.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView headerTitleTv = (TextView) view.findViewById(R.id.series_list_title);
        ImageView bannerIv = (ImageView) view.findViewById(R.id.series_list_banner);

        // 画像、テキストの設定および配置調整
        headerTitleTv.setText(getActivity().getText(R.string.series_select_title));
        bannerIv.setImageResource(R.drawable.mainichi_series);
        // The banner is laid out at the middle position with the two given sizes.
        TopUtils.layoutSectionItem(getActivity(), bannerIv, StoreTopView.enumViewPosition.middle, 105.0f, 318.0f);

        return view;
    }
}
