// Stand-in for React Native's ReactInstanceManager (the RN runtime is native code that can't run on the JVM):
// builds the ReactApplicationContext and the native modules of the host's packages once an activity runs a
// JS component, and tracks the resumed activity.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {

    private final Context context;
    private final List<ReactPackage> packages;
    private ReactApplicationContext reactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    public void createReactContextInBackground() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(context);
            for (ReactPackage reactPackage : packages) {
                reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
            }
        }
    }

    /** Null until an activity has run a JS component. */
    public ReactContext getCurrentReactContext() {
        return reactContext;
    }

    public void onHostResume(Activity activity) {
        if (reactContext != null) {
            reactContext.setCurrentActivity(activity);
        }
    }

    public void onHostDestroy(Activity activity) {
        if (reactContext != null && reactContext.getCurrentActivity() == activity) {
            reactContext.setCurrentActivity(null);
        }
    }
}
