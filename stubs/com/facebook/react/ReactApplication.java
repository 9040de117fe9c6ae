// Stand-in for React Native's ReactApplication (the RN runtime is native code that can't run on the JVM).
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
