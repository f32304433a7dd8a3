package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

/** The SDK's runtime settings that internal classes read. */
final class TracebackConfig {
    private static final TracebackConfig instance = new TracebackConfig();

    private TracebackConfig() {
    }

    static TracebackConfig getInstance() {
        return instance;
    }

    /** @return whether the SDK writes its debug log */
    boolean isDebugEnabled() {
        return LogUtils.logDebug;
    }
}
