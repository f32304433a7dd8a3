package com.dralatec.traceback.internal;

/**
 * Keys and local event names shared by the connector bridge, the ad handlers and the connector manager.
 */
public final class Constants {
    // Keys of a connector's version JSON (ConnectorManager)
    public static final String VERSION = "version";
    public static final String SDK_VERSION = "sdk_version";

    // Local events the deprecated listener setups of AbstractAdBridge dispatch
    public static final String HANDLER_ACTIVITY_AD_OPENED = "activity_ad_opened";
    public static final String HANDLER_ACTIVITY_AD_CLOSED = "activity_ad_closed";
    public static final String HANDLER_ACTIVITY_VIEW_AD_CLOSED = "activity_view_ad_closed";
    public static final String HANDLER_VIEW_AD_CLICKED = "view_ad_clicked";

    // Key of the session id in the JSON and bundles handed to ad handlers
    public static final String EVENT_KEY_SESSION_ID = "session_id";
}
