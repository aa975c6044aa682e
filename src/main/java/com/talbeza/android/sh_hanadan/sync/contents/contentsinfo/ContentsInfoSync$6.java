package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;

/**
 * Auth callback for a pull that got -5. The retry runs on a new minimum-priority thread. onError
 * only returns false.
 */
public class ContentsInfoSync$6 implements MGAccountManager.AccountManagerAuthListener {
    public final ContentsInfoSync this$0;
    public final ContentsInfoSync.ConnectPullResultListener val$listener;

    public ContentsInfoSync$6(ContentsInfoSync sync, ContentsInfoSync.ConnectPullResultListener listener) {
        this$0 = sync;
        val$listener = listener;
    }

    @Override
    public void onResult(boolean complete, int resultCode, String message) {
        Thread authThread = new Thread(new ContentsInfoSync$6$1(this, complete, message));
        authThread.setPriority(Thread.MIN_PRIORITY);
        authThread.start();
    }

    @Override
    public boolean onError(int resultCode, String message) {
        return false;
    }
}
