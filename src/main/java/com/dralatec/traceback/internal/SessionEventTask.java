package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the data of a session event and hands it to its callback (SessionStartCallback or SessionEndCallback).
 * The time of the session boundary is taken when the task is made and goes in as the event's start time, so the
 * event keeps it however late the task runs.
 */
final class SessionEventTask implements Runnable {
    private final SessionManager.JsonCallback callback;
    private final long time = TracebackUtils.getCalendarMillis();

    // session is the SessionManager the event is for; its callback holds it too
    SessionEventTask(SessionManager session, SessionManager.JsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();
        try {
            data.put(EventKeys.START_TIME, time);
        } catch (JSONException e) {
            LogUtils.LogError("SessionEventTask", "could not set the start time", e);
        }
        callback.onResult(data);
    }
}
