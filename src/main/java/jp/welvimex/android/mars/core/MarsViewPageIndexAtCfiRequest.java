/*
 * Asks the viewer core for the page index at a CFI string. The answer is delivered later to the
 * registered callback.
 */
package jp.welvimex.android.mars.core;

public class MarsViewPageIndexAtCfiRequest implements Runnable {
    public final MarsView view;
    public final String value;
    public final ResultCallback callback;

    public MarsViewPageIndexAtCfiRequest(MarsView marsView, String value, ResultCallback resultCallback) {
        this.view = marsView;
        this.value = value;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        ViewerCore core = this.view.viewerCore;
        // The id from the notifier links the command's eventual result back to this callback. The
        // command itself runs only when the main handler gets to it.
        int callbackId = ViewerCore.NavigationPointNotifier.register(core.navigationPointNotifier, this.callback);
        ViewerCorePageIndexAtCfiCommand command = new ViewerCorePageIndexAtCfiCommand(core, callbackId, this.value);
        core.mainHandler.post(new ViewerCoreCommandRunner(core, command));
    }
}
