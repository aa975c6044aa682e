/*
 * Keeps advertisement placements read from JSON and shows a view for each one over its book page
 * inside a FrameLayout. loadAdvertisementDeployments replaces the list, then
 * updateAdvertisementPages is called with the pages on screen: it gets a view from the
 * AdvertisementViewProvider only when a placement has none, fits it onto the page, and detaches
 * the views of other placements. A non-null mView marks a view this class has added to the
 * container and not yet removed.
 */
package com.talbeza.bookreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.ramen.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告の一覧を保持するクラスです。
 * {@link BookView}のページに、広告View({@link AdvertisementManager.Advertisement#mView})の位置を合わせます。
 * 広告View自身のコンテンツを構築する処理は {@link AdvertisementViewProvider} の実装により決まります。
 */
public class AdvertisementManager {
    /**
     * 広告View を追加するFrameLayoutです。
     */
    @NonNull
    private final FrameLayout mViewContainer;
    /** 広告を保持します。 */
    @NonNull
    private final ArrayList<Advertisement> mAdvertisements = new ArrayList<Advertisement>();

    /** 広告のデータ定義 */
    public static class Advertisement extends AdvertisementDeployment {
        /** 広告を表示するViewです。AdvertisementViewProviderによって提供されます */
        private View mView = null;

        /**
         * Private, so only AdvertisementManager creates placements, which it does while parsing
         * JSON.
         */
        private Advertisement(String id, int after2) {
            super(id, after2);
        }
    }

    /**
     * 広告の一覧を保持するクラスを新規構築します。
     * @param viewContainer 広告Viewを追加する ViewGroup
     */
    public AdvertisementManager(@NonNull FrameLayout viewContainer) {
        mViewContainer = viewContainer;
    }

    /**
     * With the pivot at the top-left corner, scaling keeps that corner fixed, so the translation
     * alone sets where it lands: a 1000-pixel-wide view at scale 0.5 with drawingArea.left 40
     * spans x 40 to 540 from its laid-out position. Does nothing while mView is null.
     */
    private void updateAdvertisementPage(@NonNull Advertisement advertisement, @NonNull BookView.PageStatus pageStatus) {
        View advertisementView = advertisement.mView;
        if(advertisementView != null) {
            advertisementView.setPivotX(0);
            advertisementView.setPivotY(0);
            // The same factor, pageStatus.getDisplayScale(), is used on both axes, so scaling is uniform.
            advertisementView.setScaleX(pageStatus.getDisplayScale());
            advertisementView.setScaleY(pageStatus.getDisplayScale());
            advertisementView.setTranslationX(pageStatus.drawingArea.left);
            advertisementView.setTranslationY(pageStatus.drawingArea.top);
            advertisementView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param after2 処理中のページ番号
     * @return afterPage が after2 に一致する広告です。
     *         見つからなければnullを返します。
     */
    @Nullable
    public Advertisement getAdvertisement(int after2) {
        // Linear scan in load order; if several placements share a page number, only the first is
        // returned.
        for (Advertisement advertisement : mAdvertisements) {
            if(advertisement.afterPage == after2) {
                return advertisement;
            }
        }
        return null;
    }

    /**
     * @return 現在保持している広告配置の一覧を返します。
     */
    @NonNull
    public AdvertisementDeployment[] getAdvertisementDeployments() {
        // A new array on each call, so callers cannot change the list through it, though its
        // elements are the same Advertisement objects.
        return mAdvertisements.toArray(new AdvertisementDeployment[0]);
    }

    /**
     * json から、広告配置を読み込みます。
     * @return 読み込みに成功した場合、または json が null の場合は true、解析に失敗した場合は false
     */
    public boolean loadAdvertisementDeployments(@Nullable String json) {
        // Views are detached before the list is cleared because removeAllAdvertisementViews finds
        // them by walking the list; clearing first would leave them in the container.
        removeAllAdvertisementViews();//古い広告Viewを削除する
        mAdvertisements.clear();//一覧をクリアーする

        if(json == null) {
            return true;
        }

        try {
            JSONObject root = new JSONObject(json);
            // Expected shape: {"advertisements":[{"ID":"a1","afterPage":3}]}, giving one placement
            // shown for pageIndex 3; a missing key throws JSONException.
            JSONArray jsonArray = root.getJSONArray("advertisements");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject advertisementObj = jsonArray.getJSONObject(i);
                String id = advertisementObj.getString("ID");
                int after2 = advertisementObj.getInt("afterPage");
                mAdvertisements.add(new Advertisement(id, after2));
            }
        } catch (JSONException e) {
            // Placements parsed before the failing entry stay in the list.
            return false;
        }
        return true;
    }

    /**
     * すべての広告Viewを破棄します。
     */
    public void removeAllAdvertisementViews() {
        // Only views go; placements stay, so the next updateAdvertisementPages asks the provider
        // for new views.
        for (Advertisement advertisement : mAdvertisements) {
            if (advertisement.mView != null) {
                mViewContainer.removeView(advertisement.mView);
                advertisement.mView = null;
            }
        }
    }

    /**
     * Expects every page now on screen. With placements on pages 3 and 8 and a list holding pages
     * 3 and 4, page 3's view is kept or created and page 8's view, if any, is removed by the
     * second loop.
     */
    public void updateAdvertisementPages(@NonNull AdvertisementViewProvider provider, @NonNull List<BookView.PageStatus> pageStatusList) {
        Set<Advertisement> visibleAdvertisements = new HashSet<>();
        for (BookView.PageStatus pageStatus : pageStatusList) {
            Advertisement advertisement = getAdvertisement(pageStatus.pageIndex);
            // A page gets an advertisement only while the container's current width and height
            // equal pageStatus.size; otherwise it is left out of the visible set and its view is
            // removed below.
            if(advertisement != null
                    && mViewContainer.getWidth() == pageStatus.size.width
                    && mViewContainer.getHeight() == pageStatus.size.height) {
                View view = advertisement.mView;
                visibleAdvertisements.add(advertisement);
                if (view == null) {
                    Size size = pageStatus.size;
                    view = provider.getAdvertisementView(
                                advertisement, size.width, size.height);
                    advertisement.mView = view;
                    // Laid out at the page's unscaled size; updateAdvertisementPage then scales it
                    // by the display scale.
                    mViewContainer.addView(view, new ViewGroup.LayoutParams(pageStatus.size.width, pageStatus.size.height));
                }
                updateAdvertisementPage(advertisement, pageStatus);
            }
        }
        for (Advertisement advertisement : mAdvertisements) {
            if(advertisement.mView != null
                    && ! visibleAdvertisements.contains(advertisement)) {
                mViewContainer.removeView(advertisement.mView);
                advertisement.mView = null;
            }
        }
    }

    /**
     * Takes "advertisement-" followed by an id. The length check plus startsWith at offset 14 make
     * the suffix equal the whole id: for "advertisement-ad12", pageIdLength is 4, so "ad1" fails
     * on length and only "ad12" matches.
     */
    private Advertisement getAdvertisement(@NonNull String key) {
        final String ADVERTISEMENT_INDEX_PREFIX = "advertisement-";
        if(!key.startsWith(ADVERTISEMENT_INDEX_PREFIX)) {
            return null;
        }
        final int pageIdLength = key.length() - ADVERTISEMENT_INDEX_PREFIX.length();
        for (Advertisement advertisement : mAdvertisements) {
            if(advertisement.id.length() == pageIdLength
                    && key.startsWith(advertisement.id, ADVERTISEMENT_INDEX_PREFIX.length())) {
                return advertisement;
            }
        }
        return null;
    }
}
