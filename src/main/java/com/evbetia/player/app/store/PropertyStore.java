/*
 * Wraps a caller-supplied map and exposes typed getters and setters over it. Each typed getter
 * accepts a value stored as its target type or as a non-empty string. A parsed string is written
 * back into the map in typed form, so later reads skip parsing. String sets are persisted as one
 * comma-separated string, and their parsed form is cached per key next to the raw text it came
 * from; set reads and writes are serialized on that cache's lock.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PropertyStore implements IPropertyStore {
    public static final String SET_SEPARATOR = ",";

    /**
     * Per-key cache where first is the raw stored string and second the set parsed from it; an
     * entry is reused only while the stored string still equals first.
     */
    Map<String, Pair<String, Set<String>>> parsedSets = new HashMap<String, Pair<String, Set<String>>> ();
    
    protected Map<String,Object> preferences;

    public PropertyStore (Map<String,Object> preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getString(String key, String defValue) {
        Object result = preferences.get (key);
        return result != null ? result.toString() : defValue;
    }

    @Override
    public String getString(String key) {
        return getString (key, null);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        synchronized (this.parsedSets) {
            String valuesStr = getString (key, null);
            // A missing or empty stored value returns defValues unchanged and leaves the cache
            // untouched.
            if (!StringUtils.isEmpty(valuesStr)) {
                Pair<String, Set<String>> parsedValue = this.parsedSets.get (key);
                // A cache hit needs the same raw text, so any write of a different string to this
                // key forces a reparse on the next read.
                if (parsedValue != null && valuesStr.equals(parsedValue.first)) {
                    defValues = parsedValue.second;
                } else {
                    // Example: "a,,b," splits to [a, "", b] because split drops trailing empty
                    // pieces; the empty piece is skipped below, giving the ordered set {a, b}.
                    String[] valuesArr = valuesStr.split(SET_SEPARATOR);
                    Set<String> result;
                    // An input made only of separators, such as ",", splits to a zero-length
                    // array, so defValues is used and cached for that text.
                    if (valuesArr != null && valuesArr.length > 0) {
                        result = new LinkedHashSet<String>(valuesArr.length);
                        for (String value : valuesArr) {
                            if (!StringUtils.isEmpty(value)) {
                                result.add(value);
                            }
                        }
                    } else {
                        result = defValues;
                    }
                    // cache the parsed set together with the raw string it came from
                    parsedValue = Pair.create (valuesStr, result);
                    this.parsedSets.put(key, parsedValue);
                    defValues = result;
                }
            }
            return defValues;
        }
    }
    
    @Override
    public void putStringSet(String key, Set<String> values) {
        // A null or empty set removes the key, so a later getStringSet returns the caller's
        // default rather than an empty set.
        if (values == null || values.isEmpty ()) {
            synchronized (this.parsedSets) {
                remove (key);
            }
        } else {
            // Every element, including the last, is followed by a separator, e.g. {a, b} becomes
            // "a,b,"; the trailing empty piece vanishes on parse.
            StringBuilder persistedValue = new StringBuilder ();
            for (String value : values) {
                persistedValue.append (value);
                persistedValue.append (SET_SEPARATOR);
            }
            // Holding the cache lock orders this write against getStringSet's read-and-cache step
            // for the same key.
            synchronized (this.parsedSets) {
                putString (key, persistedValue.toString ());
            }
        }
    }

    @Override
    public Boolean getBoolean(String key, Boolean b) {
        // Any non-empty string is accepted, since parseBoolean gives true only for "true" in any
        // case and false otherwise; "yes" is stored back as false. Other stored types fall back to
        // b.
        Object o = b;
        Object value = preferences.get(key);
        if (value instanceof Boolean) {
            o = value;
        } else if (value instanceof String && !((String) value).isEmpty()) {
            try {
                Boolean boolValue = Boolean.parseBoolean((String)value);
                preferences.put(key, boolValue);
                o = boolValue;
            } catch (RuntimeException ex) {
                throw new RuntimeException ("expected boolean value for property '" + key + "'", ex);
            }
        }
        return (Boolean)o;
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        Object value = preferences.get(key);
        // Any Number narrows through longValue, e.g. a stored Float 2.7 reads as 2, and is not
        // written back.
        if (value instanceof Number) {
            defaultValue = ((Number)value).longValue ();
        } else if (value instanceof String && !((String) value).isEmpty()) {
            try {
                // The parsed Long replaces the string in the map; non-numeric text such as "12a"
                // raises a RuntimeException naming the key instead of returning the default.
                Long longValue = Long.parseLong((String)value);
                preferences.put(key, longValue);
                defaultValue = longValue;
            } catch (RuntimeException ex) {
                throw new RuntimeException ("expected long value for property '" + key + "'", ex);
            }
        }
        return defaultValue;
    }

    @Override
    public Integer getInt(String key, Integer defValue) {
        Object value = preferences.get(key);
        if (value instanceof Integer) {
            defValue = (Integer) value;
        } else if (value instanceof Number) {
            long nvalue = ((Number)value).longValue ();
            if (nvalue > Integer.MAX_VALUE || nvalue < Integer.MIN_VALUE)
                throw new RuntimeException ("int value out of limits for property '" + key + "'");
            defValue = (int)nvalue;
        } else if (value instanceof String && !((String) value).isEmpty()) {
            try {
                Long longValue = Long.parseLong((String)value);
                // This throw happens inside the try, so the catch below rewraps it and the outer
                // message reads "expected int value" with the range error as its cause.
                if (longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE)
                    throw new RuntimeException ("int value out of limits for property '" + key + "'");
                Integer intValue = longValue.intValue ();
                preferences.put(key, intValue);
                defValue = intValue;
            } catch (RuntimeException ex) {
                throw new RuntimeException ("expected int value for property '" + key + "'", ex);
            }
        }
        return defValue;
    }

    @Override
    public Float getFloat(String key, Float defaultValue) {
        Object value = preferences.get(key);
        // Only Float, Long, Integer and non-empty strings are read; any other stored type, such as
        // Double, yields the default.
        if (value instanceof Float) {
            defaultValue = (Float) value;
        } else if (value instanceof Long) {
            long lval = (Long)value;
            float fval = ((Long)value).floatValue ();
            // A Long is accepted only if it survives a round trip through float exactly: 16777216
            // passes, while 16777217 becomes 16777216f and throws.
            if (Float.isNaN (fval) || (long)fval != lval)
                throw new RuntimeException ("float value out of limits for property '" + key + "'");
            defaultValue = fval;
        } else if (value instanceof Integer) {
            defaultValue = ((Integer)value).floatValue ();
        } else if (value instanceof String && !((String) value).isEmpty()) {
            try {
                Float val = Float.parseFloat((String)value);
                // Text such as "NaN" or "1e50" parses to NaN or infinity and is rejected rather
                // than stored.
                if (val.isNaN () || val.isInfinite ()) {
                    throw new NumberFormatException ("float value out of limits");
                }
                preferences.put(key, val);
                defaultValue = val;
            } catch (RuntimeException ex) {
                throw new RuntimeException ("expected float value for property '" + key + "'", ex);
            }
        }
        return defaultValue;
    }

    @Override
    public boolean contains(String key) {
        return preferences.containsKey(key);
    }

    @Override
    public void putString(String key, String value) {
        // Null goes straight to remove, not put, so an override of put sees only non-null strings
        // from here.
        if (value != null) {
            put (key, value);
        } else {
            remove (key);
        }
    }

    @Override
    public void putLong(String key, long value) {
        put (key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put (key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        put (key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put (key, value);
    }

    /**
     * Shared write path for the typed putters; a subclass overriding it intercepts all of them.
     */
    public void put (String key, Object value) {
        if (value != null) {
            preferences.put (key, value);
        } else {
            preferences.remove (key);
        }
    }

    @Override
    public Object get (String key) {
        return preferences.get (key);
    }
    
    @Override
    public void remove (String key) {
        preferences.remove (key);
    }
    
    @Override
    public Map<String,?> getAll () {
        // Returns a new HashMap holding the current entries, so changes to the result leave the
        // backing map unchanged.
        return new HashMap<String,Object> (preferences);
    }

    public boolean isEmpty () {
        return preferences.isEmpty();
    }
}
