// Stand-in for React Native's ReactApplicationContext (the RN runtime is native code that can't run on the JVM).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
