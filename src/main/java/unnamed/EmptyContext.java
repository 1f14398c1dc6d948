package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Singleton context element that serves as its own key.
 */
public final class EmptyContext implements CoroutineContext.Element, CoroutineContext.Key {
   public static final EmptyContext INSTANCE = new EmptyContext();

   @Override
   public final Object fold(Object initial, Function2 operation) {
      return operation.invoke(initial, this);
   }

   @Override
   public final CoroutineContext plus(CoroutineContext context) {
      // Adding the empty context returns this unchanged; otherwise the other context is folded
      // onto this one with a ContextCombiner.
      if (context == EmptyCoroutineContext.INSTANCE) {
         return this;
      }
      return (CoroutineContext) context.fold(this, new ContextCombiner(1));
   }

   @Override
   public final CoroutineContext.Element get(CoroutineContext.Key key) {
      return CoroutineContext.Element.DefaultImpls.get(this, key);
   }

   // This element is its own key
   @Override
   public final CoroutineContext.Key getKey() {
      return this;
   }

   @Override
   public final CoroutineContext minusKey(CoroutineContext.Key key) {
      return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
   }
}
