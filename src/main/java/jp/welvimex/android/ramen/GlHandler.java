package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * Runs {@link GlRunnable}s on the thread that owns the GL context.
 */
public interface GlHandler {
    void post(@NonNull GlRunnable runnable);
}
