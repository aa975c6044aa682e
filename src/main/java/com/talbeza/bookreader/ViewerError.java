/*
 * Defines a checked exception that carries an ErrorType, with the message "ErrorType = NAME". Each
 * ErrorType holds a numeric code. One valueOf overload maps a MARS ViewerError by comparing codes
 * with every constant and falls back to OTHER_ERROR. The other maps a CgvError through an explicit
 * table whose numbers do not follow this enum's codes.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * ビューワ用のエラーを表す例外
 */
public class ViewerError extends Exception {
    /**
     * Set once in the constructor and never null, so callers can switch on it directly.
     */
    @NonNull
    public final ErrorType errorType;

    public ViewerError(@NonNull ErrorType errorType) {
        // Delegates with a null cause.
        this(errorType, null);
    }

    public ViewerError(@NonNull ErrorType errorType, @Nullable Throwable cause) {
        // Example: OPEN_FAILED gives the message "ErrorType = OPEN_FAILED".
        super(new StringBuilder("ErrorType = ").append(errorType.name()).toString(), cause);
        this.errorType = errorType;
    }

    public enum ErrorType {
        /**
         * メモリ不足
         */
        OUT_OF_MEMORY(1),

        /**
         * システムなどの内部エラー
         */
        INTERNAL_ERROR(999),

        /**
         * 開けない/開けなかった場合のエラー
         */
        OPEN_FAILED(1000),

        /**
         * フレームが終了した場合のエラー
         */
        FRAME_TERMINATED(2100),

        /**
         * 配信書籍破損データ(EpubFile)エラー
         */
        EPUB_BROKEN_FILE(3000),

        /**
         * 配信書籍破損データ(Container XML)エラー
         */
        EPUB_BROKEN_CONTAINER(3001),

        /**
         * 配信書籍破損データ(OPF)エラー
         */
        EPUB_BROKEN_OPF(3002),

        /**
         * 配信書籍破損データ(navigation document)エラー
         */
        EPUB_BROKEN_NAVIGATION_DOCUMENT(3003),

        /**
         * JNI_IO_EXCEPTION エラー
         */
        JNI_IO_EXCEPTION(5000),

        /**
         * 不正なCFIのエラー
         */
        INVALID_CFI(9000),

        /**
         * ページが存在しないエラー
         */
        NO_PAGE_EXISTS(9001),

        /**
         * 未対応のファイルフォーマットエラー
         */
        UNKNOWN_FILE_FORMAT(9999),

        /**
         * 中にファイルがない場合のエラー
         */
        FILE_NOT_FOUND(10000),
        /**
         * 画像のデコードに失敗した場合のエラー
         */
        IMAGE_DECODING_FAILED(11000),

        /**
         * 画像のロードに失敗した場合のエラー
         */
        IO_ERROR_WHILE_LOADING_IMAGE(11001),

        /**
         * その他
         */
        OTHER_ERROR(-1);

        /**
         * Example codes: OPEN_FAILED is 1000 and OTHER_ERROR is -1.
         */
        public final int mErrorCode;

        ErrorType(int errorCode) {
            mErrorCode = errorCode;
        }

        /**
         * {@link jp.welvimex.android.mars.core.ViewerError}のエラーコードを内部向け{@link ViewerError}のエラーコードに変換する。
         *
         * @param viewerErr 変換対象のエラーオブジェクト
         */
        @NonNull
        public static ErrorType valueOf(@NonNull jp.welvimex.android.mars.core.ViewerError viewerErr) {
            // Constants are scanned in declaration order and the first equal code wins. Example:
            // code 3002 gives EPUB_BROKEN_OPF, and an unmatched code such as 42 reaches the
            // OTHER_ERROR fallback.
            for (ErrorType v : values()) {
                if (v.mErrorCode == viewerErr.errorCodeType.code) {
                    return v;
                }
            }
            return OTHER_ERROR;
        }

        /**
         * {@link CgvError}のエラーコードを内部向け{@link ViewerError}のエラーコードに変換する。
         *
         * @param cgvError 変換対象のエラーオブジェクト
         */
        @NonNull
        public static ErrorType valueOf(@NonNull CgvError cgvError) {
            // CgvError codes are translated, not matched. For example, CgvError 3000 becomes
            // OPEN_FAILED (1000) rather than EPUB_BROKEN_FILE (3000), and 1001 becomes
            // FILE_NOT_FOUND (10000).
            switch (cgvError.errorCode) {
            case 1:
                return OUT_OF_MEMORY;
            case 1001:
                return FILE_NOT_FOUND;
            case 1007:
                return NO_PAGE_EXISTS;
            case 3000:
                return OPEN_FAILED;
            case 3001:
                return ViewerError.ErrorType.EPUB_BROKEN_CONTAINER;
            case 3002:
                return ViewerError.ErrorType.EPUB_BROKEN_OPF;
            case 3003:
                return EPUB_BROKEN_NAVIGATION_DOCUMENT;
            // All eleven of these codes collapse into one image decoding failure.
            case 1010:
            case 1500:
            case 3100:
            case 5002:
            case 5004:
            case 6100:
            case 6101:
            case 6102:
            case 6103:
            case 9250:
            case 9251:
                return IMAGE_DECODING_FAILED;
            // These three codes become the image loading I/O error.
            case 1501:
            case 5001:
            case 6199:
                return IO_ERROR_WHILE_LOADING_IMAGE;
            // Any unlisted code, including 3000-range values other than 3000 to 3003, becomes
            // OTHER_ERROR.
            default:
                return ViewerError.ErrorType.OTHER_ERROR;
            }
        }
    }
}
