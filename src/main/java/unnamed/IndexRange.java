/*
 * Immutable inclusive range; each iterator call builds a fresh iterator, so the range can be
 * walked any number of times.
 */
package unnamed;

import java.util.Iterator;

/**
 * The integers from first to last, moving by step.
 */
public final class IndexRange implements Iterable<Integer> {
    /**
     * With first 1 above last 0 and a positive step, the range yields no values.
     */
    public static final IndexRange EMPTY = new IndexRange(1, 0, 1);

    public final int first;
    public final int last;
    public final int step;

    public IndexRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexRangeIterator(first, last, step);
    }
}
