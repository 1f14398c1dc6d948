/*
 * Set view over the keys of an ArrayMap. Reads and removals go straight to the backing map, so a
 * change through either side shows in the other, while add and addAll are rejected. Keys are
 * reached by index through keyAt, and bulk checks and removals go to the map's containsAllKeys and
 * removeAllKeys.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class MapKeySet implements Set {
    public final ArrayMap map;

    public MapKeySet(ArrayMap arrayMap) {
        map = arrayMap;
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        map.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        return map.containsKey(obj);
    }

    @Override
    public final boolean containsAll(Collection collection) {
        return map.containsAllKeys(collection);
    }

    /**
     * Follows the Set contract: equal to any Set, whatever its class, of the same size whose
     * elements are all keys here. A NullPointerException or ClassCastException from the lookup
     * counts as not equal.
     */
    @Override
    public final boolean equals(Object obj) {
        ArrayMap map = this.map;
        if (this != obj) {
            if (obj instanceof Set) {
                Set set = (Set) obj;
                try {
                    if (map.size == set.size() && map.containsAllKeys(set)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException e) {
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Sum of the key hash codes, with null counting as 0, as the Set contract requires so that
        // equal sets of different classes hash alike.
        int i = 0;
        ArrayMapStorage map = this.map;
        int index = map.size - 1;

        while (index >= 0) {
            Object obj = map.keyAt(index);

            i += obj == null ? 0 : obj.hashCode();
            --index;
        }

        return i;
    }

    @Override
    public final boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new ArrayMapKeyIterator(map, 0);
    }

    /**
     * Removes the whole entry from the backing map, value included.
     */
    @Override
    public final boolean remove(Object obj) {
        ArrayMapStorage storage = map;
        int index = storage.indexOfKey(obj);
        if (index >= 0) {
            storage.removeAt(index);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean removeAll(Collection collection) {
        return map.removeAllKeys(collection);
    }

    @Override
    public final boolean retainAll(Collection collection) {
        ArrayMapStorage storage = map;
        int originalSize = storage.size;

        // Walks from the last index down, so a removal cannot shift any index still to be visited.
        // Comparing sizes afterwards reports whether anything was removed.
        for (int index = originalSize - 1; index >= 0; index--) {
            if (!collection.contains(storage.keyAt(index))) {
                storage.removeAt(index);
            }
        }

        return originalSize != storage.size;
    }

    @Override
    public final int size() {
        return map.size;
    }

    @Override
    public final Object[] toArray() {
        ArrayMapStorage storage = map;
        int size = storage.size;
        Object[] result = new Object[size];

        for (int index = 0; index < size; ++index) {
            result[index] = storage.keyAt(index);
        }

        return result;
    }

    @Override
    public final Object[] toArray(Object[] objs) {
        ArrayMapStorage storage = map;
        int size = storage.size;

        // A too-small array is replaced by a new one of the same component type. When the given
        // array is longer, the slot right after the keys is set to null. Example: 2 keys copied
        // into an array of length 4 fill indices 0 and 1 and set index 2 to null.
        if (objs.length < size) {
            objs = (Object[]) Array.newInstance(objs.getClass().getComponentType(), size);
        }

        for (int index = 0; index < size; ++index) {
            objs[index] = storage.keyAt(index);
        }

        if (objs.length > size) {
            objs[size] = null;
        }

        return objs;
    }
}
