package com.dralatec.traceback.internal;

import com.dralatec.traceback.OnValueReceivedListener;

/**
 * Re-runs the fetch when the store becomes ready.
 */
final class RetryAction implements Callback {

    private FetchTask owner;
    private String suffix;
    private String key;
    private OnValueReceivedListener listener;

    RetryAction(FetchTask owner, String suffix, String key, OnValueReceivedListener listener) {
        this.owner = owner;
        this.suffix = suffix;
        this.key = key;
        this.listener = listener;
    }

    @Override
    public final void onReady() {
        owner.storeCallback.queueCallback.loader.networkWatcher.getConnection().removeListener(this);
        QueueReadyCallback retryCallback = new QueueReadyCallback(
                owner.storeCallback.queueCallback.loader, key, suffix, listener);
        owner.storeCallback.queueCallback.loader.reportManager.addCallback(retryCallback, false);
    }
}
