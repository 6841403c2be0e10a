/*
 * Replacement for the com.transsion.core library's SharedPreferencesUtil: the SharedPreferences
 * of the given name in the context that CoreUtil.init keeps.
 */
package com.transsion.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;

public class SharedPreferencesUtil {
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPreferencesUtil getInstance(String name) {
        return new SharedPreferencesUtil(CoreUtil.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
