package unnamed;

import kotlin.coroutines.Continuation;

/**
 * A flow's collector; FlowAbortException names it when it wants no more values.
 */
public interface AbortToken {
    Object emit(Object value, Continuation continuation);
}
