// Stand-in for React Native's ReactContext (React Native cannot run here; see README): the
// RCTDeviceEventEmitter that getJSModule gives keeps each emitted event, in order, where the host
// (the example, a test) reads it with getEmittedEvents().
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final List<Map.Entry<String, Object>> emittedEvents = Collections.synchronizedList(new ArrayList<>());
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Each event is only added to getEmittedEvents here; React Native sends it to JS instead.
        RCTDeviceEventEmitter emitter = (eventName, data) -> emittedEvents.add(new SimpleEntry<>(eventName, data));
        return jsInterface.cast(emitter);
    }

    /** Each event emitted to JS so far: its name and payload. */
    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Called by the host when an activity comes to the foreground. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }
}
