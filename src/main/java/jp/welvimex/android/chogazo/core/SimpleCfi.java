package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

/**
 * A CFI that matches only its own string.
 */
public abstract class SimpleCfi implements Cfi
{
    @Override
    public boolean matches(@NonNull String path)
    {
        return get().equals(path);
    }
}
