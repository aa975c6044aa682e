/*
 * Turns the link bounding boxes reported for visible BookView pages into highlight Views laid over
 * a FrameLayout. The caller feeds page statuses through updateLinkHighlightView and touches
 * through onTouchEvent. The real work is posted to a Handler, so it runs in posting order on the
 * thread that built the manager. Each link is tracked by a "page:link" id, so it is highlighted
 * once while its page stays listed. Touches, the start of an animation, and reset remove the
 * visible highlights. Views come from an optional external provider through an internal null-safe
 * wrapper.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.welvimex.android.chogazo.core.BookView;

/**
 * BookView で表示されたページ上のリンクをハイライト表示するクラス
 */

public class LinkHighlightManager {
    /**
     * リンクIDを構成するページ番号とリンク番号の区切り文字
     */
    @NonNull
    private static final String LINK_ID_DELIMITER = ":";

    /**
     * 表示するために表示領域と重なっているべきリンク領域の割合
     */
    private static final float OVERLAPPING_RATIO = 0.1F;

    /**
     * リンクのハイライトViewを追加する先のコンテナ
     */
    @NonNull
    private final FrameLayout mViewContainer;

    /**
     * 外部から設定されたプロバイダへ処理を委譲する内部用プロバイダ
     */
    @NonNull
    final private LinkAreaHighlightViewProvider mInternalLinkHighlightViewProvider;

    /**
     * リンクのハイライトの実Viewを提供する、外部から設定されるプロバイダ
     */
    @Nullable
    private LinkAreaHighlightViewProvider mLinkHighlightViewProvider ;

    /**
     * Keyed by ids from createLinkHighlightAreaId. A container enters only once its view was
     * created, and leaves when its page disappears from the statuses or on reset.
     * ConcurrentHashMap lets the update loop remove entries while iterating values.
     */
    @NonNull
    private final ConcurrentHashMap<String, LinkHighlightAreaContainer> mLinkHighlightAreaContainerHashMap;

    @NonNull
    private final Handler mHandler;

    /**
     * 現在タッチ中か否か
     */
    @NonNull
    private final AtomicBoolean mIsTouching;

    /**
     * 現在アニメーション中か否か
     */
    @NonNull
    private final AtomicBoolean mIsAnimating;

    public LinkHighlightManager(@NonNull final FrameLayout viewContainer) {
        mViewContainer = viewContainer;
        mInternalLinkHighlightViewProvider = new LinkAreaHighlightViewProviderImpl();
        mLinkHighlightAreaContainerHashMap = new ConcurrentHashMap<>();
        // Bound to the looper of the constructing thread, which must have one; all view changes
        // run there.
        mHandler = new Handler();
        mIsTouching = new AtomicBoolean(false);
        mIsAnimating = new AtomicBoolean(false);
    }

    @NonNull
    private static String createLinkHighlightAreaId(final int pageIndex, final int linkIndex) {
        // Page 3, link 2 gives "3:2"; parsePageIndex and parseLinkHighlightIndex split it back at
        // the first colon.
        return pageIndex + LINK_ID_DELIMITER + linkIndex;
    }

    @Nullable
    private static BookView.PageStatus extractBelongingPageStatus(@NonNull final LinkHighlightAreaContainer linkHighlightAreaContainer, @NonNull final List<BookView.PageStatus> pageStatuses) {
        final int pageIndex = parsePageIndex(linkHighlightAreaContainer.getLinkId());
        for (final BookView.PageStatus pageStatus : pageStatuses) {
            if (pageIndex == pageStatus.pageIndex) {
                return pageStatus;
            }
        }
        return null;
    }

    private void hideLinkHighlightView(@NonNull final View[] linkHighlightViews) {
        // Every caller collects views into a list and calls this only when the list is non-empty,
        // because an empty array throws.
        if (linkHighlightViews.length == 0) {
            throw new RuntimeException();
        }
        // Animations are stopped before the views are detached from the container.
        mInternalLinkHighlightViewProvider.stopAnimation(linkHighlightViews);
        for (final View linkHighlightView : linkHighlightViews) {
            mViewContainer.removeView(linkHighlightView);
        }
    }

    private void hideVisibleLinkHighlightView() {
        // Posted, so the removal happens on the handler thread after any update already queued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<View> destroyedLinkHighlightViewList = null;
                for (final LinkHighlightAreaContainer linkHighlightAreaContainer : mLinkHighlightAreaContainerHashMap.values()) {
                    final View destroyedLinkHighlightView = linkHighlightAreaContainer.getLinkHighlightView();
                    if (destroyedLinkHighlightView != null) {
                        if (destroyedLinkHighlightViewList == null) {
                            destroyedLinkHighlightViewList = new ArrayList<>();
                        }
                        destroyedLinkHighlightViewList.add(destroyedLinkHighlightView);
                        // Clearing the view but keeping the container leaves isAlreadyShown set.
                        // The link is therefore not highlighted again until its page leaves the
                        // statuses or reset runs.
                        linkHighlightAreaContainer.setLinkHighlightView(null);
                    }
                }
                if (destroyedLinkHighlightViewList != null && !destroyedLinkHighlightViewList.isEmpty()) {
                    hideLinkHighlightView(destroyedLinkHighlightViewList.toArray(new View[0]));
                }
            }
        });
    }
    private static int parseLinkHighlightIndex(@NonNull final String linkId) {
        return Integer.valueOf(linkId.substring(linkId.indexOf(LINK_ID_DELIMITER) + 1));
    }

    private static int parsePageIndex(@NonNull final String linkId) {
        return Integer.valueOf(linkId.substring(0, linkId.indexOf(LINK_ID_DELIMITER)));
    }

    /**
     * まだ表示していないリンクで、ページの表示領域に十分含まれている場合に true を返す。
     */
    private static boolean shouldShow(@NonNull final BookView.PageStatus pageStatus, @Nullable final LinkHighlightAreaContainer linkHighlightAreaContainer, @NonNull final RectF linkHighlightBox) {
        if (linkHighlightAreaContainer != null && linkHighlightAreaContainer.isAlreadyShown()) {
            return false;
        }
        // displayedArea is in percent of the page size. A 1000×1500 page showing left 0, top 50,
        // right 100 and bottom 100 gives the rect (0, 750, 1000, 1500), which is then compared
        // with the link boxes.
        final RectF pageRect = new RectF(pageStatus.size.width * pageStatus.displayedArea.left / 100F, pageStatus.size.height * pageStatus.displayedArea.top / 100F, pageStatus.size.width * pageStatus.displayedArea.right / 100F, pageStatus.size.height * pageStatus.displayedArea.bottom / 100F);
        if (pageRect.contains(linkHighlightBox)) {
            return true;
        }
        else {
            // When the rects meet, intersect replaces pageRect with the overlap; otherwise it
            // returns false. A 100×40 link (area 4000) is shown once at least 400 of it overlaps.
            if(!pageRect.intersect(linkHighlightBox)) {
                return false;
            }
            else {
                // intersect 後の pageRect は重なっている領域
                return linkHighlightBox.width() * linkHighlightBox.height() * OVERLAPPING_RATIO <= pageRect.width() * pageRect.height();
            }
        }
    }

    @Nullable
    public LinkAreaHighlightViewProvider getLinkAreaHighlightViewProvider() {
        return mLinkHighlightViewProvider;
    }

    public void onTouchEvent(@NonNull final MotionEvent motionEvent) {
        // A finger down hides every visible highlight and blocks updates until up or cancel.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouching.set(true);
                hideVisibleLinkHighlightView();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouching.set(false);
                break;
            default:
                break;
        }
    }

    public void reset() {
        hideVisibleLinkHighlightView();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted after the hide, so the map is cleared only once the views have been
                // removed.
                mLinkHighlightAreaContainerHashMap.clear();
            }
        });
    }

    public void setLinkAreaHighlightViewProvider(@Nullable final LinkAreaHighlightViewProvider linkAreaHighlightViewProvider) {
        mLinkHighlightViewProvider = linkAreaHighlightViewProvider;
    }

    /**
     * タッチ中でもアニメーション中でもなければハイライトを更新し、
     * アニメーションが始まった時は表示中のハイライトを隠す。
     */
    public void updateLinkHighlightView(@NonNull final List<BookView.PageStatus> pageStatuses, final boolean centuriesWouldEndForeverAnimationWasPlaying) {
        // True only when the flag differs from the previous call, so highlights are hidden once
        // when an animation starts, not on every call during it.
        final boolean stateChanged = centuriesWouldEndForeverAnimationWasPlaying != mIsAnimating.getAndSet(centuriesWouldEndForeverAnimationWasPlaying);
        // Updates are posted only while no finger is down and no animation runs; otherwise nothing
        // is added or moved.
        if (!mIsTouching.get() && !centuriesWouldEndForeverAnimationWasPlaying) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLinkHighlightView(pageStatuses);
                }
            });
        } else {
            if (centuriesWouldEndForeverAnimationWasPlaying && stateChanged) {
                hideVisibleLinkHighlightView();
            }
        }
    }

    private static void updateLinkHighlightView(@NonNull final View linkHighlightView, @NonNull final RectF linkHighlightBox, @NonNull final BookView.PageStatus pageStatus) {
        final int currentWidth = linkHighlightView.getWidth();
        final int currentHeight = linkHighlightView.getHeight();
        // The scale maps the view's measured size onto the link box in display pixels, pivoting at
        // the top-left so translation alone sets the position. A box 50 wide at display scale 2 on
        // a 200-pixel view gives scaleX 0.5, placed at drawingArea.left + box.left × 2.
        if (currentWidth != 0) {
            linkHighlightView.setPivotX(0F);
            linkHighlightView.setPivotY(0F);
            linkHighlightView.setScaleX(linkHighlightBox.width() * pageStatus.getDisplayScale() / currentWidth);
            linkHighlightView.setScaleY(linkHighlightBox.height() * pageStatus.getDisplayScale() / currentHeight);
            linkHighlightView.setTranslationX((int) (pageStatus.drawingArea.left + (linkHighlightBox.left * pageStatus.getDisplayScale())));
            linkHighlightView.setTranslationY((int) (pageStatus.drawingArea.top + (linkHighlightBox.top * pageStatus.getDisplayScale())));
        } else {
            // レイアウト前でサイズが決まっていないため、レイアウト後に改めて配置する
            linkHighlightView.setVisibility(View.INVISIBLE);
            // The listener removes itself first so placement runs once; the view becomes visible
            // only after it has been sized and placed.
            linkHighlightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    linkHighlightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateLinkHighlightView(linkHighlightView, linkHighlightBox, pageStatus);
                    linkHighlightView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void updateLinkHighlightView(@NonNull final List<BookView.PageStatus> pageStatuses) {
        List<View> showingLinkHighlightViewList = null;
        List<View> destroyedLinkHighlightViewList = null;
        // First pass: reposition highlights whose page is still listed, and drop the containers,
        // with their views, whose page is not.
        for (final LinkHighlightAreaContainer linkHighlightAreaContainer : mLinkHighlightAreaContainerHashMap.values()) {
            final BookView.PageStatus belongingPageStatus = extractBelongingPageStatus(linkHighlightAreaContainer, pageStatuses);
            final View linkHighlightView = linkHighlightAreaContainer.getLinkHighlightView();
            if (belongingPageStatus != null) {
                if (linkHighlightView != null) {
                    // The link index in the id selects the box from the current page's list, so
                    // the id only stays valid while each page lists its boxes in the same order.
                    final RectF linkHighlightBox = belongingPageStatus.linkBoundingBoxes.get(parseLinkHighlightIndex(linkHighlightAreaContainer.getLinkId()));
                    updateLinkHighlightView(linkHighlightView, linkHighlightBox, belongingPageStatus);
                }
            } else {
                if (linkHighlightView != null) {
                    if (destroyedLinkHighlightViewList == null) {
                        destroyedLinkHighlightViewList = new ArrayList<>();
                    }
                    destroyedLinkHighlightViewList.add(linkHighlightView);
                }
                mLinkHighlightAreaContainerHashMap.remove(linkHighlightAreaContainer.getLinkId());
            }
        }
        if (destroyedLinkHighlightViewList != null && !destroyedLinkHighlightViewList.isEmpty()) {
            hideLinkHighlightView(destroyedLinkHighlightViewList.toArray(new View[0]));
        }
        // Second pass: create highlights for the links that shouldShow accepts, reusing any
        // existing container.
        for (final BookView.PageStatus pageStatus : pageStatuses) {
            final List<RectF> linkBoundingBoxes = pageStatus.linkBoundingBoxes;
            for (int index = 0; index < linkBoundingBoxes.size(); index++) {
                final LinkHighlightArea linkHighlightArea;
                LinkHighlightAreaContainer linkHighlightAreaContainer = mLinkHighlightAreaContainerHashMap.get(createLinkHighlightAreaId(pageStatus.pageIndex, index));
                final RectF linkHighlightBox = linkBoundingBoxes.get(index);
                if (shouldShow(pageStatus, linkHighlightAreaContainer, linkHighlightBox)) {
                    if (linkHighlightAreaContainer == null) {
                        // Size in display pixels; for example, a 50×20 box at display scale 2
                        // gives 100×40.
                        linkHighlightArea = new LinkHighlightArea(createLinkHighlightAreaId(pageStatus.pageIndex, index), (int) (linkHighlightBox.width() * pageStatus.getDisplayScale()), (int) (linkHighlightBox.height() * pageStatus.getDisplayScale()));
                        linkHighlightAreaContainer = new LinkHighlightAreaContainer(linkHighlightArea);
                    }
                    final View linkHighlightView = mInternalLinkHighlightViewProvider.createLinkAreaHighlightView(linkHighlightAreaContainer.getLinkHighlightArea());
                    // When no provider is set or it returns null, the new container is not stored,
                    // so the link is tried again on the next update.
                    if (linkHighlightView != null) {
                        if (showingLinkHighlightViewList == null) {
                            showingLinkHighlightViewList = new ArrayList<>();
                        }
                        linkHighlightAreaContainer.setLinkHighlightView(linkHighlightView);
                        linkHighlightAreaContainer.setAlreadyShown(true);
                        showingLinkHighlightViewList.add(linkHighlightView);
                        mViewContainer.addView(linkHighlightView);
                        mLinkHighlightAreaContainerHashMap.put(linkHighlightAreaContainer.getLinkId(), linkHighlightAreaContainer);
                        updateLinkHighlightView(linkHighlightView, linkHighlightBox, pageStatus);
                    }
                }
            }
        }
        if (showingLinkHighlightViewList != null && !showingLinkHighlightViewList.isEmpty()) {
            // All views created in this pass start their animation together in one call.
            mInternalLinkHighlightViewProvider.startAnimation(showingLinkHighlightViewList.toArray(new View[0]));
        }
    }

    /**
     * Forwards to the external provider when one is set. Without a provider, creation returns null
     * and the animation calls do nothing, so no highlights appear.
     */
    public class LinkAreaHighlightViewProviderImpl implements LinkAreaHighlightViewProvider {
        private LinkAreaHighlightViewProviderImpl() {
        }

        @Override
        @Nullable
        public View createLinkAreaHighlightView(@NonNull final LinkHighlightArea linkHighlightArea) {
            return mLinkHighlightViewProvider == null ? null : mLinkHighlightViewProvider.createLinkAreaHighlightView(linkHighlightArea);
        }

        @Override
        public void startAnimation(@NonNull final View[] linkHighlightViews) {
            if (mLinkHighlightViewProvider != null) {
                mLinkHighlightViewProvider.startAnimation(linkHighlightViews);
            }
        }

        @Override
        public void stopAnimation(@NonNull final View[] linkHighlightViews) {
            if (mLinkHighlightViewProvider != null) {
                mLinkHighlightViewProvider.stopAnimation(linkHighlightViews);
            }
        }
    }

}
