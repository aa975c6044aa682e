package jp.welvimex.chromium.mojo.bindings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads structs from a message, checking every read against the struct's declared size.
 */
public class Decoder {

    /**
     * Nested structs deeper than this are refused, so a hostile message cannot exhaust the stack.
     */
    private static final int MAX_STACK_DEPTH = 100;

    private final ByteBuffer buffer;
    private final int baseOffset;
    private int stackDepth;
    private int structSize = DataHeader.HEADER_SIZE;

    public Decoder(Message message) {
        this.buffer = message.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        this.baseOffset = message.buffer.position();
    }

    public void increaseStackDepth() {
        if (++stackDepth > MAX_STACK_DEPTH) {
            throw new IllegalArgumentException("Recursion depth limit exceeded.");
        }
    }

    public void decreaseStackDepth() {
        --stackDepth;
    }

    /**
     * Reads the struct header and checks it against the known versions: a known version must have
     * exactly its size, any other at least the size of the newest known version below it.
     *
     * @param versionArray headers of the known versions, in increasing version order
     */
    public DataHeader readAndValidateDataHeader(DataHeader[] versionArray) {
        if (buffer.limit() - baseOffset < DataHeader.HEADER_SIZE) {
            throw new IllegalArgumentException("Message too short for a struct header.");
        }
        int size = buffer.getInt(baseOffset);
        int version = buffer.getInt(baseOffset + 4);
        if (size < DataHeader.HEADER_SIZE || size > buffer.limit() - baseOffset) {
            throw new IllegalArgumentException("Incorrect struct size: " + size);
        }
        // The newest known version not above the one read decides the size the struct must have.
        DataHeader known = null;
        for (DataHeader header : versionArray) {
            if (header.elementsOrVersion <= version) {
                known = header;
            }
        }
        if (known == null || (known.elementsOrVersion == version ? size != known.size : size < known.size)) {
            throw new IllegalArgumentException("Header doesn't correspond to any known version.");
        }
        structSize = size;
        return new DataHeader(size, version);
    }

    public int readInt(int offset) {
        if (offset < 0 || offset + 4 > structSize) {
            throw new IllegalArgumentException("Read outside the struct: " + offset);
        }
        return buffer.getInt(baseOffset + offset);
    }
}
