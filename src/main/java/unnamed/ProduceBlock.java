/*
 * Glue that collect passes as a two-argument block. It receives the ProducerScopeImpl and the
 * completion, points the scope's collector at the downstream FlowCollector, then runs the flow's
 * produce in that scope.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * The block collect starts: it points the scope at the collector and runs the flow's produce.
 */
public final class ProduceBlock implements Function2 {
    public final FlowCollector collector;
    public final ChannelFlow flow;
    public final Continuation continuation;
    public int label;

    public ProduceBlock(FlowCollector collector, ChannelFlow flow, Continuation continuation, int label) {
        this.collector = collector;
        this.flow = flow;
        this.continuation = continuation;
        this.label = label;
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        // The scope must be a ProducerScopeImpl, or this cast throws ClassCastException.
        ProducerScopeImpl producer = (ProducerScopeImpl) scope;
        // Must come before produce, because every send the producer makes is forwarded to this
        // collector.
        producer.collector = collector;
        return flow.produce(producer, (Continuation) completion);
    }
}
