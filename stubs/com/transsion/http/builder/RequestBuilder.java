/*
 * Replacement for the com.transsion.http library: the settings both request builders share.
 */
package com.transsion.http.builder;

import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings("unchecked")
public abstract class RequestBuilder<T extends RequestBuilder<T>> {
    protected String url;
    protected int readTimeout;
    protected int connectTimeout;
    protected SSLSocketFactory sslSocketFactory;

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T readTimeout(int millis) {
        this.readTimeout = millis;
        return (T) this;
    }

    public T connectTimeout(int millis) {
        this.connectTimeout = millis;
        return (T) this;
    }

    public T sslSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
        return (T) this;
    }
}
