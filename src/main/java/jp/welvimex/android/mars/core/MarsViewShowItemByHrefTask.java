/*
 * Asks the viewer core to show the item at an href. It then flushes the core's queued commands so
 * the request is dispatched.
 */
package jp.welvimex.android.mars.core;

public class MarsViewShowItemByHrefTask implements Runnable {
    public final MarsView view;
    public final String href;

    public MarsViewShowItemByHrefTask(MarsView marsView, String href) {
        this.view = marsView;
        this.href = href;
    }

    @Override
    public void run() {
        this.view.viewerCore.showItemByHref(this.href);
        this.view.viewerCore.flushCommands();
    }
}
