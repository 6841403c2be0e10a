/*
 * Shows toast text through a host-supplied GameShowToast handler kept in one static field, set
 * with setsExternalUI, and falls back to a platform Toast while that field is null.
 */
package com.velnero.gamefolder.external.ui;

import android.content.Context;
import android.widget.Toast;

public class GameExternalUIManager {
    private static GameShowToast sExternalUI = null;

    public static GameShowToast getsExternalUI() {
        return sExternalUI;
    }

    public static void setsExternalUI(GameShowToast sExternalUI) {
        GameExternalUIManager.sExternalUI = sExternalUI;
    }

    public static void ShowToast(Context context, String string, int duration) {
        if (null != sExternalUI){
            // The handler receives only the text, so the context and duration passed in are
            // ignored on this path.
            sExternalUI.showToast(string);
        }else{
            Toast.makeText(context, string, duration).show();
        }
    }
}
