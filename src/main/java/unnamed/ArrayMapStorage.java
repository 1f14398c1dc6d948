/*
 * Uses a linear lookup with Objects.equals, so null is a valid key. Slots from size up to the
 * array length are always null.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;

/**
 * Keys and values in two parallel arrays, in insertion order, looked up by index.
 */
public class ArrayMapStorage {
    /**
     * Both arrays start at 4 slots and always keep the same length, so one index addresses a key
     * and its value.
     */
    public Object[] keys = new Object[4];
    public Object[] values = new Object[4];
    public int size;

    public int indexOfKey(Object key) {
        for (int index = 0; index < size; index++) {
            if (Objects.equals(keys[index], key)) {
                return index;
            }
        }
        return -1;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public Object keyAt(int index) {
        return keys[index];
    }

    public Object valueAt(int index) {
        return values[index];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * An existing key keeps its position and gets the new value, and the old value is returned. A
     * new key is appended and null is returned.
     */
    public Object put(Object key, Object value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            Object old = values[index];
            values[index] = value;
            return old;
        }
        // A full array doubles. With 4 entries, the fifth put grows both arrays to 8 before
        // storing. The capacity starts at 4, so doubling never leaves it at 0.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size] = value;
        size++;
        return null;
    }

    public Object removeAt(int index) {
        Object old = values[index];
        // The number of entries after index. Removing index 1 of 4 moves entries 2 and 3 down by
        // one.
        int moved = size - index - 1;
        System.arraycopy(keys, index + 1, keys, index, moved);
        System.arraycopy(values, index + 1, values, index, moved);
        size--;
        // Clears the now-duplicated last slot so that no stale reference is kept beyond size.
        keys[size] = null;
        values[size] = null;
        return old;
    }

    public void clear() {
        // Only the used slots are cleared; the capacity is kept for reuse.
        Arrays.fill(keys, 0, size, null);
        Arrays.fill(values, 0, size, null);
        size = 0;
    }
}
