// Stand-in for Play services ads' PublisherAdView (not on Maven Central): no ad server is reachable here, so
// an ad request loads nothing and the listener is told there was no fill.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends FrameLayout {
    private AdListener mAdListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
