package com.dralatec.traceback.internal;

import java.util.List;

/**
 * The hook settings that ReportManager.getRequestParams gathers from the remote config and the flags.
 */
public final class HookSettings {
    private List<String> hashKey;
    private int strategyType;
    private List<String> strategyReset;
    private int serverAddress;
    private boolean measurement;
    private boolean unicast;

    public HookSettings() {
    }

    public HookSettings setHashKey(List<String> hashKey) {
        this.hashKey = hashKey;
        return this;
    }

    public HookSettings setStrategyType(int strategyType) {
        this.strategyType = strategyType;
        return this;
    }

    public HookSettings setStrategyReset(List<String> strategyReset) {
        this.strategyReset = strategyReset;
        return this;
    }

    public HookSettings setServerAddress(int serverAddress) {
        this.serverAddress = serverAddress;
        return this;
    }

    public HookSettings setMeasurement(boolean measurement) {
        this.measurement = measurement;
        return this;
    }

    public HookSettings setUnicast(boolean unicast) {
        this.unicast = unicast;
        return this;
    }
}
