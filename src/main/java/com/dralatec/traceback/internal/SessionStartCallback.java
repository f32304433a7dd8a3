package com.dralatec.traceback.internal;

import org.json.JSONObject;

/**
 * Tracks the session-start event with the data SessionEventTask built.
 */
final class SessionStartCallback implements SessionManager.JsonCallback {
    private final SessionManager session;

    SessionStartCallback(SessionManager session) {
        this.session = session;
    }

    @Override
    public void onResult(JSONObject data) {
        session.trackEvent(EventKeys.SESSION_START, data);
    }
}
