/*
 * Runnable that refetches the contents list for the current EndFunction item and routes the reply
 * to EndFunction$15$2$1, which then reports the stored code.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;

public class EndFunction$15$2 implements Runnable {
    public final EndFunction$15 postListener;
    public final int code;

    public EndFunction$15$2(final EndFunction$15 postListener, final int code) {
        this.postListener = postListener;
        this.code = code;
    }

    @Override
    public void run() {
        // The id is read when the runnable executes, so it follows whatever contentsItem holds at
        // that moment.
        final String contentsId = this.postListener.endFunction.contentsItem.contentsId;
        EndFunction$15$2$1 cl = new EndFunction$15$2$1(this, contentsId);

        // キャッシュの有無で取得方法を切り替える
        if (MGContentsManager.getCachedItem(contentsId) == null) {
            this.postListener.endFunction.purchaseManager.requestContentsListByCid(contentsId, cl, true);
        } else {
            this.postListener.endFunction.purchaseManager.requestAdvanceGetContentsListByCid(contentsId, cl, true, false);
        }
    }
}
