package jp.welvimex.chromium.mojo.bindings;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encoded bytes together with the handles sent with them.
 */
public class Message {

    public final ByteBuffer buffer;
    public final List<?> handles;

    public Message(ByteBuffer buffer, List<?> handles) {
        this.buffer = buffer;
        this.handles = handles;
    }
}
