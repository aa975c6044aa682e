/*
 * A ListView subtype with two standard constructors, so layouts can declare it and the episode
 * fragment can cast to it.
 */
package com.talbeza.android.sh_hanadan.series;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SeriesEpisodeView extends ListView {

    public SeriesEpisodeView(Context context) {
        super(context);
    }

    public SeriesEpisodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
