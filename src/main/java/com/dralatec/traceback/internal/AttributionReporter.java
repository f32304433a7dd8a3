package com.dralatec.traceback.internal;

import java.util.Map;

/** Receives attribution data from an {@link AttributionSource}. */
public interface AttributionReporter {
    /**
     * @param source   the attribution source
     * @param data     the attribution data
     * @param deviceId the source's device id, or null
     */
    void report(String source, Map data, String deviceId);
}
