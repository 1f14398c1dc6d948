package unnamed;

/**
 * Kind 1 is the fold step of plus: it adds an element to the context folded so far, replacing the
 * element under the same key.
 */
public final class ContextCombiner implements BinaryFunction {
    public final int kind;

    public ContextCombiner(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object acc, Object element) {
        ContextElement added = (ContextElement) element;
        ContextChain removed = ((ContextChain) acc).minusKey(added.getKey());
        if (removed == EmptyContextChain.INSTANCE) {
            return added;
        }
        // Every element of this app is EmptyContext, so no two keys ever need combining.
        throw new UnsupportedOperationException("Combining context elements with distinct keys");
    }
}
