/*
 * Stand-in for the ad service's SDK: why no ad was loaded.
 */
package com.zero.iad.core.bean;

public class TAdError {
    private final int errorCode;
    private final String errorMessage;

    public TAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
