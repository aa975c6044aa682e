/*
 * Holds the mutable color, stroke width and fill-or-stroke style that Gl.drawRect reads; the
 * defaults are a black fill with stroke width 1.
 */
package jp.welvimex.android.chogazo.core.util;

import android.graphics.Color;

import androidx.annotation.ColorInt;

/**
 * Paint option for GL drawing.
 */
public class GlPaint
{
  public enum Style
  {
    FILL, STROKE
  }

  @ColorInt
  public int color = Color.BLACK;
  public float strokeWidth = 1;
  public Style style = Style.FILL;
}
