package jp.welvimex.android.chogazo.core.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

import jp.welvimex.android.pdfium.DocumentLoader;
import jp.welvimex.android.pdfium.PdfDocument;
import jp.welvimex.android.ramen.Size;

/**
 * An open PDF document as the renderers use it: page sizes in points and clipped page rendering.
 */
public class PdfDocumentWrapper implements Closeable {

    public final PdfDocument document;

    /**
     * How many documents of this size fit in one eighth of the heap, since the loader keeps the
     * whole file in memory. 0 means the document is too large to be kept in a cache.
     */
    public final int cacheCapacity;

    public PdfDocumentWrapper(@NonNull DocumentLoader loader) {
        this.document = PdfDocument.open(loader, null);
        long budget = Runtime.getRuntime().maxMemory() / 8L;
        this.cacheCapacity = (int) Math.min(Integer.MAX_VALUE, budget / Math.max(1L, loader.getFileLength()));
    }

    /**
     * @return the page size in points, rounded, or null when the page cannot be loaded
     */
    @Nullable
    public Size getPageSize(int pageIndex) {
        document.loadPage(pageIndex);
        int width = (int) Math.round(document.getPageWidth(pageIndex));
        int height = (int) Math.round(document.getPageHeight(pageIndex));
        if (width <= 0 || height <= 0) {
            return null;
        }
        return new Size(width, height);
    }

    /**
     * Renders the area rect of the page (in the coordinates of {@link #getPageSize}) so that it
     * fills the whole bitmap.
     */
    public void renderPage(int pageIndex, @NonNull Bitmap bitmap, @NonNull Rect rect) throws IOException {
        document.loadPage(pageIndex);
        double pageWidth = document.getPageWidth(pageIndex);
        double pageHeight = document.getPageHeight(pageIndex);
        double scaleX = (double) bitmap.getWidth() / rect.width();
        double scaleY = (double) bitmap.getHeight() / rect.height();
        // The whole page is placed so that rect's top-left lands at the bitmap's origin; the
        // bitmap clips the rest.
        document.renderPage(pageIndex, bitmap,
                -rect.left * scaleX, -rect.top * scaleY,
                pageWidth * scaleX, pageHeight * scaleY);
    }

    @Override
    public void close() throws IOException {
        document.close();
    }
}
