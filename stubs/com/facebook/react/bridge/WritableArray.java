// Stand-in for React Native's WritableArray (React Native cannot run here; see README).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap map);
}
