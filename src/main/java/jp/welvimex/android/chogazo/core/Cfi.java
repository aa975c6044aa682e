package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

/**
 * Position of a page, written as a CFI string.
 */
public interface Cfi
{
    /**
     * Whether the given CFI string points to this position.
     */
    boolean matches(@NonNull String path);

    /**
     * The CFI string of this position.
     */
    @NonNull
    String get();
}
