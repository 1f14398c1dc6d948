package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Captures no stack trace, so throwing it as a routine stop signal stays cheap.
 */
public final class FlowAbortException extends CancellationException {
    public final transient Object signal;

    public FlowAbortException(AbortToken abortToken) {
        super("Flow was aborted, no more elements needed");
        this.signal = abortToken;
    }

    @Override
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
