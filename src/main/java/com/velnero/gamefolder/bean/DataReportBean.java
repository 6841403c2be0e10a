/*
 * Holds one reportData row: an app's id and name with its play, delete, add and game-click
 * counters, filled by DataReportDao or this constructor.
 */
package com.velnero.gamefolder.bean;

public class DataReportBean {
    public String appId;
    public String appName;
    public int playNum;
    public int deleteNum;
    public int addNum;
    public int gameClickNum;

    public DataReportBean() {

    }

    public DataReportBean(String appId, String appName, int playNum, int deleteNum, int addNum,int gameClickNum) {
        this.appId = appId;
        this.appName = appName;
        this.playNum = playNum;
        this.deleteNum = deleteNum;
        this.addNum = addNum;
        this.gameClickNum = gameClickNum;
    }
}
