package unnamed;

/**
 * A context that holds one element, under its key.
 */
public interface ContextElement extends ContextChain {
    ContextKey getKey();
}
