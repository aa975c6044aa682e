/*
 * Implements MGPageManager.BindingInfo by mirroring indices against pageSum, with page counts left
 * at pageSum. getRealPageIndex is the only method that calls another, using isLookInsideHead to
 * decide whether to subtract one.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * 右綴じノンブルなし<br>
 *
 * @see MGBindingTypeRightBoth
 */
public class MGBindingTypeRightNone implements MGPageManager.BindingInfo {



    @Override
    public int getConvertedPage(final int pageSum, final int pageIndex, final int cursor,
                                final int totalPage, final int definition) {
        // 要求インデックスから反転  0..[最後のページ]
        final int syncPage = pageIndex - (pageSum - cursor);
        return syncPage;
    }

    @Override
    public int getDummyCoverPage(final int pageSum, final int pageIndex, final int definition) {
        // 要求インデックスから反転  0..[最後のページ]
        return (pageSum - pageIndex);
    }

    @Override
    public int getLogicalPage(final int pageSum) {
        return pageSum;
    }

    @Override
    public int getLookInsidePage(final int pageSum, final int pageIndex, final int corner,
                                 final int definition) {
        // Rounds an odd index up to the next even one, so 5 gives 6 and 4 stays 4.
        if ((pageIndex & 1) == 0) {
            return pageIndex;
        }
        return pageIndex + 1;
    }

    @Override
    public int getPageIndex(final int pageSum, final int pageIndex, final int corner,
                            final int definition) {
        return 0;
    }

    @Override
    public int getPageOffset(final int pageSum, final int pageIndex, final int limit,
                             final int cursor) {
        final int syncPage;
        syncPage = pageSum - pageIndex;
        return syncPage;
    }

    @Override
    public int getRealPage(final int pageSum) {
        return 0;
    }

    @Override
    public int getRealPageIndex(final int pageSum, final int pageIndex, final int definition) {
        final int nonBrunOffset;

        // Under definition 1 with pageSum 10, index 10 gives -1 and index 9 gives 0, while index 4
        // stays 6. The isLookInsideHead test excludes a page only when pageSum is 0 or 1; for
        // example, pageSum 1 with index 0 keeps 1.
        nonBrunOffset = pageSum - pageIndex;

        // 単ページ指定で中扉でない先頭ページの場合は1減らす
        final boolean nonbrun = 1 == definition && !isLookInsideHead(pageSum, pageIndex, definition)
                && (pageSum == pageIndex || (1 == definition && pageSum - 1 == pageIndex));
        if (nonbrun) {
            return nonBrunOffset -1;
        }
        return nonBrunOffset;

    }

    @Override
    public int getTotalPages(final int pageSum, final int definition) {
        return pageSum;
    }

    @Override
    public boolean isDisabledPage(final int pageSum, final int pageIndex) {
        return false;
    }

    @Override
    public boolean isHeadPage(final int pageSum, final int pageIndex, final int definition) {

        // Head pages are pageSum, plus pageSum - 1 under definition 1.
        if(pageSum == pageIndex){
            return true;
        }
        if(1 == definition && pageSum-1 == pageIndex){
            return true;
        }

        return false;
    }

    @Override
    public boolean isLookInsideHead(final int pageSum, final int pageIndex, final int definition) {
        if (0 == pageIndex) {
            return true;
        }
        // Besides index 0, definition 1 also matches index -1.
        if(1 == definition && -1 == pageIndex){
            return true;
        }
        return false;
    }


    @Override
    public boolean isTailPage(final int pageSum, final int pageIndex, final int definition) {
        return false;
    }

}
