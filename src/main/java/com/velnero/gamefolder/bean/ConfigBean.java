/*
 * Loads a JSON config from the app's assets once into a static string, then answers key lookups
 * against it with fixed fallbacks. getInstance builds the single instance on its first call. The
 * constructor reads mobile_internet_sdk_config.json if that name is listed at the assets root, and
 * otherwise game_lobby_config.json. Each getter passes the loaded text, its key and a default to
 * JsonUtil.optStringFromText. Keys that h5GameContantUtil.isEmpty accepts skip the lookup and get
 * the default directly.
 */
package com.velnero.gamefolder.bean;

import android.content.Context;
import android.content.res.AssetManager;

import com.velnero.gamefolder.util.h5GameContantUtil;
import com.velnero.gamefolder.util.JsonUtil;
import com.transsion.core.log.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConfigBean {
    private static final String DEFAULT_GAMERECO = "default_gamereco";
    private static final String DEFAULT_GAME_SLOTID = "62100510169,62100510170";
    private static final String IS_NEED_DEFAULT_GAME = "true";
    /**
     * Asset lines joined with no separator; stays null until a read succeeds.
     */
    private static String jsonStr;
    private static ConfigBean configBean;

    private ConfigBean(Context context) {
        getConfigInfo(context);
    }

    public static ConfigBean getInstance(Context context) {
        if (configBean == null) {
            // Later calls ignore the Context they pass, so the asset is read only while building
            // this first instance.
            configBean = new ConfigBean(context);
        }
        return configBean;
    }

    /**
     * Returns its argument unchanged; the loaded config is not consulted.
     */
    public static boolean isNeedDefaultGame(boolean isCome) {
        return isCome;
    }


    /**
     * 读取assets中的配置文件
     */
    private void getConfigInfo(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        String line = "";
        AssetManager assets = context.getAssets();
        BufferedReader bf = null;
        try {
            // The fallback asset is opened without an existence check, so if it is missing the
            // read ends in the IOException branch.
            if (bAssetsFile(context, "mobile_internet_sdk_config.json")) {
                bf = new BufferedReader(new InputStreamReader(
                        assets.open("mobile_internet_sdk_config.json")));
            } else {
                bf = new BufferedReader(new InputStreamReader(
                        assets.open("game_lobby_config.json")));
            }
            // Line breaks are dropped as lines are appended.
            while (null != (line = bf.readLine())) {
                stringBuilder.append(line);
            }
            jsonStr = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error jsonStr keeps its previous value, which is null on the first load.
            stringBuilder.delete(0, stringBuilder.length());
        } finally {
            if (null != bf) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getGameListPagename(String packagename) {
        // Empty keys, and any key containing "SlotId", return DEFAULT_GAMERECO without a lookup;
        // other keys also fall back to it when the lookup yields nothing.
        if (h5GameContantUtil.isEmpty(packagename) || packagename.contains("SlotId")) {
            return DEFAULT_GAMERECO;
        }
        return JsonUtil.optStringFromText(jsonStr, packagename,DEFAULT_GAMERECO);
    }

    public String getGameSlotId(String slotId) {
        // Mirrors getGameListPagename: empty keys, or keys containing "Gamereco", get the
        // comma-separated DEFAULT_GAME_SLOTID directly.
        if (h5GameContantUtil.isEmpty(slotId) || slotId.contains("Gamereco")) {
            return DEFAULT_GAME_SLOTID;
        }
        return JsonUtil.optStringFromText(jsonStr, slotId, DEFAULT_GAME_SLOTID);
    }

    public String getIfNeedDefaultGame(String ifNeedDefaultGame) {
        if (h5GameContantUtil.isEmpty(ifNeedDefaultGame)) {
            return IS_NEED_DEFAULT_GAME;
        }
        // The answer stays a string, "true" by default, not a parsed boolean.
        return JsonUtil.optStringFromText(jsonStr, ifNeedDefaultGame, IS_NEED_DEFAULT_GAME);
    }


    /**
     * 判断文件是否存在
     */
    private boolean bAssetsFile(Context context, String strFileName) {
        AssetManager assets = context.getAssets();
        String[] names = null;
        try {
            // Only the assets root is listed, so files in subfolders are never found; the wanted
            // name is trimmed before comparing, the listed names are not.
            names = assets.list("");
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(strFileName.trim())) {
                    LogUtils.e("FILE", strFileName + "文件存在！！！！");
                    return true;
                }
            }
        } catch (IOException e) {
            // A listing failure falls through to the not-found log and returns false.
            e.printStackTrace();
        }
        LogUtils.e("FILE", strFileName + "文件不存在！！！！");
        return false;
    }
}
