package jp.welvimex.chromium.mojo.bindings;

/**
 * Base of the generated structs: each knows its encoded size and version and writes its fields.
 */
public abstract class Struct {

    public final int encodedBaseSize;
    public final int version;

    public Struct(int encodedBaseSize, int version) {
        this.encodedBaseSize = encodedBaseSize;
        this.version = version;
    }

    /**
     * Writes this struct, header first, through the encoder.
     */
    public abstract void encode(Encoder encoder);
}
