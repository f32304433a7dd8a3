package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class ReportRunnable extends SafeRunnable {
    private AttributionTracker2 owner;
    private AttributionReporter reporter;

    ReportRunnable(AttributionTracker2 tracker, AttributionReporter attribReporter) {
        owner = tracker;
        reporter = attribReporter;
    }

    @Override
    public final void safeRun() {
        this.owner.hookAttributionListeners(this.reporter);
    }
}
