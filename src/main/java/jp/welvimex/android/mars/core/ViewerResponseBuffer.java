/*
 * Holds a byte array together with a stream and a DataInput that read it from the start. resize
 * replaces all three together, so readers must fetch dataInput again afterwards.
 */
package jp.welvimex.android.mars.core;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;

/**
 * ネイティブからのメッセージ列を読むためのバッファ。
 */
public class ViewerResponseBuffer {
    public byte[] bytes;
    public ByteArrayInputStream stream;
    public DataInput dataInput;

    public ViewerResponseBuffer() {
        resize(1024);
    }

    /**
     * 内容を捨てて、size バイトのバッファに置き換える。
     */
    public void resize(int size) {
        bytes = new byte[size];
        stream = new ByteArrayInputStream(bytes);
        dataInput = new DataInputStream(stream);
    }
}
