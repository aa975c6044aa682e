/*
 * Serves document bytes from a RandomAccessFile, whose length comes from a public field rather
 * than from the file.
 */
package jp.welvimex.android.pdfium;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A simple document loader backed by a RandomAccessFile.
 */
public final class SimpleDocumentLoader implements DocumentLoader {

    public RandomAccessFile file;
    public long fileLength;

    @Override
    public long getFileLength() {
        return fileLength;
    }

    @Override
    public int getBlock(byte[] buf, long offset, int size) throws IOException {
        // Seeks before every read, so blocks can be asked for in any order; the read may return
        // fewer than size bytes, or -1 at end of file.
        file.seek(offset);
        return file.read(buf, 0, size);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
