package jp.welvimex.android.mars.core;

public class ViewerCoreNavigationPointReplyCommand implements Runnable {

    public final ViewerCore.NavigationPointNotifier notifier;
    public final int requestId;

    public ViewerCoreNavigationPointReplyCommand(final ViewerCore.NavigationPointNotifier notifier,
                                                 final int requestId) {
        this.notifier = notifier;
        this.requestId = requestId;
    }

    /**
     * Writes command 28 and the request id, five bytes. ViewerCoreCommandRunner runs this,
     * retrying on overflow and then flushing.
     */
    @Override
    public void run() {
        notifier.getCore().commandBuffer.put((byte) 28);
        notifier.getCore().commandBuffer.putInt(requestId);
    }
}
