/*
 * Receives the store's freshness answer for a queued request and decides whether to start a
 * FetchTask for it.
 */
package com.dralatec.traceback.internal;

/**
 * Evaluates local cache freshness before deciding whether to fetch the value.
 */
final class StoreResultCallback implements KeevaStore.BooleanCallback {

    final QueueReadyCallback queueCallback;

    private ReportManager reportManager;

    StoreResultCallback(QueueReadyCallback queueCallback, ReportManager reportManager) {
        this.queueCallback = queueCallback;
        this.reportManager = reportManager;
    }

    @Override
    public final void onResult(boolean isFresh) {
        // Only the first answer to arrive sets the loader's shared ready flag; later answers, for
        // any key, leave it unchanged, and the lock keeps two concurrent first answers from both
        // writing.
        synchronized (this) {
            if (!this.queueCallback.loader.resolved) {
                this.queueCallback.loader.ready = isFresh;
                this.queueCallback.loader.resolved = true;
            }
        }
        if (this.reportManager.isEnabled()) {
            // A fetch starts only when reporting is enabled and the shared flag is true, with
            // arguments in the order FetchTask.doInBackground reads them.
            if (this.queueCallback.loader.ready) {
                TracebackUtils.executeAsync(new FetchTask(StoreResultCallback.this), this.queueCallback.url, this.queueCallback.key,
                        this.queueCallback.listener);
            }
        }
    }
}
