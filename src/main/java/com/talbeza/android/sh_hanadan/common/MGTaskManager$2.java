package com.talbeza.android.sh_hanadan.common;

import java.util.Date;

/**
 * Wraps a check-order listener so that the LOOK_INSIDE_ORDER thread is released once the result is
 * delivered.
 */
public class MGTaskManager$2 implements MGTaskManager.CheckOrderConnectionListener {
    public final MGTaskManager manager;
    /** 呼び出し元 */
    public final MGTaskManager.CheckOrderConnectionListener delegate;

    public MGTaskManager$2(MGTaskManager manager, MGTaskManager.CheckOrderConnectionListener delegate) {
        this.manager = manager;
        this.delegate = delegate;
    }

    @Override
    public void onOrderChecked(int resultCode, byte[] responseBody, Date date, String contentId, MGDownloadManager.DlReqInfo dlReqInfo) {
        // The delegate runs first, so any work it posts to the same handler keeps the thread from
        // stopping.
        this.delegate.onOrderChecked(resultCode, responseBody, date, contentId, dlReqInfo);
        MGTaskManager.stopHandlerThread(this.manager, MGTaskManager.TaskType.LOOK_INSIDE_ORDER);
    }
}
