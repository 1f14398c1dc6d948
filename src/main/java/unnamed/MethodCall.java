/*
 * Immutable decoded call; arguments hold what JsonMethodCodec produced, which can be a Map, a
 * List, a scalar or null.
 */
package unnamed;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when the arguments are not a map or lack it.
     */
    public Object argument(String name) {
        // A list or scalar argument gives null here, the same as a missing key or a key mapped to
        // null.
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(name) : null;
    }
}
