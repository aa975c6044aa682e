// Stand-in for the ad_stir native ad SDK's AdstirNativeAdResponse (not on Maven Central). The stand-in ad
// server never answers, so no response is ever made; the members are those the app calls on one.
package com.ad_stir.nativead;

import android.content.Context;
import android.widget.ImageView;

public final class AdstirNativeAdResponse {
    private AdstirNativeAdResponse() {
    }

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public void bindImageToImageView(Context context, ImageView imageView) {
    }

    public void impression() {
    }

    public void click() {
    }
}
