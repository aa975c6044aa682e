package jp.welvimex.android.pdfium;

/**
 * Starting this thread ends it at once with a NullPointerException.
 */
public class PdfTextSearcher extends Thread {

    // Always fails; no search is performed.
    @Override
    public void run() {
        throw null;
    }

    public interface SearchCallback {
    }
}
