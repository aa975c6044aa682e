package jp.welvimex.android.mars.core;

public class ViewerCore$NavigationPointNotifier$1 implements Runnable {

    public final ViewerCore.NavigationPointNotifier notifier;
    public final int requestId;

    public ViewerCore$NavigationPointNotifier$1(final ViewerCore.NavigationPointNotifier notifier,
                                                final int requestId) {
        this.notifier = notifier;
        this.requestId = requestId;
    }

    /**
     * Writes command 28 and the request id, five bytes. ViewerCore$27 runs this, retrying on
     * overflow and then flushing.
     */
    @Override
    public void run() {
        notifier.getCore().commandBuffer.put((byte) 28);
        notifier.getCore().commandBuffer.putInt(requestId);
    }
}
