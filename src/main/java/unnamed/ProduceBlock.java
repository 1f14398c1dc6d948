package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * The block collect starts: it points the scope at the collector and runs the flow's produce.
 */
public final class ProduceBlock implements Function2 {
    public final AbortToken collector;
    public final ChannelFlow flow;
    public final Continuation continuation;
    public int label;

    public ProduceBlock(AbortToken collector, ChannelFlow flow, Continuation continuation, int label) {
        this.collector = collector;
        this.flow = flow;
        this.continuation = continuation;
        this.label = label;
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        ProducerScopeImpl producer = (ProducerScopeImpl) scope;
        producer.collector = collector;
        return flow.produce(producer, (Continuation) completion);
    }
}
