/*
 * Replacement for the com.transsion.http library (not served by any registry): request builders
 * whose calls are sent with HttpURLConnection off the calling thread.
 */
package com.transsion.http;

import com.transsion.http.builder.GetRequestBuilder;
import com.transsion.http.builder.PostRequestBuilder;

public class HttpClient {
    public static GetRequestBuilder get() {
        return new GetRequestBuilder();
    }

    public static PostRequestBuilder post() {
        return new PostRequestBuilder();
    }
}
