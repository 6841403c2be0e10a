/*
 * Replacement for the com.transsion.http library: the events of one download, as the download
 * store reports them. Every method does nothing unless overridden.
 */
package com.transsion.http.impl;

import java.io.File;

public abstract class DownloadCallback {
    public void onStart() {
    }

    public void onPause() {
    }

    public void onLoading(String url, long total, long current) {
    }

    public void onSuccess(String url, File file) {
    }

    public void onFailure(String url, String errMsg) {
    }
}
