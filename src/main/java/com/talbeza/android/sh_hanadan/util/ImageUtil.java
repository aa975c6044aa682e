/*
 * Holds image-type byte signatures keyed by ImageType, currently only the two-byte JPEG marker,
 * and computes their longest length when the class loads.
 */
package com.talbeza.android.sh_hanadan.util;

import java.util.EnumMap;
import java.util.Map;

public final class ImageUtil {

    public enum ImageType {
        JPG,
        OTHER
    }

    public static final byte[] JPEG_SIGNATURE = { (byte) 0xFF, (byte) 0xD8 };

    public static final Map<ImageType, byte[]> SIGNATURES_BY_TYPE =
            new EnumMap<ImageType, byte[]>(ImageType.class) {{
                put(ImageType.JPG, JPEG_SIGNATURE);
                // 現状JPG以外考慮なし
            }};

    static {
        // シグネチャの最大長を求める
        int maxLen = 0;
        // Keeps the longest signature length; with only the JPEG entry, maxLen ends at 2.
        for (byte[] sig : SIGNATURES_BY_TYPE.values()) {
            maxLen = (maxLen < sig.length)
                    ? sig.length
                    : maxLen;
        }
    }

}
