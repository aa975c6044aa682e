package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

public class ReaderActivityEndFunctionContentsListListener implements MGTaskManager.GetContentsListConnectionListener {
    public final ReaderActivity activity;

    public ReaderActivityEndFunctionContentsListListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * When the contents list arrives, the current item is cached by id before prepareEndFunction
     * runs. Nothing happens if the activity is finishing.
     */
    @Override // com.talbeza.android.sh_hanadan.common.MGTaskManager.GetContentsListConnectionListener
    public void onContentsListReceived(int resultCode, String lastListId) {
        if (this.activity.isFinishing()) {
            return;
        }
        if (this.activity.contentsItem != null) {
            MGContentsManager.cacheItemById(this.activity.contentsItem);
        }
        ReaderActivity.prepareEndFunction(this.activity);
    }
}
