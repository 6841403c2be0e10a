/*
 * Stand-in for the host's analytics service: post writes the event and its bundle to the log.
 */
package com.rlk.tanalytics.analytics;

import android.os.Bundle;
import android.util.Log;

public class Analytics {
    public void post(String event, Bundle bundle) {
        Log.i("Analytics", event + " " + bundle);
    }
}
