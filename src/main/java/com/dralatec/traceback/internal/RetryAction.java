/*
 * Registered as a connection listener when a fetch cannot proceed offline. When the connection is
 * ready, it re-queues the same key, URL and listener as a fresh QueueReadyCallback, so the
 * freshness check runs again before fetching.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.OnValueReceivedListener;

/**
 * Re-runs the fetch when the connection comes back.
 */
final class RetryAction implements Callback {

    private FetchTask owner;
    private String url;
    private String key;
    private OnValueReceivedListener listener;

    RetryAction(FetchTask owner, String url, String key, OnValueReceivedListener listener) {
        this.owner = owner;
        this.url = url;
        this.key = key;
        this.listener = listener;
    }

    @Override
    public final void onReady() {
        // Removing itself first keeps one retry from firing more than once; a later failure
        // registers a new RetryAction.
        owner.storeCallback.queueCallback.loader.networkWatcher.getConnection().removeListener(this);
        QueueReadyCallback retryCallback = new QueueReadyCallback(
                owner.storeCallback.queueCallback.loader, key, url, listener);
        owner.storeCallback.queueCallback.loader.reportManager.addCallback(retryCallback, false);
    }
}
