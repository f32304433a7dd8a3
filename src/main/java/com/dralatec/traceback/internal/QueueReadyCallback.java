/*
 * Carries one request's cache key, URL and listener until the report manager is ready, then asks
 * the store asynchronously whether that key is fresh within the manager's TTL, passing the answer
 * to a new StoreResultCallback.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.OnValueReceivedListener;

/**
 * Bridges the report manager's readiness with the value loader.
 */
final class QueueReadyCallback implements QueueReadyListener {

    final ValueLoader loader;
    final String key;
    final String url;
    final OnValueReceivedListener listener;

    QueueReadyCallback(ValueLoader loader, String key, String url, OnValueReceivedListener listener) {
        this.loader = loader;
        this.key = key;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public final void onReady(ReportManager reportManager) {
        this.loader.store.checkFreshAsync(key, reportManager.getTtl(), new StoreResultCallback(this, reportManager));
    }
}
