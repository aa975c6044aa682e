package jp.welvimex.chromium.mojo.bindings;

/**
 * The 8-byte header in front of every encoded struct: its size in bytes, then its version (or,
 * for arrays, the element count).
 */
public final class DataHeader {

    public static final int HEADER_SIZE = 8;

    public final int size;
    public final int elementsOrVersion;

    public DataHeader(int size, int elementsOrVersion) {
        this.size = size;
        this.elementsOrVersion = elementsOrVersion;
    }
}
