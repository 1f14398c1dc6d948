/*
 * Reads the map's arrays live, and remove keeps the position consistent with the shifting removal.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a MapStorage in insertion order: kind 0 hands out entries, any other kind the keys.
 * remove takes out the element last handed out.
 */
public final class MapIterator implements Iterator {
    public final MapStorage map;
    public final int kind;
    public int index;
    /**
     * -1 means nothing may be removed: either next has not been called yet or the last element was
     * already removed.
     */
    public int lastIndex = -1;

    public MapIterator(MapStorage map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        // Checks against the map's current entry count, so the end moves as entries are added or
        // removed.
        return index < map.entryCount;
    }

    @Override
    public Object next() {
        if (index >= map.entryCount) {
            throw new NoSuchElementException();
        }
        lastIndex = index++;
        Object key = map.keysArray[lastIndex];
        // Entries are immutable snapshots, so setValue on them throws and map changes made
        // afterwards do not show in them.
        return kind == 0 ? new AbstractMap.SimpleImmutableEntry(key, map.valuesArray[lastIndex]) : key;
    }

    @Override
    public void remove() {
        if (lastIndex < 0) {
            throw new IllegalStateException("Call next() before removing element from the iterator.");
        }
        map.checkIsMutable();
        map.removeEntryAt(lastIndex);
        // The next element has shifted into lastIndex, so iteration resumes there and nothing is
        // skipped.
        index = lastIndex;
        lastIndex = -1;
    }
}
