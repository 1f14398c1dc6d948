/*
 * Backs all lookups with a linear scan, so null keys are allowed and every operation is O(n). The
 * set views and MapIterator reach into the arrays and call removeEntryAt directly, so they and
 * this class must agree on the layout. Every mutating path calls checkIsMutable before it changes
 * anything. remove and isEmpty, inherited from AbstractMap, go through entrySet and size.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An insertion-ordered map on two parallel arrays. Its entry and key views are MapStorageSets,
 * which read and write this map. Once isReadOnly is set, every change throws.
 */
public final class MapStorage extends AbstractMap {
    /**
     * Slots at and above entryCount are always null, and both arrays always keep the same length.
     */
    public Object[] keysArray = new Object[8];
    public Object[] valuesArray = new Object[8];
    public int entryCount;
    /**
     * Nothing here ever sets this flag back to false.
     */
    public boolean isReadOnly;

    public void checkIsMutable() {
        if (isReadOnly) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Compares with Objects.equals, so a null key is found like any other key. Returns -1 when the
     * key is absent.
     */
    public int findKey(Object key) {
        for (int index = 0; index < entryCount; index++) {
            if (Objects.equals(keysArray[index], key)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The caller must pass an index below entryCount and must check mutability first, because this
     * method does neither.
     */
    public void removeEntryAt(int index) {
        int moved = entryCount - index - 1;
        System.arraycopy(keysArray, index + 1, keysArray, index, moved);
        System.arraycopy(valuesArray, index + 1, valuesArray, index, moved);
        entryCount--;
        keysArray[entryCount] = null;
        valuesArray[entryCount] = null;
    }

    /**
     * An empty collection returns true. Any element that is not a Map.Entry makes the result
     * false.
     */
    public boolean containsAllEntries(Collection entries) {
        for (Object element : entries) {
            if (!(element instanceof Map.Entry)) {
                return false;
            }
            Map.Entry entry = (Map.Entry) element;
            int index = findKey(entry.getKey());
            if (index < 0 || !Objects.equals(valuesArray[index], entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object put(Object key, Object value) {
        // The check runs before the lookup, so even replacing an existing value fails on a
        // read-only map.
        checkIsMutable();
        int index = findKey(key);
        if (index >= 0) {
            Object old = valuesArray[index];
            valuesArray[index] = value;
            return old;
        }
        // With 8 entries, the ninth put doubles both arrays to 16.
        if (entryCount == keysArray.length) {
            keysArray = Arrays.copyOf(keysArray, entryCount * 2);
            valuesArray = Arrays.copyOf(valuesArray, entryCount * 2);
        }
        keysArray[entryCount] = key;
        valuesArray[entryCount] = value;
        entryCount++;
        return null;
    }

    @Override
    public Object get(Object key) {
        int index = findKey(key);
        // Returns null both for a missing key and for a key stored with null; containsKey tells
        // the two apart.
        return index < 0 ? null : valuesArray[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return findKey(key) >= 0;
    }

    @Override
    public int size() {
        return entryCount;
    }

    @Override
    public void clear() {
        checkIsMutable();
        Arrays.fill(keysArray, 0, entryCount, null);
        Arrays.fill(valuesArray, 0, entryCount, null);
        entryCount = 0;
    }

    @Override
    public Set entrySet() {
        return new MapStorageSet(this, 0);
    }

    @Override
    public Set keySet() {
        return new MapStorageSet(this, 1);
    }
}
