/*
 * Implements MGPageManager.BindingInfo with formulas counting backwards from pageSum, where only
 * definition 1 adds extra adjustments. getDummyCoverPage and getRealPageIndex compute the same
 * value. Only index pageSum is disabled, and getRealPage returns 0.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * 右綴じ表のみ<br>
 *
 * @see MGBindingTypeRightBoth
 */
public class MGBindingTypeRightFront implements MGPageManager.BindingInfo {

    @Override
    public int getConvertedPage(final int pageSum, final int pageIndex, final int cursor,
                                final int totalPage, final int definition) {
        // For example, cursor 5, pageSum 10 and pageIndex 7 give 5 - 3 = 2, or 6 - 3 = 3 under
        // definition 1.
        int syncPage = cursor;
        if(1 == definition){
            syncPage += 1;
        }
        // 全ページ総数-要求インデックスにオフセットを入れて反転
        syncPage -= (pageSum - pageIndex);

        return syncPage;
    }

    @Override
    public int getDummyCoverPage(final int pageSum, final int pageIndex, final int definition) {

        final int nonBrunOffset;


        // pageSum 10 maps index 3 to 6. Under definition 1, index 10 gives 9 - 10 - 1 = -2.
        nonBrunOffset = pageSum - 1 - pageIndex;
        final boolean nonbrun = 1 == definition && pageSum == pageIndex;
        if (nonbrun) {
            return nonBrunOffset - 1;
        }
        return nonBrunOffset;

    }

    @Override
    public int getPageIndex(final int pageSum, final int pageIndex, final int corner,
                            final int definition) {

        // Only a corner equal to pageSum - 1 gives 1; pageIndex and definition are not used.
        if (pageSum - 1 == corner) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getLookInsidePage(final int pageSum, final int pageIndex, final int corner,
                                 final int definition) {
        // At that corner the index moves to the next even one above (4 and 5 both give 6).
        // Elsewhere an odd index is rounded up and an even one kept (5 gives 6, 4 stays 4).
        if (pageSum - 1 == corner) {
            if ((pageIndex & 1) == 0) {
                return pageIndex + 2;
            }
            return pageIndex + 1;
        }

        if ((pageIndex & 1) == 0) {
            return pageIndex;
        }
        return pageIndex + 1;
    }

    @Override
    public int getPageOffset(final int pageSum, final int pageIndex, final int limit,
                             final int cursor) {

        // pageSum 10 and pageIndex 4 give 6, or 5 when cursor is 1; limit is not used.
        final int offset = pageSum - pageIndex;
        final int syncPage;
        if (1 == cursor) {
            syncPage = offset - 1;
        } else {
            syncPage = offset;
        }
        return syncPage;
    }

    @Override
    public int getLogicalPage(final int pageSum) {
        return pageSum - 1;
    }

    @Override
    public int getRealPage(final int pageSum) {
        return 0;
    }

    @Override
    public int getRealPageIndex(final int pageSum, final int pageIndex, final int definition) {
        // ページ位置からオフセット算出し逆読み位置を計算
        final int nonBrunOffset = pageSum - 1 - pageIndex;
        // Same rule as getDummyCoverPage: only definition 1 at index pageSum takes one extra off.
        if (1 == definition && pageSum == pageIndex) {
            return nonBrunOffset - 1;
        }
        return nonBrunOffset;
    }

    @Override
    public int getTotalPages(final int pageSum, final int definition) {
        if (1 == definition) {
            return pageSum-1;
        } else {
            return pageSum;
        }
    }

    @Override
    public boolean isDisabledPage(final int pageSum, final int pageIndex) {
        // Unlike MGBindingTypeRightBoth, index 0 stays enabled.
        if (pageIndex == pageSum) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isHeadPage(final int pageSum, final int pageIndex, final int definition) {

        if(pageSum -1 == pageIndex){
            return true;
        }
        // Head pages are pageSum - 1, plus pageSum - 2 under definition 1.
        if(1 == definition && pageSum -2 == pageIndex){
            return true;
        }
        return false;
    }

    @Override
    public boolean isLookInsideHead(final int pageSum, final int pageIndex, final int definition) {

        if(0 == pageIndex){
            return true;
        }
        if(1 == definition && 1 == pageIndex){
            return true;
        }
        return false;
    }

    @Override
    public boolean isTailPage(final int pageSum, final int pageIndex, final int definition) {
        // Only definition 1 has a tail, at index pageSum + 1, for example 11 for 10 pages.
        if(1 == definition &&
                pageSum+1==pageIndex){
            return true;
        }
        return false;
    }

}
