/*
 * Replacement for the com.transsion.core library (not served by any registry): keeps the
 * application context that the other com.transsion.core replacements use.
 */
package com.transsion.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class CoreUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * True when the application that called init is built debuggable; false before init.
     */
    public static boolean isDebug() {
        return sContext != null && (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
