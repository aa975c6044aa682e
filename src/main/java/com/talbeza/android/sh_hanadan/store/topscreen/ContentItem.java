/*
 * Holds one content entry of a top-screen section: text, image and link URLs, and the pixel size
 * BannerView uses to keep the image's aspect ratio.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.content.Context;

import com.talbeza.android.sh_hanadan.R;

import java.io.Serializable;

/**
 * セクションに含まれるコンテンツアイテムを表すクラスです。
 */
public class ContentItem implements Serializable {
    public String summary;

    public String imageUrl;

    public String url;

    public String label;

    public int width;

    public int height;

    public String[] contentList;

    public ContentItem(Context context) {
        contentList = context.getResources().getStringArray(R.array.content);
    }
}
