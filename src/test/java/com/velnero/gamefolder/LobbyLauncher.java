/*
 * Starts the app the way a launcher would and prints a text outline of its first screen. print
 * walks the view tree depth first, writing one line for each visible non-empty text and each
 * visible image, and indents a view's descendants only under a line that view printed.
 */
package com.velnero.gamefolder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part, as Android would. It finds the manifest's MAIN/LAUNCHER
 * activity, starts it under Robolectric, and prints what its screen shows: each visible text, and
 * each visible image by its description or its picture's name. Run by the README's start command;
 * not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws at once if the launcher class is not an Activity, instead of failing
        // later inside Robolectric.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs work posted during setup, so views filled in asynchronously
        // are printed with their content.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + launcher.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view returns before its children are visited, so its whole subtree
        // is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String shown = null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown = "\"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView) {
            CharSequence description = view.getContentDescription();
            android.graphics.drawable.Drawable drawable = ((ImageView) view).getDrawable();
            // A drawable that was not created from a resource gives no positive id, so only ids
            // above zero are looked up as names.
            int picture = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            // A content description wins over the picture's resource entry name, and "image" is
            // printed when neither is known.
            shown = "[" + (description != null ? description
                    : picture > 0 ? view.getResources().getResourceEntryName(picture) : "image") + "]";
        }
        if (shown != null) {
            System.out.println(indent + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Plain layouts print nothing and add no indent, so a text nested three layouts
                // deep under a printed view is indented one step, not four.
                print(((ViewGroup) view).getChildAt(i), shown == null ? indent : indent + "  ");
            }
        }
    }
}
