/*
 * Compresses and expands byte arrays in the zlib format with java.util.zip, each method streaming
 * through a 4096-byte buffer into a growing output stream; decompress reads the zlib stream that
 * compress writes.
 */
package com.talbeza.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * バイト列の圧縮・展開 (zlib)
 */
public final class CompressUtils {

    private CompressUtils() {
    }

    public static byte[] compress(byte[] src) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(src);
        // finish() must come before the loop; without it deflate() waits for more input,
        // finished() stays false and the loop would not end.
        deflater.finish();
        // The capacity is only a starting guess, e.g. 1000 input bytes start a 516-byte buffer
        // that grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(src.length / 2 + 16);
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            out.write(buf, 0, n);
        }
        // end() frees the native zlib memory right away instead of leaving it to garbage
        // collection.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * 展開できないデータは null を返す。
     */
    public static byte[] decompress(byte[] src) {
        Inflater inflater = new Inflater();
        inflater.setInput(src);
        ByteArrayOutputStream out = new ByteArrayOutputStream(src.length * 2 + 16);
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // A zero-byte step that still wants input means the stream is cut short, and one
                // that needs a preset dictionary cannot go on; both return null instead of looping
                // forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
            return null;
        } finally {
            // In finally, so native memory is freed on every path, the early null returns
            // included.
            inflater.end();
        }
        return out.toByteArray();
    }
}
