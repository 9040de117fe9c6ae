/*
 * Hands React Native one MyRNModule built on the given context, which is how the module reaches JS
 * under the name RNBridgeModule that AppStartTest looks up.
 */
package com.zalbevo.security;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 向 JS 注册 RNBridgeModule
 */
public class MyRNPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new MyRNModule(reactContext));
        return modules;
    }
}
