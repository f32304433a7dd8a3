/*
 * Holds string constants only: the names of local events, the keys that name an integration and
 * its versions in event JSON, and the section names of the remote config.
 */
package com.dralatec.traceback;

/** Names of the local events a connector can register for, and the keys of the remote config and event JSON. */
public class LocalEventConsts {
    public static final String EVENT_ACTIVITY_CREATED = "activity_created";
    public static final String EVENT_ACTIVITY_DESTROYED = "activity_destroyed";
    public static final String EVENT_ACTIVITY_PAUSED = "activity_paused";
    public static final String EVENT_ACTIVITY_RESUMED = "activity_resumed";
    public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = "activity_save_instance_state";
    public static final String EVENT_ACTIVITY_STARTED = "activity_started";
    public static final String EVENT_ACTIVITY_STOPPED = "activity_stopped";
    /**
     * Unlike the activity lifecycle events above them, these two concern the whole app moving to
     * the background or the foreground.
     */
    public static final String EVENT_APP_TO_BACKGROUND = "app_to_background";
    public static final String EVENT_APP_TO_FOREGROUND = "app_to_foreground";

    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_IV = "integration_version";
    public static final String EVENT_KEY_SIV = "sdk_version";

    /**
     * These match the three sections that IConnectorAdListener reads through its regex,
     * query-parameter and key config methods.
     */
    public static final String REMOTE_CONF_REGEX_KEY = "regex";
    public static final String REMOTE_CONF_QUERY_PARAMS_KEY = "query_params";
    public static final String REMOTE_CONF_KEY_KEYS = "keys";
}
