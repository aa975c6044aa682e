/*
 * Immutable float width and height with value equality. The constructor rejects NaN and infinite
 * values, but allows zero and negative ones.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * サイズを表す。
 */
public final class SizeF {
    public final float width;
    public final float height;

    public SizeF(float width, float height) {
        checkFinite(width, "width");
        checkFinite(height, "height");
        this.width = width;
        this.height = height;
    }

    /**
     * NaN is checked separately from infinity so that the exception message names the exact
     * problem.
     */
    public static void checkFinite(float value, @NonNull String name) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException(name + " must not be NaN.");
        } else if (Float.isInfinite(value)) {
            throw new IllegalArgumentException(name + " must not be infinite.");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof SizeF) {
            SizeF another = (SizeF) obj;
            // The == operator treats 0.0f and -0.0f as equal, which is why hashCode normalises
            // signed zero. NaN never reaches this point because the constructor rejects it.
            return width == another.width && height == another.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Width and height are combined through their IEEE 754 bit patterns, with both signed zeros treated as positive zero.
        return Float.floatToIntBits(width == 0f ? 0f : width) ^ Float.floatToIntBits(height == 0f ? 0f : height);
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
