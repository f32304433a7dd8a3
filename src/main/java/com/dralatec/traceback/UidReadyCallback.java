package com.dralatec.traceback;

/** Receives the advertising id (or its fallback) asked for with DralatecTraceback.getGAIDWithFallbackAsync. */
public interface UidReadyCallback {
    void onUidReady(String gaid);
}
