/*
 * Reads the whole PDF for a name into memory and reports the size of its first page. getDocument
 * checks documentCache under the name's LockObject lock; on a miss it reads bytes through
 * readPdfBytes, builds a PdfDocumentWrapper over an in-memory DocumentLoaderImpl, loads page 0 and
 * caches the result. readPdfBytes reuses one instance-wide buffer guarded by lock, so reads of
 * different names on one renderer run one at a time. getPageSize maps each failure to a
 * GetSizeError code.
 */
package jp.welvimex.android.chogazo.core.renderer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.pdf.PdfDocumentWrapper;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.pdfium.BrokenDocumentException;
import jp.welvimex.android.pdfium.BrokenPageException;
import jp.welvimex.android.pdfium.DocumentLoader;
import jp.welvimex.android.pdfium.InvalidPasswordException;
import jp.welvimex.android.ramen.Size;

abstract public class AbstractOnePagePdfRenderer {

    public final LruCacheWrapper<PdfDocumentWrapper> documentCache;

    /**
     * Guards buffer and readBuffer, which every readPdfBytes call on this instance shares.
     */
    public final Object lock = new Object();
    /**
     * Starts at 512 KiB and grows as needed; reset keeps its capacity, so it stays as large as the
     * biggest PDF read so far.
     */
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512 * 1024);
    public final byte[] readBuffer = new byte[4 * 1024];

    public AbstractOnePagePdfRenderer() {
        this(new OnePagePdfRendererParams());
    }

    public AbstractOnePagePdfRenderer(@NonNull final OnePagePdfRendererParams params) {

        this.documentCache = params.documentCache;
    }

    /**
     * ストリームオープンを行います。
     *
     * @param data データ名
     * @return データのストリーム (オープンできない場合はnull)
     */
    @Nullable
    public abstract InputStream openStream(@NonNull final String data) throws IOException;

    @NonNull
    public final PdfDocumentWrapper getDocument(@NonNull final String data) throws IOException {

        PdfDocumentWrapper document;

        // 同一データに対するドキュメントの読み込みをデータ毎に同期する
        synchronized (LockObject.getLock(data)) {
            // Without a cache, each call reads and parses the PDF again.
            document = documentCache == null ? null : documentCache.get(data);
            if (document == null) {
                final byte[] bytes = readPdfBytes(data);
                document = new PdfDocumentWrapper(new DocumentLoaderImpl(bytes));
                // 先頭ページを読み込んでおく
                document.document.loadPage(0);
                if (documentCache != null) {
                    // A value of another type under this key, which get reads as null, is
                    // replaced.
                    documentCache.cache.put(data, document);
                }
            }
        }

        return document;
    }

    @NonNull
    public final byte[] readPdfBytes(@NonNull final String data) throws IOException {
        final InputStream input = openStream(data);
        if (input == null) {
            // getPageSize reports a missing stream as code 5001.
            throw new FileNotFoundException();
        }
        try {
            synchronized (lock) {
                final ByteArrayOutputStream buffer = this.buffer;
                final byte[] readBuffer = this.readBuffer;
                buffer.reset();
                // A zero-length array would make read return 0 forever, and the loop would never
                // end.
                if (readBuffer.length == 0) {
                    throw new IllegalArgumentException("buffer size is 0.");
                }
                while (true) {
                    final int length = input.read(readBuffer);
                    if (length == -1) {
                        break;
                    }
                    buffer.write(readBuffer, 0, length);
                }
                // toByteArray copies, so the result stays valid after the shared buffer is reset
                // by the next read.
                return buffer.toByteArray();
            }
        } finally {
            IoUtils.closeQuietly(input);
        }
    }

    @NonNull
    public Size getPageSize(@NonNull final String data) throws GetSizeError {
        try {
            // Only page 0 is measured, and a null size maps to code 1010.
            final Size size = getDocument(data).getPageSize(0);
            if (size == null) {
                throw new GetSizeError(1010, data);
            }
            return size;
        } catch (IOException e) {
            throw new GetSizeError(5001, data, e);
        } catch (BrokenDocumentException | BrokenPageException e) {
            throw new GetSizeError(5002, data, e);
        } catch (InvalidPasswordException e) {
            throw new GetSizeError(5004, data, e);
        }
    }

    /**
     * Serves the PDF library's block reads from the byte array held in memory.
     */
    public static class DocumentLoaderImpl implements DocumentLoader {
        public final byte[] data;

        public DocumentLoaderImpl(@NonNull final byte[] data) {
            this.data = data;
        }

        @Override
        public int getBlock(final byte[] buffer, final long position, final int size) {
            // For example, getBlock(buf, 1024, 512) copies bytes 1024 to 1535 into buf[0..511] and
            // returns 512; a range past the end makes arraycopy throw.
            final int pos = (int) position;
            System.arraycopy(data, pos, buffer, 0, size);
            return size;
        }

        @Override
        public long getFileLength() {
            return data.length;
        }

        /**
         * Nothing to release, because the bytes live until the loader is dropped.
         */
        @Override
        public void close() {
        }
    }
}
