/*
 * Wraps a packed ARGB colour int with a flag telling whether a colour was set at all; the
 * no-argument form means no colour and holds opaque white.
 */
package jp.welvimex.android.mars.core.setting;

import android.graphics.Color;

public class ContentColor {

    public static final ContentColor NONE = new ContentColor();

    public static final ContentColor BLACK = ContentColor.fromArgb(0xff, 0x00, 0x00, 0x00);

    public int value;
    public boolean hasColor;

    public ContentColor() {
        this.value = 0xffffffff;
        this.hasColor = false;
    }

    public ContentColor(int color) {
        this.value = color;
        this.hasColor = true;
    }

    public static ContentColor fromArgb(int a, int r, int g, int b) {
        return new ContentColor(Color.argb(a, r, g, b));
    }

    public int toRgba() {
        // Moves alpha from the top byte to the bottom: ARGB 0xff102030 becomes RGBA 0x102030ff.
        return (Color.red(value) << 24) |
                (Color.green(value) << 16) |
                (Color.blue(value) << 8) |
                (Color.alpha(value));
    }
}
