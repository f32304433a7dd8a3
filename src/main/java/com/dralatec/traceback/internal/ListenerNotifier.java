package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hands a stored event to the session listeners (posted to the main thread by SessionManager.saveEvent).
 */
final class ListenerNotifier extends SafeRunnable {
    private final ArrayList<SessionListener> listeners;
    private final JSONObject event;

    // session is the SessionManager that stored the event; the listeners are a copy of its list
    ListenerNotifier(SessionManager session, ArrayList<SessionListener> listeners, JSONObject event) {
        this.listeners = listeners;
        this.event = event;
    }

    @Override
    public void safeRun() {
        for (SessionListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
