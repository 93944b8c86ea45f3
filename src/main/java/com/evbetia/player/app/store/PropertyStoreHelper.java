/*
 * Provides reusable typed getter and setter objects over IPropertyStore, and picks a setter by
 * Java class so a value of unknown type can be stored in the right typed form. Each getter passes
 * a null default, so a missing key reads as null. A setter's setObject converts an arbitrary
 * object to the setter's type and hands it to set, which calls the matching typed put on the
 * store. setValue chooses the setter from a class or a sample value and falls back to the string
 * setter for unmapped types.
 */
package com.evbetia.player.app.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Property store utility class. Contains some getters, setters and helper
 * methods.
 */
public class PropertyStoreHelper {
    public static interface IPropertyGetter <T> {
        T get (IPropertyStore store, String key);
    }
    
    /**
     * setObject takes any value and converts it first; set expects a value already of type T.
     */
    public static interface IPropertySetter <T> {
        void setObject (IPropertyStore store, String key, Object value);
        void set (IPropertyStore store, String key, T value);
    }    
    
    public static final IPropertyGetter<String> STRING_GETTER = new IPropertyGetter<String> () {
        @Override
        public String get(IPropertyStore store, String key) {
            return store.getString(key, null);
        }
    };

    public static final IPropertyGetter<Boolean> BOOL_GETTER = new IPropertyGetter<Boolean> () {
        @Override
        public Boolean get(IPropertyStore store, String key) {
            return store.getBoolean(key, null);
        }
    };

    public static final IPropertyGetter<Long> LONG_GETTER = new IPropertyGetter<Long> () {
        @Override
        public Long get(IPropertyStore store, String key) {
            return store.getLong(key, null);
        }
    };

    public static final IPropertyGetter<Float> FLOAT_GETTER = new IPropertyGetter<Float> () {
        @Override
        public Float get(IPropertyStore store, String key) {
            return store.getFloat(key, null);
        }
    };
    
    public static final IPropertyGetter<Object> OBJECT_GETTER = new IPropertyGetter<Object> () {
        @Override
        public Object get(IPropertyStore store, String key) {
            return store.get(key);
        }
    };
    
    public static final IPropertySetter<String> STRING_SETTER = new IPropertySetter<String>() {
        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            // Stores the value's toString form; a null value removes the key through putString.
            set (store, key, value != null ? value.toString() : null);
        }

        @Override
        public void set(IPropertyStore store, String key, String value) {
            store.putString(key, value);
        }
    };
    
    public static final IPropertySetter<Boolean> BOOL_SETTER = new IPropertySetter<Boolean>() {
        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            Boolean bVal;
            if (value instanceof Boolean) {
                bVal = (Boolean)value;
            } else if (value != null){
                // Non-Boolean values go through their text, so only "true" in any case becomes
                // true; the number 1 stores false.
                bVal = Boolean.parseBoolean (value.toString());
            } else {
                bVal = null;
            }
            set (store, key, bVal);
        }

        @Override
        public void set(IPropertyStore store, String key, Boolean value) {
            store.putBoolean(key, value);
        }
    };
    
    public static final IPropertySetter<Long> LONG_SETTER = new IPropertySetter<Long>() {
        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            Long bVal;
            if (value instanceof Long) {
                bVal = (Long)value;
            } else if (value != null){
                // Other Number types truncate through longValue, e.g. Double 2.9 stores 2; text
                // must be a plain decimal long or parseLong throws NumberFormatException.
                bVal = value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString());
            } else {
                bVal = null;
            }
            set (store, key, bVal);
        }

        @Override
        public void set(IPropertyStore store, String key, Long value) {
            store.putLong(key, value);
        }
    };

    public static final IPropertySetter<Integer> INT_SETTER = new IPropertySetter<Integer>() {
        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            Integer bVal;
            if (value instanceof Integer) {
                bVal = (Integer)value;
            } else if (value != null){
                // Other Number types narrow through intValue, e.g. Double 2.9 stores 2; text goes
                // through parseInt and throws NumberFormatException if it is not an int.
                bVal = value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString());
            } else {
                bVal = null;
            }
            set (store, key, bVal);
        }

        @Override
        public void set(IPropertyStore store, String key, Integer value) {
            store.putInt(key, value);
        }
    };
    
    public static final IPropertySetter<Float> FLOAT_SETTER = new IPropertySetter<Float>() {
        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            Float bVal;
            if (value instanceof Float) {
                bVal = (Float)value;
            } else if (value != null){
                // Numbers convert through floatValue; text goes through parseFloat, which also
                // accepts forms such as "1e3".
                bVal = value instanceof Number ? ((Number)value).floatValue() : Float.parseFloat(value.toString());
            } else {
                bVal = null;
            }
            set (store, key, bVal);
        }

        @Override
        public void set(IPropertyStore store, String key, Float value) {
            store.putFloat(key, value);
        }
    };

    /**
     * Keys are boxed classes only, so a primitive class such as int.class finds no entry and
     * resolves to the string setter.
     */
    private static final Map<Class<?>, IPropertySetter<?>> setterByClass;
    
    static {
        setterByClass = new HashMap<> ();
        setterByClass.put (String.class, STRING_SETTER);
        setterByClass.put (Float.class, FLOAT_SETTER);
        setterByClass.put (Long.class, LONG_SETTER);
        setterByClass.put (Integer.class, INT_SETTER);
        setterByClass.put (Boolean.class, BOOL_SETTER);
    }
    
    /**
     * A null or unmapped type falls back to STRING_SETTER, which stores the value's text.
     */
    public static IPropertySetter<?> getSetter (Class<?> type) {
        IPropertySetter<?> setter = setterByClass.get (type);
        if (setter == null) {
            setter = STRING_SETTER;
        }
        return setter;
    }
    
    public static void setValue (IPropertyStore store, String key, Object value, Class<?> type) {
        IPropertySetter<?> setter = getSetter (type);
        setter.setObject(store, key, value);
    }

    public static void setValue (IPropertyStore store, String key, Object value, Object typicalValue) {
        // The type comes from typicalValue's class if given, else from value's class, else null;
        // e.g. value "5" with typicalValue 3 picks INT_SETTER and stores the Integer 5.
        IPropertySetter<?> setter = getSetter (typicalValue != null ? typicalValue.getClass() : value != null ? value.getClass() : null);
        setter.setObject(store, key, value);
    }
    
}
