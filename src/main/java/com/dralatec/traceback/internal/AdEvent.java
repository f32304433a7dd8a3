package com.dralatec.traceback.internal;

import org.json.JSONObject;

/**
 * A named ad event and its data, as the ad listeners get it (AdListener.onAdEvent).
 */
public final class AdEvent {
    private final String name;
    private final JSONObject data;

    AdEvent(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public JSONObject getData() {
        return data;
    }
}
