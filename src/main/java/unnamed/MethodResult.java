/*
 * Offers three reply kinds: success with a value, error with a code, message and details, or
 * notImplemented for unknown methods.
 */
package unnamed;

/**
 * The reply to one method call; exactly one of these is called.
 */
public interface MethodResult {
    void success(Object value);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
