// Stand-in for React Native's ReadableMapKeySetIterator (React Native cannot run here; see README).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
