/*
 * Models a struct with no fields: only an 8-byte data header at version 0. decode validates that
 * header against the one known version and keeps the version it reports. encode asks the encoder
 * for its position at that header and writes nothing after it. Both deserialize overloads end in
 * decode.
 */
package jp.welvimex.chromium.mojo.bindings.interfacecontrol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.DataHeader;
import jp.welvimex.chromium.mojo.bindings.Decoder;
import jp.welvimex.chromium.mojo.bindings.Encoder;
import jp.welvimex.chromium.mojo.bindings.Message;
import jp.welvimex.chromium.mojo.bindings.Struct;

public final class FlushForTesting extends Struct {
    /**
     * Equals the single header's size, so no field bytes follow the header.
     */
    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY = {new DataHeader(8, 0)};
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];


    
    private FlushForTesting(int version) {
        super(STRUCT_SIZE, version);
    }

    
    public static FlushForTesting decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        // The finally block undoes this increase even if header validation throws, keeping the
        // decoder's depth count balanced.
        decoder.increaseStackDepth();
        try {
            FlushForTesting result = new FlushForTesting(decoder.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);

            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    
    public static FlushForTesting deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    public final void encode(Encoder encoder) {
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }

    public FlushForTesting() {
        this(0);
    }
    
    public static FlushForTesting deserialize(ByteBuffer buf) {
        // The empty list gives the Message nothing besides the buffer's bytes.
        return deserialize(new Message(buf, new ArrayList<>()));
    }
}
