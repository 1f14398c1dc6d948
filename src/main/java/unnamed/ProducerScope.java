/*
 * send hands a value on and may suspend through the continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/**
 * Where a ChannelFlow's produce sends its values.
 */
public interface ProducerScope {
    Object send(Object value, Continuation continuation);
}
