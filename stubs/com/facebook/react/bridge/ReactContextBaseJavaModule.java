// Stand-in for React Native's ReactContextBaseJavaModule (React Native cannot run here; see README).
package com.facebook.react.bridge;

import android.app.Activity;

/**
 * Hands back a null context as is, where React Native asserts it is non-null.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
