package com.velnero.gamefolder.util;

import com.velnero.gamefolder.bean.ResultMap;
import com.velnero.gamefolder.bean.WebData;

import org.json.JSONObject;

public class WebDataParser {

    public static WebData parseWebData(JSONObject responseJson) {
        String code;
        String desc;
        WebData webData = new WebData();

        // isNull is true both for a missing key and for JSON null. Either way the field keeps the
        // WebData default.
        if (!responseJson.isNull("code")) {
            code = responseJson.optString("code");
            webData.setCode(code);
        }
        if (!responseJson.isNull("desc")) {
            desc = responseJson.optString("desc");
            webData.setDesc(desc);
        }
        // A ResultMap is set only when the key is present. Otherwise getResultMap keeps its
        // default.
        if (!responseJson.isNull("resultMap")) {
            ResultMap resultMap = new ResultMap();
            JSONObject resultMapJson = responseJson.optJSONObject("resultMap");
            String pageId;
            if (!resultMapJson.isNull("pageId")) {
                pageId = resultMapJson.optString("pageId");
                resultMap.setPageId(pageId);
            }
            String homeUrl;
            if (!resultMapJson.isNull("homeUrl")) {
                homeUrl = resultMapJson.optString("homeUrl");
                resultMap.setHomeUrl(homeUrl);

            }
            boolean isRedDot;
            if (!resultMapJson.isNull("isRedDot")) {
                isRedDot = resultMapJson.optBoolean("isRedDot");
                resultMap.setRedDot(isRedDot);

            }
            webData.setResultMap(resultMap);
        }
        return webData;
    }
}
