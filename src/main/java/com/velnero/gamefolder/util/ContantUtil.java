/*
 * Shared helpers for server addresses, response keys, device and network information, view lookup
 * and free-space checks. HOST, REPORT_DATA_URL and CERT_NAME have no value here and stay null
 * until something assigns them, for example from the matching test or release constants. The
 * Tracker and Analytics fields are set through setTracker and setAnalytics and are read elsewhere.
 * The helpers keep no state between calls apart from those static fields.
 */
package com.velnero.gamefolder.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
import com.rlk.tanalytics.analytics.Analytics;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 业务功能抽离公共的业务方法类
 */
public class ContantUtil {


    /**
     * 访问服务器信息
     */
    public static final String API_CODE = "api_code";
    public static final String SOURCE = "source";
    /**
     * Null until assigned; RELEASEHOST and TESTHOST are the candidate values.
     */
    public static String HOST;
    public static String RELEASEHOST = "https://app.gamehub.example/leo-api/api";
    public static String TESTHOST = "https://test.gamehub.example/leo-api/api";

    public static String REPORT_DATA_URL;
    public static String TEST_REPORT_URL = "http://sta.reportsink.example/RlkLogSync/apk/recordLog";
    public static String RELEASE_REPORT_URL = "http://dmp.gamehub.example/RlkLogSync/apk/recordLog";

    /**
     * 返回信息
     */
    public static final String SUCCESS_CODE = "1000";
    public static final String SUCCESS_DESC = "success";

    public static final String PAGEID = "pageId";
    public static final String HOMEURL = "homeUrl";

    /**
     * 应用红点及位置信息
     */
    public static final String IS_SHOW_REDDOT = "operator";
    public static final String SHOW_REDDOT = "show";
    public static final String NOT_SHOW_REDDOT = "not_show";
    public static final String LAST_SHOW_REDDOT_TIME = "last_show_redDot_time";

    public static final String GAME_NAME = "game_name";

    public static final String DEFAULT_HOMEURL = "https://app.gamehub.example/leo-api/api?api_code=game.center.store";
    public static final String DEFAULT_PAGEID = "148895160238601031905";

    /**
     * AD slotid key
     */
    public static final String AD_SLOTID_KEY = "ad_slotId_key";

    /**
     * Null until assigned from TEST_CERT_NAME or RELEASE_CERT_NAME.
     */
    public static String CERT_NAME;

    public static final String TEST_CERT_NAME = "-shtranssioncom.test.crt";
    public static final String RELEASE_CERT_NAME = "-shtranssioncom.crt";

    /**
     * hios 包名
     */
    public final static String HIOS_PACKAGENAME = "com.transsion.hilauncher";
    /**
     * xos 包名
     */
    public final static String XOS_PACKAGENAME = "com.transsion.XOSLauncher";
    /**
     * user-defined screen 包名
     */
    public final static String USCREEN_PACKAGENAME = "com.android.core.widget";

    public static Tracker sTracker;

    public static Analytics sAnalytics;

    /**
     * 检查网络状态
     */
    public static boolean checkNetworkState(Context context) {
        // Reports false when the connectivity service is missing, when no network is active, or
        // when the active network is not available.
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return false;
        }

        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            return false;
        }

        return true;
    }

    /**
     * 检测string是否为空字符串
     */
    public static boolean isEmpty(String string) {
        // Trimmed input counts as empty when it is blank or spells "null" in any case. For
        // example, "  NULL " and "   " both give true.
        if (string == null || "".equalsIgnoreCase(string.trim()) || "null"
                .equalsIgnoreCase(string.trim())) {
            return true;
        }
        return false;
    }

    /**
     * 获取机型
     */
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    // 品牌
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 设置语言
     */
    public static String getLanguage() {
        // Reads the default locale each call, so this reflects the locale at that moment.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取手机IMSI的前三位(国家码)
     */
    public static String getCountryCode() {
        // Yields the first three IMSI characters. A null, empty or too-short IMSI gives "000"; for
        // example, "12" makes substring throw, and the catch turns that into "000".
        String imsi = DeviceInfo.getIMSI();
        String code;
        try {
            if (imsi == null || "".equals(imsi)) {
                code = "000";
            } else {
                code = imsi.substring(0, 3);
            }
        } catch (Exception e) {
            code = "000";
        }
        return code;
    }

    /**
     * 获取终端类型
     */
    public static String getType(Context context) {
        if (null == context) {
            return null;
        }
        Configuration conf = context.getResources().getConfiguration();
        // Screen sizes large and xlarge are reported as "pad".
        int c = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked screen size is compared against LARGE, so LARGE and XLARGE give "pad", while
        // SMALL, NORMAL and UNDEFINED give "phone". A null context gives null.
        return c >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    /**
     * 获取手机operator
     */
    public static String getOperator(Context context) {
        if (null == context) {
            return null;
        }
        // The substring needs an IMSI of at least five characters. Unlike getCountryCode, this
        // method has no catch, so a shorter IMSI makes it throw.
        String IMSI = DeviceInfo.getIMSI();
        if (IMSI != null && !"".equals(IMSI)) {
            // Returns the characters at index 3 and 4 of the IMSI, the network code after the
            // country code. An absent or empty IMSI gives "", not null.
            String mnc = IMSI.substring(3, 5);
            return mnc;
        }
        return "";
    }

    //字符串辅助处理工具方法
    public static StringBuilder formatList(StringBuilder builder) {
        // Drops one trailing character from the same builder and returns it, for example "a,b,"
        // becomes "a,b". An empty builder is returned unchanged.
        if (builder.length() > 0) {
            builder = builder.deleteCharAt(builder.length() - 1);
        }
        return builder;
    }

    //当前是否为wifi联网状态
    public static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Only TYPE_WIFI counts, so any other connection type or no active network gives false.
        boolean isWifi =
                activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;

        return isWifi;
    }

    //判断给定时间是否为今天(本地时区)
    public static boolean isToday(long currentTime) {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        Date date = new Date(currentTime);
        cal.setTime(date);
        int dayOffset = -1;

        // Compares calendar year and day of year in the default time zone, so any time on the
        // current local day, earlier or later, gives true. The same date in another year gives
        // false because the years differ.
        if (cal.get(Calendar.YEAR) == pre.get(Calendar.YEAR)) {
            dayOffset = cal.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR);
            if (dayOffset == 0) {
                return true;
            }
        }
        return false;
    }

    public static void setTracker(Tracker tracker) {
        sTracker = tracker;
    }

    public static void setAnalytics(Analytics analytics) {
        sAnalytics = analytics;
    }

    /**
     * Collects views that are instances of c beneath a ViewGroup, depth first in child order. A
     * matching child is added without searching inside it, and a ViewGroup root is never tested
     * itself. A non-group root gives a list holding only itself when it matches, and null
     * arguments give null.
     */
    public static <T> ArrayList<T> findViewsByClass(View view, Class<T> c) {
        if (view == null || c == null) {
            return null;
        }
        ArrayList<T> holder = new ArrayList<T>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = group.getChildAt(i);
                if (c.isInstance(child)) {
                    // The cast cannot fail because isInstance has just confirmed the type.
                    holder.add((T) child);
                } else if (child instanceof ViewGroup) {
                    ArrayList<T> childList = findViewsByClass(child, c);
                    for (T t : childList) {
                        holder.add(t);
                    }
                }
            }
        } else {
            if (c.isInstance(view)) {
                holder.add((T) view);
            }
        }
        return holder;
    }


    /**
     * Checks free space in megabytes against size, on external storage when it is mounted and on
     * the data directory otherwise. The result is strictly greater than, with truncating division.
     * For example, 2048 free blocks of 4096 bytes make 8 MB, so size 8 gives false and size 7
     * gives true.
     */
    public static boolean isRoomEnough(int size) {
        File path;

        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory(); // 获取外部存储目录即
            // SDCard
        } else {
            path = Environment.getDataDirectory();
        }

        StatFs stat = new StatFs(path.getPath()); // 一个模拟linux的df命令的一个类

        // The long getters exist only above API 17. Both branches compute the same comparison and
        // log the chosen path at error level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long availableBlocks = stat.getAvailableBlocksLong();// 可使用的Block的数量
            long blockSize = stat.getBlockSizeLong(); // 获取block的SIZE
            LogUtils.e("File path", "path:" + path.getPath());
            if (availableBlocks * blockSize / 1024 / 1024 > size) {
                //空间足够
                return true;
            } else {
                //空间不足
                return false;
            }

        } else {
            long availableBlocks = stat.getAvailableBlocks();// 可使用的Block的数量
            long blockSize = stat.getBlockSize(); // 获取block的SIZE
            LogUtils.e("File path", "path:" + path.getPath());
            if (availableBlocks * blockSize / 1024 / 1024 > size) {
                //空间足够
                return true;
            } else {
                //空间不足
                return false;
            }
        }
    }
}
