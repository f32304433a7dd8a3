package com.dralatec.traceback.internal;

import android.app.Activity;
import android.os.Bundle;

/**
 * Told by {@link ActivityTracker} of the activities' lifecycle and of the app going to the background
 * or returning to the foreground.
 */
public interface AdViewHelper {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);

    void onAppSentToBackground(Activity activity);

    void onAppReturnedToForeground(Activity activity);
}
