package com.dralatec.traceback.internal;

import org.json.JSONObject;

/**
 * Tracks the session-end event with the data SessionEventTask built.
 */
final class SessionEndCallback implements SessionManager.JsonCallback {
    private final SessionManager session;

    SessionEndCallback(SessionManager session) {
        this.session = session;
    }

    @Override
    public void onResult(JSONObject data) {
        session.trackEvent(EventKeys.SESSION_END, data);
    }
}
