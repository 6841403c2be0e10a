/*
 * Replacement for the com.transsion.http library: builds a GET.
 */
package com.transsion.http.builder;

import com.transsion.http.RequestCall;

public class GetRequestBuilder extends RequestBuilder<GetRequestBuilder> {
    public RequestCall build() {
        return new RequestCall(url, readTimeout, connectTimeout, sslSocketFactory, null);
    }
}
