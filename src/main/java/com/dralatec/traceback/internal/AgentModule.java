package com.dralatec.traceback.internal;

/**
 * A module the connector manager runs beside its connectors; stopAll() stops each.
 */
public interface AgentModule {
    void stop();
}
