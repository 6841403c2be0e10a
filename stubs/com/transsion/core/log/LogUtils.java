/*
 * Replacement for the com.transsion.core library's LogUtils: writes to android.util.Log.
 */
package com.transsion.core.log;

import android.util.Log;

public class LogUtils {
    private static final String DEFAULT_TAG = "LogUtils";

    public static void v(String tag, Object... values) {
        Log.v(tag, join(values));
    }

    public static void d(String tag, Object... values) {
        Log.d(tag, join(values));
    }

    public static void d(Object message) {
        Log.d(DEFAULT_TAG, String.valueOf(message));
    }

    public static void i(String tag, Object... values) {
        Log.i(tag, join(values));
    }

    public static void i(Object message) {
        Log.i(DEFAULT_TAG, String.valueOf(message));
    }

    public static void e(String tag, Object... values) {
        Log.e(tag, join(values));
    }

    private static String join(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (value instanceof Throwable) {
                builder.append(Log.getStackTraceString((Throwable) value));
            } else {
                builder.append(value);
            }
            builder.append(' ');
        }
        return builder.toString().trim();
    }
}
