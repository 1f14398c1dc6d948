package unnamed;

/**
 * A flow: collect hands each of its values to the collector.
 */
public interface Collectable {
    Object collect(AbortToken collector, SuspendingContinuation continuation);
}
