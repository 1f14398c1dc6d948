/*
 * Base for flows whose values come from a producer: a subclass implements produce, and collect
 * runs it for each collector. collect wraps the collector and this flow in a ProduceBlock, then
 * starts it through ContextOperations.startUndispatched in a ProducerScopeImpl built from the
 * caller's continuation. The context, capacity and overflow policy are stored for subclasses and
 * are shown by toString.
 */
package unnamed;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public abstract class ChannelFlow implements Flow {
   public final CoroutineContext context;
   public final int capacity;
   public final BufferOverflow onBufferOverflow;

   public ChannelFlow(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
      this.context = context;
      this.capacity = capacity;
      this.onBufferOverflow = onBufferOverflow;
   }

   @Override
   public Object collect(FlowCollector collector, Continuation continuation) {
      ProduceBlock block = new ProduceBlock(collector, this, null, 0);
      ProducerScopeImpl scope = new ProducerScopeImpl(continuation.getContext(), continuation);
      Object result = ContextOperations.startUndispatched(scope, scope, block);
      // A suspended start hands the COROUTINE_SUSPENDED marker back so the caller suspends too;
      // any other result is reported as Unit, meaning completion with no value.
      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         return result;
      } else {
         return Unit.INSTANCE;
      }
   }

   @Override
   public String toString() {
      ArrayList parts = new ArrayList(4);
      EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
      if (this.context != empty) {
         parts.add("context=" + this.context);
      }

      // toString omits fields equal to the values treated as defaults here: the empty context,
      // capacity -3 and SUSPEND. For example, capacity 64 with the other two at default prints the
      // class name followed by [capacity=64].
      if (this.capacity != -3) {
         parts.add("capacity=" + this.capacity);
      }

      if (this.onBufferOverflow != BufferOverflow.SUSPEND) {
         parts.add("onBufferOverflow=" + this.onBufferOverflow);
      }

      return this.getClass().getSimpleName() + "[" + String.join(", ", parts) + "]";
   }

   public abstract Object produce(ProducerScope scope, Continuation continuation);
}
