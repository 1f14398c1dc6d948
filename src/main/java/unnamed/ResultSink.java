/*
 * The bytes arrive already encoded by the channel's codec.
 */
package unnamed;

/**
 * Takes the encoded reply to a message; null means the method is not implemented.
 */
public interface ResultSink {
    void reply(byte[] reply);
}
