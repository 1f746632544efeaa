// Stand-in for React Native's ThemedReactContext (React Native cannot run here; see README): the
// context of the views, on the activity's themed context.
package com.facebook.react.uimanager;

import android.content.Context;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        // The application context argument is dropped here; React Native keeps it.
        super(base);
    }
}
