/*
 * Replacement for the com.transsion.http library: the answer to one request. The throwable of
 * onFailure is never null.
 */
package com.transsion.http.impl;

public interface StringCallback {
    void onSuccess(int status, String body);

    void onFailure(int status, String message, Throwable throwable);
}
