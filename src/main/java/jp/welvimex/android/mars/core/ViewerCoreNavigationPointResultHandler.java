/*
 * Completes a navigation point request registered through NavigationPointNotifier.register. It
 * reads the request id and the result and, when a callback is still waiting under that id, removes
 * it and delivers an answer.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreNavigationPointResultHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreNavigationPointResultHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final int requestId = in.readInt();
        final int result = in.readInt();
        final ViewerCore.NavigationPointNotifier notifier = core.navigationPointNotifier;
        // -1 is ignored and leaves the callback waiting. -2 delivers -1. Any other value first
        // posts a command-28 acknowledgement for the id to the main thread, then delivers the
        // value.
        if (result != -1) {
            final ResultCallback<Integer> callback = notifier.callbacks.get(requestId);
            if (callback != null) {
                notifier.callbacks.remove(requestId);
                if (result == -2) {
                    callback.accept(-1);
                } else {
                    final ViewerCore owner = notifier.getCore();
                    final Runnable task = new ViewerCoreNavigationPointReplyCommand(notifier, requestId);
                    owner.mainHandler.post(new ViewerCoreCommandRunner(owner, task));
                    callback.accept(result);
                }
            }
        }
        return true;
    }
}
