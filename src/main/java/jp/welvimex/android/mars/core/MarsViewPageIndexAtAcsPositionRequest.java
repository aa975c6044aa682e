/*
 * Asks the viewer core for the page index at an ACS position string. The result reaches the
 * callback asynchronously through the navigation-point notifier.
 */
package jp.welvimex.android.mars.core;

public class MarsViewPageIndexAtAcsPositionRequest implements Runnable {
    public final MarsView view;
    public final String value;
    public final ResultCallback callback;

    public MarsViewPageIndexAtAcsPositionRequest(MarsView marsView, String value, ResultCallback resultCallback) {
        this.view = marsView;
        this.value = value;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        ViewerCore core = this.view.viewerCore;
        // Registering the callback first gives an id that the command carries, so the reply can
        // later be matched to this callback.
        int callbackId = ViewerCore.NavigationPointNotifier.register(core.navigationPointNotifier, this.callback);
        ViewerCorePageIndexAtAcsPositionCommand command = new ViewerCorePageIndexAtAcsPositionCommand(core, callbackId, this.value);
        core.mainHandler.post(new ViewerCoreCommandRunner(core, command));
    }
}
