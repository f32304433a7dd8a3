package com.dralatec.traceback.internal;

/**
 * Keys of the event and device data the SDK writes, and the names of the session events.
 */
public final class EventKeys {
    // set by the caller in an event's options / data (EventGenerator.sendEvent)
    public static final String SOURCE = "source";
    public static final String SOURCE_INFO = "source_info";
    public static final String CURRENT_SOURCE = "current_source";
    public static final String ORIGINAL_SOURCE = "original_source";
    // when the event really happened, if it is reported later (SessionEventTask)
    public static final String START_TIME = "start_time";

    // device data (DeviceInfoBuilder)
    public static final String OS_VERSION = "os_version";
    public static final String DEVICE_MODEL = "device_model";
    public static final String MANUFACTURER = "manufacturer";
    public static final String PACKAGE_NAME = "package_name";
    public static final String APP_VERSION = "app_version";
    public static final String LOCALE = "locale";
    public static final String COUNTRY_CODE = "country_code";
    public static final String CONSENT = "consent";
    public static final String USER_ID = "user_id";

    // an event's timestamp on the server's clock (ServerTimeSync)
    public static final String SERVER_TIME = "server_time";

    // session events (SessionStartCallback, SessionEndCallback)
    public static final String SESSION_START = "session_start";
    public static final String SESSION_END = "session_end";

    private EventKeys() {
    }
}
