/*
 * Changes the zoom of the book view's pager, either in one step or animated frame by frame. The
 * current animator is kept in animator and set back to null when it finishes, and isAnimating
 * reads that field. Both animators change the pager only while holding BookPager.LOCK, and they
 * request rendering and notify listeners after releasing it. The frame-by-frame animator
 * reschedules itself with postOnAnimation until its time budget is used up or it is cancelled.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

public class ZoomAnimation {

    /**
     * This is the time budget for one animation, and each frame subtracts frameStep from it.
     */
    private static final float ANIMATION_DURATION = 300.0f;
    public final BookView bookView;
    public Animator animator;

    public ZoomAnimation(@NonNull BookView bookView) {
        this.bookView = bookView;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public interface Animator extends Runnable {
        void cancel();
        boolean isRunning();
    }

    /**
     * Applies the new scale in a single run, so cancel does nothing and isRunning always reports
     * false. The deltas are the pager offset relative to the start point, taken at construction.
     */
    public class ContinuousSheetZoomAnimator implements Animator {
        public final BookPager pager;
        public final float startX;
        public final float startY;
        public final float deltaX;
        public final float deltaY;
        public final float targetScale;

        public ContinuousSheetZoomAnimator(@NonNull BookPager pager, float startX, float startY, float targetScale) {
            this.pager = pager;
            this.startX = startX;
            this.startY = startY;
            this.targetScale = targetScale;
            deltaX = pager.offsetX - startX;
            deltaY = pager.offsetY - startY;
        }

        @Override
        public void run() {
            synchronized (BookPager.LOCK) {
                float pageOffset = pager.getPageIndexAtOffset(deltaX, deltaY);
                float pivotX;
                float pivotY;
                if (bookView.verticalScroll) {
                    pivotX = deltaX;
                    pivotY = pageOffset + deltaY;
                } else {
                    pivotX = deltaX - pageOffset + bookView.getWidth();
                    pivotY = deltaY;
                }
                // The scroll shifts the pivot by pivot*(1 - ratio) and recenters on the start
                // point. For a ratio of 2, pivotX 100, startX 300 and a 600-wide view, scrollX is
                // 100 - 200 + 300 - 300 = -100.
                float scaleRatio = (targetScale / pager.getZoomScale());
                float scrollX = pivotX - pivotX * scaleRatio + startX - bookView.getWidth() / 2.0f;
                float scrollY = pivotY - scaleRatio * pivotY + startY - bookView.getHeight() / 2.0f;
                pager.setSheetScale(targetScale);
                pager.scrollBy(scrollX, scrollY);
                // Sheet states are cleared and neighboring sheets are laid out again after the
                // scale and scroll change, all before the lock is released.
                pager.clearSheetStates();
                pager.relayoutNeighborSheets();
            }
            bookView.requestRender();
            bookView.onDrawingAreaChangedNotifier.notifyDrawingAreaChanged();
            bookView.pageManipulationCompleteNotifier.resetZoomIfNeeded();
            bookView.pageManipulationCompleteNotifier.notifyComplete();
            animator = null;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isRunning() {
            return false;
        }
    }

    /**
     * Animates from the current scale and scroll position to targetScale. The focus point is moved
     * toward the view center, and the resulting position is clamped to the sheet.
     */
    public class ContentZoomAnimator implements Animator {
        public final BookPager pager;
        public final float startX;
        public final float startY;
        public final float targetX;
        public final float targetY;
        public final float scaleStep;
        public final float frameStep;
        public float currentX;
        public float currentY;
        public float currentScale;
        public final float targetScale;
        public float remaining;
        public final float xRatio;
        public final float yRatio;
        public boolean cancelled;

        public ContentZoomAnimator(@NonNull BookPager pager, float focusX, float focusY, float targetScale, boolean quickZoom) {
            this.pager = pager;
            final float oldScale = pager.getZoomScale();
            final float currentScrollX = pager.getCurrentSheetX();
            final float currentScrollY = pager.getCurrentSheetY();
            final float currentScrollRightX = pager.getCurrentSheetExtentX();
            final float currentScrollBottomY = pager.getCurrentSheetExtentY();
            final float width = bookView.getWidth();
            final float height = bookView.getHeight();
            this.startX = pager.getCurrentSheetX();
            this.startY = pager.getCurrentSheetY();
            // The target scale is applied only for a moment, so the clamped target position and
            // the extents at that scale can be read; the old scale is restored below.
            pager.setSheetScale(targetScale);
            final float multiplier = targetScale / oldScale;
            targetX = pager.clampSheetX(pager.getCurrentSheet(), width / 2.0f + (currentScrollX - focusX) * multiplier);
            targetY = pager.clampSheetY(pager.getCurrentSheet(), height / 2.0f + (currentScrollY - focusY) * multiplier);

            // scrollLeftX + scrollRightX reduces to the change in extent, so xRatio is the share
            // of that change taken by the left edge. Moving currentX by -(extent change)*xRatio on
            // each frame therefore adds up to targetX - currentX by the end. For an extent that
            // grows by 200 and a target 100 left of the current X, xRatio is 0.5. With no extent
            // change the ratio is 1.
            final float scrollLeftX = currentScrollX - targetX;
            final float scrollRightX = width - currentScrollRightX - currentScrollX - (width - pager.getCurrentSheetExtentX() - targetX);
            final float scrollTopY = currentScrollY - targetY;
            final float scrollBottomY = height - currentScrollBottomY - currentScrollY - (height - pager.getCurrentSheetExtentY() - targetY);
            final float scrollX = scrollLeftX + scrollRightX;
            xRatio = scrollX == 0.0f ? 1.0f : scrollLeftX / scrollX;
            final float scrollY = scrollTopY + scrollBottomY;
            yRatio = scrollY == 0.0f ? 1.0f : scrollTopY / scrollY;

            // Prepare the pages at the target scale before animating towards it
            final boolean zoomIn = oldScale < targetScale;
            final Sheet sheet = pager.getCurrentSheet();
            // Only item pages that have not failed are updated, and the zoom direction is passed
            // along with the target placement.
            for (Page page : sheet.pages) {
                final float sheetX = sheet.getBaseLeft() + sheet.insetX + targetX;
                final float sheetY = sheet.getBaseTop() + sheet.insetY + targetY;
                if (page.isItem() && !page.isFailed()) {
                    page.layer.updateViewport(
                            sheetX + page.offsetX,
                            sheetY + page.offsetY,
                            page.baseScale * targetScale,
                            zoomIn);
                }
            }
            pager.setSheetScale(oldScale);

            this.targetScale = targetScale;
            // Each frame adds a tenth of the scale change while remaining drops by frameStep. With
            // quickZoom, ten 30-unit frames reach targetScale. Otherwise the first frame uses up
            // the 300 budget and snaps to targetScale.
            this.scaleStep = (this.targetScale - oldScale) / 10.0f;
            this.frameStep = quickZoom ? 30.0f : 300.0f;
            this.currentX = currentScrollX;
            this.currentY = currentScrollY;
            this.currentScale = oldScale;
            this.remaining = ANIMATION_DURATION;
            this.cancelled = false;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        /**
         * The animator counts as running while budget is left; the flag set by cancel does not
         * change this.
         */
        @Override
        public boolean isRunning() {
            return remaining > 0.0f;
        }

        @Override
        public void run() {
            // Stops without the completion notifications if the pager was replaced, is not settled
            // or the animator was cancelled. animator is cleared only if it still points here, so
            // a newer animator is left alone.
            if (pager != bookView.bookPager
                    || !pager.isPageSettled()
                    || cancelled) {
                if (animator == this) {
                    animator = null;
                }
                return;
            }
            remaining -= frameStep;
            currentScale += scaleStep;
            // The last frame forces the exact target scale and sets cancelled to mark completion,
            // which ends the frame loop below.
            if (remaining <= 0.0f) {
                currentScale = targetScale;
                cancelled = true;
            }

            synchronized (BookPager.LOCK) {
                // With no scale change the scroll moves linearly, covering frameStep/300 of the
                // distance per frame, so a quick zoom takes ten frames.
                if (scaleStep == 0.0f) {
                    currentX += (targetX - startX) / (ANIMATION_DURATION / frameStep);
                    currentY += (targetY - startY) / (ANIMATION_DURATION / frameStep);
                } else {
                    final float oldScrollRightX = pager.getCurrentSheetExtentX();
                    final float oldScrollBottomY = pager.getCurrentSheetExtentY();
                    pager.setSheetScale(currentScale);
                    final float scrollOffsetX = oldScrollRightX - pager.getCurrentSheetExtentX();
                    final float scrollOffsetY = oldScrollBottomY - pager.getCurrentSheetExtentY();
                    currentX += scrollOffsetX * xRatio;
                    currentY += scrollOffsetY * yRatio;
                }
                // The final frame snaps to the exact target, so rounding in the ratio steps leaves
                // no drift.
                if (remaining <= 0.0f) {
                    currentX = targetX;
                    currentY = targetY;
                }
                pager.setScrollPosition(currentX, currentY, false);
                pager.relayoutNeighborSheets();
            }
            bookView.requestRender();
            bookView.onDrawingAreaChangedNotifier.notifyDrawingAreaChanged();
            // On completion the notifiers run and animator is cleared; otherwise the next frame is
            // scheduled.
            if (cancelled) {
                bookView.pageManipulationCompleteNotifier.resetZoomIfNeeded();
                bookView.pageManipulationCompleteNotifier.notifyComplete();
                animator = null;
            } else {
                bookView.postInvalidate();
                bookView.postOnAnimation(this);
            }
        }
    }
}
