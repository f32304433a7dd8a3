package com.dralatec.traceback.internal;

import org.json.JSONObject;

/**
 * Base of the parts that read the server settings: holds the settings JSON (loadConfig / getJson) and the
 * remote config handed over at construction (applyConfig / getConfig).
 */
public abstract class ConfigBase {
    private RemoteConfig config;
    private JSONObject json = new JSONObject();

    final void applyConfig(RemoteConfig config) {
        this.config = config;
    }

    final RemoteConfig getConfig() {
        return config;
    }

    final JSONObject getJson() {
        return json;
    }

    public void loadConfig(JSONObject json) {
        this.json = json;
    }

    final TaskRunner getTaskRunner() {
        return new TaskRunner(config);
    }
}
