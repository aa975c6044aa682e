/*
 * Turns an array of image paths into a book with one page per path. Each path is both the page's
 * key and its location, and its array index becomes the spine position of its CFI. Sheets come
 * from the base class's default layout, and the book reports that both reading direction and cover
 * layout can be changed.
 */
package jp.welvimex.android.chogazo.core.imagelist;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.epub.EpubCfi;

/**
 * A book made of a list of image files, one page per file. Its direction and cover layout may be
 * changed.
 */
public class ImageListBook extends Book
{
    private final BitmapLoader mLoader;
    private final List<PageItem> mPages;

    public ImageListBook(@NonNull BitmapLoader loader, @NonNull String[] pathList)
    {
        mLoader = loader;
        mPages = new ArrayList<PageItem>(pathList.length);
        // The position i, not the path, sets each CFI, so repeated paths still get distinct CFIs.
        for (int i = 0; i < pathList.length; i++) {
            mPages.add(new ImagePageItem(pathList[i], i));
        }
    }

    @Override
    public boolean directionChangeSupported()
    {
        return true;
    }

    @Override
    public boolean coverLayoutChangeSupported()
    {
        return true;
    }

    @NonNull
    @Override
    public BitmapLoader getLoader()
    {
        return mLoader;
    }

    @NonNull
    @Override
    public List<SheetItem> createSheetItems()
    {
        return createDefaultSheetItems(mPages);
    }

    @Override
    public int getPageCount()
    {
        return mPages.size();
    }

    @Nullable
    @Override
    public String getKey(int pageIndex)
    {
        return mPages.get(pageIndex).getKey();
    }

    /**
     * One image file; its key and location are the path, and its CFI counts it as the n-th spine
     * item.
     */
    public static class ImagePageItem implements PageItem
    {
        public final String path;
        public final Cfi cfi;

        public ImagePageItem(@NonNull String path, int index)
        {
            this.path = path;
            // Built from the position alone, so reordering pathList changes the CFI of every page.
            this.cfi = new EpubCfi(index);
        }

        @NonNull
        @Override
        public String getKey()
        {
            return path;
        }

        @Nullable
        @Override
        public ClickableMap getClickableMap()
        {
            // Image pages never have clickable areas.
            return null;
        }

        @NonNull
        @Override
        public String getLocation()
        {
            return path;
        }

        @NonNull
        @Override
        public Cfi getCfi()
        {
            return cfi;
        }
    }
}
