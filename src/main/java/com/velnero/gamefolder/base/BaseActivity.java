/*
 * Base activity that finishes itself when a custom home broadcast arrives while another activity
 * is at the top of the running task. onCreate registers the receiver. onDestroy unregisters it and
 * closes the three database helpers it reaches through their getInstance calls. Subclasses get
 * this behaviour by extending the class and calling super in both lifecycle methods.
 */
package com.velnero.gamefolder.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.db.DataReportDao;
import com.velnero.gamefolder.db.DownloadDao;
import com.transsion.core.log.LogUtils;

import java.util.List;

public class BaseActivity extends Activity {

    /**
     * The receiver's filter matches this action and onReceive checks it again, so a broadcast only
     * has an effect when it carries exactly this string.
     */
    private static final String mHomeKeyEvent = "transsion.zeroscreen.broadcast.home";
    private HomeKeyReceiver mHomeKeyReceiver = null;

    // 判断当前Activity是否在堆栈顶端
    private boolean isTopActivity(String cmdName) {
        // Compares the ComponentName string of the single top task with the caller's own component
        // string. Any exception, including get(0) on an empty list, leaves the result false.
        boolean isTop = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            String topActivityCmdName = null;
            if (runningTaskInfos != null) {
                topActivityCmdName = runningTaskInfos.get(0).topActivity.toString();
            }
            if (topActivityCmdName == null) {

            } else if (topActivityCmdName.equals(cmdName)) {
                isTop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTop;
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(mHomeKeyEvent)) {
                // If this activity is no longer at the top, for example after it started another
                // activity, it finishes; the activity at the top stays.
                if (isTopActivity(getComponentName().toString())) {
                    // 若发生了Activity跳转判断非当前Activity则finish
                } else {
                    finish();
                }
            }
        }
    }

    // 注册监听 Home 键事件
    private void registerHomeKeyReceiver() {
        // The null check keeps one registration per instance, and unregister resets the field so
        // that a second call does nothing.
        if (null == mHomeKeyReceiver) {
            mHomeKeyReceiver = new HomeKeyReceiver();
            IntentFilter homeFilter = new IntentFilter(mHomeKeyEvent);
            registerReceiver(mHomeKeyReceiver, homeFilter);
        }
    }

    // 注销广播事件
    private void unregisterHomeKeyReceiver() {
        if (null != mHomeKeyReceiver) {
            unregisterReceiver(mHomeKeyReceiver);
            mHomeKeyReceiver = null;
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerHomeKeyReceiver(); // 注册点击Home键事件
    }


    @Override
    protected void onDestroy() {
        LogUtils.v("GAME", "========== BaseActivity onDestroy ==========");
        unregisterHomeKeyReceiver(); // 注销点击Home键事件
        // The database helpers are closed after the receiver is gone and before super.onDestroy.
        AppDao.getInstance(BaseActivity.this).closeDB();
        DataReportDao.getInstance(BaseActivity.this).closeDB();
        DownloadDao.getInstance(BaseActivity.this).close();
        super.onDestroy();
    }


}
