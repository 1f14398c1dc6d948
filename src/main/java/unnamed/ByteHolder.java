/*
 * A mutable slot whose data stays null until something assigns it.
 */
package unnamed;

/**
 * Holds the restoration data the framework last sent.
 */
public final class ByteHolder {
    public byte[] data;
}
