package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/**
 * Takes an event EventGenerator has generated for the session and saves it through the session (stored, then
 * handed to the session listeners); the event store then checks whether a batch is due. It is the Reporter of the
 * session's uploads as well: its implementer handles their outcome like SessionManager's EventUploadHandler.
 */
abstract class UploadCallback implements EventGenerator.EventListener, Reporter {
    private final SessionManager session;

    UploadCallback(SessionManager session) {
        this.session = session;
    }

    @Override
    public void onEventGenerated(JSONObject newEvent) {
        SessionManager.saveEvent(session, newEvent, new SafeRunnable() {
            @Override
            public void safeRun() {
                session.eventStore.post(new EventLoader(session, false));
            }
        });
    }
}
