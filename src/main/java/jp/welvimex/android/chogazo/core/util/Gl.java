/*
 * Draws flat-colored rectangles with OpenGL ES 1.0, either filled or as a stroke centered on the
 * outline, using the color and style from a GlPaint. Each draw first unbinds any 2D texture so the
 * quads take only the color set by setColor, then hands one quad for a fill, or four bands for a
 * stroke, to Ramen.drawQuad.
 */
package jp.welvimex.android.chogazo.core.util;

import android.graphics.Color;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

/**
 * Utility class for GL drawing.
 */
public class Gl
{
  /**
   * Set fill color.
   */
  public static void setColor(@NonNull GL10 gl, @ColorInt int color) {
    // Scales each 0–255 channel to the 0–1 range that glColor4f takes; for example, 0x80 gives
    // about 0.502.
    float red = (float) Color.red(color) / 0xFF;
    float green = (float) Color.green(color) / 0xFF;
    float blue = (float) Color.blue(color) / 0xFF;
    float alpha = (float) Color.alpha(color) / 0xFF;
    gl.glColor4f(red, green, blue, alpha);
  }

  /**
   * Draw rectangle.
   */
  public static void drawRect(@NonNull GL10 gl, @NonNull Size size, float x, float y, float width, float height,
                              @NonNull GlPaint paint) {
    // テクスチャのバインドを解除する
    gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

    setColor(gl, paint.color);

    if (paint.style == GlPaint.Style.FILL) {
      Ramen.drawQuad(gl, size, x, y, width, height);
      return;
    }

    // STROKE
    float sw = paint.strokeWidth;
    // Each band is one stroke width thick, capped at half of the outer size so that opposite bands
    // meet rather than overlap: with sw 10 and height 4, hh is min(10, 7) = 7, and the side bands
    // get height 4 - (7 - 5) * 2 = 0.
    float hh = (sw + height) / 2;
    float hw = (sw + width) / 2;

    // The top and bottom bands span the width plus a full stroke, so the side bands cover only the
    // height left between them.
    hh = (sw > hh ? hh : sw);
    hw = (sw > hw ? hw : sw);

    // 上
    Ramen.drawQuad(gl, size, x - sw / 2, y - sw / 2, width + sw, hh);
    // 下
    Ramen.drawQuad(gl, size, x - sw / 2, y + height - (hh - sw / 2), width + sw, hh);
    // 左
    Ramen.drawQuad(gl, size, x - sw / 2, y + hh - sw / 2, hw, height - (hh - sw / 2) * 2);
    // 右
    Ramen.drawQuad(gl, size, x + width - (hw - sw / 2), y + hh - sw / 2, hw, height - (hh - sw / 2) * 2);
  }

  /**
   * Draw rectangle.
   */
  public static void drawRect(@NonNull GL10 gl, @NonNull Size size, @NonNull RectF rect, @NonNull GlPaint paint) {
    drawRect(gl, size, rect.left, rect.top, rect.width(), rect.height(), paint);
  }
}
