/*
 * Answers page questions for the current contents by passing its page count and this object's
 * cover settings to a BindingInfo strategy chosen from cover type and binding type. Two strategies
 * are held: bindingInfo for the contents itself, and dummyBindingInfo for the look-inside preview.
 * setLookInsideDummyCoverType builds dummyBindingInfo from the head and tail pages stored here.
 * bindingInfo and currentContents must be set before these methods run. Each query first fetches
 * the current ContentsInfo and, when it is null, logs and returns -1 or false. The fields are
 * volatile so writes become visible to other threads.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;

public class MGPageManager {

    final public MGViewerActivity activity;

    /**
     * Cover type derived for the look-inside preview; also used for the total page count and page
     * conversion in permission look-inside mode.
     */
    public volatile int lookInsideCoverType = 0;

    public volatile int bindingCoverType = 0;

    /**
     * Look-inside tail and head pages, set to -1 when no contents info is found; a negative value
     * makes convertLookInsideLoadPage return -1.
     */
    public volatile int lookInsideTailPage = 0;

    public volatile int lookInsideHeadPage = 0;

    public volatile BindingInfo bindingInfo = null;


    public volatile BindingInfo dummyBindingInfo = null;

    public volatile ContentsInfo currentContents = null;

    public volatile boolean lookInsideEnabled = false;

    public volatile MGContentsManager.LookInsideType lookInsideType = null;

    public MGPageManager(Context context) {
        activity = (MGViewerActivity) context;
    }

    /**
     * Permission look-inside counts pages through getTotalPages with the preview cover type;
     * otherwise getLogicalPage maps the raw page count.
     */
    public int getTotalPageNum(){
        if (isLookInside()) {
            ContentsInfo cont = activity.purchaseContentsManager.getCurrentContentsInfo();
            if(cont == null){
                Log.e("VIEWER", "MGPageManager#getLookInsideTotalPageNum ContentsInfo is null");
                return -1;
            }
            return bindingInfo.getTotalPages(cont.pageCount, this.lookInsideCoverType);
        }
        ContentsInfo cont = activity.purchaseContentsManager.getCurrentContentsInfo();
        if(cont == null){
            Log.e("VIEWER", "MGPageManager#getLogicalTotalPageNum ContentsInfo is null");
            return -1;
        }
        return bindingInfo.getLogicalPage(cont.pageCount);
    }

    /**
     * Converts a zero-based page to the number shown to the user, so 4 becomes 5. In look-inside
     * mode, a failed conversion of -1 yields 0.
     */
    public int toDisplayPage(int pageNum) {
        if (isLookInside()) {
            final int convert = convertLookInsideLoadPage(pageNum) + 1;
            return convert;
        }
        return pageNum + 1;
    }

    public final int convertLookInsideLoadPage(final int pageNum) {
        final ContentsInfo cont = this.activity.purchaseContentsManager.getCurrentContentsInfo();
        if (null == cont) {
            Log.e("VIEWER", "MGPageManager#convertLookInsideLoadPage ContentsInfo is null");
            return -1;
        }

        if (0 > this.lookInsideHeadPage || 0 > this.lookInsideTailPage) {
            Log.e("VIEWER", "MGPageManager#convertLookInsideLoadPage cannot specified page");
            return -1;
        }

        return bindingInfo.getConvertedPage(cont.pageCount, pageNum, this.lookInsideHeadPage, this.lookInsideTailPage, this.lookInsideCoverType);
    }

    public final int getConvertRealPage(int page, int coverType){
        ContentsInfo cont = this.activity.purchaseContentsManager.getCurrentContentsInfo();
        if(cont == null){
            Log.e("VIEWER", "MGPageManager#getConvertRealPage ContentsInfo is null");
            return -1;
        }

        return this.bindingInfo.getRealPageIndex(cont.pageCount, page, coverType);
    }

    public final int getLogicalTailPage() {
        final ContentsInfo cont = this.activity.purchaseContentsManager.getCurrentContentsInfo();
        if (null == cont) {
            Log.e("VIEWER", "MGPageManager#getLogicalTailPage ContentsInfo is null");
            return -1;
        }

        return this.bindingInfo.getRealPage(cont.pageCount);
    }

    /**
     * Null contents give false, so the page counts as enabled. Permission look-inside asks
     * isTailPage with the preview cover type instead of isDisabledPage.
     */
    public final boolean isDisablePage(int page){
        ContentsInfo cont = this.activity.purchaseContentsManager.getCurrentContentsInfo();
        if(cont == null){
            Log.e("VIEWER", "MGPageManager#isDisablePage ContentsInfo is null");
            return false;
        }
        if( this.lookInsideEnabled &&
            (this.lookInsideType == MGContentsManager.LookInsideType.PERMISSION_TYPE) ){
            return bindingInfo.isTailPage(cont.pageCount, page, this.lookInsideCoverType);
        } else {
            return bindingInfo.isDisabledPage(cont.pageCount, page);
        }
    }

    public final boolean isLogicalHeadPage(int page, int coverType){
        ContentsInfo cont = this.activity.purchaseContentsManager.getCurrentContentsInfo();
        if(cont == null){
            Log.e("VIEWER", "MGPageManager#isLogicalHeadPage ContentsInfo is null");
            return false;
        }
        return bindingInfo.isHeadPage(cont.pageCount, page, coverType);
    }

    public final boolean isLogicalTailPage(int page, int coverType){
        ContentsInfo cont = this.activity.purchaseContentsManager.getCurrentContentsInfo();
        if(cont == null){
            Log.e("VIEWER", "MGPageManager#isLogicalTailPage ContentsInfo is null");
            return false;
        }

        return bindingInfo.isLookInsideHead(cont.pageCount, page, coverType);
    }

    /**
     * Reads dummyBindingInfo, so setLookInsideDummyCoverType must have succeeded first.
     */
    public final boolean isBindingTailPage(int page, int coverType) {
        final ContentsInfo cont = this.activity.purchaseContentsManager.getCurrentContentsInfo();
        if(cont == null) {
            Log.e("VIEWER", "MGPageManager#isLogicalTailPage ContentsInfo is null");
            return false;
        }

        return this.dummyBindingInfo.isLookInsideHead(this.bindingCoverType, page, coverType);
    }

    public boolean isLookInsideTailPage(int page, int coverType){
        if (this.lookInsideEnabled == false) return false;

        // lookInsideType must be set whenever lookInsideEnabled is true, because switching on a
        // null enum throws NullPointerException.
        switch(this.lookInsideType) {
        case PERMISSION_TYPE:
            this.activity.purchaseContentsManager.getLookInsidePageCount();
            return isBindingTailPage(page, coverType);
        case NO_PERMISSION_TYPE:
            return isLogicalTailPage(page, coverType);
        default:
            Log.w("VIEWER", "MGPageManager#isLookInsideTailPage Unknown lookinside type");
        }

        return false;
    }
    
    
    /**
     * Picks one of eight strategies: cover types 0 to 3, with binding type 1 selecting the Right
     * classes and 0 the Left ones. For example, cover 3 with binding 1 gives
     * MGBindingTypeRightBoth. Any other pair logs and returns null.
     */
    public final BindingInfo createBindingInfo(int coverType, int bindingType){

        if (3 == coverType && 1 == bindingType) {
            return new MGBindingTypeRightBoth();
        } else if (3 == coverType && 0 == bindingType) {
            return new MGBindingTypeLeftBoth();

        } else if (1 == coverType && 1 == bindingType) {
            return new MGBindingTypeRightFront();
        } else if (1 == coverType && 0 == bindingType) {
            return new MGBindingTypeLeftFront();

        } else if (0 == coverType && 1 == bindingType) {
            return new MGBindingTypeRightNone();
        } else if (0 == coverType && 0 == bindingType) {
            return new MGBindingTypeLeftNone();

        } else if (2 == coverType && 1 == bindingType) {
            return new MGBindingTypeRightBack();
        } else if (2 == coverType && 0 == bindingType) {
            return new MGBindingTypeLeftBack();
        } else {
            Log.e("VIEWER", "MGPageManager#setBindingInfo Unknown cover type ");
            return null;
        }
    }

    public final boolean setLookInsideDummyCoverType(int contentsCoverType){

        final ContentsInfo cont = this.activity.purchaseContentsManager.getCurrentContentsInfo();
        if(cont == null){
            Log.e("VIEWER", "MGPageManager#setLookInsideDummyCoverType ContentsInfo is null");
            return false;
        }

        // The head page comes from getLookInsidePage with 2 and the tail page with 1, each after
        // updateLookInsideInfo refreshes the contents' look-inside data.
        final MGContentsManager headManager = this.activity.purchaseContentsManager;
        final ContentsInfo headInfo = headManager.getCurrentContentsInfo();
        if (headInfo == null) {
            this.lookInsideHeadPage = -1;
        } else {
            MGContentsManager.updateLookInsideInfo(headInfo, headManager.primaryKey, headManager.secondaryKey, headManager.fileManager);
            this.lookInsideHeadPage = headManager.getLookInsidePage(headInfo, 2);
        }

        final MGContentsManager tailManager = this.activity.purchaseContentsManager;
        final ContentsInfo tailInfo = tailManager.getCurrentContentsInfo();
        if (tailInfo == null) {
            this.lookInsideTailPage = -1;
        } else {
            MGContentsManager.updateLookInsideInfo(tailInfo, tailManager.primaryKey, tailManager.secondaryKey, tailManager.fileManager);
            this.lookInsideTailPage = tailManager.getLookInsidePage(tailInfo, 1);
        }

        // A negative page on either side aborts before any cover type is derived; the -1 stays
        // stored.
        if( (this.lookInsideHeadPage < 0) ||
            (this.lookInsideTailPage < 0) ){
            Log.e("VIEWER", "MGPageManager#setLookInsideDummyCoverType cannot specified page");
            return false;
        }

    	// The preview cover type comes from the real bindingInfo; currentContents' binding type
    	// then chooses the dummy strategy, and a null strategy returns false.
    	this.lookInsideCoverType = bindingInfo.getPageIndex( cont.pageCount,
    													contentsCoverType,
    													this.lookInsideHeadPage,
    													this.lookInsideTailPage);
        this.dummyBindingInfo = createBindingInfo(this.lookInsideCoverType, this.currentContents.bindingType);
        if(this.dummyBindingInfo == null) {
            return false;
        }
        return true;
    }

    public final boolean isLookInside() {
        return lookInsideEnabled &&
                (lookInsideType == MGContentsManager.LookInsideType.PERMISSION_TYPE);
    }

    /**
     * Page layout rules for one cover and binding combination, created by createBindingInfo.
     * Callers here pass page numbers and cover types along with a total, which is usually the
     * contents' page count.
     */
    public interface BindingInfo {
        int getPageIndex(int total, int coverType, int headPage, int tailPage);

        int getConvertedPage(int total, int page, int headPage, int tailPage, int coverType);

        int getLookInsidePage(int total, int page, int headPage, int tailPage);

        int getLogicalPage(int total);

        int getRealPage(int total);

        int getTotalPages(int total, int coverType);

        int getDummyCoverPage(int total, int page, int coverType);

        boolean isDisabledPage(int total, int page);

        boolean isHeadPage(int total, int page, int coverType);

        boolean isTailPage(int total, int page, int coverType);

        int getPageOffset(int total, int page, int coverType, int bindingType);

        boolean isLookInsideHead(int total, int page, int coverType);

        int getRealPageIndex(int total, int page, int coverType);
    }
}
