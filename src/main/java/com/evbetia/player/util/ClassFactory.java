package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Table from a key to a class. Registering a key again replaces its class.
 */
public class ClassFactory<K, V> {

    private final Map<K, Class<? extends V>> classes = new HashMap<K, Class<? extends V>>();

    public void registerClass(K key, Class<? extends V> valueClass) {
        classes.put(key, valueClass);
    }

    /**
     * For raw class keys and values whose generic types can't be written out.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerRawClass(Class key, Class valueClass) {
        classes.put((K) key, valueClass);
    }

    /**
     * @return the class registered for the key, or null
     */
    public Class<? extends V> getClassBy(K key) {
        return classes.get(key);
    }

    public Map<K, Class<? extends V>> getAll() {
        return classes;
    }
}
