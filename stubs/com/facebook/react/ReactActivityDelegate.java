// Stand-in for React Native's ReactActivityDelegate (the RN runtime is native code that can't run on the JVM):
// starts the app's React instance for the activity that hosts the component.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {

    private final Activity activity;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }
}
