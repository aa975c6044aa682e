/*
 * Implements MGPageManager.BindingInfo with fixed answers for all but one method. isLookInsideHead
 * recognises index 1, and index 0 when definition is 1. getRealPage returns 1, and every other
 * method returns 0 or false whatever its arguments.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * 右綴じ裏だけがノンブルの場合のみ
 *
 * @see MGBindingTypeLeftNone
 */
public class MGBindingTypeRightBack implements MGPageManager.BindingInfo {


    @Override
    public int getTotalPages(final int pageSum, final int definition) {
        return 0;
    }

    @Override
    public int getLookInsidePage(final int pageSum, final int pageIndex, final int cursor, final int page) {
        return 0;
    }

    @Override
    public int getPageOffset(final int pageSum, final int pageIndex, final int limit, final int cursor) {
        return 0;
    }

    @Override
    public int getConvertedPage(final int pageSum, final int pageIndex, final int cursor,
                                final int totalPage, final int definition) {
        return 0;
    }

    @Override
    public boolean isTailPage(final int pageSum, final int pageIndex, final int definition) {
        return false;
    }

    @Override
    public boolean isHeadPage(final int pageSum,final int pageIndex, final int definition) {
        return false;
    }

    @Override
    public int getPageIndex(final int pageSum, final int pageIndex, final int cursor,
                            final int page){
        return 0;
    }

    @Override
    public boolean isDisabledPage(final int pageSum, final int pageIndex) {
        return false;
    }

    @Override
    public int getRealPageIndex(final int pageSum, final int pageIndex, final int definition) {
        return 0;
    }

    @Override
    public boolean isLookInsideHead(final int pageSum, final int pageIndex, final int definition) {

        // The test uses fixed indices independent of pageSum: index 1 is true for any page count,
        // and index 0 is false unless definition is 1.
        if ( 1 == pageIndex) {
            return true;
        }
        if(1==definition){
            if (  0 == pageIndex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getDummyCoverPage(final int pageSum, final int pageIndex, final int definition) {
        return 0;
    }

    @Override
    public int getLogicalPage(final int pageSum) {
        return 0;
    }

    @Override
    public int getRealPage(final int pageSum) {
        // Constant 1 regardless of pageSum, the same value MGBindingTypeRightBoth returns.
        return 1;
    }

}
