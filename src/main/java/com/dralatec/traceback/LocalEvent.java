package com.dralatec.traceback;

import org.json.JSONObject;

/** A connector's handler for a local event (activity lifecycle, view events) registered by name. */
public interface LocalEvent {
    void onEvent(JSONObject json, Object... args);
}
