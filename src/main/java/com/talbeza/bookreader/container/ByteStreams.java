/*
 * Reads an InputStream to its end into a byte array by copying 4096-byte chunks into a
 * ByteArrayOutputStream; the input stream is left open.
 */
package com.talbeza.bookreader.container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * InputStream の内容をbyte配列として取得するユーティリティ
 */
public class ByteStreams {

    // -----便利系 -----

    private static <T> void checkNotNull(T reference) {
        Objects.requireNonNull(reference);
    }

    /**
     * Null arguments fail with NullPointerException before anything is read.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        checkNotNull(from);
        checkNotNull(to);
        byte[] buf = new byte[4096];
        int r;
        while ((r = from.read(buf)) != -1) {
            to.write(buf, 0, r);
        }
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }
}
