/*
 * Carries one daily-episode cell's state for DailyEpisodeGridView: the inflater that builds the
 * cell layout, the chosen cover view, the summary text and the episode item. The object itself is
 * never placed on screen; only the views it references are.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;

/**
 * トップ画面のデイリーエピソード一部分（１つ１つ）を表すクラスです。
 */
public class DailyEpisodeGridChild extends LinearLayout {

    public CoverImageView coverImage;

    public MGOnlineContentsListItem item;

    public TextView summary;

    public final LayoutInflater inflater;

    public DailyEpisodeGridChild(final Context context) {
        super(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public DailyEpisodeGridChild(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
