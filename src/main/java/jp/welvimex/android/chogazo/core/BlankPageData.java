package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

/**
 * Data class for constructing a {@link BlankSheetItem}.
 */
public class BlankPageData
{
    /**
     * Page key, {@link Book}-dependent.
     */
    public final String key;

    /**
     * Page index.
     */
    public final int index;

    /**
     * Constructor.
     */
    public BlankPageData(@NonNull String key, int index)
    {
        // The key is stored as given, with no check or copy.
        this.key = key;
        this.index = index;
    }
}
