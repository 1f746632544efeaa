// Stand-in for React Native's ViewManager (React Native cannot run here; see README): the host
// creates views with createView and sets props with updateProperties, which calls the setter
// annotated @ReactProp with the prop's name, as React Native does.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    public void updateProperties(T view, ReadableMap props) {
        ReadableMapKeySetIterator keys = props.keySetIterator();
        while (keys.hasNextKey()) {
            String name = keys.nextKey();
            Method setter = null;
            for (Method method : getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(name)) setter = method;
            }
            // An unknown prop throws here; React Native skips props that have no setter.
            if (setter == null) throw new IllegalArgumentException(getName() + " has no prop " + name);
            try {
                setter.invoke(this, view, propValue(props, name, setter.getParameterTypes()[1]));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    private static Object propValue(ReadableMap props, String name, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) return props.getBoolean(name);
        if (type == int.class || type == Integer.class) return props.getInt(name);
        if (type == float.class || type == Float.class) return (float) props.getDouble(name);
        if (type == double.class || type == Double.class) return props.getDouble(name);
        if (type == String.class) return props.getString(name);
        if (type == ReadableArray.class) return props.getArray(name);
        return props.getMap(name);
    }
}
