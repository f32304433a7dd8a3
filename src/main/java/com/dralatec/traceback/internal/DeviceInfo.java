package com.dralatec.traceback.internal;

import android.app.Activity;
import android.util.DisplayMetrics;

/** Keeps the screen metrics (size in pixels, density) of the current activity, which {@link ActivityTracker} refreshes. */
final class DeviceInfo {
    private static DisplayMetrics screenMetrics;

    private DeviceInfo() {
    }

    /** Reads and keeps the screen metrics of the activity's display. */
    static synchronized void fillScreenMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(activity.getResources().getDisplayMetrics());
        screenMetrics = metrics;
    }
}
