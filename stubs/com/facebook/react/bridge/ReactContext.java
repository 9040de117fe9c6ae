// Stand-in for React Native's ReactContext (the RN runtime is native code that can't run on the JVM).
// Its JS side is the log: getJSModule returns a proxy that writes each call, such as an emitted event with
// its data, under the tag JS_LOG_TAG; that is what "JS receives" here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    public static final String JS_LOG_TAG = "ReactNativeJS";

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (self, method, args) -> {
                    Log.i(JS_LOG_TAG, method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        return jsInterface.cast(proxy);
    }

    public void addNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
