// Stand-in for React Native's Arguments (the RN runtime is native code that can't run on the JVM).
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap();
    }
}
