/*
 * Owns a native PDFium document opened through a DocumentLoader, plus native handles for loaded
 * pages, text pages and link pages, each keyed by page index. open creates the document and reads
 * its page count; loadPage must run for a page before renderPage, getPageWidth or getPageHeight
 * can use it. One static lock, shared by every instance, guards page loading, rendering and
 * closing. close runs once: it frees native handles through releaseNative, clears bookmark and
 * link lists, then closes the loader, and finalize calls close as a fallback.
 */
package jp.welvimex.android.pdfium;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Java wrapper around a native PDFium document handle.
 */
public class PdfDocument implements Closeable {

    /**
     * Static, so native page work for all documents goes through this one lock.
     */
    public static final Object lock = new Object();

    public DocumentLoader loader;

    public long handle;

    public int pageCount;

    /**
     * Page index to native page handle, filled only by loadPage.
     */
    public final SparseArray<Long> loadedPages = new SparseArray<>();

    public final SparseArray<Long> textPages = new SparseArray<>();
    public final SparseArray<Long> linkPages = new SparseArray<>();

    public final ArrayList<PdfBookmark> bookmarks = new ArrayList<>();
    public final SparseArray<ArrayList<PdfLink>> pageLinks = new SparseArray<>();

    public boolean closed = false;

    public static PdfDocument open(@NonNull DocumentLoader loader, @Nullable String password) {
        if (loader == null) {
            throw new IllegalArgumentException("loader is null");
        }

        PdfDocument pdfDocument = new PdfDocument();
        pdfDocument.loader = loader;
        pdfDocument.handle = PdfiumCore.loadDocumentRandomAccess(loader, loader.getFileLength(), password);
        pdfDocument.pageCount = PdfiumCore.getPageCount(pdfDocument.handle);

        return pdfDocument;
    }

    /**
     * 释放PDF内部资源
     */
    public void releaseNative() {
        // Link pages are freed first, then text pages, then loaded pages, and the document handle
        // last.
        int n = linkPages.size();
        for (int i = 0; i < n; i++) {
            int keyAt = linkPages.keyAt(i);
            PdfiumCore.linkCloseWebLinks(linkPages.get(keyAt));
        }
        linkPages.clear();

        n = textPages.size();
        for (int i = 0; i < n; i++) {
            int keyAt = textPages.keyAt(i);
            PdfiumCore.textClosePage(textPages.get(keyAt));
        }
        textPages.clear();

        // Only the page loop takes the lock; when called from close the lock is already held, and
        // Java monitors are reentrant, so this does not block.
        synchronized (lock) {
            n = loadedPages.size();
            for (int i = 0; i < n; i++) {
                int keyAt = loadedPages.keyAt(i);
                PdfiumCore.closePage(loadedPages.get(keyAt));
            }
        }
        loadedPages.clear();

        PdfiumCore.closeDocument(handle);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * @param pageIndex 要加载的页
     */
    public void loadPage(int pageIndex) {
        // Out-of-range indices are ignored silently, and a page already loaded is not loaded
        // again.
        if (pageIndex < 0 || pageIndex >= pageCount) {
            return;
        }
        synchronized (lock) {
            // Checked under the lock so no page is loaded into a document that close has already
            // released.
            if (closed) {
                return;
            }
            boolean exist = loadedPages.get(pageIndex) != null;
            if (exist) {
                return;
            }
            Long pageNative = PdfiumCore.loadPage(handle, pageIndex);
            loadedPages.put(pageIndex, pageNative);
        }
    }

    /**
     * Renders a clipped area of a loaded page into the bitmap.
     */
    public void renderPage(int pageIndex, Bitmap bitmap, double startX, double startY, double sizeX, double sizeY) throws IOException {

        synchronized (lock) {
            if (closed) {
                throw new IOException("Document already closed.");
            }
            // Throws instead of loading the page, so callers must call loadPage first.
            final Long pageNative = loadedPages.get(pageIndex);
            if (pageNative == null) {
                throw new IllegalStateException("Page " + pageIndex + " is not loaded.");
            }

            PdfiumCore.renderClipPageToBitmap(pageNative,
                    bitmap,
                    startX, startY,
                    sizeX, sizeY);
        }
    }

    public double getPageWidth(int pageIndex) {
        // Returns 0 for a page not yet loaded, which includes any out-of-range index.
        Long dpHandle = loadedPages.get(pageIndex);
        if (dpHandle != null) {
            double width = PdfiumCore.getPageWidth(dpHandle);
            return width;
        }
        return 0;
    }

    public double getPageHeight(int pageIndex) {
        Long dpHandle = loadedPages.get(pageIndex);
        if (dpHandle != null) {
            double height = PdfiumCore.getPageHeight(dpHandle);
            return height;
        }
        return 0;
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            // Repeat calls return at once, so finalize after an explicit close does nothing.
            if (closed) {
                return;
            }
            closed = true;

            releaseNative();

            bookmarks.clear();
            int n = pageLinks.size();
            for (int i = 0; i < n; i++) {
                int keyAt = pageLinks.keyAt(i);
                pageLinks.get(keyAt).clear();
            }
            pageLinks.clear();

            // The loader is closed only after the native document handle has been closed in
            // releaseNative.
            loader.close();
            loader = null;
        }
    }
}
