/*
 * Pairs a callback with a ready result so the delivery can be posted as a Runnable and run later.
 * run only calls accept with the stored result.
 */
package unnamed;

/**
 * Hands a result to its callback when run. kind tells the posting caller apart.
 */
public final class PostedResult implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final Object result;

    public PostedResult(int kind, ResultCallback callback, Object result) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.accept(result);
    }
}
