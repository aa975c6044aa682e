/*
 * Reads one page-progression flag, reports any parse errors that the internal OPF and nav handlers
 * flagged, then notifies state listeners that the book loaded. It returns true, unlike the
 * end-of-messages handler, which returns false.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

import jp.welvimex.android.mars.core.epub.PageProgression;

public class ViewerCoreBookLoadedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreBookLoadedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        // True means left-to-right; false means right-to-left.
        core.pageProgression = in.readBoolean()
                ? PageProgression.LEFT_TO_RIGHT
                : PageProgression.RIGHT_TO_LEFT;

        // Errors gathered while parsing are reported once, before onLoadBook, and each flag is
        // cleared so they are not reported again on a later load.
        final ViewerCore.InternalOpfErrorHandler opfHandler = core.internalOpfErrorHandler;
        // OPF errors are reported before nav errors. If both were flagged, each error listener
        // gets two calls, and EPUB_BROKEN_OPF comes first.
        if (opfHandler.hasPendingError) {
            opfHandler.hasPendingError = false;
            for (ViewerErrorListener listener : core.errorListeners) {
                // A new ViewerError is built for each listener, so no two listeners share one
                // instance.
                listener.onError(new ViewerError(
                        ViewerError.ErrorCodeType.EPUB_BROKEN_OPF));
            }
        }
        final ViewerCore.InternalNavErrorHandler navHandler = core.internalNavErrorHandler;
        if (navHandler.hasPendingError) {
            navHandler.hasPendingError = false;
            for (final ViewerErrorListener listener : core.errorListeners) {
                listener.onError(new ViewerError(
                        ViewerError.ErrorCodeType.EPUB_BROKEN_NAV));
            }
        }

        // This runs even when errors were just reported, so a book with a broken package still
        // reaches onLoadBook.
        for (ViewerStateListener listener : core.stateListeners) {
            listener.onLoadBook();
        }
        return true;
    }
}
