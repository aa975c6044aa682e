/*
 * Grid cell holding a cover, two title views and a free icon; onFinishInflate looks them up by id
 * once, so the adapter can reach them as fields.
 */
package com.talbeza.android.sh_hanadan.series;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;

public class VolumeListItemView extends RelativeLayout {
    public TextView titleView;
    public TextView titleSecondView;
    public CoverImageView coverImage;
    public ImageView freeIcon;

    public VolumeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // The fields stay null until inflation finishes, so cells must come from an inflated
        // layout.
        super.onFinishInflate();

        titleView = (TextView)findViewById(R.id.volume_title);
        titleSecondView = (TextView)findViewById(R.id.volume_title2);
        coverImage = (CoverImageView)findViewById(R.id.volume_image);
        freeIcon = (ImageView)findViewById(R.id.volume_free_icon);
    }
}
