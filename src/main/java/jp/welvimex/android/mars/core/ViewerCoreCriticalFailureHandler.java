/*
 * Handles a critical-failure message, which has no body: it clears both the OPF and nav
 * pending-error flags, tells every state listener, and lets dispatch continue.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCoreCriticalFailureHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreCriticalFailureHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) {
        core.internalOpfErrorHandler.hasPendingError = false;
        core.internalNavErrorHandler.hasPendingError = false;
        for (final ViewerStateListener listener : core.stateListeners) {
            listener.onCriticalFailure();
        }
        return true;
    }
}
