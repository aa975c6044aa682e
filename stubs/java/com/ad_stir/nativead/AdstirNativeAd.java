// Stand-in for the ad_stir native ad SDK's AdstirNativeAd (not on Maven Central): no ad network is reachable
// here, so an ad request loads nothing and the listener is told it failed.
package com.ad_stir.nativead;

import android.app.Activity;

public class AdstirNativeAd {
    private final Activity mActivity;
    private AdstirNativeAdListener mListener;
    private boolean mDestroyed;

    public AdstirNativeAd(Activity activity, String mediaId, int spot) {
        mActivity = activity;
    }

    public void setSponsoredText(String text) {
    }

    public void setListener(AdstirNativeAdListener listener) {
        mListener = listener;
    }

    public void getAd() {
        final AdstirNativeAdListener listener = mListener;
        if (listener == null || mDestroyed) {
            return;
        }
        listener.onFailed();
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }
}
