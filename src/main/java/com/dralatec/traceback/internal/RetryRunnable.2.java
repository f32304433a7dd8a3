package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class RetryRunnable extends SafeRunnable {
    private AttributionTracker2 owner;
    private AttributionReporter reporter;

    RetryRunnable(AttributionTracker2 tracker, AttributionReporter attribReporter) {
        owner = tracker;
        reporter = attribReporter;
    }

    @Override
    public final void safeRun() {
        owner.attemptAttribution(reporter);
    }
}
