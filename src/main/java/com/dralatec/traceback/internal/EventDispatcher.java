package com.dralatec.traceback.internal;

import org.json.JSONObject;

/**
 * The listener ErrorReporter hands its errors to (the start sets the ad-event sender): errors go into the
 * session pipeline as events. Its subclass AdEventReporter fires the named ad events, which reach the session
 * through its listener (ConnectorManager hands them to the start's AdEventHandler).
 */
public abstract class EventDispatcher {
    // Names of the events errors are tracked under
    static final String ERROR_EVENT = "sdk_error";
    static final String ERROR_REPORT_EVENT = "sdk_error_report";

    private final SessionManager sessionManager;

    public EventDispatcher(SessionManager sessionManager, ReportManager reportManager) {
        this.sessionManager = sessionManager;
    }

    // An error logged through ErrorReporter, with its stack trace.
    public void dispatchError(String tag, String message, String traceKey, String stackTrace, JSONObject json,
                              boolean forErrorTracker) {
        sessionManager.trackEvent(ERROR_EVENT, SessionManager.buildEvent(tag, message, traceKey, stackTrace, json));
    }

    // An error sent on purpose (ErrorReporter.reportRemote), with its remote message.
    public void sendEvent(String tag, String message, String traceKey, String remoteMessage) {
        sessionManager.trackEvent(ERROR_REPORT_EVENT,
                SessionManager.buildEvent(tag, message, traceKey, remoteMessage, null));
    }

    public abstract void fireEvent(String eventName, JSONObject data);
}
