// Stand-in for com.facebook.soloader.SoLoader: the real one loads Android .so files only and fails under
// Robolectric; the JVM has none of React Native's native libraries to load.
package com.facebook.soloader;

import android.content.Context;
import android.util.Log;

public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
        Log.i("SoLoader", "init, native exopackage " + nativeExopackage);
    }
}
