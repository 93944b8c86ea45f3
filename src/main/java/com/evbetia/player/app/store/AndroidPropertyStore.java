/*
 * Puts the IPropertyStore contract on top of SharedPreferences. Each typed getter first asks for
 * the native type. A ClassCastException means the key holds a value of another type, so the getter
 * reads the raw object through get() and converts it. A Number is converted directly, text is
 * trimmed and parsed, and blank text yields the default. Text that won't parse throws a
 * RuntimeException naming the key. Writes go through edit().apply(), which updates the in-memory
 * map at once and writes to disk later.
 */
package com.evbetia.player.app.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Property store on Android SharedPreferences. Settings screens save numbers as text, so the typed
 * getters fall back to parsing the stored value when its type differs. A store opened by name uses
 * MODE_MULTI_PROCESS and can be reloaded to see what other processes wrote.
 */
public class AndroidPropertyStore implements IPropertyStore {

    /**
     * context and name stay null for a store wrapped around a given SharedPreferences object, and
     * reload() uses the null context to skip reopening.
     */
    final Context context;
    final String name;
    /**
     * volatile so that threads reading the store see the object that reload() swapped in.
     */
    volatile SharedPreferences preferences;

    public AndroidPropertyStore(SharedPreferences preferences) {
        this.context = null;
        this.name = null;
        this.preferences = preferences;
    }

    @SuppressWarnings("deprecation")
    public AndroidPropertyStore(Context context, String name) {
        this.context = context;
        this.name = name;
        this.preferences = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Reopening a MODE_MULTI_PROCESS store makes Android re-read the file when another process has
     * changed it. A store built from a SharedPreferences object has nothing to reopen.
     */
    @SuppressWarnings("deprecation")
    public void reload() {
        if (context != null) {
            preferences = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        }
    }

    @Override
    public String getString(String key, String defValue) {
        try {
            return preferences.getString(key, defValue);
        } catch (ClassCastException ex) {
            // A ClassCastException is only thrown when a value of another type is stored, so
            // get(key) is non-null here and its text is returned, e.g. "5" for a stored Long 5;
            // defValue is not used.
            return get(key).toString();
        }
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Reads a native string set, or a comma-joined string such as "00:30,12:00".
     */
    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        try {
            return preferences.getStringSet(key, defValues);
        } catch (ClassCastException ex) {
            // The fallback handles a value saved as one string, which is split on SET_SEPARATOR;
            // blank pieces are dropped, the others trimmed, and the LinkedHashSet keeps their
            // stored order.
            String valuesStr = getString(key, null);
            if (StringUtils.isBlank(valuesStr)) {
                return defValues;
            }
            Set<String> result = new LinkedHashSet<String>();
            for (String value : valuesStr.split(PropertyStore.SET_SEPARATOR)) {
                if (!StringUtils.isBlank(value)) {
                    result.add(value.trim());
                }
            }
            return result;
        }
    }

    @Override
    public void putStringSet(String key, Set<String> values) {
        // Removing the key instead of saving an empty set makes contains() false and later reads
        // return the caller's default.
        if (values == null || values.isEmpty()) {
            remove(key);
        } else {
            preferences.edit().putStringSet(key, values).apply();
        }
    }

    @Override
    public Boolean getBoolean(String key, Boolean defValue) {
        // The presence check comes first because the native getter's fallback value can't be told
        // apart from a stored one; an absent key returns defValue, which may be null.
        if (!preferences.contains(key)) {
            return defValue;
        }
        try {
            return preferences.getBoolean(key, false);
        } catch (ClassCastException ex) {
            String value = get(key).toString();
            // Boolean.parseBoolean is true only for "true" in any letter case, so stored text such
            // as "yes" or "1" reads as false.
            return value.isEmpty() ? defValue : Boolean.valueOf(Boolean.parseBoolean(value.trim()));
        }
    }

    @Override
    public Long getLong(String key, Long defValue) {
        if (!preferences.contains(key)) {
            return defValue;
        }
        try {
            return preferences.getLong(key, 0L);
        } catch (ClassCastException ex) {
            Object value = get(key);
            // A number of another type is converted directly, so a stored Float 2.7 reads as 2.
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            // Text such as " 42 " reads as 42, while "4.5" throws with the key in the message.
            String str = value.toString().trim();
            if (str.isEmpty()) {
                return defValue;
            }
            try {
                return Long.parseLong(str);
            } catch (RuntimeException pex) {
                throw new RuntimeException("expected long value for property '" + key + "'", pex);
            }
        }
    }

    @Override
    public Integer getInt(String key, Integer defValue) {
        if (!preferences.contains(key)) {
            return defValue;
        }
        try {
            return preferences.getInt(key, 0);
        } catch (ClassCastException ex) {
            Object value = get(key);
            // The value is widened to long first so that a value outside the int range is caught
            // instead of wrapping silently.
            long lvalue;
            if (value instanceof Number) {
                lvalue = ((Number) value).longValue();
            } else {
                String str = value.toString().trim();
                if (str.isEmpty()) {
                    return defValue;
                }
                try {
                    lvalue = Long.parseLong(str);
                } catch (RuntimeException pex) {
                    throw new RuntimeException("expected int value for property '" + key + "'", pex);
                }
            }
            // For example "3000000000" exceeds 2147483647 and throws, and so does a stored Long of
            // that size.
            if (lvalue > Integer.MAX_VALUE || lvalue < Integer.MIN_VALUE) {
                throw new RuntimeException("int value out of limits for property '" + key + "'");
            }
            return (int) lvalue;
        }
    }

    @Override
    public Float getFloat(String key, Float defValue) {
        if (!preferences.contains(key)) {
            return defValue;
        }
        try {
            return preferences.getFloat(key, 0f);
        } catch (ClassCastException ex) {
            Object value = get(key);
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
            String str = value.toString().trim();
            if (str.isEmpty()) {
                return defValue;
            }
            try {
                // Text such as "1.5" or "1e3" parses; anything else throws with the key in the
                // message.
                return Float.parseFloat(str);
            } catch (RuntimeException pex) {
                throw new RuntimeException("expected float value for property '" + key + "'", pex);
            }
        }
    }

    @Override
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    @Override
    public void putString(String key, String value) {
        if (value != null) {
            preferences.edit().putString(key, value).apply();
        } else {
            remove(key);
        }
    }

    @Override
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public Object get(String key) {
        // getAll() returns the stored object under its own type, which is what the typed getters'
        // fallbacks convert.
        return preferences.getAll().get(key);
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    @Override
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }
}
