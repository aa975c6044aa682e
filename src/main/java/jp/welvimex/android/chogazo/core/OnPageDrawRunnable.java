package jp.welvimex.android.chogazo.core;

/**
 * Notifies when page image of the {@link BookPager} has drawn in the {@link BookView} or not.
 */
public class OnPageDrawRunnable implements Runnable {
    private final BookView view;
    private final BookPager pager;
    private final boolean drawn;

    public OnPageDrawRunnable(BookView view, BookPager pager, boolean drawn) {
        this.view = view;
        this.pager = pager;
        this.drawn = drawn;
    }

    /**
     * Runs after being posted by the render thread's draw notifier.
     */
    @Override
    public void run() {
        BookView.OnDrawListener l = view.onDrawListener;
        if (l == null) {
            return;
        }
        // Dropped if another pager has replaced this one, so a stale draw state never reaches the
        // listener.
        if (this.pager != view.bookPager) {
            return;
        }
        if (drawn) {
            l.onPageDrawFinished();
        } else {
            l.onPageDrawMiss();
        }
    }
}
