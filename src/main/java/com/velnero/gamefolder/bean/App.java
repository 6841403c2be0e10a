/*
 * Plain data holder for one game, passed between components through a Parcel and filled through
 * setters. The Parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * strings and ints interleaved. Adding, removing or moving a field therefore means changing both
 * in step, or every later field is read into the wrong slot.
 */
package com.velnero.gamefolder.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One game, as a row of the Apps table and an entry of the server's appMapList. Fields carry the
 * column names, which Tson also matches against the server's keys.
 */
public class App implements Parcelable {
    private String appId;
    private String packageName;
    private int position;
    /**
     * Compared against the DOWNLOAD_STATUS values of ConstantUtil by the lobby cell to pick its
     * views and tap actions.
     */
    private int status;
    private String slotId;
    private int percent;
    private String appName;
    private String appDownloadUrl;
    private String appIconUrl;
    private String appLocalPath;
    /**
     * Kept as text, as received; nothing here parses it into a number.
     */
    private String appSize;
    private String appImageUrl;
    private String appDesc;
    private String appGrading;

    /**
     * Lets code build an empty object and fill it field by field through the setters.
     */
    public App() {
    }

    /**
     * Arguments follow the field order, which is also the Parcel order.
     */
    public App(String appId, String packageName, int position, int status, String slotId, int percent,
               String appName, String appDownloadUrl, String appIconUrl, String appLocalPath, String appSize,
               String appImageUrl, String appDesc, String appGrading) {
        this.appId = appId;
        this.packageName = packageName;
        this.position = position;
        this.status = status;
        this.slotId = slotId;
        this.percent = percent;
        this.appName = appName;
        this.appDownloadUrl = appDownloadUrl;
        this.appIconUrl = appIconUrl;
        this.appLocalPath = appLocalPath;
        this.appSize = appSize;
        this.appImageUrl = appImageUrl;
        this.appDesc = appDesc;
        this.appGrading = appGrading;
    }

    /**
     * Must read the same types in the same order as writeToParcel. A readInt swapped with a
     * readString would shift every field after it.
     */
    protected App(Parcel in) {
        appId = in.readString();
        packageName = in.readString();
        position = in.readInt();
        status = in.readInt();
        slotId = in.readString();
        percent = in.readInt();
        appName = in.readString();
        appDownloadUrl = in.readString();
        appIconUrl = in.readString();
        appLocalPath = in.readString();
        appSize = in.readString();
        appImageUrl = in.readString();
        appDesc = in.readString();
        appGrading = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format for the Parcel constructor. A null string written with
        // writeString comes back as null from readString.
        dest.writeString(appId);
        dest.writeString(packageName);
        dest.writeInt(position);
        dest.writeInt(status);
        dest.writeString(slotId);
        dest.writeInt(percent);
        dest.writeString(appName);
        dest.writeString(appDownloadUrl);
        dest.writeString(appIconUrl);
        dest.writeString(appLocalPath);
        dest.writeString(appSize);
        dest.writeString(appImageUrl);
        dest.writeString(appDesc);
        dest.writeString(appGrading);
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Android finds a Parcelable's factory through this public static field named CREATOR, so the
     * name and modifiers must stay.
     */
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            // The slots start null and are filled by the caller.
            return new App[size];
        }
    };

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }

    public void setAppDownloadUrl(String appDownloadUrl) {
        this.appDownloadUrl = appDownloadUrl;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getAppLocalPath() {
        return appLocalPath;
    }

    public void setAppLocalPath(String appLocalPath) {
        this.appLocalPath = appLocalPath;
    }

    public String getAppSize() {
        return appSize;
    }

    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }

    public String getAppImageUrl() {
        return appImageUrl;
    }

    public void setAppImageUrl(String appImageUrl) {
        this.appImageUrl = appImageUrl;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    public String getAppGrading() {
        return appGrading;
    }

    public void setAppGrading(String appGrading) {
        this.appGrading = appGrading;
    }
}
