/*
 * Replacement for the com.transsion.http library: builds a POST of form fields.
 */
package com.transsion.http.builder;

import com.transsion.http.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostRequestBuilder extends RequestBuilder<PostRequestBuilder> {
    private final Map<String, String> params = new LinkedHashMap<>();

    public PostRequestBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RequestCall build() {
        return new RequestCall(url, readTimeout, connectTimeout, sslSocketFactory, params);
    }
}
