/*
 * Stand-in for Google Analytics' Tracker: only the type that ContantUtil.setTracker takes.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
