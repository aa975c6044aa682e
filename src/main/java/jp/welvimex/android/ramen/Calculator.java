/*
 * Static size arithmetic for image tiling. It fits a width and height inside a maximum box while
 * keeping the aspect ratio, picks a power-of-two sample size for decoding a large image at reduced
 * resolution, and checks whether a value is a power of two.
 */
package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * 各種計算用ユーティリティ。
 */
public class Calculator {
    /**
     * 最大サイズに収まるようなRectを計算する。実サイズが最大サイズ以内の場合は、実サイズのRectを生成して返す。
     */
    @NonNull
    public static Rect fitInside(int w, int h, int maxW, int maxH) {
        // A box is scaled only when one of its sides is too large. For example, fitInside(100, 50,
        // 200, 200) returns Rect(0, 0, 100, 50) unchanged.
        if (w > maxW || h > maxH) {
            return scaleToFit(w, h, maxW, maxH);
        }
        return new Rect(0, 0, w, h);
    }

    /**
     * 縦横比を保ったまま最大サイズに収まるように拡大縮小したRectを計算する。幅と高さは最低でも1になる。
     */
    @NonNull
    public static Rect scaleToFit(int w, int h, int maxW, int maxH) {
        // The larger of the two ratios is used so that both sides fit. For example, 400x100 into
        // 200x200 gives ratios 2.0 and 0.5, so scale is 2.0 and the result is 200x50. If both
        // sides are smaller than the maximum, the image is enlarged instead: 50x25 into 200x200
        // gives 200x100.
        double scale = Math.max((double) w / maxW, (double) h / maxH);
        int resultW = (int) (w / scale);
        int resultH = (int) (h / scale);
        // Truncation can reach zero when the aspect ratio is extreme. For example, 1000x1 into
        // 100x100 gives scale 10, so resultH is 0.1, truncated to 0, and then raised to 1.
        if (resultW == 0) {
            resultW++;
        }
        if (resultH == 0) {
            resultH++;
        }
        return new Rect(0, 0, resultW, resultH);
    }

    /**
     * 指定サイズに縮小してロードする際に、元の画像を何分の一に縮小しながらロードすべきかを計算する。
     */
    public static int calculateInSampleSize(int w, int h, int reqW, int reqH) {
        // The sample size doubles while the doubled value still fits within the smaller ratio, so
        // the result is always a power of two and at least 1. For example, 4000x3000 to 1000x1000
        // gives a minimum ratio of 3, so the result is 2.
        float sampleSize = 1.0f;
        float maxInSampleSize = Math.min((float) w / reqW, (float) h / reqH);
        while (sampleSize * 2 <= maxInSampleSize) {
            sampleSize *= 2;
        }
        return (int) sampleSize;
    }

    /**
     * 指定矩形に収まるようにするためには、元の画像を何分の一に縮小しながらロードすべきかを計算する。
     */
    public static int calculateInSampleSizeForRects(@NonNull Rect srcRect, @NonNull Rect dstRect) {
        return calculateInSampleSize(srcRect.width(), srcRect.height(), dstRect.width(), dstRect.height());
    }

    /**
     * 指定値が2のべき乗かどうかを判定する。
     */
    public static boolean isPowerOfTwo(int value) {
        // value & (value - 1) clears the lowest set bit. For example, 8 & 7 == 0 is true, while 12
        // & 11 == 8 is false. The check value >= 1 rejects zero and negative values, including
        // Integer.MIN_VALUE, whose single set bit would otherwise pass.
        return value >= 1 && (value & (value - 1)) == 0;
    }
}
