/*
 * Encodes a single 32-bit integer in a 16-byte struct whose first 8 bytes are the header, at
 * version 0. decode checks the header against the one known version, builds the object with the
 * header's version, and fills the field from offset 8. encode mirrors that layout. A null decoder
 * yields null, though the deserialize overloads always supply one.
 */
package jp.welvimex.chromium.mojo.bindings.interfacecontrol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.DataHeader;
import jp.welvimex.chromium.mojo.bindings.Decoder;
import jp.welvimex.chromium.mojo.bindings.Encoder;
import jp.welvimex.chromium.mojo.bindings.Message;
import jp.welvimex.chromium.mojo.bindings.Struct;

public final class RequireVersion extends Struct {
    /**
     * Header 8 bytes, int 4 bytes at offset 8, then 4 unused bytes.
     */
    private static final int STRUCT_SIZE = 16;
    private static final DataHeader[] VERSION_ARRAY = {new DataHeader(16, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    /**
     * Separate from the Struct's own version taken from the header; default 0 until decoded or
     * assigned.
     */
    public int version;


    private RequireVersion(int version) {
        super(STRUCT_SIZE, version);
    }

    public static RequireVersion decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        decoder.increaseStackDepth();
        try {
            RequireVersion result = new RequireVersion(decoder.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);
            // Must stay at offset 8 to agree with encode and the 16-byte size.
            result.version = decoder.readInt(8);

            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    
    public static RequireVersion deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    public final void encode(Encoder encoder) {
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(this.version, 8);
    }

    public RequireVersion() {
        this(0);
    }
    
    public static RequireVersion deserialize(ByteBuffer buf) {
        return deserialize(new Message(buf, new ArrayList<>()));
    }
}
