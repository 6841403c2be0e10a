/*
 * Shows short toast text through GameExternalUIManager, so a host-set handler takes precedence
 * over the platform Toast.
 */
package com.velnero.gamefolder.util;

import android.content.Context;
import android.widget.Toast;

import com.velnero.gamefolder.external.ui.GameExternalUIManager;

public class ToastUtil {

  private static Toast toast = null;

    public static void showToastMessage(Context context, String string) {
      GameExternalUIManager.ShowToast(context,string,Toast.LENGTH_SHORT);
    }
}
