/*
 * Logs debug and error messages tagged with the calling class's simple name and prefixed with the
 * calling method, which it finds by walking the current thread's stack past Loger's own frames.
 */
package com.zalbevo.utils;

import android.util.Log;

/**
 * 日志工具：以调用者的类名为 tag，方法名开头。
 */
public class Loger {

    public static void d() {
        d("");
    }

    public static void d(Object msg) {
        StackTraceElement caller = caller();
        Log.d(tag(caller), caller.getMethodName() + ": " + msg);
    }

    public static void e(String msg) {
        StackTraceElement caller = caller();
        Log.e(tag(caller), caller.getMethodName() + ": " + msg);
    }

    private static StackTraceElement caller() {
        // [0] getStackTrace, [1] caller(), [2] d/e, [3] d() when called through d()
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int i = 2;
        // Skipping every Loger frame, rather than a fixed depth, lets d() reach the real caller
        // through d(Object).
        while (trace[i].getClassName().equals(Loger.class.getName())) {
            i++;
        }
        return trace[i];
    }

    private static String tag(StackTraceElement caller) {
        String name = caller.getClassName();
        // Keeps the part after the last dot, so com.zalbevo.utils.SP gives SP.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
