/*
 * Immutable holder of three references set once in the constructor. Nothing here checks them for
 * null or checks that they match each other.
 */
package unnamed;

/**
 * A map entry's codec: how its key and its value are written, and the value's default.
 */
public final class CodecPair {
    public final StringCodecType keyType;
    public final MessageCodecType valueType;
    public final CodecBuilder defaultValue;

    public CodecPair(StringCodecType keyType, MessageCodecType valueType, CodecBuilder defaultValue) {
        this.keyType = keyType;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }
}
