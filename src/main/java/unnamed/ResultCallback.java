/*
 * Single-method callback that takes a result as a plain Object.
 */
package unnamed;

public interface ResultCallback {
    void accept(Object result);
}
