/*
 * Reads a task key and a success flag, then defers the onDelayedTaskFinished notification for
 * every feedback listener by 5 ms.
 */
package jp.welvimex.android.mars.core;

import android.os.Handler;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreDelayedTaskFinishedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreDelayedTaskFinishedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final int key = in.readInt();
        final boolean succeeded = in.readBoolean();
        // Both fields are read before posting so the shared stream stays aligned. new Handler()
        // binds to the calling thread's looper, so that thread must have one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ViewerFeedbackListener listener : core.feedbackListeners) {
                    listener.onDelayedTaskFinished(key, succeeded);
                }
            }
        }, 5L);
        return true;
    }
}
