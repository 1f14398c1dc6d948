/*
 * Reads the map live by position, so removals made through this iterator shift later elements into
 * the current slot instead of skipping them.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an ArrayMap by index: kind 0 hands out keys, any other kind the values. remove takes out
 * the element last handed out.
 */
public final class ArrayMapKeyIterator implements Iterator {
    public final ArrayMapStorage map;
    /**
     * 0 hands out keys, any other value hands out values.
     */
    public final int kind;
    public int index;
    /**
     * Set only by next and cleared by remove, so each handed-out element can be removed at most
     * once.
     */
    public boolean canRemove;

    public ArrayMapKeyIterator(ArrayMapStorage map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        // Compares against the map's current size, so entries added during iteration are visited
        // too.
        return index < map.size;
    }

    @Override
    public Object next() {
        if (index >= map.size) {
            throw new NoSuchElementException();
        }
        Object element = kind == 0 ? map.keyAt(index) : map.valueAt(index);
        index++;
        canRemove = true;
        return element;
    }

    @Override
    public void remove() {
        if (!canRemove) {
            throw new IllegalStateException();
        }
        // Steps back first because removeAt shifts the rest left. With keys [a, b, c], next gives
        // a and leaves index at 1; remove sets index to 0, drops a, and the following next gives
        // b.
        index--;
        map.removeAt(index);
        canRemove = false;
    }
}
