package jp.welvimex.chromium.mojo.bindings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes structs into a little-endian buffer that grows as structs are added. Offsets given to
 * encode are relative to the start of the struct the encoder points at.
 */
public class Encoder {

    /**
     * Shared by an encoder and the encoders it hands out, so every struct lands in one buffer.
     */
    private static final class State {
        ByteBuffer buffer;
        int end;
    }

    private final State state;
    private final int baseOffset;

    public Encoder(int sizeHint) {
        this(new State(), 0);
        state.buffer = ByteBuffer.allocate(Math.max(sizeHint, DataHeader.HEADER_SIZE)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private Encoder(State state, int baseOffset) {
        this.state = state;
        this.baseOffset = baseOffset;
    }

    /**
     * Claims space for a struct described by header at the end of the data, writes the header
     * there and returns an encoder for that struct.
     */
    public Encoder getEncoderAtDataOffset(DataHeader header) {
        int offset = state.end;
        // Structs are 8-byte aligned.
        int size = (header.size + 7) & ~7;
        ensureCapacity(offset + size);
        state.end = offset + size;
        Encoder encoder = new Encoder(state, offset);
        encoder.encode(header.size, 0);
        encoder.encode(header.elementsOrVersion, 4);
        return encoder;
    }

    public void encode(int value, int offset) {
        state.buffer.putInt(baseOffset + offset, value);
    }

    /**
     * The bytes written so far, as a message without handles.
     */
    public Message getMessage() {
        ByteBuffer data = ByteBuffer.allocate(state.end).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer source = state.buffer.duplicate();
        source.position(0).limit(state.end);
        data.put(source);
        data.flip();
        return new Message(data, java.util.Collections.emptyList());
    }

    private void ensureCapacity(int capacity) {
        if (state.buffer.capacity() >= capacity) {
            return;
        }
        ByteBuffer larger = ByteBuffer.allocate(Math.max(capacity, state.buffer.capacity() * 2)).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer old = state.buffer.duplicate();
        old.position(0).limit(state.end);
        larger.put(old);
        state.buffer = larger;
    }
}
