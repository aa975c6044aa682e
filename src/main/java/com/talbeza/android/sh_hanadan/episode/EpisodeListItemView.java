/*
 * A LinearLayout row for the episode list that looks up its volume text, intro text, cover image
 * and check box children by id once inflation finishes. The adapter writes to these public fields
 * and calls setChecked. Both need onFinishInflate to have run, or the fields are still null.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;

/**
 * エピソード一覧の各項目のview。
 */
public class EpisodeListItemView extends LinearLayout {
    public TextView volumeView;
    public TextView introView;
    public CoverImageView coverImageView;
    public CheckBox checkBox;

    public EpisodeListItemView(Context context) {
        super(context);
    }

    public EpisodeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeListItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The inflated layout must contain children with these ids and matching types, or the casts
     * fail or the fields stay null.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        volumeView = (TextView)findViewById(R.id.episode_volume);
        introView = (TextView)findViewById(R.id.episode_intro);
        coverImageView = (CoverImageView)findViewById(R.id.episode_cover_image);
        checkBox = (CheckBox)findViewById(R.id.episode_check);
    }

    /**
     * 選択状態をセットする。
     * @param checked 選択状態ならtrue、未選択状態ならfalse
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
}
