package unnamed;

/**
 * The defaults a single context element shares, and the undispatched start of a coroutine block.
 */
public final class ContextOperations {
    public static ContextElement get(ContextElement element, ContextKey key) {
        return element.getKey() == key ? element : null;
    }

    public static ContextChain minusKey(ContextElement element, ContextKey key) {
        return element.getKey() == key ? EmptyContextChain.INSTANCE : element;
    }

    /**
     * Runs block on the calling thread with receiver, completing into completion. Returns the
     * block's result, or COROUTINE_SUSPENDED when it suspended.
     */
    public static Object startUndispatched(Object receiver, Object completion, BinaryFunction block) {
        return block.invoke(receiver, completion);
    }
}
