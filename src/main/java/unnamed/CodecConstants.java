/*
 * Shared single instances of the two field codec types that CodecPair takes.
 */
package unnamed;

public final class CodecConstants {
    public static final StringCodecType STRING = new StringCodecType();
    public static final MessageCodecType MESSAGE = new MessageCodecType();
}
