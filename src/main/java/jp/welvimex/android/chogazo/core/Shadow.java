/*
 * Paints a square 256x256 bitmap texture with the pieces of a drop shadow around a rectangle: four
 * edge strips of width shadowSize and four corner squares. Each piece gets a gradient through the
 * same color stops. The linear gradients run from the inner edge of a strip toward its outer edge,
 * and the radial gradients are centred on the inner corner of each corner square. shadowRects
 * holds where each piece sits in the bitmap, and shadowBounds holds the same sizes moved to the
 * origin, in the same order, so the two arrays are used side by side by index.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public class Shadow extends BitmapTexture {
    /**
     * Color stops shared by every gradient; since no positions are passed, the five stops are
     * spread evenly from start to end.
     */
    public static final int[] SHADOW_COLORS = new int[]{1275068416, 637534208, 318767104, 150994944, 0};
    public final RectF[] shadowBounds;
    public final RectF[] shadowRects;
    public final int shadowSize;

    public Shadow(int shadowSize) {
        super(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        // Allows 1 to 80, so the strips between the corners stay at least 96 pixels long in the
        // 256-pixel bitmap.
        if (shadowSize <= 0 || shadowSize > 80) {
            throw new IllegalArgumentException();
        }
        this.shadowSize = shadowSize;
        // With shadowSize 16, right and bottom are 240, so the corners span 0 to 16 and 240 to 256
        // on each axis.
        int right = getBitmapWidth() - shadowSize;
        int bottom = getBitmapWidth() - shadowSize;
        // Order is left, top, right and bottom strips, then the top-left, top-right, bottom-right
        // and bottom-left corners; shadowRects follows the same order.
        Shader[] shaders = new Shader[]{createLinearGradient(shadowSize, 0, 0, 0), createLinearGradient(0, shadowSize, 0, 0), createLinearGradient(right, 0, right + shadowSize, 0), createLinearGradient(0, bottom, 0, bottom + shadowSize), createRadialGradient(shadowSize, shadowSize, shadowSize), createRadialGradient(right, shadowSize, shadowSize), createRadialGradient(right, bottom, shadowSize), createRadialGradient(shadowSize, bottom, shadowSize)};
        // For shadowSize 16 the left strip is (0, 16, 16, 240) and the top-left corner is (0, 0,
        // 16, 16).
        this.shadowRects = new RectF[]{new RectF(0.0f, (float) shadowSize, (float) shadowSize, (float) bottom), new RectF((float) shadowSize, 0.0f, (float) right, (float) shadowSize), new RectF((float) right, (float) shadowSize, (float) (right + shadowSize), (float) bottom), new RectF((float) shadowSize, (float) bottom, (float) right, (float) (bottom + shadowSize)), new RectF(0.0f, 0.0f, (float) shadowSize, (float) shadowSize), new RectF((float) right, 0.0f, (float) (right + shadowSize), (float) shadowSize), new RectF((float) right, (float) bottom, (float) (right + shadowSize), (float) (bottom + shadowSize)), new RectF(0.0f, (float) bottom, (float) shadowSize, (float) (bottom + shadowSize))};
        // Each bound is the matching piece's width and height placed at the origin.
        this.shadowBounds = new RectF[]{new RectF(0.0f, 0.0f, this.shadowRects[0].width(), this.shadowRects[0].height()), new RectF(0.0f, 0.0f, this.shadowRects[1].width(), this.shadowRects[1].height()), new RectF(0.0f, 0.0f, this.shadowRects[2].width(), this.shadowRects[2].height()), new RectF(0.0f, 0.0f, this.shadowRects[3].width(), this.shadowRects[3].height()), new RectF(0.0f, 0.0f, this.shadowRects[4].width(), this.shadowRects[4].height()), new RectF(0.0f, 0.0f, this.shadowRects[5].width(), this.shadowRects[5].height()), new RectF(0.0f, 0.0f, this.shadowRects[6].width(), this.shadowRects[6].height()), new RectF(0.0f, 0.0f, this.shadowRects[7].width(), this.shadowRects[7].height())};
        Canvas canvas = createCanvas();
        Paint p = new Paint();
        // Draws each of the eight pieces with its own shader into the texture bitmap.
        for (int i = 0; i < 8; i++) {
            p.setShader(shaders[i]);
            canvas.drawRect(this.shadowRects[i], p);
        }
    }

    /**
     * The four ints are the start point (x, y) and end point of the gradient, and CLAMP keeps the
     * end colors beyond them.
     */
    public final LinearGradient createLinearGradient(int x, int y, int y1, int y2) {
        return new LinearGradient((float) x, (float) y, (float) y1, (float) y2, SHADOW_COLORS, null, Shader.TileMode.CLAMP);
    }

    /**
     * Circle centred at (x, y) whose stops run from the centre to the radius, clamped beyond it.
     */
    public final RadialGradient createRadialGradient(int x, int y, int radius) {
        return new RadialGradient((float) x, (float) y, (float) radius, SHADOW_COLORS, null, Shader.TileMode.CLAMP);
    }
}
