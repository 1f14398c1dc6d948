package unnamed;

import kotlin.coroutines.Continuation;

/**
 * A flow: collect hands each of its values to the collector.
 */
public interface Collectable {
    Object collect(AbortToken collector, Continuation continuation);
}
