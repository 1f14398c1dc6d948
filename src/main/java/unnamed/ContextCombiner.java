/*
 * Folds one context element into an accumulated coroutine context, and handles only the case where
 * no other key is left.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Kind 1 is the fold step of plus: it adds an element to the context folded so far, replacing the
 * element under the same key.
 */
public final class ContextCombiner implements Function2 {
    public final int kind;

    public ContextCombiner(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object acc, Object element) {
        CoroutineContext.Element added = (CoroutineContext.Element) element;
        // Drops any element under the same key from the accumulator first. If nothing is left, the
        // new element alone is the whole context. For example, an accumulator holding only key K
        // plus a new element under K gives back just the new element.
        CoroutineContext removed = ((CoroutineContext) acc).minusKey(added.getKey());
        if (removed == EmptyCoroutineContext.INSTANCE) {
            return added;
        }
        // Every element of this app is EmptyContext, so no two keys ever need combining.
        throw new UnsupportedOperationException("Combining context elements with distinct keys");
    }
}
