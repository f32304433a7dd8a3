package com.dralatec.traceback.internal;

import org.json.JSONObject;

/**
 * Registered with SessionManager.addListener: gets each event the session stores, on the main thread.
 */
public interface SessionListener {
    void onEvent(JSONObject event);
}
