// Stand-in for the ad_stir native ad SDK's AdstirNativeAdListener (not on Maven Central).
package com.ad_stir.nativead;

public interface AdstirNativeAdListener {
    void onReceive(AdstirNativeAdResponse response);

    void onFailed();
}
