/*
 * Holds shared integer codes, timeouts, limits and preference or file names used across the game
 * center.
 */
package com.velnero.gamefolder.util;

/**
 * 游戏中心常量
 */
public class ConstantUtil {

    /**
     * Event codes from 1001 to 1008 are distinct, and the icon variants 2003 and 2004 sit apart
     * from their 1003 and 1004 counterparts.
     */
    public static final int GL_ON_LONG_CLICK = 1001;
    public static final int GL_ON_OPEN_GAME = 1002;


    public static final int GL_ON_UNINSTALL_GAME_ICON = 2003;
    public static final int GL_ON_UNINSTALL_GAME = 1003;

    public static final int GL_ON_DELETE_GAME_ICON = 2004;
    public static final int GL_ON_DELETE_GAME = 1004;

    public static final int GL_ON_DOWNLOAD_PAUSE = 1005;
    public static final int GL_ON_DOWNLOAD_CONTINUE = 1006;

    public static final int GL_ON_PAGE_CHANGE = 1007;

    public static final int GL_ON_DELETE_GAME_DATA = 1008;

    public static final int GAME_LOADING_SUCCESS = 12;

    /**
     * The download status codes are distinct, not sequential, so callers must compare against
     * these constants rather than ranges.
     */
    public static final int DOWNLOAD_STATUS_FAILED = 2021;
    public static final int DOWNLOAD_STATUS_COMPLETE = 2017;
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 2018;
    public static final int DOWNLOAD_STATUS_INSTALLING = 2025;
    public static final int DOWNLOAD_STATUS_PAUSE = 2019;
    public static final int DOWNLOAD_STATUS_WAITING = 2027;
    public static final int DOWNLOAD_SHOW_DOWNLOAD_PROGRESS = 2029;

    /**
     * 5 × 60 × 1000 = 300,000 milliseconds. The L suffix makes the value a long.
     */
    public final static long FIVE_MINUTES = 5 * 60 * 1000L;

    /**
     * 解压缩失败
     */
    public static final int UNZIP_FAIL = 13;
    /**
     * UNZIP_SUCCESS follows UNZIP_FAIL as the next code, 14.
     */
    public static final int UNZIP_SUCCESS = 14;
    /**
     * 开始加载下载成功的游戏资源
     */
    public static final int LOADING_DOWNLOADED_RESOURCE = 15;
    /**
     * 生成桌面图标
     */
    public static final int ADD_SHORTCUT_ICON = 16;

    /**
     * GameFileUtil creates this marker in a game's folder after a successful unzip, and
     * isGameUnzipped checks for it.
     */
    public static final String UNZIP_SUCCESS_FILE_NAME = "unzipSuccessFile.txt";

    public static final String PREF_NAME = "gamelobby";

    /**
     * Page size of 16 items.
     */
    public static final int mPageSize = 16;

    /**
     * 游戏今日不再提醒
     */
    public static final String GAME_NO_NOTIFICATION_TODAY = "gameNoNotificationToday";

    /**
     * 10 × 1000 = 10,000 milliseconds.
     */
    public static final int NETWORK_TIMEOUT = 10 * 1000;

    /**
     * 相同游戏红点请求数量限制
     */
    public static final int DOWNLOAD_LIMITED = 30;

    /**
     * 数据请求量限制
     */
    public static final int DATA_LIMITED = 10;

}
