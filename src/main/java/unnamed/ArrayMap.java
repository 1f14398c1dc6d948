/*
 * Adds bulk key queries and removals to the array storage, using its linear lookups and shifting
 * removals.
 */
package unnamed;

import java.util.Collection;

/**
 * An ArrayMapStorage that hands out a live key view.
 */
public final class ArrayMap extends ArrayMapStorage {
    /**
     * An empty collection returns true. Each key costs one linear scan, so the cost grows with
     * both sizes.
     */
    public boolean containsAllKeys(Collection collection) {
        for (Object key : collection) {
            if (!containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keys in the map are unique, so one removeAt per found key is enough. A key that appears
     * twice in the collection is found only the first time. The result is true only if the size
     * changed.
     */
    public boolean removeAllKeys(Collection collection) {
        int oldSize = size;
        for (Object key : collection) {
            int index = indexOfKey(key);
            if (index >= 0) {
                removeAt(index);
            }
        }
        return oldSize != size;
    }

    public MapKeySet keySet() {
        return new MapKeySet(this);
    }
}
