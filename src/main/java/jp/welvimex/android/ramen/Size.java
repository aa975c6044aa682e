/*
 * Immutable integer width and height with value equality.
 */
package jp.welvimex.android.ramen;

/**
 * サイズを表す。
 */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        // Zero and negative sizes are rejected, so width and height are always at least 1.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width=" + width + ", height=" + height);
        }
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof Size) {
            Size another = (Size) obj;
            return width == another.width && height == another.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Width is rotated by 16 bits before the XOR, so swapped dimensions usually hash
        // differently. For example, 1x2 gives 65538 and 2x1 gives 131073.
        return ((width << 16) | (width >>> 16)) ^ height;
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
