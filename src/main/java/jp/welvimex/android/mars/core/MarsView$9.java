package jp.welvimex.android.mars.core;

public class MarsView$9 implements Runnable {
    public final MarsView view;
    public final String href;

    public MarsView$9(MarsView marsView, String str) {
        this.view = marsView;
        this.href = str;
    }

    @Override
    public void run() {
        this.view.viewerCore.showItemByHref(this.href);
        // Flushed right away so that the showItemByHref request is not left waiting in the queue.
        this.view.viewerCore.flushCommands();
    }
}
