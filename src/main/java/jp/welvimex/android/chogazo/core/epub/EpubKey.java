/*
 * Reads values out of page keys built from prefixed fields such as //PDF: and //IMAGE:. Each value
 * runs from its prefix to the next "//" or the end of the key, so a value cannot itself contain
 * "//". The Builder only holds the fields a key may carry.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.ramen.Size;

/**
 * EPUBで使用する画像キー.
 */
public class EpubKey {

    /**
     * プレフィックス：ノーマル画像
     */
    static final String Image = "//IMAGE:";

    /**
     * プレフィックス：PDF
     */
    static final String Pdf = "//PDF:";

    /**
     * プレフィックス：エラーコード
     */
    static final String Error = "//ERROR:";

    /**
     * プレフィックス：途中計算結果用の論理サイズ
     */
    static final String ViewportSize = "//VIEWPORT_SIZE:";

    @Nullable
    public static ErrorKeyInfo getErrorInfo(@NonNull String imageKey) {
        // A key with no //ERROR: prefix yields null, which callers treat as no error.
        String errorCode = extractValue(imageKey, Error);
        if (errorCode == null) {
            return null;
        }
        return new ErrorKeyInfo(errorCode);
    }

    /**
     * 画像キーから画像ファイルのパスを取得する.
     *
     * @param imageKey 画像キー
     * @return imageKeyに含まれる画像ファイルのパス（含まれていない場合null）
     */
    @Nullable
    public static String getImagePath(@NonNull String imageKey) {
        return extractValue(imageKey, Image);
    }

    /**
     * 画像キーからメタデータを取り出す。
     *
     * [メタデータパターン][値][//]
     *
     * @param imageKey 画像キー
     * @param pattern  メタデータパターン
     * @return メタデータ
     */
    @Nullable
    public static String extractValue(@NonNull String imageKey, @NonNull String pattern) {
        // Only the first occurrence of the prefix counts. For "//PDF:a.pdf//VIEWPORT_SIZE:10,20",
        // Pdf gives "a.pdf" and ViewportSize gives "10,20". An absent prefix gives null, and a
        // prefix at the very end gives an empty string.
        int index = imageKey.indexOf(pattern);
        if (index < 0) {
            return null;
        }
        int startIndex = index + pattern.length();
        int toIndex = imageKey.indexOf("//", startIndex);
        return imageKey.substring(startIndex, toIndex < 0 ? imageKey.length() : toIndex);
    }

    /**
     * 画像キービルダー.
     */
    public static class Builder {

        @Nullable
        public String xhtmlPath;

        @Nullable
        public String pdfPath;

        @Nullable
        public String imagePath;

        @Nullable
        public String errorCode;

        @Nullable
        public Size viewportSize;
    }

}
