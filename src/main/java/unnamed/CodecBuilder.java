/*
 * Shares one immutable default message; getDefaultInstance always returns that same object.
 */
package unnamed;

/**
 * A message with every field at its default.
 */
public final class CodecBuilder {
    private static final CodecBuilder DEFAULT_INSTANCE = new CodecBuilder();

    public static CodecBuilder getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
