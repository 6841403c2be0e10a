/*
 * Callbacks for one app's download lifecycle, keyed by appId. Progress reports current and total;
 * completion reports the path.
 */
package com.velnero.gamefolder;

public interface DownloadCallback2 {

    void onDownloadQueued(String appId);

    void onDownloadStarted(String appId);

    void onDownloadProgress(String appId,long current, long total);

    void onDownloadPaused(String appId);

    void onDownloadCompleted(String appId,String path);

    void onDownloadFailed(String appId);
}
