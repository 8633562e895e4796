// Stand-in for the in-house utility library's DebugLog (com.utility): logs through android.util.Log,
// tagged with the calling class and marked with the calling method and line.
package com.utility;

import android.util.Log;

public class DebugLog {

    public static void loge(String message) {
        StackTraceElement caller = caller();
        Log.e(tag(caller), where(caller) + message);
    }

    public static void loge(Throwable throwable) {
        StackTraceElement caller = caller();
        Log.e(tag(caller), where(caller) + throwable, throwable);
    }

    public static void logd(String message) {
        StackTraceElement caller = caller();
        Log.d(tag(caller), where(caller) + message);
    }

    // [0] is caller(), [1] the log method, [2] the code that logs
    private static StackTraceElement caller() {
        return new Throwable().getStackTrace()[2];
    }

    private static String tag(StackTraceElement caller) {
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static String where(StackTraceElement caller) {
        return caller.getMethodName() + ":" + caller.getLineNumber() + " ";
    }
}
