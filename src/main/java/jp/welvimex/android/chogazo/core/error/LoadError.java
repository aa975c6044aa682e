package jp.welvimex.android.chogazo.core.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Failure while loading the image of a key.
 */
public class LoadError extends CgvError {

    public final String key;

    public LoadError(int errorCode, @Nullable String key) {
        this(errorCode, key, null);
    }

    public LoadError(int errorCode, @Nullable String key, @Nullable Throwable cause) {
        super(errorCode, cause);
        this.key = key;
    }

    /**
     * A LoadError is passed on as it is; any other CgvError keeps its code, an out of memory error
     * becomes code 1 and anything else 999999.
     */
    @NonNull
    public static LoadError wrap(@Nullable String key, @NonNull Throwable t) {
        if (t instanceof LoadError) {
            return (LoadError) t;
        }
        if (t instanceof CgvError) {
            return new LoadError(((CgvError) t).errorCode, key, t);
        }
        if (t instanceof OutOfMemoryError) {
            return new LoadError(1, key, t);
        }
        return new LoadError(999999, key, t);
    }
}
