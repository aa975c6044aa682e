/*
 * Implements MGPageManager.BindingInfo with formulas that mostly count backwards from pageSum, so
 * head pages sit at the high end and look-inside heads at the low end. Indices 0 and pageSum are
 * disabled. getRealPageIndex delegates to getDummyCoverPage, and getPageOffset consults
 * isTailPage.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * 右綴じ
 *
 * @see MGBindingTypeRightFront
 * @see MGBindingTypeLeftFront
 */
public class MGBindingTypeRightBoth implements MGPageManager.BindingInfo {

    @Override
    public int getConvertedPage(final int pageSum, final int pageIndex, final int cursor,
                                final int totalPage, final int definition) {
        final int offset;
        // For example, pageSum 10, pageIndex 7 and cursor 5 give offset 6 under definition 1, so
        // the result is 6 - 3 = 3; definition 2 gives 4 - 3 = 1. totalPage is not used.
        if (3 == definition || 1 == definition){
            offset = cursor + 1;
        }else if (2 == definition) {
            offset = cursor - 1;
        } else {
            offset = cursor;
        }
        // 全ページ総数-要求インデックスにオフセットを入れて反転
        final int syncPage = offset - (pageSum - pageIndex);

        return syncPage;
    }

    @Override
    public int getDummyCoverPage(final int pageSum, final int pageIndex, final int definition) {
        int dummy;
        final int total_size = pageSum - 1;

        // Counts down from pageSum - 1, so pageSum 10 maps index 3 to 6. Under definition 1 the
        // end indices drop one more: 0 gives 8 and 10 gives -2.
        if(1 == definition){
            if(pageIndex == pageSum || pageIndex == 0){
                //　ダミー表紙を表示
                dummy = total_size - pageIndex - 1;
            }else{
                dummy = total_size - pageIndex;
            }
        }else{
            dummy = total_size - pageIndex;
        }

        return dummy;
    }

    @Override
    public int getLogicalPage(final int pageSum) {
        return pageSum - 2;
    }

    @Override
    public int getLookInsidePage(final int pageSum, final int pageIndex, final int corner,
                                 final int definition) {

        // The corner test runs first under any definition. Either branch moves to the next even
        // index above (4 and 5 both give 6); otherwise the index is unchanged.
        if (pageSum - 1 == corner) {
            if ((pageIndex & 1) == 0) {
                return pageIndex + 2;
            }
            return pageIndex + 1;
        }
        if (2 == definition) {
            if ((pageIndex & 1) == 0) {
                return pageIndex + 2;
            }
            return pageIndex + 1;
        }
        return pageIndex;
    }

    @Override
    public int getPageIndex(final int pageSum, final int pageIndex, final int corner,
                            final int definition){

        // The codes mirror MGBindingTypeLeftBoth with the branches swapped. The corner case gives
        // 3 for even and 1 for odd indices; definition 2 gives 3 or 2.
        if (pageSum - 1 == corner) {
            if ((pageIndex & 1) == 0) {
                return 3;
            }
            return 1;
        } else {
            if(2==definition) {
                if ((pageIndex & 1) == 0) {
                    return 3;
                }
                return 2;
            }
        }
        return 0;
    }

    @Override
    public int getPageOffset(final int pageSum, final int pageIndex, final int limit,
                             final int cursor) {

        final int offset;
        // page is the distance from the end: pageSum 10 and pageIndex 4 give 6. Cursor 1 then
        // yields 5, cursor 2 yields 5 or 6 depending on limit, and cursor 3 yields 4 at a tail
        // with limit 1, otherwise 5.
        final int page = pageSum - pageIndex;
        if (1 == cursor) {
            offset = page - 1;
        } else if (2 == cursor) {
            if (1 == limit) {
                offset = page - 1;
            } else {
                offset = page;
            }
        } else if (3 == cursor) {
            // Passing cursor as the definition makes this the definition-3 tail test: pageIndex 0
            // or pageSum + 2.
            final boolean tail = 1 == limit && isTailPage(pageSum, pageIndex, cursor);
            if (tail) {
                offset = page - 2;
            } else {
                offset = page - 1;
            }
        } else {
            // [裏]の場合
            final boolean nonbrun = 1 == limit && pageSum - 2 == pageIndex;
            // With limit 1, index pageSum - 2 shifts back one: pageSum 10 and pageIndex 8 give 1
            // instead of 2.
            if (nonbrun) {
                offset = page - 1;
            } else {
                offset = page;
            }
        }
        return offset;
    }

    @Override
    public int getRealPage(final int pageSum) {
        return 1;
    }

    @Override
    public int getRealPageIndex(final int pageSum, final int pageIndex, final int definition) {
        // Same value as getDummyCoverPage, so the definition-1 end-index adjustment applies here
        // too.
        int nonBrunOffset = getDummyCoverPage(pageSum, pageIndex, definition);

        return nonBrunOffset;
    }

    @Override
    public int getTotalPages(final int pageSum, final int definition) {
        if (1 == definition) {
            return pageSum - 1;
        }else if (2 == definition) {
            return pageSum - 1;
        } else if (3 == definition) {
            return pageSum - 2;
        } else {
            return pageSum;
        }
    }

    @Override
    public boolean isDisabledPage(final int pageSum, final int pageIndex) {
        if (0 == pageIndex || pageIndex == pageSum) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isHeadPage(final int pageSum, final int pageIndex, final int definition) {
        // Head pages are pageSum - 1, plus pageSum - 2 under definition 1.
        if(pageSum -1 == pageIndex){
            return true;
        }
        if(1==definition){
            if(pageSum - 2 == pageIndex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLookInsideHead(final int pageSum, final int pageIndex, final int definition) {
        // Look-inside heads are index 1, plus index 0 under definition 1, whatever pageSum is.
        if (1 == pageIndex) {
            return true;
        }
        if(1==definition){
            if (0 == pageIndex) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean isTailPage(final int pageSum, final int pageIndex, final int definition) {

        // With pageSum 10: definition 1 matches 11, definition 2 matches 0, and definition 3
        // matches 0 or 12.
        if (1 == definition) {
            if (pageSum + 1 == pageIndex) {
                return true;
            }

        } else if (2 == definition) {
            if (0 == pageIndex) {
                return true;
            }

        } else if (3 == definition) {
            if (pageSum + 2 == pageIndex || 0 == pageIndex) {
                return true;
            }
        }
        return false;
    }

}
