/*
 * Wraps a banner ad from the Google Mobile Ads library in a three-page ViewPager whose middle page
 * holds the ad dialog and whose outer pages are blank. The constructor starts loading the ad at
 * once, and the listener keeps adNotLoaded current. show() only works once a load has succeeded.
 * While the pager is visible, swiping to either blank page calls dismissWithEvent, which hides the
 * pager and posts an event to the GL handler. setHandler must be called before a swipe for that
 * event to reach anyone, since a null handler is skipped.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine.amoad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGLayerView;
import com.talbeza.android.sh_hanadan.viewer.magazine.MgvGLSurfaceView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

public class AMoAdView extends RelativeLayout {
    /**
     * Kept for this view's own use, since the constructor takes the context rather than relying
     * only on getContext().
     */
    public final Context context;

    public RelativeLayout dialogLayout;
    public LayoutInflater inflater;
    public ViewPager viewPager;
    public MGLayerView layerView;
    /**
     * Receives swipe-dismiss events; it stays null until setHandler is called, and
     * dismissWithEvent then posts nothing.
     */
    public MgvGLSurfaceView.GLHandler glHandler;
    public PublisherAdView adView;

    /**
     * 広告の読み込みが完了していないことを表すフラグ.
     */
    public boolean adNotLoaded = true;
    /**
     * 広告が表示されたことを表すフラグ.
     * 広告が表示されたときに true
     * 広告が閉じられたときに false
     */
    public boolean adShown = false;

    /**
     * Index of the first blank page; the ad page sits at defaultIndex + 1, which is 1.
     */
    public static final int defaultIndex = 0;

    public AMoAdView(Context context, MGLayerView lv) {
        super(context);

        this.context = context;
        this.layerView = lv;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so that it can be added both to this layout and to the pager's
        // page list below.
        dialogLayout = (RelativeLayout)inflater.inflate(R.layout.amoad_dialog, null);
        addView(dialogLayout);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView = new PublisherAdView(context);
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);

        adView.setAdUnitId(context.getString(R.string.ad_unit_id));
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adNotLoaded = false;
                // The parent check stops a second successful load from adding the same ad view
                // twice, which would throw.
                if (adView.getParent() == null)
                    dialogLayout.addView(adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // A failed load sets the flag back, so show() refuses to display an empty dialog.
                adNotLoaded = true;
            }
        });
        adView.loadAd(adRequest);

        CustomPagerAdapter pAdapter = new CustomPagerAdapter();
        RelativeLayout page;

        // Pages are blank, ad dialog, blank, so the ad can be swiped off to either side;
        // handlePageSwipe relies on this order for positions 0 and 2.
        page = new RelativeLayout(context);
        pAdapter.views.add(page);
        pAdapter.views.add(dialogLayout);
        page = new RelativeLayout(context);
        pAdapter.views.add(page);

        viewPager = new CustomViewPager(context);
        // The pager starts hidden, so isShowing() is false until show() makes it visible.
        viewPager.setVisibility(View.INVISIBLE);
        viewPager.setAdapter(pAdapter);
        viewPager.setCurrentItem(defaultIndex + 1);
        viewPager.setOnPageChangeListener(pageChangeListener);
    } // AMoAdView()

    public ViewPager getViewPager() { return viewPager; }

    /**
     * Serves the fixed views list by position; pages are added to and removed from the container
     * directly, and each page object is the view itself.
     */
    public class CustomPagerAdapter extends PagerAdapter {
        public ArrayList<View> views = new ArrayList<View>();

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout)object);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // Pages are matched by identity, since instantiateItem returns the view itself as the
            // page object.
            return v == (RelativeLayout)o;
        }
    }

    public class CustomViewPager extends ViewPager {
        public CustomViewPager(Context context)
        {
            super(context);
        }
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (isShowing()) {
                handlePageSwipe(AMoAdView.this);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // This runs even when the pager is hidden and reads the current item. After a fling
            // from page 1 to page 0, it dismisses with event 26.
            if (state == ViewPager.SCROLL_STATE_SETTLING) {
                handlePageSwipe(AMoAdView.this);
            }
        }
    };

    /**
     * Only positions 0 and 2 dismiss; landing back on the middle ad page, position 1, does
     * nothing.
     */
    public static void handlePageSwipe(AMoAdView amo) {
        // 左右どちらのページへスワイプしたかで通知するイベントが異なる
        switch (amo.viewPager.getCurrentItem()) {
            case 0:
                amo.dismissWithEvent(26);
                break;
            case 2:
                amo.dismissWithEvent(27);
                break;
            default:
                break;
        }
    }

    public final boolean isShowing() {
        return (viewPager.getVisibility() == View.VISIBLE);
    }

    /**
     * Does nothing if no ad has loaded or the dialog is already up. It resets the pager to the ad
     * page before showing it, so an earlier swipe position is not carried over.
     */
    public void show() {
        if (adNotLoaded)
            return;

        if (adShown)
            return;

        viewPager.setCurrentItem(defaultIndex + 1);
        viewPager.setVisibility(View.VISIBLE);

        adShown = true;
        return;
    }

    /**
     * Also returns to the middle page, so the next show() starts on the ad.
     */
    public void hide() {
        if (!isShowing())
            return;

        viewPager.setCurrentItem(defaultIndex + 1);
        viewPager.setVisibility(View.INVISIBLE);

        adShown = false;

        return;
    }

    public final void dismissWithEvent(int eventType) {
        // In display mode 1, the pager is only hidden: no event is posted and adShown is left
        // unchanged. In other modes, the event is sent and the shown flag is cleared.
        boolean isWideSpaceMode = (layerView.activity.glView.nativeGetDisplayMode() == 1);

        if (isWideSpaceMode) {
            viewPager.setVisibility(View.INVISIBLE);
        } else {
            if (glHandler != null)
                glHandler.postWithArg(eventType, 0);

            viewPager.setVisibility(View.INVISIBLE);

            adShown = false;
        }

        return;
    }

    public void setHandler(MgvGLSurfaceView.GLHandler glHandler) {
        this.glHandler = glHandler;
    }

} // class AMoAdView
