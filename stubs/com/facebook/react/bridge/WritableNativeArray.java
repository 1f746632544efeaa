// Stand-in for React Native's WritableNativeArray (React Native cannot run here; see README): a
// plain list, readable as well as writable, as JS's arrays are.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        return value instanceof ReadableMap ? ReadableType.Map : ReadableType.Array;
    }

    @Override public int size() { return values.size(); }

    @Override public String getString(int index) { return (String) values.get(index); }

    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

    @Override public void pushMap(ReadableMap map) { values.add(map); }

    /** Used by the host to pass a list of strings, as JS does. */
    public void pushString(String value) { values.add(value); }

    @Override public String toString() { return values.toString(); }
}
