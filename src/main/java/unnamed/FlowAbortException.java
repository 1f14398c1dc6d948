/*
 * Cancellation that stops a flow collection early, recording which collector raised it.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.flow.FlowCollector;

public final class FlowAbortException extends CancellationException {
    public final transient Object owner;

    public FlowAbortException(FlowCollector collector) {
        super("Flow was aborted, no more elements needed");
        this.owner = collector;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Leaves an empty stack trace instead of walking the call stack, since this is a control
        // signal.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
