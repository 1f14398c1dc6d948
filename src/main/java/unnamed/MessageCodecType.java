/*
 * A stateless codec type whose toString gives a fixed name.
 */
package unnamed;

/**
 * A field written as a nested message.
 */
public final class MessageCodecType {
    @Override
    public String toString() {
        return "MESSAGE";
    }
}
