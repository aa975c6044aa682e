package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One page of a book: its image key, location in the book, CFI and clickable areas.
 */
public interface PageItem
{
    @NonNull
    String getKey();

    @Nullable
    ClickableMap getClickableMap();

    @NonNull
    String getLocation();

    @NonNull
    Cfi getCfi();
}
