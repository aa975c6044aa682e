/*
 * Implements MGPageManager.BindingInfo with integer formulas in which indices 0 and pageSum are
 * disabled ends, and many results branch on definition 1, 2 or 3. The only internal calls are
 * isHeadPage reading headPage and getPageOffset reading isTailPage. getLogicalPage and getRealPage
 * both return pageSum - 2.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * 左とじ
 *
 * @see MGBindingTypeLeftFront
 */
public class MGBindingTypeLeftBoth implements MGPageManager.BindingInfo {

    @Override
    public int getConvertedPage(final int pageSum, final int pageIndex, final int cursor,
                                final int totalPage, final int definition) {

        // Definition 1 returns pageIndex unchanged; otherwise the index is shifted by totalPage -
        // 2 (definition 3) or totalPage - 1. For example, totalPage 20 and pageIndex 4 give 22 for
        // definition 3 and 23 for definition 2.
        if(1 == definition){
            return pageIndex;
        }

        final int offset;

        if(3==definition){
            offset = totalPage - 2;
        } else {
            offset = totalPage - 1;
        }

        final int syncedPage = pageIndex + offset;

        return syncedPage;

    }

    @Override
    public int getDummyCoverPage(final int pageSum, final int pageIndex, final int definition) {
        int dummy;
        // Only under definition 1 do the end indices move forward one: pageSum 10 maps 0 to 1 and
        // 10 to 11, while 5 stays 5. getRealPageIndex applies the same rule.
        if (1 == definition) {
            if (pageIndex == 0 || pageIndex == pageSum) {
                dummy = pageIndex + 1;
            }else{
                dummy = pageIndex;
            }
        }else{
            dummy = pageIndex;
        }
        return dummy;
    }

    /**
     * 先頭ページのインデックスを返す
     * @return 先頭ページのインデックス
     */
    public int headPage(){
        return 1;
    }

    @Override
    public int getLogicalPage(final int pageSum) {
        return pageSum - 2;
    }

    @Override
    public int getLookInsidePage(final int pageSum, final int pageIndex, final int corner,
                                 final int definition) {
        // Moves to the even index above, so 4 and 5 both give 6. Definition 2 always does this;
        // other definitions do it only when corner is pageSum - 1.
        if(2==definition){
            if((pageIndex&1)==0) {
                return pageIndex+2;
            }
            return pageIndex +1;
        }else {
            if(pageSum - 1 == corner){
                if((pageIndex&1)==0) {
                    return pageIndex+2;
                }
                return pageIndex +1;
            }
        }
        return pageIndex;
    }

    @Override
    public int getPageIndex(final int pageSum, final int pageIndex, final int corner,
                            final int definition){

        // Uses the same conditions as getLookInsidePage but returns a code. Even indices get 3;
        // odd indices get 1 under definition 2 and 2 in the corner case; otherwise the result is
        // 0.
        if(2==definition){
            if((pageIndex&1)==0) {
                return 3;
            }
            return 1;
        }else {
            if(pageSum - 1 == corner){
                if((pageIndex&1)==0) {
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

        // Branches on cursor. With pageIndex 4, cursor 1 gives 5 if limit is 1 and 4 otherwise,
        // and cursor 2 gives 5. A cursor outside 1 to 3 gives 6 when limit is 1, otherwise 5.
        if (1 == cursor) {
            if (1 == limit) {
                return pageIndex + 1;
            }
            return pageIndex;
        }else if(2 == cursor){
            return pageIndex + 1;
        }else if(3 == cursor){
            // cursor is passed as isTailPage's definition, so this is the definition-3 test:
            // pageIndex 0 or pageSum + 2.
            if(1 == limit && isTailPage(pageSum, pageIndex, cursor)){
                return pageIndex + 1;
            }
            return pageIndex;
        }else{
            if(1 == limit && 0!=pageIndex){
                return pageIndex+2;
            }else{
                return pageIndex+1;
            }
        }
    }

    @Override
    public int getRealPage(final int pageSum) {
        return pageSum - 2;
    }

    @Override
    public int getRealPageIndex(final int pageSum, final int pageIndex, final int definition) {

        if(1==definition){
            if(pageIndex==0|| pageIndex==pageSum){
                return pageIndex+1;
            }
        }
        return pageIndex;
    }

    @Override
    public int getTotalPages(final int pageSum, final int definition) {
        // With pageSum 12: definitions 1 and 2 give 11, definition 3 gives 10, and anything else
        // gives 12.
        if(1==definition){
            return pageSum -1;
        }else if( 2==definition){
            return pageSum-1;
        }else if( 3==definition){
            return pageSum-2;
        }else {
            return pageSum;
        }
    }

    @Override
    public boolean isDisabledPage(final int pageSum, final int pageIndex) {
        if(0==pageIndex || pageIndex==pageSum){
            return true;
        }
        return false;
    }

    @Override
    public boolean isHeadPage(final int pageSum, final int pageIndex, final int definition) {

        // headPage() is 1, so index 1 is always a head page; definition 1 also accepts index 0.
        if(headPage()==pageIndex){
            return true;
        }
        if(1==definition){
            if(headPage()-1==pageIndex) {
                return true;
            }
        }

        return false;

    }

    @Override
    public boolean isLookInsideHead(final int pageSum, final int pageIndex, final int definition) {

        final int base = pageSum - 2;
        if(base == pageIndex) {
            return true;
        }
        if(1==definition && base +1 == pageIndex) {
            return true;
        }
        return false;
    }


    @Override
    public boolean isTailPage(final int pageSum, final int pageIndex, final int definition) {

        // With pageSum 10, tail indices are 0 for definition 1, 11 for definition 2, and 0 or 12
        // for definition 3; other definitions never match.
        if(1==definition){
            if(0==pageIndex){
                return true;
            }

        }else if( 2==definition){
            if(pageSum+1==pageIndex){
                return true;
            }

        }else if( 3==definition){
            if(0==pageIndex || pageSum+2==pageIndex){
                return true;
            }
        }
        return false;
    }

}
