package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * A suspending function's own continuation: resuming it runs invokeSuspend, whose result reaches
 * the continuation it wraps.
 */
public abstract class SuspendingContinuation extends ContinuationImpl {
    public SuspendingContinuation(Continuation continuation) {
        super(continuation);
    }
}
