package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Blank image sheet, representing an empty page.
 *
 * This kind of {@link SheetItem} is always {@link SheetLayout#CENTER}.
 */
public class BlankSheetItem extends SheetItem
{
    /**
     * Constructor initialized by page key.
     *
     * @param key Key of the blank page.
     * @param index Sheet index.
     */
    public BlankSheetItem(@NonNull String key, int index)
    {
        // Blank sheets are always centered, whatever the book's direction or default layout.
        super(new BlankPageItem(key), SheetLayout.CENTER, index);
    }

    /**
     * Blank page item.
     * It has no clickable map.
     */
    public static class BlankPageItem implements PageItem
    {
        public final String key;
        public final Cfi cfi;

        // CONSTRUCTOR

        /**
         * Default constructor, accepts page key.
         */
        public BlankPageItem(@NonNull String key)
        {
            this.key = key;
            // The CFI string is the page key itself, read through BlankPageItem.this.key on each
            // call.
            this.cfi = new SimpleCfi()
            {
                @NonNull
                @Override
                public String get()
                {
                    return BlankPageItem.this.key;
                }
            };
        }

        @NonNull
        @Override
        public String getKey()
        {
            return key;
        }

        @Nullable
        @Override
        public ClickableMap getClickableMap()
        {
            // Blank pages have no clickable areas.
            return null;
        }

        @NonNull
        @Override
        public String getLocation()
        {
            // Location and key are the same string for blank pages.
            return key;
        }

        @NonNull
        @Override
        public Cfi getCfi()
        {
            return cfi;
        }
    }
}
