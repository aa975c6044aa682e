/*
 * Lays out the left, center and right spreads by writing their bounds into ViewerCore, scrolls
 * them, and decides when a scroll crosses into the next or previous spread. layoutCenterPage
 * places spread 1 first, and the side layouts then read its bounds through getOffsetX, getOffsetY
 * and getFitScale, so the center must be laid out before the sides. The fit type picked by
 * resolveFitType feeds computeFitWidth and computeFitHeight, which size each spread against the
 * view. The clamp and offset helpers measure how far the center spread sits past its scroll range,
 * and that drives the animation choice and fling handling. Every layout change ends in
 * requestRedraw, which puts a command into ViewerCore's command buffer and flushes it.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.BufferOverflowException;

import jp.welvimex.android.mars.core.android.widget.OverScroller;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.util.Size;

public class MarsScroller {

  @NonNull
  public final ViewerCore viewerCore;

  /**
   * Drives fling and animated scrolling; isAnimating reports its state.
   */
  public final OverScroller overScroller;

  public final MarsView.ContentViewStyle contentViewStyle;

  public boolean verticalWriting = false;

  public ScreenOrientation screenOrientation;

  public boolean fitSpreadOnZoom = false;

  public MarsView.PageTransitionAnimation pageTransitionAnimation = MarsView.PageTransitionAnimation.SLIDE;

  public SpreadFitType spreadFitType = SpreadFitType.CENTER;

  /**
   * View size in pixels; every fit and offset calculation divides or clamps against these values,
   * so they must be set before layout.
   */
  public int viewWidth;
  public int viewHeight;

  public boolean spreadEnabled = false;

  /**
   * Cleared by layoutCenterPage; while it is set, relayoutIfNeeded redoes the whole layout instead
   * of only filling in empty side spreads.
   */
  public boolean needsRelayout;

  @Nullable public ScrollerSpreadStateListener spreadStateListener;

  public MarsScroller(
      @NonNull Context context,
      @NonNull ViewerCore viewerCore,
      @NonNull MarsView.ContentViewStyle contentViewStyle) {
    this.viewerCore = viewerCore;
    this.contentViewStyle = contentViewStyle;

    overScroller = new OverScroller(context, new AccelerateDecelerateInterpolator());

    // Spread indices: 0 = left, 1 = center, 2 = right.
    viewerCore.setSpreadBoundsValues(0, 0, 0, 0, 0);
    viewerCore.setSpreadBoundsValues(1, 0, 0, 0, 0);
    viewerCore.setSpreadBoundsValues(2, 0, 0, 0, 0);

    // Queues an initial redraw so the zeroed bounds are drawn at once.
    requestRedraw();
  }

  @NonNull
  public MarsView.PageTransitionAnimation getPageTransitionAnimation() {
    // Curl is honoured only in horizontal writing on a ready page at fit scale 1, when the content
    // fits the view on both axes (neither minimum offset below 0) and the center spread is not
    // pulled past an edge; in every other case this returns SLIDE.
    return (verticalWriting && pageTransitionAnimation == MarsView.PageTransitionAnimation.CURL) ||
        isPageUnready() ||
        getFitScale() != 1.0F ||
        getMinOffsetX() < 0 ||
        getMinOffsetY() < 0 ||
        getScrollOffset() != 0 ?
        MarsView.PageTransitionAnimation.SLIDE :
        pageTransitionAnimation;
  }

  public final SpreadFitType resolveFitType(int spread, @NonNull Size scaledSpreadSize) {
    viewerCore.checkNotDestroyed();

    if (spread < 0 || 3 <= spread) {
      throw new IllegalArgumentException();
    }

    // spreadFx is bits 7 and 8 of the spread's flag word, giving a value from 0 to 3.
    final int spreadFx = (viewerCore.spreadMetrics[spread].spreadCount >> 7) & 0b11;
    final int spreadType = viewerCore.getSpreadType(spread);

    // For example, a spread of 600x1000 in a 1000x1000 view gives 0.6 < 1.0, so
    // widthRelativelyLong is true and heightRelativelyLong is false; equal aspect ratios make both
    // false.
    boolean widthRelativelyLong =
        ((float) scaledSpreadSize.width / scaledSpreadSize.height) < ((float) viewWidth / viewHeight);
    boolean heightRelativelyLong =
        ((float) scaledSpreadSize.height / scaledSpreadSize.width) < ((float) viewHeight / viewWidth);

    // The checks run in a fixed order, so spreadType 1 and the orientation rules win over the
    // aspect-based rules below.
    if (spreadType == 1) {
      return isWidthFitted(spread) ? SpreadFitType.WIDTH : spreadFitType;
    }
    if (screenOrientation == ScreenOrientation.PORTRAIT && spreadFx == 2) {
      return spreadFitType;
    }
    if (screenOrientation == ScreenOrientation.LANDSCAPE && spreadFx == 3) {
      return isWidthFitted(spread) ? SpreadFitType.WIDTH : spreadFitType;
    }
    if (spreadType == 2) {
      if (widthRelativelyLong) {
        return isWidthFitted(spread) ? SpreadFitType.WIDTH : spreadFitType;
      }
      return SpreadFitType.HEIGHT;
    }
    if (spreadType == 3) {
      return SpreadFitType.WIDTH;
    }
    // With spreadType 4 and aspect ratios equal to the view's, neither test passes and the result
    // falls through to CENTER.
    if (spreadType == 4) {
      if (widthRelativelyLong) {
        return SpreadFitType.WIDTH;
      }
      if (heightRelativelyLong) {
        return SpreadFitType.HEIGHT;
      }
    }
    return SpreadFitType.CENTER;
  }

  /**
   * Ratio of the center spread's current bounds to its fit size at the current zoom, taking the
   * larger axis. It is 1 when the center spread is exactly at fit size, and it is also 1 while the
   * page is unready.
   */
  public float getFitScale() {
    if (isPageUnready()) {
      return 1.0F;
    }

    final SpreadFitType fitType = getCenterFitType();
    final Size scaledSize = getPageSize(1.0F * getPageZoom());

    return Math.max(
        (float) getCenterPageWidth() / computeFitWidth(fitType, scaledSize),
        (float) getCenterPageHeight() / computeFitHeight(fitType, scaledSize));
  }

  public final float getPageZoom() {
    return viewerCore.getSpreadScale(1);
  }

  public final int getCenterPageHeight() {
    viewerCore.checkNotDestroyed();

    return viewerCore.spreadBounds[1].height();
  }

  public final int getCenterPageWidth() {
    return viewerCore.getSpreadWidth(1);
  }

  public final int getCenterPageLeft() {
    viewerCore.checkNotDestroyed();

    return viewerCore.spreadBounds[1].left;
  }

  public final int getCenterPageTop() {
    viewerCore.checkNotDestroyed();

    return viewerCore.spreadBounds[1].top;
  }

  public boolean isSlideAnimation() {
    return (getPageTransitionAnimation() == MarsView.PageTransitionAnimation.SLIDE);
  }

  /**
   * True only in landscape with spreads enabled and the given spread flipped; resolveFitType then
   * forces WIDTH.
   */
  public final boolean isWidthFitted(int spread) {
    return (spreadEnabled &&
        screenOrientation == ScreenOrientation.LANDSCAPE &&
        viewerCore.isSpreadFlipped(spread));
  }

  @NonNull
  public final Size getPageSize(float scale) {
    return viewerCore.getScaledSpreadSize(1, scale, viewWidth,
                                          viewHeight);
  }

  /**
   * WIDTH scales the page to the view width and keeps at least the view height: view 1000x2000
   * with page 500x1500 gives scale 2 and height 3000. HEIGHT and CENTER return the view height.
   */
  public final int computeFitHeight(@NonNull SpreadFitType fitType, @NonNull Size pageSize) {
    if (fitType == SpreadFitType.HEIGHT) {
      return viewHeight;
    }
    if (fitType == SpreadFitType.WIDTH) {
      final float scale = ((float) viewWidth) / pageSize.width;
      return ((int) Math.max(pageSize.height * scale, viewHeight));
    }
    return viewHeight;
  }

  /**
   * Mirror of computeFitHeight: HEIGHT with view 1000x2000 and page 800x1000 gives scale 2 and
   * width max(1600, 1000) = 1600.
   */
  public final int computeFitWidth(@NonNull SpreadFitType fitType, @NonNull Size pageSize) {
    if (fitType == SpreadFitType.HEIGHT) {
      final float scale = ((float) viewHeight) / pageSize.height;
      return ((int) Math.max(pageSize.width * scale, viewWidth));
    }
    if (fitType == SpreadFitType.WIDTH) {
      return viewWidth;
    }
    return viewWidth;
  }

  public final SpreadFitType getCenterFitType() {
    return resolveFitType(1, getPageSize(1.0F));
  }

  /**
   * Places spread 0 next to the center spread on the side that comes before it, scaling it by the
   * center's fit scale so both zoom together.
   */
  public final void layoutLeftPage() {
    if (isPageUnready()) {
      return;
    }

    final float fitScale = getFitScale();
    final Size pageSize = viewerCore.getScaledSpreadSize(0, 1.0F,
                                                         viewWidth, viewHeight);
    final SpreadFitType fitType = resolveFitType(0, pageSize);
    final float scale = viewerCore.getSpreadScale(0) * fitScale;
    final Size scaledPageSize = viewerCore.getScaledSpreadSize(0, scale,
                                                               viewWidth, viewHeight);

    int contentWidth = computeFitWidth(fitType, scaledPageSize);
    int contentHeight = computeFitHeight(fitType, scaledPageSize);
    int originLeft, originTop;
    // When zoomed past fit and fitSpreadOnZoom is on, the side spread takes the center's zoom and
    // top-left corner; the compound multiply truncates back to int.
    if (fitSpreadOnZoom && fitScale > 1.0F) {
      contentWidth *= fitScale;
      contentHeight *= fitScale;
      originLeft = getCenterPageLeft();
      originTop = getCenterPageTop();
    } else {
      if (verticalWriting) {
        originLeft = viewWidth - contentWidth;
        originTop = getOffsetY();
      } else {
        originLeft = getOffsetX();
        originTop = 0;
      }
    }

    // Keeps the far edge from moving inside the view: center top -300, content 1200, view 1000
    // gives max(-300, -200) = -200, so the bottom lands exactly at 1000.
    if (verticalWriting) {
      originLeft = Math.max(originLeft, viewWidth - contentWidth);
    } else {
      originTop = Math.max(originTop, viewHeight - contentHeight);
    }

    if (verticalWriting) {
      if (isSlideAnimation()) {
        if (viewerCore.isRightToLeft()) {
          originTop = getCenterPageHeight() + originTop + contentViewStyle.pageSpacing;
        } else {
          originTop = originTop - contentHeight - contentViewStyle.pageSpacing;
        }
      } else {
        if (!viewerCore.isRightToLeft()) {
          originTop = viewHeight - contentHeight;
        } else {
          originTop = 0;
        }
      }
    } else {
      // In slide mode the spread sits one spacing before the center's origin: offset 0, width
      // 1000, spacing 20 gives left -1020. Other animations right-align it in the view so it lies
      // under the center spread.
      if (isSlideAnimation()) {
        originLeft = originLeft - contentWidth - contentViewStyle.pageSpacing;
      } else {
        originLeft = viewWidth - contentWidth;
      }
    }

    viewerCore.setSpreadBoundsValues(0, originLeft, originTop,
                                     originLeft + contentWidth, originTop + contentHeight);
  }

  /**
   * Center's left edge relative to where it would sit if centred in a view-wide area: page width
   * 800, view 1000 gives base 100, so a left of 100 yields 0. Zero width returns 0.
   */
  public int getOffsetX() {
    final int centerPageWidth = getCenterPageWidth();
    if (centerPageWidth == 0) {
      return 0;
    }

    final int contentWidth = Math.max(centerPageWidth, viewWidth);
    final int baseOffsetX = (contentWidth - centerPageWidth) / 2;

    return getCenterPageLeft() - baseOffsetX;
  }

  public int getOffsetY() {
    final int centerPageHeight = getCenterPageHeight();
    if (centerPageHeight == 0) {
      return 0;
    }
    final int contentHeight = Math.max(centerPageHeight, viewHeight);
    final int baseOffsetY = (contentHeight - centerPageHeight) / 2;

    return getCenterPageTop() - baseOffsetY;
  }

  /**
   * Mirror of layoutLeftPage for spread 2, placed after the center by the center width plus
   * spacing in slide mode, or left-aligned at 0 otherwise.
   */
  public final void layoutRightPage() {
    if (isPageUnready()) {
      return;
    }

    final float fitScale = getFitScale();
    final Size pageSize = viewerCore.getScaledSpreadSize(2, 1.0F,
                                                         viewWidth, viewHeight);
    final SpreadFitType fitType = resolveFitType(2, pageSize);
    final float scale = viewerCore.getSpreadScale(2) * fitScale;
    final Size scaledPageSize = viewerCore.getScaledSpreadSize(2, scale,
                                                               viewWidth, viewHeight);

    int contentWidth = computeFitWidth(fitType, scaledPageSize);
    int contentHeight = computeFitHeight(fitType, scaledPageSize);
    int originLeft, originTop;
    if (fitSpreadOnZoom && fitScale > 1.0F) {
      contentWidth *= fitScale;
      contentHeight *= fitScale;
      originLeft = getCenterPageLeft();
      originTop = getCenterPageTop();
    } else {
      if (verticalWriting) {
        originLeft = 0;
        originTop = getOffsetY();
      } else {
        originLeft = getOffsetX();
        originTop = 0;
      }
    }

    if (verticalWriting) {
      originLeft = Math.max(originLeft, viewWidth - contentWidth);
    } else {
      originTop = Math.max(originTop, viewHeight - contentHeight);
    }

    if (verticalWriting) {
      if (isSlideAnimation()) {
        if (!viewerCore.isRightToLeft()) {
          originTop = getCenterPageHeight() + originTop + contentViewStyle.pageSpacing;
        } else {
          originTop = originTop - contentViewStyle.pageSpacing - contentHeight;
        }
      } else {
        if (viewerCore.isRightToLeft()) {
          originTop = viewHeight - contentHeight;
        } else {
          originTop = 0;
        }
      }
    } else {
      if (isSlideAnimation()) {
        originLeft = getCenterPageWidth() + originLeft + contentViewStyle.pageSpacing;
      } else {
        originLeft = 0;
      }
    }

    viewerCore.setSpreadBoundsValues(2, originLeft, originTop,
                                     originLeft + contentWidth, originTop + contentHeight);
  }

  /**
   * The center is laid out from unzoomed fit sizes at top 0, right-aligned for right-to-left
   * books. Side spreads follow because they read the center's new bounds, and needsRelayout is
   * cleared only after the redraw has been requested.
   */
  public void layoutCenterPage() {
    if (isPageUnready()) {
      return;
    }

    final SpreadFitType fitType = getCenterFitType();
    final Size pageSize = getPageSize(1.0F);

    int contentWidth = computeFitWidth(fitType, pageSize);
    int contentHeight = computeFitHeight(fitType, pageSize);
    int originLeft, originTop;
    originTop = 0;
    if (viewerCore.isRightToLeft()) {
      originLeft = viewWidth - contentWidth;
    } else {
      originLeft = 0;
    }

    viewerCore.setSpreadBoundsValues(1, originLeft, originTop,
                                     originLeft + contentWidth, originTop + contentHeight);
    if (spreadStateListener != null) {
      spreadStateListener.onCenterSpreadLaidOut();
    }
    layoutLeftPage();
    layoutRightPage();
    requestRedraw();
    needsRelayout = false;
  }

  /**
   * Spread crossing is tested before the center moves, using the current offset and the offset
   * after the move. Next moves call resetSpreads and previous moves call clearSpreads. In vertical
   * writing, the dy sign that means next is flipped for right-to-left books.
   */
  public void scrollBy(int dx, int dy) {
    if (dx == 0 && dy == 0) {
      return;
    }

    if (!verticalWriting) {
      if (dx > 0 && canMoveToNextSpread(dx, dy)) {
        viewerCore.resetSpreads();
        if (spreadStateListener != null) {
          spreadStateListener.onMovedToNextSpread();
        }
      } else if (dx < 0 && canMoveToPrevSpread(dx, dy)) {
        viewerCore.clearSpreads();
        if (spreadStateListener != null) {
          spreadStateListener.onMovedToPrevSpread();
        }
      }
    } else /* Vertical writing */ {
      if ((!viewerCore.isRightToLeft() && dy < 0) || (viewerCore.isRightToLeft() && dy > 0)) {
        if (canMoveToPrevSpread(dx, dy)) {
          viewerCore.clearSpreads();
          if (spreadStateListener != null) {
            spreadStateListener.onMovedToPrevSpread();
          }
        }
      } else if ((!viewerCore.isRightToLeft() && dy > 0) ||
          (viewerCore.isRightToLeft() && dy < 0)) {
        if (canMoveToNextSpread(dx, dy)) {
          viewerCore.resetSpreads();
          if (spreadStateListener != null) {
            spreadStateListener.onMovedToNextSpread();
          }
        }
      }
    }

    final int value = getScrollOffset();
    viewerCore.translateSpreadBounds(1, -dx, -dy);
    // On the first step that pulls the center past an edge (offset goes from 0 to nonzero), the
    // side spreads are laid out again from the center's new position. Otherwise, in slide mode,
    // they only follow along the reading axis, and a zero-width side spread is not moved.
    if (value == 0 && getScrollOffset() != 0) {
      layoutLeftPage();
      layoutRightPage();
    } else if (isSlideAnimation()) {
      if (verticalWriting) {
        dx = 0;
      } else {
        dy = 0;
      }
      if (viewerCore.getSpreadWidth(0) != 0) {
        viewerCore.translateSpreadBounds(0, -dx, -dy);
      }
      if (viewerCore.getSpreadWidth(2) != 0) {
        viewerCore.translateSpreadBounds(2, -dx, -dy);
      }
    }
  }

  /**
   * Unready means the processing stage is BLANK or LOADING.
   */
  public final boolean isPageUnready() {
    viewerCore.checkNotDestroyed();
    if (viewerCore.processingStage != ViewerProcessingStage.BLANK) {
      viewerCore.checkNotDestroyed();
      if (viewerCore.processingStage != ViewerProcessingStage.LOADING) {
        return false;
      }
    }
    return true;
  }

  /**
   * Horizontal case: true when the center's right edge plus half the spacing starts at or past the
   * view center and ends before it. For example, with centerX 500, offset -480, width 1000 and
   * spacing 10, the edge goes from 530 to 490 for dx 40.
   */
  public final boolean canMoveToNextSpread(int dx, int dy) {
    final int spacing = contentViewStyle.pageSpacing / 2;
    if (verticalWriting) {
      final int centerY = viewHeight / 2;
      final int centerOffsetY = getOffsetY();
      final int newSpreadY = centerOffsetY - dy;
      final int h = getContentHeight();
      if (viewerCore.isRightToLeft()) {
        return !((centerOffsetY - spacing >= centerY) || (newSpreadY - spacing < centerY));
      } else {
        return !((centerOffsetY + h + spacing < centerY) || (newSpreadY + h + spacing >= centerY));
      }
    } else {
      final int centerX = viewWidth / 2;
      final int centerOffsetX = getOffsetX();
      final int newSpreadX = centerOffsetX - dx;
      final int w = Math.max(getCenterPageWidth(), viewWidth);

      return !((centerOffsetX + w + spacing < centerX) ||
          (newSpreadX + w + spacing >= centerX));
    }
  }

  /**
   * Horizontal case: true when the center's left edge minus half the spacing starts before the
   * view center and ends at or past it. For example, offset 480, spacing 10 and dx -40 move that
   * edge from 470 to 510 with centerX 500.
   */
  public final boolean canMoveToPrevSpread(int dx, int dy) {
    final int spacing = contentViewStyle.pageSpacing / 2;
    if (verticalWriting) {
      final int centerY = viewHeight / 2;
      final int centerOffsetY = getOffsetY();
      final int newSpreadY = centerOffsetY - dy;
      final int h = getContentHeight();
      if (viewerCore.isRightToLeft()) {
        return !((centerOffsetY + h + spacing < centerY) ||
            (newSpreadY + h + spacing >= centerY));
      } else {
        return !((centerOffsetY - spacing >= centerY) || (newSpreadY - spacing < centerY));
      }
    } else {
      final int centerX = viewWidth / 2;
      final int centerOffsetX = getOffsetX();
      final int newSpreadX = centerOffsetX - dx;

      return !((centerOffsetX - spacing >= centerX) || (newSpreadX - spacing < centerX));
    }
  }

  /**
   * Side spreads whose width is 0, such as those emptied by clearSpreads, are laid out again, and
   * a redraw is requested only if one was.
   */
  public void relayoutIfNeeded() {
    if (needsRelayout) {
      layoutCenterPage();
    } else {
      boolean change = false;
      final int lw = viewerCore.getSpreadWidth(0);
      if (lw == 0) {
        change = true;
        layoutLeftPage();
      }
      final int rw = viewerCore.getSpreadWidth(2);
      if (rw == 0) {
        change = true;
        layoutRightPage();
      }
      if (change) {
        requestRedraw();
      }
    }
  }

  /**
   * Zero or negative: page width 1500 in a 1000 view gives -500, the furthest the offset may go.
   */
  public int getMinOffsetX() {
    return viewWidth - Math.max(getCenterPageWidth(), viewWidth);
  }

  public int getMinOffsetY() {
    return viewHeight - getContentHeight();
  }

  public int getContentHeight() {
    return Math.max(getCenterPageHeight(), viewHeight);
  }

  public int getScrollOffset() {
    return verticalWriting ? getClampedOffsetY() : getClampedOffsetX();
  }

  /**
   * Distance past the scroll range: offset 30 returns 30, and offset -600 with minimum -500
   * returns -100. Offsets inside the range give 0.
   */
  public int getClampedOffsetX() {
    final int offsetX = getOffsetX();
    if (offsetX > 0) {
      return (offsetX);
    }
    final int minOffsetX = getMinOffsetX();
    if (offsetX < minOffsetX) {
      return (offsetX - minOffsetX);
    }
    return 0;
  }

  public int getClampedOffsetY() {
    final int offsetY = getOffsetY();
    if (offsetY > 0) {
      return (offsetY);
    }
    final int minOffsetY = getMinOffsetY();
    if (offsetY < minOffsetY) {
      return (offsetY - minOffsetY);
    }
    return 0;
  }

  /**
   * Limits newValue to the range offsetX to offsetX - minOffsetX: with offset 0 and minimum -500,
   * -20 becomes 0 and 600 becomes 500.
   */
  public float clampX(float newValue) {
    final int offsetX = getOffsetX();
    final float dx = offsetX - newValue;
    if (dx > 0) {
      newValue = offsetX;
    } else {
      final int minOffsetX = getMinOffsetX(); // (<= 0)
      if (dx < minOffsetX) {
        newValue = offsetX - minOffsetX;
      }
    }
    return newValue;
  }

  public float clampY(float newValue) {
    final int offsetY = getOffsetY();
    final float dy = offsetY - newValue;
    if (dy > 0) {
      newValue = offsetY;
    } else {
      final int minOffsetY = getMinOffsetY(); // (<= 0)
      if (dy < minOffsetY) {
        newValue = offsetY - minOffsetY;
      }
    }
    return newValue;
  }

  /**
   * Vertical right-to-left reads the same flags as horizontal mode; vertical left-to-right swaps
   * them.
   */
  public boolean canMoveForwardVertical() {
    if (!verticalWriting) {
      return false;
    }
    if (viewerCore.isRightToLeft()) {
      viewerCore.checkNotDestroyed();
      return viewerCore.isFlagFourteenKSet;
    }
    viewerCore.checkNotDestroyed();
    return viewerCore.isFlagThirtyTwoKSet;
  }

  public boolean canMoveForwardHorizontal() {
    if (verticalWriting) {
      return false;
    }
    viewerCore.checkNotDestroyed();
    return viewerCore.isFlagFourteenKSet;
  }

  public boolean canMoveBackwardHorizontal() {
    if (verticalWriting) {
      return false;
    }
    viewerCore.checkNotDestroyed();
    return viewerCore.isFlagThirtyTwoKSet;
  }

  public boolean canMoveBackwardVertical() {
    if (!verticalWriting) {
      return false;
    }
    if (viewerCore.isRightToLeft()) {
      viewerCore.checkNotDestroyed();
      return viewerCore.isFlagThirtyTwoKSet;
    }
    viewerCore.checkNotDestroyed();
    return viewerCore.isFlagFourteenKSet;
  }

  /**
   * True when the velocity component along the reading axis is larger: vertical for vertical
   * writing, horizontal otherwise.
   */
  public boolean isVelocityDominant(float velocityX, float velocityY) {
    float absVX = Math.abs(velocityX);
    float absVY = Math.abs(velocityY);

    return verticalWriting ? (absVX < absVY) : (absVX > absVY);
  }

  /**
   * Only slide mode handles flings, and not while the center is already past an edge. A fling
   * mostly across the reading axis is accepted. One along the axis needs room to move that way:
   * positive velocity needs an offset below 0, negative velocity needs one above the minimum.
   */
  public boolean canHandleFling(float velocityX, float velocityY) {
    if (!isSlideAnimation()) {
      return false;
    }

    int offsetX = getOffsetX();
    int minOffsetX = getMinOffsetX();
    int offsetY = getOffsetY();
    int minOffsetY = getMinOffsetY();

    if (verticalWriting) {
      if (offsetY > 0 || offsetY < minOffsetY) {
        return false;
      }
    } else {
      if (offsetX > 0 || offsetX < minOffsetX) {
        return false;
      }
    }

    if (!isVelocityDominant(velocityX, velocityY)) {
      return true;
    }

    if (verticalWriting) {
      return (velocityY > 0 ? (offsetY < 0) : (offsetY > minOffsetY));
    }
    return (velocityX > 0 ? (offsetX < 0) : (offsetX > minOffsetX));
  }

  /**
   * Area of the requested page inside the center bounds. With CENTER fit, page width 1000 and
   * scaled width 800, adjustX is 100 on each side. LEFT and RIGHT split the bounds at their
   * horizontal centre. Null is returned for ANY, on an unready page, or when the area lies wholly
   * outside the view.
   */
  @Nullable
  public final RectF getSpreadRect(@NonNull PageSpread spread) {
    if (isPageUnready()) {
      return null;
    }

    final Rect centerBounds = viewerCore.getSpreadBounds(1);
    final float fitScale = getFitScale();
    final Size pageSize = getPageSize(getPageZoom() * fitScale);
    final float adjustX;
    final float adjustY;
    final int pageWidth = getCenterPageWidth();
    final int pageHeight = getCenterPageHeight();
    if (getCenterFitType() == SpreadFitType.CENTER) {
      adjustX = pageSize.width < pageWidth ? ((pageWidth - pageSize.width) / 2.0F) : 0;
      adjustY = pageSize.height < pageHeight ? ((pageHeight - pageSize.height) / 2.0F) : 0;
    } else {
      adjustX = 0;
      adjustY = 0;
    }
    float l, t, r, b;
    switch (spread) {
      case PAGE_SPREAD_ANY: {
        return null;
      }
      case PAGE_SPREAD_LEFT: {
        l = centerBounds.left + adjustX;
        t = centerBounds.top + adjustY;
        r = centerBounds.centerX();
        b = centerBounds.bottom - adjustY;
        break;
      }
      case PAGE_SPREAD_CENTER: {
        l = centerBounds.left + adjustX;
        t = centerBounds.top + adjustY;
        r = centerBounds.right - adjustX;
        b = centerBounds.bottom - adjustY;
        break;
      }
      case PAGE_SPREAD_RIGHT: {
        l = centerBounds.centerX();
        t = centerBounds.top + adjustY;
        r = centerBounds.right - adjustX;
        b = centerBounds.bottom - adjustY;
        break;
      }
      default: {
        throw new IllegalArgumentException();
      }
    }
    return ((l >= viewWidth) ||
        (t >= viewHeight) ||
        (r <= 0) ||
        (b <= 0)) ? null : new RectF(l, t, r, b);
  }

  public boolean isAnimating() {
    return overScroller.isScrolling();
  }

  public void requestRedraw() {
    viewerCore.checkNotDestroyed();

    // The position is saved before writing, so expandBuffer can keep the commands queued up to
    // that point.
    int commandBufferPosition = viewerCore.commandBuffer.position();
    // Grow the command buffer and retry until the command fits.
    for (; ; ) {
      try {
        viewerCore.commandBuffer.put((byte) 19);
        break;
      } catch (BufferOverflowException e) {
        viewerCore.expandBuffer(commandBufferPosition);
      }
    }
    // The command is flushed at once, and the listener is told only after the flush.
    viewerCore.flushCommands();
    if (spreadStateListener != null) {
      spreadStateListener.onRedrawRequested();
    }
  }

}
