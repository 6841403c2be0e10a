/*
 * Shared static helpers and state for game shortcuts and ad slot ids. Shortcut creation goes
 * through the public toAddShortcut, which may switch launchers instead. Otherwise it pins through
 * ShortcutManager on Android O and later, or sends the legacy install broadcast before O.
 * deleteShortCut mirrors that split by disabling the shortcut or sending the uninstall broadcast.
 * Both creation paths name the shortcut by the app name and open GameLoadingActivity with a gameId
 * extra. saveSlotIdKey must run before getAssetSlotId, because it sets the static key that the
 * lookup reads.
 */
package com.velnero.gamefolder.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.velnero.gamefolder.R;
import com.velnero.gamefolder.ShortcutReceiver;
import com.velnero.gamefolder.bean.AdBean;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.bean.ConfigBean;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.zero.iad.core.ad.TAdNative;
import com.zero.iad.core.bean.TAdNativeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class h5GameContantUtil {

    /**
     * release服务器
     */
    public static String RELEASE = "https://app.api-server.example/leo-api/api?api_code=leo.game.product";

    /**
     * Testing服务器
     */
    public static String DEBUG = "https://test.api-server.example/leo-api/api?api_code=leo.game.product";


    public static String URL;


    public static String VERSION = "version";
    public static String CLIENT_VERSION_NAME = "clientVersionName";
    public static String COUNTRY = "country";
    public static String SOURCE = "source";

    public static String PRODUCT = "product";
    public static String PAGE_NAME = "pageName";
    public static String BRAND = "brand";
    public static String MODEL = "model";
    public static String LANGUAGE = "language";

    /**
     * Written only by saveSlotIdKey and read by getAssetSlotId to look up the slot id pair.
     */
    public static String key;

    /**
     * Indices into the two-part "loading,result" slot id string split in getAssetSlotId; only 0
     * and 1 are valid.
     */
    public static final int LOADING_SLOTID = 0;
    public static final int RESULT_SLOTID = 1;


    public static String mCachedPlacementIds = "62100510170";
    public static Map<String, AdBean> cachedAds = new HashMap<String, AdBean>();


    public static TAdNative mCachedTAdNatives;

    public static TAdNativeInfo mCachedTAdNativeInfos;

    public static final String SLOTID = "SlotId";

    public static final String GAMERECO = "Gamereco";

    /**
     * 是否需要默认游戏推荐列表
     */
    public static final String NEED_DEFAULT_GAME = "false";

    /**
     * Treats null, blank text and the literal text null in any case as empty, after trimming; for
     * example " NULL " and "  " both return true.
     */
    public static boolean isEmpty(String str) {
        return null == str
                || "".equalsIgnoreCase(str.trim())
                || "null".equalsIgnoreCase(str.trim());
    }

    /**
     * Legacy launcher install request: the broadcast carries the label, icon and launch intent as
     * standard shortcut extras, plus the duplicate flag and the app's download url under plain
     * keys.
     */
    private static void toAddShortcut(Context context, String name, Intent intent, Bitmap bitmap, boolean duplicate, String url) {
        Intent shortcutIntent = new Intent(SHORTCUT_INTENT);
        shortcutIntent.putExtra("duplicate", duplicate);
        shortcutIntent.putExtra("url", url);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcutIntent);
    }

    private static final String SHORTCUT_INTENT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * When LauncherUtil.isLauncherPackage reports false, one of two known packages switches to the
     * other launcher and restarts it, and no shortcut is added on that call. Otherwise a null
     * bitmap only shows the failure toast.
     */
    public static void toAddShortcut(Context context, App app, Bitmap bitmap) {
        if (!LauncherUtil.isLauncherPackage(context, context.getPackageName())) {
            ComponentName componentName = null;
            // Only these two package names map to a target; any other package falls through and
            // adds the shortcut normally.
            if ("com.transsion.hilauncher".equals(context.getPackageName())) {
                componentName = new ComponentName("com.transsion.XOSLauncher", "com.android.launcher3.Launcher");
            } else if ("com.transsion.XOSLauncher".equals(context.getPackageName())) {
                componentName = new ComponentName("com.transsion.hilauncher", "com.transsion.hilauncher.Launcher");
            }
            if (null != componentName) {
                LauncherUtil.switchLauncher(context, componentName);
                LauncherUtil.restartLauncher(context);
                return;
            }
        }

        if (null != bitmap) {
            // On O and later no toast is shown here; the pin result is delivered to
            // ShortcutReceiver instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                androidOToAddShortcut(context, bitmap, app.getAppName(), app.getAppId());
            } else {
                Intent intent = new Intent();
                intent.setComponent(
                        new ComponentName(context.getPackageName(), "com.velnero.gamefolder.GameLoadingActivity"));
                Bundle bundle = new Bundle();
                bundle.putString("gameId", app.getAppId());
                intent.putExtras(bundle);
                toAddShortcut(context, app.getAppName(), intent, bitmap, false, app.getAppDownloadUrl());
                // Success is reported as soon as the broadcast is sent, without any reply from the
                // launcher.
                ToastUtil.showToastMessage(context, context.getString(R.string.added_successfully));
            }
        } else {
            ToastUtil.showToastMessage(context, context.getString(R.string.add_failed));
        }
    }

    /**
     * Uses the app name as the shortcut id, so two apps with the same name share one pinned
     * shortcut.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void androidOToAddShortcut(Context context, Bitmap bitmap, String appName, String appId) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context.getPackageName(), "com.velnero.gamefolder.GameLoadingActivity"));
        Bundle bundle = new Bundle();
        bundle.putString("gameId", appId);
        intent.putExtras(bundle);
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        List<ShortcutInfo> shortcutInfoList = shortcutManager.getPinnedShortcuts();
        // A pinned shortcut that deleteShortCut disabled is enabled again before the new pin
        // request reuses its id.
        for (int i = 0; i < shortcutInfoList.size(); i++) {
            ShortcutInfo info = shortcutInfoList.get(i);
            if (info.getId().equals(appName)) {
                if (!info.isEnabled()) {
                    ArrayList<String> oldShortcutIds = new ArrayList<>();
                    oldShortcutIds.add(appName);
                    shortcutManager.enableShortcuts(oldShortcutIds);
                }
            }
        }
        // When the launcher cannot pin, the method returns silently with nothing added and no
        // toast.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, appName)
                    .setIcon(Icon.createWithBitmap(bitmap))
                    .setShortLabel(appName)
                    .setLongLabel(appName)
                    .setIntent(intent)
                    .build();
            Intent pinnedShortcutCallbackIntent = new Intent(context, ShortcutReceiver.class);
            pinnedShortcutCallbackIntent.setAction("com.velnero.gamefolder.ShortcutReceiver");
            // Request code 0 with FLAG_UPDATE_CURRENT means every pin request shares one
            // PendingIntent, whose extras are replaced each time.
            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
        }
    }

    /**
     * 获得Bitmap的实际内存占用
     */
    public static int getBitmapSize(Bitmap bitmap) {
        // getAllocationByteCount counts the whole allocation, which can exceed the visible pixels
        // when a bitmap is reused. Older releases fall back to row bytes times height: a 100 by
        // 100 ARGB_8888 bitmap has 400 bytes per row, times 100 rows gives 40000.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }


    /**
     * Before O the launcher matches the removal by the name and the inner intent. On O and later
     * the pinned shortcut with id name is disabled rather than removed, and appId is unused.
     */
    public static void deleteShortCut(Context context, String name, String appId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            ArrayList<String> oldShortcutIds = new ArrayList<>();
            oldShortcutIds.add(name);
            shortcutManager.disableShortcuts(oldShortcutIds);
        } else {
            Intent shortcutIntent = new Intent("com.transsion.action.SHORTCUT");
            Bundle bundle = new Bundle();
            bundle.putString("gameId", appId);
            shortcutIntent.putExtras(bundle);

            Intent removeIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            context.sendBroadcast(removeIntent);
        }
    }

    public static void androidODeleteShortcut() {

    }

    public static String getAssetSlotId(Context context, int requestSlotId) {
        String slotIdstr = "";
        // The configured value is expected as "loading,result". For "a,b", RESULT_SLOTID gives
        // "b", and any other number of parts gives an empty string. requestSlotId must be 0 or 1,
        // or the indexing throws.
        String[] array = ConfigBean.getInstance(context).getGameSlotId(h5GameContantUtil.key).split(",");
        if (array != null && array.length == 2) {
            slotIdstr = array[requestSlotId];
        }
        return slotIdstr;
    }

    /**
     * With no url, a non-empty key is persisted. With a url, a non-empty key is persisted only
     * when it differs from the url, and an empty key is replaced by the url in memory without
     * being persisted. For key "k" and url "k", nothing is written but the static key becomes "k".
     */
    public static void saveSlotIdKey(String key, String url) {
        if (ContantUtil.isEmpty(url)) {
            if (!ContantUtil.isEmpty(key)) {
                SharedPreferencesUtil.getInstance("gamelobby").putString("ad_slotId_key", key);
            }
        } else {
            if (!ContantUtil.isEmpty(key)) {
                if (!url.equals(key)) {
                    SharedPreferencesUtil.getInstance("gamelobby").putString("ad_slotId_key", key);
                }
            } else {
                key = url;
            }
        }
        // Updated on every call, even when key is empty and no url was given.
        h5GameContantUtil.key = key;

    }


}
