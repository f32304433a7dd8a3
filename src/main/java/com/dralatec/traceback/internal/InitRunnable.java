/*
 * Runs on the main looper after start posts it: it makes the first attribution request, then
 * schedules a RetryRunnable on the main looper 5000 ms later, whether or not that request found
 * Singular ready.
 */
package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

/*package*/ final class InitRunnable extends SafeRunnable {
    private AttributionLoader loader;
    private AttributionReporter callback;

    InitRunnable(AttributionLoader loader, AttributionReporter callback) {
        this.loader = loader;
        this.callback = callback;
    }

    /*
     * This class is a Runnable that requests attribution and schedules a retry
     */
    @Override
    final public void safeRun() {
        AttributionLoader.requestAttribution(loader, callback);
        new Handler(Looper.getMainLooper()).postDelayed(new RetryRunnable(loader, callback), 5000);
    }
}
