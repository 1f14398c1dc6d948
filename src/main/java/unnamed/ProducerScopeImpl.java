/*
 * Serves as both the producer's scope and the continuation produce finishes with. send forwards
 * each value to the collector that ProduceBlock set, and resumeWith passes produce's result on to
 * the waiting caller.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * The scope collect runs produce in: each sent value goes to the collector, and produce's result
 * resumes the collecting caller.
 */
public final class ProducerScopeImpl implements ProducerScope, Continuation<Object> {
    public final CoroutineContext context;
    public final Continuation continuation;
    /**
     * Null until ProduceBlock sets it. A send before that throws NullPointerException.
     */
    public FlowCollector collector;

    public ProducerScopeImpl(CoroutineContext context, Continuation continuation) {
        this.context = context;
        this.continuation = continuation;
    }

    @Override
    public Object send(Object value, Continuation continuation) {
        // Returns whatever emit returns, including the coroutine suspension marker when the
        // collector suspends.
        return collector.emit(value, continuation);
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    @Override
    public void resumeWith(Object result) {
        // Forwards the outcome unchanged, whether it is a value or a failure.
        continuation.resumeWith(result);
    }
}
