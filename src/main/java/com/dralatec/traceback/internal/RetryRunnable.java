package com.dralatec.traceback.internal;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

/*package*/ final class RetryRunnable extends SafeRunnable {
    private AttributionLoader loader;
    private AttributionReporter callback;

    RetryRunnable(AttributionLoader loader, AttributionReporter callback) {
        this.loader = loader;
        this.callback = callback;
    }

    /*
     * Retries the attribution request while nothing has been reported yet
     */
    @Override
    final public void safeRun() {
        if (AttributionLoader.isSingularChecked(loader) && !AttributionLoader.isReported(loader)) {
            try {
                AttributionLoader.incrementRetryCount(loader);
                AttributionLoader.requestAttribution(loader, callback);
                return;
            } catch (Exception e) {
                if ((e instanceof RuntimeException) && AttributionLoader.getRetryCount(loader) < 20) {
                    new Handler().postDelayed(this, (long) 5000);
                }
                return;
            }
        }
    }
}
