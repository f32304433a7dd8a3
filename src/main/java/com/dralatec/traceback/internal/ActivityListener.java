/*
 * Gives ActivityTracker listeners empty defaults for all nine AdViewHelper callbacks, so a
 * subclass such as AdHandlerManager's anonymous listener can override just onActivityCreated and
 * onActivityDestroyed.
 */
package com.dralatec.traceback.internal;

import android.app.Activity;
import android.os.Bundle;

/** An {@link AdViewHelper} that does nothing: listeners override only the callbacks they need. */
public class ActivityListener implements AdViewHelper {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Empty here; a subclass that needs the app leaving the foreground overrides this together
     * with onAppReturnedToForeground.
     */
    @Override
    public void onAppSentToBackground(Activity activity) {
    }

    @Override
    public void onAppReturnedToForeground(Activity activity) {
    }
}
