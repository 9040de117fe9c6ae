// Stand-in for React Native's DeviceEventManagerModule (the RN runtime is native code that can't run on the JVM).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
