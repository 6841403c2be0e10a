/*
 * Wraps PackageManager calls around the home intent. It reads which package resolves that intent
 * by default, sets a preferred home component among all home activities, and starts home.
 * switchLauncher only changes the preference; restartLauncher then brings up whatever home
 * resolves now.
 */
package com.velnero.gamefolder.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * The home app: which one is the default, and switching to another.
 */
public class LauncherUtil {

    /**
     * A new intent is built on each call, because restartLauncher adds a flag to the one it gets.
     */
    private static Intent homeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return intent;
    }

    /**
     * Whether packageName is the default home app.
     */
    public static boolean isLauncherPackage(Context context, String packageName) {
        ResolveInfo home = context.getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        // A null result or a missing activityInfo counts as not the default.
        return home != null && home.activityInfo != null && home.activityInfo.packageName.equals(packageName);
    }

    /**
     * Makes component the preferred home activity among all home activities.
     */
    public static void switchLauncher(Context context, ComponentName component) {
        PackageManager packageManager = context.getPackageManager();
        // All installed home activities form the set the preference chooses from, and component is
        // expected to be one of them.
        List<ResolveInfo> homes = packageManager.queryIntentActivities(homeIntent(), 0);
        ComponentName[] set = new ComponentName[homes.size()];
        for (int i = 0; i < homes.size(); i++) {
            set[i] = new ComponentName(homes.get(i).activityInfo.packageName, homes.get(i).activityInfo.name);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addPreferredActivity needs a system-level permission. Without it the
            // SecurityException is printed and the current preference stays unchanged.
            packageManager.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, component);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings up the home app.
     */
    public static void restartLauncher(Context context) {
        Intent intent = homeIntent();
        // NEW_TASK is required when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
