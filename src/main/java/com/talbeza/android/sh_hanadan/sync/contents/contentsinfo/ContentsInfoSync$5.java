package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;

/**
 * Auth callback for a push that got -5. The retry runs on a new minimum-priority thread, not on
 * the thread that delivered the auth result. onError only returns false.
 */
public class ContentsInfoSync$5 implements MGAccountManager.AccountManagerAuthListener {
    public final ContentsInfoSync this$0;
    public final ContentsInfoSync.ConnectPushResultListener val$listener;
    public final String val$data;
    public final boolean val$isFirstSync;

    public ContentsInfoSync$5(ContentsInfoSync sync, ContentsInfoSync.ConnectPushResultListener listener, String data,
            boolean isFirstSync) {
        this$0 = sync;
        val$listener = listener;
        val$data = data;
        val$isFirstSync = isFirstSync;
    }

    @Override
    public void onResult(boolean complete, int resultCode, String message) {
        Thread authThread = new Thread(new ContentsInfoSync$5$1(this, complete, message));
        authThread.setPriority(Thread.MIN_PRIORITY);
        authThread.start();
    }

    @Override
    public boolean onError(int resultCode, String message) {
        return false;
    }
}
