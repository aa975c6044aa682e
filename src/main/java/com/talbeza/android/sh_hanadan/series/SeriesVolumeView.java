/*
 * Grid view that adds only the two XML inflation constructors; the fragment sets its height
 * directly so every row fits.
 */
package com.talbeza.android.sh_hanadan.series;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class SeriesVolumeView extends GridView {
    public SeriesVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesVolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
