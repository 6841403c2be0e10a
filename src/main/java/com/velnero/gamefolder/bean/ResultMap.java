/*
 * Mutable holder for a page id, a red-dot flag and a home URL; the flag is read through
 * getisRedDot and written through setRedDot.
 */
package com.velnero.gamefolder.bean;

public class ResultMap {
    private String pageId;
    private boolean isRedDot;
    private String homeUrl;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean getisRedDot() {
        return isRedDot;
    }

    public void setRedDot(boolean redDot) {
        isRedDot = redDot;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }
}
