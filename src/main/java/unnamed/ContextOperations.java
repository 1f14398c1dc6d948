/*
 * Calls the block directly on the caller's thread, with no dispatcher or state machine around it,
 * and passes its return value straight back.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * The undispatched start of a coroutine block.
 */
public final class ContextOperations {
    /**
     * Runs block on the calling thread with receiver, completing into completion. Returns the
     * block's result, or COROUTINE_SUSPENDED when it suspended.
     */
    public static Object startUndispatched(Object receiver, Object completion, Function2 block) {
        return block.invoke(receiver, completion);
    }
}
