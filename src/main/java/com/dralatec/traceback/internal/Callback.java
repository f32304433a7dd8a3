package com.dralatec.traceback.internal;

/**
 * Told when the network watcher's connection comes back (registered with its addListener / removeListener).
 */
public interface Callback {
    void onReady();
}
