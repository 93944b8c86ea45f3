package com.evbetia.player.util;

import java.util.Arrays;

/**
 * Map from int keys to objects, kept as two arrays sorted by key.
 */
public class SparseArray<T> {

    private int[] keys = new int[10];
    private Object[] values = new Object[10];
    private int size;

    /**
     * Sets the value of a key, replacing the one before.
     */
    public void put(int key, T value) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }

    /**
     * @return the value of the key, or null
     */
    @SuppressWarnings("unchecked")
    public T get(int key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        return i >= 0 ? (T) values[i] : null;
    }

    public int size() {
        return size;
    }

    /**
     * @return a copy of the values in key order
     */
    public Object[] getValues() {
        return Arrays.copyOf(values, size);
    }
}
