/*
 * Carries one 32-bit integer after an 8-byte header, in a 16-byte struct at version 0. decode
 * validates the header, hands the header's version to Struct, then reads the integer at byte
 * offset 8. encode writes the field at that same offset, so a value survives a round trip. Both
 * deserialize overloads end in decode.
 */
package jp.welvimex.chromium.mojo.bindings.interfacecontrol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.DataHeader;
import jp.welvimex.chromium.mojo.bindings.Decoder;
import jp.welvimex.chromium.mojo.bindings.Encoder;
import jp.welvimex.chromium.mojo.bindings.Message;
import jp.welvimex.chromium.mojo.bindings.Struct;

public final class QueryVersionResult extends Struct {
    /**
     * 8 header bytes plus a 4-byte int at offset 8 give 12, leaving 4 bytes unused up to 16.
     */
    private static final int STRUCT_SIZE = 16;
    private static final DataHeader[] VERSION_ARRAY = {new DataHeader(16, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    /**
     * Not tied to the constructor's version argument, which goes to Struct; it is set only by
     * decode or by direct assignment.
     */
    public int version;


    private QueryVersionResult(int version) {
        super(STRUCT_SIZE, version);
    }

    public static QueryVersionResult decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        decoder.increaseStackDepth();
        try {
            QueryVersionResult result = new QueryVersionResult(decoder.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);
            // Offset 8 lies just past the header and must match the offset in encode.
            result.version = decoder.readInt(8);

            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    
    public static QueryVersionResult deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    public final void encode(Encoder encoder) {
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(this.version, 8);
    }

    public QueryVersionResult() {
        this(0);
    }
    
    public static QueryVersionResult deserialize(ByteBuffer buf) {
        return deserialize(new Message(buf, new ArrayList<>()));
    }
}
