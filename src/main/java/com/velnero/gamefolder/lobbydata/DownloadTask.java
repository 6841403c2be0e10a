/*
 * Mutable progress record for one download, identified by its url, which AppListStore uses to find
 * tasks, store them and key their callbacks. The worker updates state, finishedSize and totalSize
 * in place under the store's lock. The file lives at filePath/fileName, and the fields without
 * setters never change after construction.
 */
package com.velnero.gamefolder.lobbydata;

/**
 * One game zip to download: a row of the download table. The game's id is kept in the table's
 * thumbnail column.
 */
public class DownloadTask {
    private final String url;
    private final String filePath;
    private final String fileName;
    private final String title;
    private final String iconUrl;
    private final String appId;
    /**
     * A new task starts as INITIALIZE; startTask and resumeTask set it again anyway.
     */
    private DownloadState state = DownloadState.INITIALIZE;
    /**
     * The bytes written so far; with the file's length it gives the resume offset.
     */
    private long finishedSize;
    /**
     * The bytes expected: 0 before the first chunk, −1 when the server gave no length.
     */
    private long totalSize;
    private int needRemind;
    /** 1 once the user accepted a download over mobile data. */
    private int allowMobileData;

    public DownloadTask(String url, String filePath, String fileName, String title, String iconUrl, String appId) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.title = title;
        this.iconUrl = iconUrl;
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppId() {
        return appId;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public long getFinishedSize() {
        return finishedSize;
    }

    public void setFinishedSize(long finishedSize) {
        this.finishedSize = finishedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getNeedRemind() {
        return needRemind;
    }

    public void setNeedRemind(int needRemind) {
        this.needRemind = needRemind;
    }

    public int getAllowMobileData() {
        return allowMobileData;
    }

    public void setAllowMobileData(int allowMobileData) {
        this.allowMobileData = allowMobileData;
    }
}
