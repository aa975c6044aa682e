/*
 * Row view for one episode in the series list. Once inflated, it looks up its volume and intro
 * text views, cover image, free icon and background, so an adapter can fill them without searching
 * again. It also holds a downloadable content id list given by its owner.
 */
package com.talbeza.android.sh_hanadan.series;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;

import java.util.List;

public class SeriesEpisodeListItemView extends RelativeLayout {

    public TextView volumeView;

    public TextView introView;

    public CoverImageView coverImage;

    public ImageView freeIcon;

    public LinearLayout itemBackground;

    public List<String> downloadableList;

    public SeriesEpisodeListItemView(Context context) {
        super(context);
    }

    public SeriesEpisodeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesEpisodeListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        volumeView = (TextView) findViewById(R.id.episode_volume);
        introView = (TextView) findViewById(R.id.episode_intro);
        coverImage = (CoverImageView) findViewById(R.id.episode_image);
        freeIcon = (ImageView)findViewById(R.id.episode_free_icon);
        itemBackground = (LinearLayout)findViewById(R.id.episode_list_item_bg);
    }

    public void setDownloadableList (List<String> downloadableList) {
        this.downloadableList = downloadableList;
    }
}
