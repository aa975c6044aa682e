package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class to represent each book.
 */
public abstract class Book
{
    // PROPERTIES

    /**
     * Book title.
     * Default = Empty
     */
    private String mTitle = "";

    /**
     * Book author.
     * Default = Empty
     */
    private String mAuthor = "";

    /**
     * Book publisher.
     * Default = Empty
     */
    private String mPublisher = "";

    /**
     * Whether to view this book Right->Left or Left->Right.
     * Default = true
     */
    private boolean mRtl = true;

    /**
     * Optional sheet layout for cover page.
     * Default = null
     */
    private SheetLayout mCoverLayout = null;

    /**
     * Optional sheet layout for other general pages.
     * Default = null
     */
    private SheetLayout mDefaultSheetLayout = null;

    /**
     * Beginning page index, used for extracting partial view.
     * Default = -1
     */
    private int mReadingBeginIndex = -1;

    /**
     * Ending page index, used for extracting partial view.
     * Default = -1
     */
    private int mReadingEndIndex = -1;

    public Book()
    {
    }

    /**
     * Adds {@link SheetItem} to sheet list.
     *
     * @param sheets Sheet list.
     * @param page1 Page to add.
     * @param imageIndex Sheet index.
     * @return Next sheet index; unchanged if nothing was added.
     */
    public int addSheetItem(@NonNull List<SheetItem> sheets, @Nullable PageItem page1, int imageIndex)
    {
        // A single page always becomes a CENTER sheet with no scroll mode and both orientations
        // allowed.
        return addSheetItem(sheets, page1, imageIndex, AccessScroll.NONE, AccessOrientation.BOTH);
    }

    /**
     * Adds {@link SheetItem} to sheet list.
     *
     * @param sheets Sheet list.
     * @param page1 Page to add.
     * @param imageIndex Sheet index.
     * @param scroll Scroll mode for this page.
     * @param ori Orientation mode for this page.
     * @return Next sheet index; unchanged if nothing was added.
     */
    public int addSheetItem(@NonNull List<SheetItem> sheets, @Nullable PageItem page1, int imageIndex,
                               @NonNull AccessScroll scroll, @NonNull AccessOrientation ori)
    {
        // A null page adds nothing and leaves the index unchanged.
        if (page1 == null) {
            return imageIndex;
        }

        sheets.add(new SheetItem(page1, SheetLayout.CENTER, imageIndex, scroll, ori));
        ++imageIndex;

        return imageIndex;
    }

    /**
     * Adds {@link SheetItem} to sheet list.
     *
     * @param sheets Sheet list.
     * @param page1 Page placed on the left.
     * @param page2 Page placed on the right.
     * @param imageIndex Sheet index.
     * @return Next sheet index; unchanged if nothing was added.
     */
    public int addSheetItem(@NonNull List<SheetItem> sheets, @Nullable PageItem page1, @Nullable PageItem page2, int imageIndex)
    {
        // If only one page is null, the other still gets a sheet and the index advances by one.
        if (page1 == null && page2 == null) {
            return imageIndex;
        }

        // Both pages share one imageIndex. In RTL the right page is added first, so list order
        // follows reading order.
        if (isRtl()) {
            if (page2 != null) {
                sheets.add(new SheetItem(page2, SheetLayout.RIGHT, imageIndex));
            }
            if (page1 != null) {
                sheets.add(new SheetItem(page1, SheetLayout.LEFT, imageIndex));
            }
        }
        else {
            if (page1 != null) {
                sheets.add(new SheetItem(page1, SheetLayout.LEFT, imageIndex));
            }
            if (page2 != null) {
                sheets.add(new SheetItem(page2, SheetLayout.RIGHT, imageIndex));
            }
        }
        ++imageIndex;

        return imageIndex;
    }

    /**
     * Checks whether direction (=RTL) change is allowed.
     *
     * @return False to disable direction change of this book.
     */
    public boolean directionChangeSupported()
    {
        return false;
    }

    /**
     * Checks whether cover layout change is allowed.
     *
     * @return False to disable cover layout change of this book.
     */
    public boolean coverLayoutChangeSupported()
    {
        return false;
    }

    /**
     * Generates the sheet list from the given pages, applying cover layout,
     * default layout, direction and reading range.
     *
     * @param pages Pages from all readable page indices.
     */
    @NonNull
    public List<SheetItem> createDefaultSheetItems(@NonNull List<PageItem> pages)
    {
        final boolean isRtl = this.isRtl();
        final SheetLayout defaultLayout = getDefaultLayout();

        List<SheetItem> sheets = new ArrayList<SheetItem>(pages.size());

        /// Cover layout handling ///
        SheetLayout layout = getCoverLayout();
        int i = 0;
        int imageIndex = 0;
        // A cover placed on the side that begins a spread, or centered, gets a sheet of its own.
        // For example, in RTL with a LEFT cover, page 0 becomes sheet 0 and pages 1 and 2 form
        // sheet 1. pages.get(0) throws if pages is empty.
        if (layout == SheetLayout.CENTER
            || (isRtl && layout == SheetLayout.LEFT)
            || (!isRtl && layout == SheetLayout.RIGHT)) {
            // Cover gets a sheet of its own.
            sheets.add(new SheetItem(pages.get(0), layout, 0));
            // Clearing the layout makes the loop pick the default layout for the next sheet.
            layout = null;
            i = 1;
            imageIndex = 1;
        }

        final int size = pages.size();
        while (i < size) {
            // Any other cover layout applies to the first page only.
            if (layout == null) {
                // Without a default layout, each sheet starts on the side reading begins from.
                layout = defaultLayout != null ? defaultLayout : (isRtl ? SheetLayout.RIGHT : SheetLayout.LEFT);
            }

            sheets.add(new SheetItem(pages.get(i), layout, imageIndex));
            ++i;
            // A second page joins the sheet only when there is no default layout, or when the
            // default is not CENTER and differs from this page's layout. A default equal to the
            // starting side therefore gives one page per sheet. In RTL with no layouts set, 5
            // pages give sheets (0R,1L), (2R,3L) and (4R), indexed 0, 1 and 2.
            if (i < size
                && (defaultLayout == null || (defaultLayout != SheetLayout.CENTER && defaultLayout != layout))) {
                final SheetLayout secondLayout = isRtl ? SheetLayout.LEFT : SheetLayout.RIGHT;
                sheets.add(new SheetItem(pages.get(i), secondLayout, imageIndex));
                ++i;
            }
            ++imageIndex;
            layout = null;
        }

        // Reading indices are page indices. They match list positions because every page adds
        // exactly one SheetItem. The result is a subList view, and it throws if the end index
        // exceeds pages.size().
        sheets = sheets.subList(getReadingBeginIndex(), getReadingEndIndex());
        return sheets;
    }

    /**
     * Gets the book title.
     *
     * @return Non-null title. If there's no title, empty string will be returned.
     */
    @NonNull
    public String getTitle()
    {
        return mTitle;
    }

    /**
     * Sets the book title.
     *
     * @see #getTitle()
     */
    public void setTitle(@NonNull String title)
    {
        mTitle = title;
    }

    /**
     * Gets the book author.
     *
     * @return Non-null author. If there's no author, empty string will be returned.
     */
    @NonNull
    public String getAuthor()
    {
        return mAuthor;
    }

    /**
     * Sets the book author.
     *
     * @see #getAuthor()
     */
    public void setAuthor(@NonNull String author)
    {
        mAuthor = author;
    }

    /**
     * Gets the book publisher.
     *
     * @return Non-null publisher. If there's no publisher, empty string will be returned.
     */
    @NonNull
    public String getPublisher()
    {
        return mPublisher;
    }

    /**
     * Sets the book publisher.
     *
     * @see #getPublisher()
     */
    public void setPublisher(@NonNull String publisher)
    {
        mPublisher = publisher;
    }

    /**
     * Gets the key of the cover image.
     *
     * @return Cover image's key. Null by default.
     */
    @Nullable
    public String getCoverImageKey()
    {
        return null;
    }

    /**
     * Gets the whole nav items as a nested list.
     *
     * Default implementation is fully empty list,
     * override if contents contains navigation data.
     */
    @NonNull
    public List<NavItem> getNavItems()
    {
        // Returns a new empty list on each call.
        return new ArrayList<NavItem>();
    }

    /**
     * Gets the viewer page direction.
     *
     * @return True if Right-to-Left, False if Left-to-Right.
     */
    public boolean isRtl()
    {
        return mRtl;
    }

    /**
     * Sets the viewer page direction. (= RTL or LTR)
     *
     * @throws UnsupportedOperationException If unsupported.
     */
    public void setRtl(boolean rtl)
    {
        // directionChangeSupported returns false by default, so setRtl throws unless a subclass
        // enables it.
        if (!directionChangeSupported()) {
            throw new UnsupportedOperationException();
        }
        mRtl = rtl;
    }

    /**
     * Gets the cover style, one of:
     * {@link SheetLayout#LEFT} or {@link SheetLayout#RIGHT} or {@link SheetLayout#CENTER}.
     *
     * @return Cover layout. Null if not set.
     */
    @Nullable
    public SheetLayout getCoverLayout()
    {
        return mCoverLayout;
    }

    /**
     * Sets the cover style, to confirm which page to use and how to display them.
     *
     * @param layout Nullable.
     * @throws UnsupportedOperationException If unsupported.
     */
    public void setCoverLayout(@Nullable SheetLayout layout)
    {
        // coverLayoutChangeSupported returns false by default, so this throws unless a subclass
        // enables it.
        if (!coverLayoutChangeSupported()) {
            throw new UnsupportedOperationException();
        }
        mCoverLayout = layout;
    }

    /**
     * Gets the default sheet style, used for pages other than the cover.
     *
     * @return Default layout. Null if not set.
     */
    @Nullable
    public SheetLayout getDefaultLayout()
    {
        return mDefaultSheetLayout;
    }

    /**
     * Sets the default sheet style.
     *
     * @param layout SheetLayout.RIGHT | LEFT | CENTER, or if you don't care --> null.
     */
    public void setDefaultLayout(@Nullable SheetLayout layout)
    {
        // Unlike the other layout setter, this has no support check.
        mDefaultSheetLayout = layout;
    }

    // ABSTRACT

    /** Image loader for this book. May not be null. */
    @NonNull
    public abstract BitmapLoader getLoader();

    /** Sheet items getter for this book. May not be null. */
    @NonNull
    public abstract List<SheetItem> createSheetItems();

    /**
     * Gets the whole number of page from this book.
     */
    public abstract int getPageCount();

    /**
     * Gets the key of the specified page.
     *
     * @param pageIndex Range must be [0~{@link #getPageCount()})
     * @return Nullable key.
     */
    @Nullable
    public abstract String getKey(int pageIndex);

    // ACCESSOR

    /**
     * Gets the index of first page of consuming this book.
     * If never set, return value is always 0.
     */
    public int getReadingBeginIndex()
    {
        // -1 marks the value as unset.
        return mReadingBeginIndex == -1 ? 0 : mReadingBeginIndex;
    }

    /**
     * Gets the end index of consuming this book.
     * If never set, return value is always {@link #getPageCount()}.
     */
    public int getReadingEndIndex()
    {
        // While unset, the end follows getPageCount on every call.
        return mReadingEndIndex == -1 ? getPageCount() : mReadingEndIndex;
    }

    /**
     * Sets the readable range.
     * Will affect on the return value of {@link #createDefaultSheetItems(List)}.
     *
     * @param begin Beginning index to consume this book. Inclusive. Must be >= 0 and < end.
     * @param end Ending index to consume this book. Exclusive. Must be <= {@link #getPageCount()}.
     */
    public void setReadingRange(int begin, int end)
    {
        // The end index is checked against the page count at the time of the call. An empty range,
        // such as begin 2 and end 2, is rejected.
        if (begin < 0) {
            throw new IndexOutOfBoundsException("beginIndex = " + begin);
        }
        if (end > getPageCount()) {
            throw new IndexOutOfBoundsException("endPageIndex(" + end + ") > getPageCount(" + getPageCount() + ")");
        }
        if (begin >= end) {
            throw new IllegalArgumentException("beginIndex(" + begin + ") >= endPageIndex(" + end + ")");
        }
        // Both fields are set only after every check passes, so a failed call changes neither.
        mReadingBeginIndex = begin;
        mReadingEndIndex = end;
    }
}
