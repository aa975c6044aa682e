package jp.welvimex.android.pdfium;

/**
 * The PDF file is broken and cannot be opened.
 */
public class BrokenDocumentException extends RuntimeException {

    public BrokenDocumentException(String message) {
        super(message);
    }
}
