// Stand-in for React Native's WritableNativeMap (React Native cannot run here; see README): a
// plain map from keys to values (Boolean, Double, Integer, String, ReadableMap, ReadableArray or
// null), readable as well as writable, as JS's objects are.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads cast the stored Java object. A missing key therefore gives null from getString, getMap and
 * getArray, and the Null type from getType. It gives a NullPointerException from getBoolean,
 * getDouble and getInt. React Native throws its NoSuchKeyException for a missing key.
 */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }

    @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }

    @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }

    @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }

    @Override public String getString(String name) { return (String) values.get(name); }

    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }

    @Override public ReadableType getType(String name) { return WritableNativeArray.typeOf(values.get(name)); }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }

            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

    @Override public void putDouble(String key, double value) { values.put(key, value); }

    @Override public void putInt(String key, int value) { values.put(key, value); }

    @Override public void putString(String key, String value) { values.put(key, value); }

    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override public String toString() { return values.toString(); }
}
