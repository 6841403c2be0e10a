/*
 * Checks and requests external storage read and write access. requestPermission asks for both only
 * when isGetPermission reports one missing, and the result arrives in the activity under
 * REQUEST_CODE_ASK_PERMISSION.
 */
package com.velnero.gamefolder.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    public static final int REQUEST_CODE_ASK_PERMISSION = 1;

    public static void requestPermission(Activity activity) {
        // The request runs only when at least one of the two permissions is not granted.
        if (!isGetPermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSION);
        }
    }

    /**
     * 判断是否获取权限
     *
     * @param context
     * @return 权限已打开返回true反正false
     */
    public static boolean isGetPermission(Activity context) {
        boolean result = false;
        // Before API 23 permissions are granted at install, so the result is true. From API 23 on,
        // both must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkReadSelfPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int checkWriteSelfPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkReadSelfPermission == PackageManager.PERMISSION_GRANTED && checkWriteSelfPermission == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }
}
