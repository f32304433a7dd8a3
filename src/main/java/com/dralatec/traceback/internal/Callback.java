package com.dralatec.traceback.internal;

/**
 * Told when the network watcher's store becomes ready (registered with its addListener / removeListener).
 */
public interface Callback {
    void onReady();
}
