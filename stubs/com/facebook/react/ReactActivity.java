// Stand-in for React Native's ReactActivity (the RN runtime is native code that can't run on the JVM):
// an Activity that starts the React instance when it runs a JS component, and tells it which activity is in
// front.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ReactActivity extends Activity {

    private ReactActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = createReactActivityDelegate();
        if (getMainComponentName() != null) {
            getReactInstanceManager().createReactContextInBackground();
            Log.i("ReactNative", "running component " + getMainComponentName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy(this);
        super.onDestroy();
    }

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return delegate.getReactInstanceManager();
    }
}
