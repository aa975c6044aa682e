/*
 * Wraps a viewer failure in a checked exception whose message names the error kind. Callers branch
 * on errorCodeType, and each kind carries its native numeric code.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * ビューアのエラー。
 */
public class ViewerError extends Exception {
    /**
     * エラーの種類とネイティブのエラーコード。
     */
    public enum ErrorCodeType {
        OUT_OF_MEMORY(1),
        INTERNAL_ERROR(999),
        OPEN_FAILED(1000),
        FRAME_TERMINATED(2100),
        EPUB_BROKEN_FILE(3000),
        EPUB_BROKEN_CONTAINER(3001),
        EPUB_BROKEN_OPF(3002),
        EPUB_BROKEN_NAV(3003),
        JNI_IO_EXCEPTION(5000),
        INVALID_CFI(9000),
        NO_PAGE_EXISTS(9001),
        UNKNOWN_FILE_FORMAT(9999),
        FILE_NOT_FOUND(10000),
        IMAGE_DECODING_FAILED(11000),
        IO_ERROR_WHILE_LOADING_IMAGE(11001),
        /**
         * The only negative code, -1; every other kind has a positive code.
         */
        OTHER_ERROR(-1);

        public final int code;

        ErrorCodeType(int code) {
            this.code = code;
        }
    }

    @NonNull
    public final ErrorCodeType errorCodeType;

    public ViewerError(@NonNull ErrorCodeType errorCodeType) {
        // The message holds the constant's name, not its number, e.g. "ErrorCodeType =
        // OPEN_FAILED" rather than 1000.
        super("ErrorCodeType = " + errorCodeType.name());
        this.errorCodeType = errorCodeType;
    }
}
