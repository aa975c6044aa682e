/*
 * A list row layout that keeps references to its title, image, episode-count and selection-mark
 * child views once inflation finishes, so callers can fill them without repeated lookups.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

public class SeriesListItemView extends RelativeLayout {

    public TextView titleView;          // タイトルを表示するTextView
    public ImageView imageView;         // 連載の画像を表示するImageView
    public TextView totalEpisodeView;   // トータルエピソード数を表示するTextView
    public TextView selectedLabelView;  // 選択マークのTextView

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public SeriesListItemView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   AttributeSet
     */
    public SeriesListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param attrs    AttributeSet
     * @param defStyle Style
     */
    public SeriesListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        // The four child fields are looked up after this call, so they stay null until the view
        // has been inflated from XML; a view built only through the constructors keeps them null.
        super.onFinishInflate();

        // タイトル
        titleView = (TextView) findViewById(R.id.select_title);
        // 画像
        imageView = (ImageView) findViewById(R.id.select_image);
        // 該当数
        totalEpisodeView = (TextView) findViewById(R.id.total_episode_num);
        // 選択マーク
        selectedLabelView = (TextView) findViewById(R.id.selected_label);

    }

    /**
     * Takes one of the View visibility constants such as View.VISIBLE or View.GONE, and needs
     * onFinishInflate to have set selectedLabelView first.
     */
    public void setSelectedLabelVisible(int visibility) {
        selectedLabelView.setVisibility(visibility);
    }
}
