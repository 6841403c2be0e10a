/*
 * Replacement for the com.transsion.core library's ScreenUtil: dp to pixels at the display's
 * density.
 */
package com.transsion.core.utils;

import android.content.res.Resources;

public class ScreenUtil {
    public static int dip2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
