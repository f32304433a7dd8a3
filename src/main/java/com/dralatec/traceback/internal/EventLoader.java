package com.dralatec.traceback.internal;

/**
 * Runs on the event store's thread (SessionManager.scheduleSync): starts an upload when asked to (force), or when
 * the stored events have reached the batch size of the session settings.
 */
final class EventLoader implements Runnable {
    private final SessionManager session;
    private final boolean force;

    EventLoader(SessionManager session, boolean force) {
        this.session = session;
        this.force = force;
    }

    @Override
    public void run() {
        if (force || SessionManager.hasReachedLimit(session, session.eventStore.count())) {
            session.uploadEvents();
        }
    }
}
