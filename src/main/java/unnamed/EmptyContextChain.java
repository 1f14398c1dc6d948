package unnamed;

/**
 * The context with no elements.
 */
public final class EmptyContextChain implements ContextChain {
    public static final EmptyContextChain INSTANCE = new EmptyContextChain();

    @Override
    public Object fold(Object initial, BinaryFunction operation) {
        return initial;
    }

    @Override
    public ContextChain plus(ContextChain context) {
        return context;
    }

    @Override
    public ContextElement get(ContextKey key) {
        return null;
    }

    @Override
    public ContextChain minusKey(ContextKey key) {
        return this;
    }

    @Override
    public String toString() {
        return "EmptyContextChain";
    }
}
