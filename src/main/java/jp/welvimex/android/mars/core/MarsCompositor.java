/*
 * Maps the viewer's three spreads (0, 1, 2) onto two compositors and keeps, for each compositor, a
 * list of rectangles for spreads that pass the gutter checks. setAttachMode detaches all three
 * spreads, assigns layers for the chosen mode, then rebuilds both rect lists through updateRects.
 * The two texture contexts hand those lists out and re-composite their own compositor when a
 * texture changes. Both listeners share the single rendering flag, which either compositor sets
 * when it starts rendering and each mode change clears.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarsCompositor {

  /**
   * SINGLE modes put spreads on one compositor, chosen by reading direction (primary for
   * right-to-left, secondary otherwise); DUAL modes split an adjacent pair of spreads across both
   * compositors.
   */
  public enum AttachMode {
    SINGLE_ALL, SINGLE_CENTER_ONLY, DUAL_LEFT, DUAL_RIGHT
  }

  @NonNull
  public final ViewerCore viewerCore;

  @NonNull
  public final Compositor primaryCompositor;

  @NonNull
  public final Compositor secondaryCompositor;

  /**
   * Both listeners are instances of the same inner class, so they write the same outer rendering
   * field.
   */
  public final CompositorListener primaryListener = new CompositorListenerImpl();

  public final CompositorListener secondaryListener = new CompositorListenerImpl();

  /**
   * Width reports the viewer's display density and height reports the scale field; getRects
   * returns the primaryRects object itself, so refills by updateRects are seen without registering
   * anything again.
   */
  @NonNull
  public final TextureContext primaryTextureContext =
      new TextureContext() {

        @Override
        public float getWidth() {
          return viewerCore.displayDensity;
        }

        @Override
        public float getHeight() {
          return scale;
        }

        @NonNull
        @Override
        public List<Rect> getRects() {
          return primaryRects;
        }

        @Override
        public void onTextureChanged() {
          primaryCompositor.composite();
        }

      };

  @NonNull
  public final TextureContext secondaryTextureContext =
      new TextureContext() {

        @Override
        public float getWidth() {
          return viewerCore.displayDensity;
        }

        @Override
        public float getHeight() {
          return scale;
        }

        @NonNull
        @Override
        public List<Rect> getRects() {
          return secondaryRects;
        }

        @Override
        public void onTextureChanged() {
          secondaryCompositor.composite();
        }

      };

  /**
   * Copy-on-write lists let a reader iterate a stable snapshot while updateRects clears and
   * refills them, without ConcurrentModificationException.
   */
  @NonNull
  public final CopyOnWriteArrayList<Rect> primaryRects = new CopyOnWriteArrayList<>();

  @NonNull
  public final CopyOnWriteArrayList<Rect> secondaryRects = new CopyOnWriteArrayList<>();

  @NonNull
  public GutterMode gutterMode = GutterMode.SHOW_IF_BOTH_REFLOWABLE;

  /**
   * Null until the first setAttachMode; while null, updateRects leaves both lists empty.
   */
  public AttachMode attachMode;

  public boolean rendering;

  /**
   * Reported as the height by both texture contexts.
   */
  public float scale = 1.0F;

  public MarsCompositor(@NonNull ViewerCore viewerCore) {
    this.viewerCore = viewerCore;

    // Each compositor is registered with its own listener object, though both listeners update the
    // same rendering flag.
    this.primaryCompositor = viewerCore.new CompositorImpl(/* primary */true);
    this.secondaryCompositor = viewerCore.new CompositorImpl(/* primary */false);

    ((ViewerCore.CompositorImpl) primaryCompositor).checkAlive();
    // Each compositor handle is checked with checkAlive just before it is passed to the
    // native side.
    viewerCore.nativeSetCompositorListener(viewerCore.nativeContext,
        ((ViewerCore.CompositorImpl) primaryCompositor).nativeHandle, primaryListener);
    ((ViewerCore.CompositorImpl) secondaryCompositor).checkAlive();
    viewerCore.nativeSetCompositorListener(viewerCore.nativeContext,
        ((ViewerCore.CompositorImpl) secondaryCompositor).nativeHandle, secondaryListener);
  }

  public void setAttachMode(@NonNull AttachMode mode) {
    // Choosing the current mode again returns early, leaving layers, rects and the rendering flag
    // untouched.
    if (mode == attachMode) {
      return;
    }
    attachMode = mode;

    // All three spreads are detached first, so no layer from the previous mode stays attached
    // alongside the new ones.
    viewerCore.detachSpreadFromCompositor(0);
    viewerCore.detachSpreadFromCompositor(1);
    viewerCore.detachSpreadFromCompositor(2);

    switch (mode) {
      case SINGLE_ALL:
        // For example, SINGLE_ALL in a right-to-left book attaches layers 0, 1 and 2 to the
        // primary compositor, and the secondary gets none.
        if (viewerCore.isRightToLeft()) {
          primaryCompositor.setLayer(0);
          primaryCompositor.setLayer(1);
          primaryCompositor.setLayer(2);
        } else {
          secondaryCompositor.setLayer(0);
          secondaryCompositor.setLayer(1);
          secondaryCompositor.setLayer(2);
        }
        break;
      case SINGLE_CENTER_ONLY:
        if (viewerCore.isRightToLeft()) {
          primaryCompositor.setLayer(1);
        } else {
          secondaryCompositor.setLayer(1);
        }
        break;
      case DUAL_LEFT:
        primaryCompositor.setLayer(0);
        secondaryCompositor.setLayer(1);
        break;
      case DUAL_RIGHT:
        primaryCompositor.setLayer(1);
        secondaryCompositor.setLayer(2);
        break;
      default:
        throw new IllegalArgumentException("mode=" + mode);
    }

    // The rect lists must be rebuilt to match the new layers, and rendering stays false until a
    // listener's onStartRendering runs again.
    updateRects();
    rendering = false;
  }

  public void setSingleAttach(boolean enabled) {
    setAttachMode(enabled ? AttachMode.SINGLE_ALL : AttachMode.SINGLE_CENTER_ONLY);
  }

  /**
   * Both lists are cleared first, and the switch must mirror the layer assignment in setAttachMode
   * so that each compositor's rects cover the spreads it draws.
   */
  public final void updateRects() {
    primaryRects.clear();
    secondaryRects.clear();
    if (attachMode == null) {
      return;
    }
    switch (attachMode) {
      case SINGLE_ALL: {
        CopyOnWriteArrayList<Rect> rects = viewerCore.isRightToLeft() ?
            primaryRects :
            secondaryRects;
        collectVisibleRect(rects, 0);
        collectVisibleRect(rects, 1);
        collectVisibleRect(rects, 2);
        break;
      }
      case SINGLE_CENTER_ONLY:
        if (viewerCore.isRightToLeft()) {
          collectVisibleRect(primaryRects, 1);
        } else {
          collectVisibleRect(secondaryRects, 1);
        }
        break;
      case DUAL_LEFT:
        collectVisibleRect(primaryRects, 0);
        collectVisibleRect(secondaryRects, 1);
        break;
      case DUAL_RIGHT:
        collectVisibleRect(primaryRects, 1);
        collectVisibleRect(secondaryRects, 2);
        break;
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Spread must be 0 to 2. A rect is added only when the flag bit is set and the gutter mode
   * allows it: with flags 0x8, NONE adds nothing, SHOW adds the bounds, and
   * SHOW_IF_BOTH_REFLOWABLE adds them only if the spread is not flipped.
   */
  public final void collectVisibleRect(@NonNull List<Rect> rects, int spread) {
    viewerCore.checkNotDestroyed();

    if (spread < 0 || 3 <= spread) {
      throw new IllegalArgumentException();
    }

    int flags = viewerCore.spreadMetrics[spread].spreadCount;
    // Only spreads with flag bit 0x8 are candidates for a gutter rect.
    boolean visible = ((flags & 8) != 0);
    if (visible) {
      switch (gutterMode) {
        case NONE:
          visible = false;
          break;
        case SHOW:
          visible = true;
          break;
        case SHOW_IF_BOTH_REFLOWABLE:
          visible = !viewerCore.isSpreadFlipped(spread);
          break;
        default:
          throw new IllegalStateException();
      }
    }
    if (visible) {
      Rect rect = viewerCore.getSpreadBounds(spread);
      rects.add(rect);
    }
  }

  /**
   * onFinishRendering leaves the flag set; only setAttachMode clears it.
   */
  public class CompositorListenerImpl implements CompositorListener {

    public CompositorListenerImpl() {
    }

    @Override
    public void onStartRendering() {
      rendering = true;
    }

    @Override
    public void onFinishRendering() {
    }

  }

}
