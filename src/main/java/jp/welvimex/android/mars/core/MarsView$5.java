package jp.welvimex.android.mars.core;

public class MarsView$5 implements Runnable {
    public final MarsView view;
    public final String value;
    public final ResultCallback callback;

    public MarsView$5(MarsView marsView, String str, ResultCallback resultCallback) {
        this.view = marsView;
        this.value = str;
        this.callback = resultCallback;
    }

    /**
     * The callback is registered first so that the posted command carries its id. The command then
     * goes through the core's handler.
     */
    @Override
    public void run() {
        ViewerCore core = this.view.viewerCore;
        int callbackId = ViewerCore.NavigationPointNotifier.register(core.navigationPointNotifier, this.callback);
        ViewerCorePageIndexAtAcsPositionCommand command = new ViewerCorePageIndexAtAcsPositionCommand(core, callbackId, this.value);
        core.mainHandler.post(new ViewerCoreCommandRunner(core, command));
    }
}
