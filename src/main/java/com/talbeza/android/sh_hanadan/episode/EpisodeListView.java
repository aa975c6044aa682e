/*
 * A plain ListView subclass with the three standard constructors, so it can be created from code
 * or declared in layout XML.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * エピソード一覧を表示するListView。
 */
public class EpisodeListView extends ListView {
    public EpisodeListView(Context context) {
        super(context);
    }

    public EpisodeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
