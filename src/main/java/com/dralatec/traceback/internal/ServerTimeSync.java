package com.dralatec.traceback.internal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts an event's time on the server's clock before upload. The server settings (Settings) carry the server's time
 * (offset) and the local time it was read at (startTime); their difference is added to the event's timestamp.
 */
final class ServerTimeSync {
    private long serverTime;
    private long localTime;

    // the context and the launch count are not needed for the correction
    ServerTimeSync(Context context, int sessionCount) {
    }

    synchronized void setConfig(Settings settings) {
        serverTime = settings.getOffset();
        localTime = settings.getStartTime();
    }

    /**
     * Adds the server time to the event; true when the event was changed.
     */
    synchronized boolean syncJson(JSONObject json) {
        long timestamp = json.optLong(JsonKeys.TIMESTAMP_KEY);
        if (serverTime == 0 || localTime == 0 || timestamp == 0 || json.has(EventKeys.SERVER_TIME)) {
            return false;
        }
        try {
            json.put(EventKeys.SERVER_TIME, timestamp + serverTime - localTime);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
