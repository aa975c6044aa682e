package jp.welvimex.android.pdfium;

/**
 * A page of the PDF cannot be loaded.
 */
public class BrokenPageException extends RuntimeException {

    public BrokenPageException(String message) {
        super(message);
    }
}
