package com.evbetia.player.app.store;

import java.util.Map;
import java.util.Set;

/**
 * Key-value settings store. Typed getters convert a value stored as text, so "5" reads as 5L, and
 * return the default when the key is absent.
 */
public interface IPropertyStore {

    String getString(String key, String defValue);

    String getString(String key);

    Set<String> getStringSet(String key, Set<String> defValues);

    /**
     * A null or empty set removes the key.
     */
    void putStringSet(String key, Set<String> values);

    Boolean getBoolean(String key, Boolean defValue);

    Long getLong(String key, Long defValue);

    Integer getInt(String key, Integer defValue);

    Float getFloat(String key, Float defValue);

    /**
     * Primitive form of {@link #getLong(String, Long)}, so callers can pass a plain number.
     */
    default long getLong(String key, long defValue) {
        return getLong(key, Long.valueOf(defValue));
    }

    /**
     * Primitive form of {@link #getFloat(String, Float)}, so callers can pass a plain number.
     */
    default float getFloat(String key, float defValue) {
        return getFloat(key, Float.valueOf(defValue));
    }

    boolean contains(String key);

    /**
     * A null value removes the key.
     */
    void putString(String key, String value);

    void putLong(String key, long value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putBoolean(String key, boolean value);

    /**
     * @return the value as stored, of whatever type, or null
     */
    Object get(String key);

    void remove(String key);

    Map<String, ?> getAll();
}
