package com.talbeza.android.sh_hanadan.store.topscreen;

import com.ad_stir.nativead.AdstirNativeAdListener;
import com.ad_stir.nativead.AdstirNativeAdResponse;

/**
 * Ad listener for one BannerChild. The child's nativeAd must be set, and its activity must be
 * non-null when an ad arrives.
 */
public class BannerView$BannerChild$1 implements AdstirNativeAdListener {
    public final BannerView.BannerChild child;

    public BannerView$BannerChild$1(final BannerView.BannerChild child) {
        this.child = child;
    }

    @Override
    public void onFailed() {
        this.child.nativeAd.destroy();
    }

    @Override
    public void onReceive(final AdstirNativeAdResponse nativeAdResponse) {
        // The child's views are changed only on the UI thread. The impression and destroy below
        // run at once and may happen before that block.
        this.child.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BannerView$BannerChild$1.this.child.nativeAdResponse = nativeAdResponse;
                if (nativeAdResponse.getTitle() != null && !nativeAdResponse.getTitle().isEmpty()) {
                    // 0 is View.VISIBLE, so a summary hidden earlier for empty text is shown again
                    // for an ad with a title.
                    BannerView$BannerChild$1.this.child.summary.setVisibility(0);
                    BannerView$BannerChild$1.this.child.summary.setText(nativeAdResponse.getTitle());
                }
                nativeAdResponse.bindImageToImageView(BannerView$BannerChild$1.this.child.activity, BannerView$BannerChild$1.this.child.image);
            }
        });
        nativeAdResponse.impression(); // 広告インプレッションを送る
        this.child.nativeAd.destroy();
    }
}
