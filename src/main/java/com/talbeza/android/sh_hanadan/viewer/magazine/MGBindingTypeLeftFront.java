/*
 * Implements MGPageManager.BindingInfo, but only three methods compute anything. getLogicalPage
 * and getRealPage return pageSum minus 1, and isLookInsideHead tests an index against that base.
 * Every other method ignores its arguments and returns 0 or false.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * 左綴じ表だけがノンブルの場合
 *
 * @see MGBindingTypeLeftNone
 */
public class MGBindingTypeLeftFront implements MGPageManager.BindingInfo {

    @Override
    public int getConvertedPage(final int pageSum, final int pageIndex, final int cursor,
                                final int totalPage, final int definition) {
        return 0;
    }

    @Override
    public int getDummyCoverPage(final int pageSum, final int pageIndex, final int definition) {
        return 0;
    }

    @Override
    public int getLogicalPage(final int pageSum) {
        // Uses the same pageSum - 1 base as getRealPage and isLookInsideHead; for example, 10
        // pages give 9.
        return pageSum - 1;
    }

    @Override
    public int getLookInsidePage(final int pageSum, final int pageIndex, final int cursor, final int page) {
        return 0;
    }

    @Override
    public int getPageIndex(final int pageSum, final int pageIndex, final int cursor, final int page) {
        return 0;
    }

    @Override
    public int getPageOffset(final int pageSum, final int pageIndex, final int limit,
                             final int cursor) {
        return 0;
    }

    @Override
    public int getRealPage(final int pageSum) {

        // Equal to getLogicalPage for every pageSum.
        return pageSum-1;
    }

    @Override
    public int getRealPageIndex(final int pageSum, final int pageIndex, final int definition) {
        return 0;
    }

    @Override
    public int getTotalPages(final int pageSum, final int definition) {
        return 0;
    }

    @Override
    public boolean isDisabledPage(final int pageSum, final int pageIndex) {
        return false;
    }

    @Override
    public boolean isHeadPage(final int pageSum, final int pageIndex, final int definition) {
        return false;
    }

    @Override
    public boolean isLookInsideHead(final int pageSum, final int pageIndex, final int definition) {

        final int base = pageSum - 1;
        if(base == pageIndex) {
            return true;
        }
        // With pageSum 10 the base is 9. Definition 1 also accepts the index before it, 8, whereas
        // MGBindingTypeLeftBack accepts the index after its base.
        if(1==definition && base - 1 == pageIndex) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTailPage(final int pageSum, final int pageIndex, final int definition) {
        return false;
    }

}
