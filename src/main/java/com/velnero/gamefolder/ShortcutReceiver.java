/*
 * Broadcast receiver that only logs when the intent's action equals its own class name string; any
 * other action is ignored.
 */
package com.velnero.gamefolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.transsion.core.log.LogUtils;

public class ShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.velnero.gamefolder.ShortcutReceiver".equals(intent.getAction())) {
            LogUtils.i("lsm","ShortcutReceiver");
        }
    }
}
