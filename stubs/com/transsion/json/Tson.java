/*
 * Replacement for the com.transsion.json library: hands on to Gson.
 */
package com.transsion.json;

import com.google.gson.Gson;

public class Tson {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
