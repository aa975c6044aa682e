/*
 * Static JNI bindings to a native PDFium library; callers pass long handles between them, opening
 * a document, loading pages, rendering or measuring them, and closing pages before the document,
 * as PdfDocument does.
 */
package jp.welvimex.android.pdfium;

import android.graphics.Bitmap;

public class PdfiumCore {

    static {
        // Must run before nativeInit, since that native method comes from this library.
        System.loadLibrary("jnibpspdfium");
        nativeInit(); //FPDF初始化
    }

    public static native void nativeInit();

    public static native long loadDocumentRandomAccess(DocumentLoader loader, long fileLength, String password);

    public static native int getPageCount(long document);

    public static native long loadPage(long document, int pageIndex);

    public static native void renderClipPageToBitmap(long page, Bitmap bitmap, double startX, double startY, double sizeX, double sizeY);

    public static native double getPageWidth(long page);
    public static native double getPageHeight(long page);

    public static native void linkCloseWebLinks(long linkPage);

    public static native void textClosePage(long textPage);

    public static native void closePage(long page);

    public static native void closeDocument(long document);
}
