package com.dralatec.traceback.internal;

/**
 * Waits for the server settings of a {@link ReportManager}: run once they are there (see ReportManager.addCallback,
 * notifyCallbacks and dispatch).
 */
public interface QueueReadyListener {
    void onReady(ReportManager manager);
}
