package jp.welvimex.android.mars.core.util;

public final class Size {

    /** The width of this size. */
    public final int width;

    /** The height of this size. */
    public final int height;

    /**
     * Creates a new immutable size.
     *
     * @param width The width. Must be positive.
     * @param height The height. Must be positive.
     */
    public Size(int width, int height) {
        // Zero or negative sides are rejected, so every Size has both sides at least 1.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width=" + width + ", height=" + height);
        }
        this.width = width;
        this.height = height;
    }

    /**
     * Returns whether the specified Size represents the same pair of values as this one.
     *
     * @param obj The object to compare with this. May be null.
     *
     * @return true if the values match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Size is final, so instanceof matches only Size itself.
        return obj instanceof Size && width == ((Size) obj).width && height == ((Size) obj).height;
    }

    /**
     * Computes the hash code of this Size: the height XORed with the width rotated by 16 bits.
     *
     * @return The hash code.
     */
    @Override
    public int hashCode() {
        // Size(1, 2) hashes to 0x10000 ^ 2 = 0x10002 and Size(2, 1) to 0x20001, so swapped sides
        // differ.
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    /**
     * Returns a string representation of the object. In general, the toString
     * method returns a string that "textually represents" this object.
     *
     * @return A string representation of this object; format is "width=w,
     *         height=h"
     */
    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
