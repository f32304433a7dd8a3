package com.dralatec.traceback.internal;

/**
 * The client's session id as the server settings give it (ClientIdentity.buildClientInfo), handed to the connectors.
 */
public final class SessionIdHolder {
    private String sessionId;

    public SessionIdHolder() {
    }

    public SessionIdHolder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }
}
