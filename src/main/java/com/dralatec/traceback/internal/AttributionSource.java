package com.dralatec.traceback.internal;

import android.content.Context;

/** A source of attribution data (an attribution SDK, or the install referrer) that reports to the SDK once started. */
public interface AttributionSource {
    void start(Context context, AttributionReporter reporter);
}
