/*
 * Static factories for HashMap and ArrayList; the compiler infers the type arguments from the
 * assignment target, so callers don't repeat them.
 */
package com.evbetia.player.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Factories that let the compiler infer the element types.
 */
public class CollectionsUtil {

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> HashMap<K, V> newHashMap(int initialCapacity) {
        return new HashMap<K, V>(initialCapacity);
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<T>();
    }
}
