/*
 * Load error raised while reading an image's size; the last constructor wraps another LoadError,
 * copying its code and key and keeping it as the cause.
 */
package jp.welvimex.android.chogazo.core.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Failure while getting the size of an image.
 */
public class GetSizeError extends LoadError {

    public GetSizeError(int errorCode, @Nullable String key) {
        super(errorCode, key);
    }

    public GetSizeError(int errorCode, @Nullable String key, @Nullable Throwable cause) {
        super(errorCode, key, cause);
    }

    public GetSizeError(@NonNull LoadError error) {
        super(error.errorCode, error.key, error);
    }
}
