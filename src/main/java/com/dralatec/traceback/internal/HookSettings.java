/*
 * Holds six hook settings, each filled by a setter that returns this same object, so the settings
 * can be set in one chained expression.
 */
package com.dralatec.traceback.internal;

import java.util.List;

/**
 * The hook settings that ReportManager.getRequestParams gathers from the remote config and the flags.
 */
public final class HookSettings {
    /**
     * Any field whose setter is not called keeps Java's default: null for the lists, 0 for the
     * numbers, false for the flags.
     */
    private List<String> keyList;
    private int retryLimit;
    private List<String> pending;
    private int batchSize;
    private boolean enabled;
    private boolean active;

    public HookSettings() {
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show here; setPending
     * does the same.
     */
    public HookSettings setKeyList(List<String> keyList) {
        this.keyList = keyList;
        return this;
    }

    public HookSettings setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
        return this;
    }

    public HookSettings setPending(List<String> pending) {
        this.pending = pending;
        return this;
    }

    public HookSettings setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public HookSettings setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public HookSettings setActive(boolean active) {
        this.active = active;
        return this;
    }
}
