/*
 * Parses a store response into App beans and reads single string values from JSON without
 * throwing. parseAppList walks resultMap.webstoreFloorMapList and maps each entry of every floor's
 * appMapList through Tson. optStringFromText parses the text and hands off to optString, so both
 * fall back to the caller's default on any JSON error.
 */
package com.velnero.gamefolder.util;

import android.text.TextUtils;

import com.velnero.gamefolder.bean.App;
import com.transsion.json.Tson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Returns an empty list when no floor carries apps, and null when the text is not JSON or
     * lacks resultMap or webstoreFloorMapList, so callers must tell these two results apart.
     */
    public static List<App> parseAppList(String jsonString) {
        List<App> list = new ArrayList<>();
        try {
            JSONObject resultObject = new JSONObject(jsonString);
            JSONArray mapList = resultObject.getJSONObject("resultMap").getJSONArray("webstoreFloorMapList");
            for (int i = 0; i < mapList.length(); i++) {
                // The test runs on the floor's whole serialized text, and floors without the text
                // are skipped rather than failing the parse.
                if (mapList.getJSONObject(i).toString().contains("appMapList")) {
                    JSONArray appJsonArray = mapList.getJSONObject(i).getJSONArray("appMapList");
                    for (int ii = 0; ii < appJsonArray.length(); ii++) {
                        // Each app object is serialized back to text and handed to Tson, so its
                        // fields follow the App bean's mapping.
                        App app = Tson.fromJson(appJsonArray.getJSONObject(ii).toString(), App.class);
                        list.add(app);
                    }
                }
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 安全读取json string
     *
     * @param object JSONObject
     * @param key    JSON Key
     * @param defVal 默认值
     */
    public static String optString(JSONObject object, String key, String defVal) {
        if (object == null || TextUtils.isEmpty(key)) {
            return defVal;
        }
        // getString throws when the key is absent, and the catch leaves value null so the default
        // is returned.
        String value = null;
        try {
            value = object.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value == null ? defVal : value;
    }

    /**
     * 安全读取json string
     *
     * @param jsonStr JSON 字符串
     * @param key     JSON Key
     * @param defVal  默认值
     */
    public static String optStringFromText(String jsonStr, String key, String defVal) {
        // Null or empty text returns the default without attempting a parse.
        if (TextUtils.isEmpty(jsonStr)) {
            return defVal;
        }
        try {
            JSONObject object = new JSONObject(jsonStr);
            return optString(object, key, defVal);
        } catch (JSONException e) {
            e.printStackTrace();
            return defVal;
        }
    }
}
