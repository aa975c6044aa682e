/*
 * Draws one end of a text selection, which is a knob image plus a thin line along the edge of the
 * selected character, and tests whether a touch lands on that knob. Both images are looked up by
 * resource name in the application package at construction. A missing image is held as null and
 * its drawing is skipped, and a missing knob also makes every hit test fail. Bounds are computed
 * afresh from the character rectangle and text direction on each call, so no position is cached
 * between draws.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class DefaultSelectionHandle implements SelectionHandle {

    public enum Type { START, END, }

    @NonNull private final SelectionHandleView mView;

    @NonNull private final Type mType;

    private final Drawable mCircle;
    private final Drawable mLine;

    public DefaultSelectionHandle(@NonNull SelectionHandleView view, @NonNull Type type) {
        mView = view;
        mType = type;

        Context c = mView.getContext();
        Resources r = c.getResources();
        String packageName = c.getPackageName();
        // getIdentifier resolves the name at runtime and returns 0 when nothing matches.
        // getDrawable then throws NotFoundException for that id, and tryGetDrawable turns the
        // exception into null.
        mCircle = tryGetDrawable(r, r.getIdentifier(getCircleName(type), "drawable", packageName));
        mLine = tryGetDrawable(r, r.getIdentifier("publus_select_handle_line", "drawable", packageName));
    }

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull SelectionHandleParameters params) {
        // The line is drawn first so the knob is painted over it where the two overlap.
        drawLine(canvas, params);
        drawCircle(canvas, params);
    }

    @Override
    public boolean hitTest(@NonNull PointF position, @NonNull SelectionHandleParameters params) {
        if (mCircle == null) {
            return false;
        }
        // Touch coordinates are truncated to int before the test, and Rect.contains excludes the
        // right and bottom edges.
        return computeCircleBounds(params).contains((int) position.x, (int) position.y);
    }

    private Rect computeCircleBounds(SelectionHandleParameters params) {
        RectF rect = params.getCharacterPosition();
        Rect b = new Rect(0, 0, mCircle.getIntrinsicWidth(), mCircle.getIntrinsicHeight());

        // In horizontal text the circle hangs below the character's bottom corner on the handle's
        // edge (left for start, right for end), centered on that x; a 40 px circle shifts 20 px
        // left. Any other direction is treated as vertical.
        // There the start knob sits right of the character, the end knob sits left of it, and both
        // are centered on the top edge.
        if (params.getTextDirection() == TextDirection.LEFT_TO_RIGHT) {
            b.offsetTo(Math.round(mType == Type.END ? rect.right : rect.left), Math.round(rect.bottom));
            b.offset(-b.width() / 2, 0);
        } else {
            if (mType == Type.START) {
                b.offsetTo(Math.round(rect.right), Math.round(rect.top));
                b.offset(0, -b.height() / 2);
            } else {
                b.offsetTo(Math.round(rect.left), Math.round(rect.top));
                b.offset(-b.width(), -b.height() / 2);
            }
        }

        return b;
    }

    private Rect computeLineBounds(SelectionHandleParameters params) {
        RectF f = params.getCharacterPosition();
        Rect r = new Rect(Math.round(f.left), Math.round(f.top),
                Math.round(f.right), Math.round(f.bottom));
        // density is the pixel count per dp, so the line is widened by about one dp on each side.
        // The (int) cast truncates, so a density of 2.75 widens by 2 px.
        float density = mView.getContext().getResources().getDisplayMetrics().density;

        TextDirection direction = params.getTextDirection();
        if (direction == TextDirection.LEFT_TO_RIGHT) {
            switch (mType) {
            // The rectangle collapses to the character's left edge for START or its right edge for
            // END, with zero width until the inset widens it.
            case START: r.right = r.left; break;
            case END: r.left = r.right; break;
            default: break;
            }

            // 左右にちょっとだけはみ出させる。
            r.inset(-(int) density, 0);

            // 上下にも少しはみ出させる。
            if (mCircle != null) {
                // A negative inset grows the rectangle. For example, a 40 px tall knob extends the
                // line by 40/8 = 5 px above and below the character.
                r.inset(0, -mCircle.getIntrinsicHeight() / 8);
            }

            return r;
        }

        if (direction == TextDirection.TOP_TO_BOTTOM) {
            switch (mType) {
            // For vertical text the line lies on the character's top edge for START or its bottom
            // edge for END, so it runs horizontally.
            case START: r.bottom = r.top; break;
            case END: r.top = r.bottom; break;
            default: break;
            }

            // 上下にちょっとだけはみ出させる。
            r.inset(0, -(int) density);

            // 左右にも少しはみ出させる。
            if (mCircle != null) {
                r.inset(-mCircle.getIntrinsicWidth() / 8, 0);
            }

            return r;
        }

        // Reached by any direction other than the two handled above. computeCircleBounds, by
        // contrast, treats every direction that is not left-to-right as vertical.
        throw new AssertionError();
    }

    private void drawCircle(@NonNull Canvas canvas, @NonNull SelectionHandleParameters params) {
        if (mCircle == null) {
            return;
        }
        Rect bounds = computeCircleBounds(params);
        mCircle.setBounds(bounds);
        mCircle.draw(canvas);
    }

    private void drawLine(@NonNull Canvas canvas, @NonNull SelectionHandleParameters params) {
        if (mLine == null) {
            return;
        }
        Rect bounds = computeLineBounds(params);
        mLine.setBounds(bounds);
        mLine.draw(canvas);
    }

    private static String getCircleName(Type type) {
        switch (type) {
        case START: return "publus_select_handle_start";
        case END: return "publus_select_handle_end";
        default: throw new AssertionError();
        }
    }

    /**
     * Returns null instead of throwing when the id does not resolve, so the handle still draws
     * with only some of its images present.
     */
    private static Drawable tryGetDrawable(Resources r, int id) {
        try {
            return r.getDrawable(id);
        } catch (Resources.NotFoundException ignored) {
            return null;
        }
    }

}
