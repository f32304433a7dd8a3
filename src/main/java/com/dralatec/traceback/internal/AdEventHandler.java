package com.dralatec.traceback.internal;

/**
 * Receives the ad events the connector manager's ad-event sender fires.
 */
public interface AdEventHandler {
    void adEvent(AdEvent event);
}
