/*
 * Builds a WebData from a response JSON, copying code, desc and the nested resultMap fields only
 * when each key is present.
 */
package com.velnero.gamefolder.util;

import com.velnero.gamefolder.bean.ResultMap;
import com.velnero.gamefolder.bean.WebData;

import org.json.JSONObject;

public class WebDataParser {

    public static WebData parseWebData(JSONObject responseJson) {
        WebData webData = new WebData();

        // isNull is true for a missing key and for JSON null, so absent fields leave the bean's
        // defaults untouched.
        if (!responseJson.isNull("code")) {
            webData.setCode(responseJson.optString("code"));
        }
        if (!responseJson.isNull("desc")) {
            webData.setDesc(responseJson.optString("desc"));
        }
        if (!responseJson.isNull("resultMap")) {
            ResultMap resultMap = new ResultMap();
            JSONObject resultMapJson = responseJson.optJSONObject("resultMap");
            if (!resultMapJson.isNull("pageId")) {
                resultMap.setPageId(resultMapJson.optString("pageId"));
            }
            if (!resultMapJson.isNull("homeUrl")) {
                resultMap.setHomeUrl(resultMapJson.optString("homeUrl"));

            }
            if (!resultMapJson.isNull("isRedDot")) {
                // optBoolean also accepts the strings "true" or "false" in any case and gives
                // false for other values.
                resultMap.setRedDot(resultMapJson.optBoolean("isRedDot"));

            }
            webData.setResultMap(resultMap);
        }
        return webData;
    }
}
