/*
 * Describes a fieldless struct of exactly 8 bytes, the header, at version 0. Reading goes
 * ByteBuffer to Message to Decoder to decode. decode validates the header and passes the header's
 * version to Struct. Writing only positions the encoder at the default header, because there is no
 * data to place after it.
 */
package jp.welvimex.chromium.mojo.bindings.interfacecontrol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.DataHeader;
import jp.welvimex.chromium.mojo.bindings.Decoder;
import jp.welvimex.chromium.mojo.bindings.Encoder;
import jp.welvimex.chromium.mojo.bindings.Message;
import jp.welvimex.chromium.mojo.bindings.Struct;

public final class QueryVersion extends Struct {
    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY = {new DataHeader(8, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];


    
    private QueryVersion(int version) {
        super(STRUCT_SIZE, version);
    }

    
    public static QueryVersion decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        // Paired with the decrease in finally, so a thrown validation error cannot leave the depth
        // raised.
        decoder.increaseStackDepth();
        try {
            QueryVersion result = new QueryVersion(decoder.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);

            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    
    public static QueryVersion deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    public final void encode(Encoder encoder) {
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }

    public QueryVersion() {
        // Public construction always uses version 0, the only entry in VERSION_ARRAY.
        this(0);
    }
    
    public static QueryVersion deserialize(ByteBuffer buf) {
        return deserialize(new Message(buf, new ArrayList<>()));
    }
}
