/*
 * Round-trips a QueryVersionResult through Encoder and deserialize, and checks that a struct
 * header whose size does not match its version is refused.
 */
package jp.welvimex.chromium.mojo.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.interfacecontrol.QueryVersionResult;

public class MojoBindingsTest {

    @Test
    public void structSurvivesEncodeAndDecode() {
        QueryVersionResult result = new QueryVersionResult();
        result.version = 7;
        Encoder encoder = new Encoder(8);
        result.encode(encoder);
        Message message = encoder.getMessage();

        // 16 bytes: the 8-byte struct header, then the int field padded out to 8.
        assertEquals(16, message.buffer.remaining());
        assertEquals(7, QueryVersionResult.deserialize(message).version);
    }

    @Test
    public void headerOfWrongSizeForItsVersionIsRefused() {
        // Version 0 of QueryVersionResult is 16 bytes; this header claims 8.
        ByteBuffer buf = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Size 8 at offset 0, version 0 at offset 4, field value 7 at offset 8, all little-endian.
        buf.putInt(0, 8).putInt(4, 0).putInt(8, 7);
        assertThrows(IllegalArgumentException.class,
                () -> QueryVersionResult.deserialize(new Message(buf, new ArrayList<>())));
    }
}
