package jp.welvimex.android.pdfium;

import java.io.Closeable;
import java.io.IOException;

/**
 * Source of a PDF file's bytes, read by the native side block by block.
 */
public interface DocumentLoader extends Closeable {

    long getFileLength();

    /**
     * Copies up to size bytes from offset into buf and returns the count copied.
     */
    int getBlock(byte[] buf, long offset, int size) throws IOException;
}
