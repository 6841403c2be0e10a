/*
 * Receives network broadcasts. When ContantUtil reports a connection, it reads the active
 * network's type and notifies the listener when a mobile network follows Wi-Fi.
 */
package com.velnero.gamefolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velnero.gamefolder.util.ContantUtil;

/**
 * 监听网络变化，从WIFI切换到移动网络时通知
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    /**
     * Starts at 0 and is only ever set to TYPE_WIFI here. It is not reset on mobile, so once Wi-Fi
     * has been seen, every later mobile broadcast notifies.
     */
    private int lastNetworkType;
    /**
     * With no listener set, the switch is detected but not reported.
     */
    private NetworkChangeListener listener;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (ContantUtil.checkNetworkState(context.getApplicationContext())) {
            connectivityManager = (ConnectivityManager) context.getApplicationContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();
            // 记录WIFI连接，之后切换到移动网络时通知
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                lastNetworkType = ConnectivityManager.TYPE_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (lastNetworkType == ConnectivityManager.TYPE_WIFI
                        || lastNetworkType == -1) {
                    if (listener != null) {
                        listener.onNetworkRestored(true);
                    }
                }
            }
        }
    }

    public interface NetworkChangeListener {

        /**
         * Called with true on each qualifying switch; this receiver never passes false.
         */
        void onNetworkRestored(boolean isOn);

    }


}
