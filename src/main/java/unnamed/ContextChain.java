package unnamed;

/**
 * A coroutine context: a set of elements, one per key.
 */
public interface ContextChain {
    Object fold(Object initial, BinaryFunction operation);

    ContextChain plus(ContextChain context);

    ContextElement get(ContextKey key);

    ContextChain minusKey(ContextKey key);
}
