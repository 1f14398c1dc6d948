package unnamed;

/**
 * Singleton context element that serves as its own key.
 */
public final class EmptyContext implements ContextElement, ContextKey {
   public static final EmptyContext INSTANCE = new EmptyContext();

   @Override
   public final Object fold(Object initial, BinaryFunction operation) {
      return operation.invoke(initial, this);
   }

   @Override
   public final ContextChain plus(ContextChain context) {
      // Adding the empty chain returns this unchanged; otherwise the other chain is folded onto
      // this one with a ContextCombiner.
      if (context == EmptyContextChain.INSTANCE) {
         return this;
      }
      return (ContextChain) context.fold(this, new ContextCombiner(1));
   }

   @Override
   public final ContextElement get(ContextKey key) {
      return ContextOperations.get(this, key);
   }

   // This element is its own key
   @Override
   public final ContextKey getKey() {
      return this;
   }

   @Override
   public final ContextChain minusKey(ContextKey key) {
      return ContextOperations.minusKey(this, key);
   }
}
