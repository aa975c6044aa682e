/*
 * List view used by the episode picker that adds nothing to EpisodeListView; its three
 * constructors just pass their arguments on to the matching superclass constructors.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.content.Context;
import android.util.AttributeSet;

public class EpisodeSelectView extends EpisodeListView {

    public EpisodeSelectView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    public EpisodeSelectView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public EpisodeSelectView(Context context) {

        super(context);
    }

}
