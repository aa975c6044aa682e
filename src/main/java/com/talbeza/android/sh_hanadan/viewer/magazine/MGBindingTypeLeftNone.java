/*
 * Implements MGPageManager.BindingInfo where page counts stay at pageSum and most indices shift
 * forward by one. getRealPageIndex is the only method that calls others, using isLookInsideHead
 * and isHeadPage to decide whether to advance one more.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * 左綴じノンブルなし
 *
 * @see MGBindingTypeLeftBoth
 */
public class MGBindingTypeLeftNone implements MGPageManager.BindingInfo {

    @Override
    public int getConvertedPage(final int pageSum, final int pageIndex, final int cursor,
                                final int totalPage, final int definition) {
        final int offset;
        offset = totalPage - 1;
        // For example, totalPage 20 and pageIndex 3 give 22; pageSum, cursor and definition are
        // not used.
        return offset + pageIndex;
    }

    @Override
    public int getDummyCoverPage(final int pageSum, final int pageIndex, final int definition) {
        return pageIndex + 1;
    }

    /**
     * 先頭ページのインデックスを返す
     * @return 先頭ページのインデックス
     */
    public int headPage(){
        return 0;
    }

    @Override
    public int getLogicalPage(final int pageSum) {
        return pageSum;
    }

    @Override
    public int getLookInsidePage(final int pageSum, final int pageIndex, final int corner,
                                 final int definition) {

        // Rounds an odd index up to the next even one, so 3 gives 4 and 4 stays 4.
        if((pageIndex&1)!=0){
            return pageIndex+1;
        }
        return pageIndex;
    }

    @Override
    public int getPageIndex(final int pageSum, final int pageIndex, final int cursor,
                            final int page){
        return 0;
    }


    @Override
    public int getPageOffset(final int pageSum, final int pageIndex, final int limit,
                             final int cursor) {
        return pageIndex+1;
    }

    @Override
    public int getRealPage(final int pageSum) {
        return pageSum;
    }

    @Override
    public int getRealPageIndex(final int pageSum, final int pageIndex, final int definition) {

        // Under definition 1 the head indices are 0 and 1 and the look-inside heads are pageSum -
        // 1 and pageSum - 2. Both tests therefore hold only when pageSum is 3 or less: pageSum 3
        // with index 1 gives 3, but pageSum 10 with index 1 gives 2.
        final int realIndex = pageIndex + 1;
        // 単ページ指定で中扉かつ先頭ページの場合はさらに1進める
        if (1 == definition &&
                isLookInsideHead(pageSum, pageIndex, definition) &&
                isHeadPage(pageSum, pageIndex, definition)) {
            return realIndex + 1;
        }
        return realIndex;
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
        // headPage() is 0 here, so index 0 is the head page, plus index 1 under definition 1.
        if(headPage()==pageIndex){
            return true;
        }
        if(1==definition){
            if(headPage()+1==pageIndex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLookInsideHead(final int pageSum, final int pageIndex, final int definition) {

        if(pageSum - 1 == pageIndex) {
            return true;
        }
        if(1==definition && pageSum - 2 == pageIndex) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTailPage(final int pageSum, final int pageIndex, final int definition) {
        return false;
    }


}
