// Stand-in for React Native's WritableMap (the RN runtime is native code that can't run on the JVM):
// the key/value map an event hands to JS.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableMap extends LinkedHashMap<String, Object> {

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }
}
