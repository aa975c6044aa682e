/*
 * Builds one banner section of the store top screen. buildSection inflates a two-column grid and
 * adds one cell per content item. It sizes each cell from the screen width and the item's aspect
 * ratio, and records its image and view in StoreTopView's shared lists. Each BannerChild handles
 * taps: it reports an ad click once a native ad response is attached, and otherwise tracks and
 * opens its own URL. BannerChildNativeAdListener fills a child from a received ad on the UI
 * thread. storeTopView must be set before buildSection, and a child needs an Activity context for
 * taps and ad delivery.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;
import com.talbeza.android.util.ScreenUtils;
import com.ad_stir.nativead.AdstirNativeAd;
import com.ad_stir.nativead.AdstirNativeAdListener;
import com.ad_stir.nativead.AdstirNativeAdResponse;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * トップ画面のバナーを表すクラスです。
 */
public class BannerView extends LinearLayout {

    /**
     * Supplies usingCachedXml and collects image and effect views; it must be assigned before
     * buildSection, which dereferences it for every item.
     */
    public StoreTopView storeTopView = null;

    /**
     * Kept apart from the view's own context because the super constructors receive the
     * application context; children built from this field can still capture an Activity.
     */
    public Context context = null;
    public final LayoutInflater inflater;

    public BannerView(final Context context) {
        super(context.getApplicationContext());
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public BannerView(final Context context, final AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * トップ画面のセクションを作ります。
     * @param section バナーが含まれるセクション
     * @return 生成したセクション
     */
    public View buildSection(final SectionItem section) {
        // Inflated without a parent, so the returned root has no layout params until the caller
        // adds it somewhere.
        LinearLayout rootLayout = (LinearLayout)inflater.inflate(R.layout.banner_view, null);
        GridLayout gridLayout = (GridLayout)rootLayout.findViewById(R.id.banner_grid_layout);
        // Two columns let small banners sit side by side, while every other size spans both.
        gridLayout.setColumnCount(2);

        // ボトムバナーのみ、背景色を変更する
        if ((section.type != null) && section.type.equals("bottom_banner")) {
            gridLayout.setBackgroundColor(0xffeeeeef);
        }

        TopUtils.bindSectionHeader(section, rootLayout, storeTopView);

        // subtitle selects the layout for the whole section: "small" gives half-width paired
        // cells, "medium" gives full-width cells sized by aspect ratio, and anything else gives
        // full-width wrap-content cells. It must be non-null because equals is called on it.
        String subtitle = section.subtitle;
        ArrayList<ContentItem> contentItems = section.contentItems;
        int column = 0;

        int row = 0;
        int i = 0;
        for (ContentItem contentItem : contentItems) {
            // Passing the field context lets the child capture an Activity for clicks;
            // usingCachedXml decides whether the image is read from local data or fetched by
            // TopImageLoader.
            BannerChild child = new BannerChild(context, storeTopView.usingCachedXml);
            View view = child.inflater.inflate(R.layout.banner_child, null);
            child.image = (ImageView)view.findViewById(R.id.banner_image);
            // Only the image gets the listener, so taps on the summary text open nothing.
            child.image.setOnClickListener(child);
            child.summary = (TextView)view.findViewById(R.id.banner_summary);
            child.summary.setText(contentItem.summary);
            // A null or empty summary collapses the text view so it takes no space under the
            // image.
            if ((contentItem.summary == null) || (contentItem.summary.length() == 0)) {
                child.summary.setVisibility(View.GONE);
            }
            child.url = contentItem.url;
            if (child.localData) {
                new TopUtils.TopLocalDataLoader(child.image, child.image.getContext().getApplicationContext()).execute(contentItem.imageUrl);
            } else {
                new TopUtils.TopImageLoader(child.image).execute(contentItem.imageUrl);
            }
            storeTopView.imageViews.add(child.image);

            GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();

            int totalWidth = ScreenUtils.getScreenWidth(context.getApplicationContext());
            int columnSpan = 1;
            // 右列の後で次の行に進む
            int nextRow = row;
            // Small items pair up. i=0 lands in row 0 column 0, and i=1 in row 0 column 1, which
            // moves nextRow to 1. i=2 then starts row 1 at column 0. With an odd count the last
            // item sits alone in the left column.
            if (subtitle.equals("small")) {
                totalWidth /= 2;
                if (i % 2 != 0) {
                    column = 1;
                    nextRow = row + 1;
                } else {
                    column = 0;
                }
            } else {
                column = 0;
                columnSpan = 2;
                // Non-small items span both columns and take row i directly, one banner per row.
                row = i;
            }
            gridLayoutParams.width = totalWidth;
            gridLayoutParams.columnSpec = GridLayout.spec(column, columnSpan);
            gridLayoutParams.rowSpec = GridLayout.spec(row, 1);

            float density  = getResources().getDisplayMetrics().density;

            if (subtitle.equals("small")) {
                // Dips are rounded to whole pixels. At density 2.0 the margin is 18 px and
                // padding1 is 8 px, so each small cell loses 26 px of image width.
                int margin = (int)(9 * density + 0.5f);
                int padding1 = (int)(4 * density + 0.5f);
                int padding2 = margin + padding1;
                if (column == 0) {
                    // 左カラム中央に配置
                    view.setPadding(margin, 0, padding1, 0);
                    totalWidth -= padding2;
                } else {
                    // 右カラム中央に配置
                    view.setPadding(padding1, 0, margin, 0);
                    totalWidth -= padding2;
                }
                // Height keeps the item's aspect ratio against the padded width. On a 1080 px
                // screen a 600x300 item gets 540 − 26 = 514 px of width and a height of 257 px.
                int height = (int)((float)contentItem.height * totalWidth / contentItem.width);
                gridLayoutParams.height = height;
            } else if (subtitle.equals("medium")) {
                // Medium cells use the full screen width, so a 600x300 item on a 1080 px screen is
                // 540 px tall.
                int height = (int)((float)contentItem.height * totalWidth / contentItem.width);
                gridLayoutParams.height = height;
            } else {
                gridLayoutParams.height = LayoutParams.WRAP_CONTENT;
            }

            gridLayoutParams.bottomMargin = (int)(8 * density + 0.5f);
            view.setLayoutParams(gridLayoutParams);

            gridLayout.addView(view);

            // The effect position follows the layout: spanning cells register as middle, and
            // single cells as left or right by column.
            if (columnSpan == 2) {
                // ２列まとめて
                storeTopView.effectViewSets.add(new StoreTopView.EffectViewSet(view, StoreTopView.enumViewPosition.middle));
            } else if (column == 0) {
                // 左列のものを登録
                storeTopView.effectViewSets.add(new StoreTopView.EffectViewSet(view, StoreTopView.enumViewPosition.left));
            } else if (column == 1) {
                // 右列のものを登録
                storeTopView.effectViewSets.add(new StoreTopView.EffectViewSet(view, StoreTopView.enumViewPosition.right));
            }

            // Row advances only after a right-column small item; in the other layouts row is reset
            // from i on the next pass.
            row = nextRow;
            i++;
        }

        return rootLayout;
    }

    /**
     * Holds one banner cell's click state. The object itself is never added to the grid; only the
     * image and summary views it references are.
     */
    public static class BannerChild extends LinearLayout implements View.OnClickListener {

        public ImageView image;
        public TextView summary;
        /**
         * Set by whoever requests the ad; the listener destroys it after either callback, so it
         * must be non-null before the request.
         */
        public AdstirNativeAd nativeAd;
        /**
         * When non-null, taps report an ad click instead of opening url.
         */
        public AdstirNativeAdResponse nativeAdResponse;

        /**
         * Null unless the constructor got an Activity context; onClick then does nothing.
         */
        public Activity activity = null;

        public String url = null;
        public final LayoutInflater inflater;

        public boolean localData = false;

        public BannerChild(final Context context, final boolean localData) {
            super(context);
            this.localData = localData;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * This constructor leaves activity null and localData false, so a child made this way
         * ignores taps.
         */
        public BannerChild(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void onClick(final View view) {
            if (activity == null) {
                return;
            }
            // An attached ad takes precedence over the banner's own URL.
            if (nativeAdResponse != null) {
                // 広告バナー
                nativeAdResponse.click(); // 広告タップを送る
                MGAFInAppEventManager manager = MGAFInAppEventManager.getInstance(activity);
                String title = nativeAdResponse.getTitle();
                String description = nativeAdResponse.getDescription();
                HashMap<String, Object> eventValues = new HashMap<>();
                eventValues.put("ad_title", title);
                eventValues.put("ad_description", description);
                AppsFlyerLib.getInstance().trackEvent(manager.context, "ad_click", eventValues);
            } else if (url != null) {
                // 自社バナー
                MGAFInAppEventManager.getInstance(activity).trackAppsFlyerEvent("top_banner", "url", url);
                TopUtils.openBannerUrl(activity, url);
            }
        }
    }

    /**
     * Connects one native ad request to a BannerChild. child.nativeAd and child.activity are both
     * used by the callbacks, so they must be set before the request starts.
     */
    public static class BannerChildNativeAdListener implements AdstirNativeAdListener {
        public final BannerView.BannerChild child;

        public BannerChildNativeAdListener(final BannerView.BannerChild child) {
            this.child = child;
        }

        @Override
        public void onFailed() {
            // On failure the child keeps its URL-based click behavior and image.
            this.child.nativeAd.destroy();
        }

        @Override
        public void onReceive(final AdstirNativeAdResponse nativeAdResponse) {
            // The response assignment and view changes are posted to the UI thread. The impression
            // and destroy calls below run on the callback's thread and may happen before the
            // posted block.
            this.child.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BannerChildNativeAdListener.this.child.nativeAdResponse = nativeAdResponse;
                    if (nativeAdResponse.getTitle() != null && !nativeAdResponse.getTitle().isEmpty()) {
                        // A summary hidden earlier for empty text is shown again for an ad with a
                        // title.
                        BannerChildNativeAdListener.this.child.summary.setVisibility(View.VISIBLE);
                        BannerChildNativeAdListener.this.child.summary.setText(nativeAdResponse.getTitle());
                    }
                    // The ad's image is bound into the same ImageView, replacing the banner image
                    // loaded earlier.
                    nativeAdResponse.bindImageToImageView(BannerChildNativeAdListener.this.child.activity, BannerChildNativeAdListener.this.child.image);
                }
            });
            nativeAdResponse.impression(); // 広告インプレッションを送る
            this.child.nativeAd.destroy();
        }
    }
}
