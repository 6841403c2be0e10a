/*
 * Replacement for the com.transsion.core library's DeviceInfo: the subscriber and device ids from
 * the TelephonyManager, or null where they are refused or missing.
 */
package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

public class DeviceInfo {
    public static String getIMSI() {
        try {
            return telephony().getSubscriberId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getIMEI() {
        try {
            return telephony().getImei();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
