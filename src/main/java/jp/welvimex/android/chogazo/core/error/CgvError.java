package jp.welvimex.android.chogazo.core.error;

import androidx.annotation.Nullable;

/**
 * Base error of the viewer core, carrying a numeric error code.
 */
public class CgvError extends RuntimeException {

    public final int errorCode;

    public CgvError(int errorCode, @Nullable Throwable cause) {
        super("error code: " + errorCode, cause);
        this.errorCode = errorCode;
    }

    /**
     * Out of memory (1) and read failures (1501, 5001) may pass on a later try; every other code
     * stays as it is.
     */
    public boolean isRetryable() {
        return errorCode == 1 || errorCode == 1501 || errorCode == 5001;
    }
}
