/*
 * Completes the contents-list refresh started by EndFunction$15$2: once the list request answers,
 * it hands the result code captured by that runnable, with its showError flag, to
 * EndFunction.postPurchaseResult.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

public class EndFunction$15$2$1 implements MGTaskManager.GetContentsListConnectionListener {
    public final EndFunction$15$2 refreshTask;
    public final String contentsId;

    public EndFunction$15$2$1(final EndFunction$15$2 refreshTask, final String contentsId) {
        this.refreshTask = refreshTask;
        this.contentsId = contentsId;
    }

    @Override
    public void onContentsListReceived(int result, String additionalErrorMessage) {
        final MGOnlineContentsListItem oi = MGContentsManager.getOnlineItem(this.contentsId);
        int nextCode = this.refreshTask.code;
        // The reply's own result argument is not consulted; the item is swapped only for a stored
        // code of 0 and a non-null online item.
        if (nextCode == 0 && oi != null) {
            this.refreshTask.postListener.endFunction.contentsItem = oi;
        }
        EndFunction.postPurchaseResult(this.refreshTask.postListener.endFunction, nextCode, this.refreshTask.postListener.showError);
    }
}
