package com.dralatec.traceback.internal;

/**
 * Told when the session tracker's store becomes ready (registered with its addListener / removeListener).
 */
public interface Callback {
    void onReady();
}
