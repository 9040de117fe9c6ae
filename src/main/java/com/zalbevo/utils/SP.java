/*
 * Opens the app-private preferences file named after the package, where keys such as account are
 * kept.
 */
package com.zalbevo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的配置存储
 */
public class SP {

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
