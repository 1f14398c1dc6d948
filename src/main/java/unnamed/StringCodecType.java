/*
 * Marker type for a string field; it only names itself in toString.
 */
package unnamed;

/**
 * A field written as a UTF-8 string.
 */
public final class StringCodecType {
    @Override
    public String toString() {
        return "STRING";
    }
}
