/*
 * Delivers a viewer stage change to the view's ViewerStageChangeListener when run, and does
 * nothing if no listener is set or if the view has switched to another BookPager since the
 * runnable was created.
 */
package jp.welvimex.android.chogazo.core;

/**
 * Notifies when the viewer stage has changed.
 */
public class ViewerStageRunnable implements Runnable {
    private final BookView view;
    private final BookPager pager;
    private final BookView.ViewerStage stage;

    public ViewerStageRunnable(BookView view, BookPager pager, BookView.ViewerStage stage) {
        this.view = view;
        this.pager = pager;
        this.stage = stage;
    }

    @Override
    public void run() {
        BookView.ViewerStageChangeListener l = view.viewerStageChangeListener;
        if (l == null) {
            return;
        }
        if (pager != view.bookPager) {
            return;
        }
        l.onStageChanged(stage);
    }
}
