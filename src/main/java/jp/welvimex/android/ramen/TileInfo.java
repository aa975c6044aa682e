/*
 * Value object describing one tile load: the source path, the power-of-two bitmap size, several
 * rectangles, and a flip flag. The constructor rejects null references and sizes that are not a
 * power of two. Equality and hash cover all seven fields, so equal descriptions match in maps and
 * sets.
 */
package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * ロード対象のタイルの情報を表す。
 */
public class TileInfo {
    /**
     * ロード対象の画像のパス。
     */
    public final String path;
    /**
     * タイルサイズ。2のべき乗。
     */
    public final int size;
    /**
     * ロードする画像の矩形領域。
     */
    public final Rect imageRect;
    /**
     * タイルそのものの矩形領域。
     */
    public final Rect tileRect;
    /**
     * タイルの重なり領域。
     */
    public final Rect overlapRect;
    /**
     * タイル間の隙間を埋めるための矩形領域。
     */
    public final Rect fillRect;
    /**
     * 上下に反転させるかどうか。
     */
    public final boolean flipped;

    public TileInfo(@NonNull String path,
                    int size,
                    @NonNull Rect imageRect,
                    @NonNull Rect tileRect,
                    @NonNull Rect overlapRect,
                    @NonNull Rect fillRect,
                    boolean flipped) {
        // The explicit check is needed because @NonNull is not enforced at runtime.
        if (path == null || imageRect == null || tileRect == null || overlapRect == null || fillRect == null) {
            throw new IllegalArgumentException();
        }
        // For example, 256 passes, while 300, 0 and negative sizes throw.
        if (!Calculator.isPowerOfTwo(size)) {
            throw new IllegalArgumentException("size is not a power of 2");
        }
        this.path = path;
        this.size = size;
        this.imageRect = imageRect;
        this.tileRect = tileRect;
        this.overlapRect = overlapRect;
        this.fillRect = fillRect;
        this.flipped = flipped;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof TileInfo) {
            TileInfo another = (TileInfo) obj;
            // path is never null here, because the constructor rejects a null path.
            return path.equals(another.path)
                    && size == another.size
                    && imageRect.equals(another.imageRect)
                    && tileRect.equals(another.tileRect)
                    && overlapRect.equals(another.overlapRect)
                    && fillRect.equals(another.fillRect)
                    && flipped == another.flipped;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The usual 17/31 combination is used. The 1231/1237 values for the flag match
        // Boolean.hashCode.
        int result = 17;
        result = result * 31 + path.hashCode();
        result = result * 31 + size;
        result = result * 31 + imageRect.hashCode();
        result = result * 31 + tileRect.hashCode();
        result = result * 31 + overlapRect.hashCode();
        result = result * 31 + fillRect.hashCode();
        result = result * 31 + (flipped ? 1231 : 1237);
        return result;
    }
}
