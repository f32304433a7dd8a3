/*
 * Delayed retry task. Built with a tracker, it only calls attemptAttribution. Built with a loader,
 * it repeats the Singular request and counts each attempt.
 */
package com.dralatec.traceback.internal;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

/*package*/ final class RetryRunnable extends SafeRunnable {
    private AttributionLoader loader;
    private AttributionReporter callback;
    private AttributionTracker owner;

    RetryRunnable(AttributionLoader loader, AttributionReporter callback) {
        this.loader = loader;
        this.callback = callback;
    }

    RetryRunnable(AttributionTracker tracker, AttributionReporter attribReporter) {
        owner = tracker;
        callback = attribReporter;
    }

    /*
     * Attempts the tracker's attribution, or retries the loader's request while nothing has been reported yet
     */
    @Override
    final public void safeRun() {
        if (owner != null) {
            owner.attemptAttribution(callback);
            return;
        }
        // It retries only when the reflective read has succeeded at least once and nothing has
        // been reported yet.
        if (AttributionLoader.isSingularChecked(loader) && !AttributionLoader.isReported(loader)) {
            try {
                AttributionLoader.incrementRetryCount(loader);
                AttributionLoader.requestAttribution(loader, callback);
                return;
            } catch (Exception e) {
                // Only a RuntimeException with fewer than 20 retries reschedules this same
                // runnable, 5000 ms later, on the current thread's looper; a request that returns
                // normally schedules nothing further here.
                if ((e instanceof RuntimeException) && AttributionLoader.getRetryCount(loader) < 20) {
                    new Handler().postDelayed(this, 5000);
                }
                return;
            }
        }
    }
}
