package com.dralatec.traceback.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra data values the app adds (addExtraData / removeExtraData), the address the SDK's requests go to,
 * and the id that signs them: the app key the SDK was started with.
 */
public final class ExtraIds {
    private static String appKey;

    // The server's base address is one of the program's hidden strings and not part of this copy: empty, a
    // request goes to its bare path and fails through its caller's error path.
    String baseUrl = "";

    private final List<String> extras = new ArrayList<String>();

    public ExtraIds() {
    }

    /** The address of the given path on the SDK's server. */
    public String getUrl(String path) {
        return baseUrl + path;
    }

    /** The app key the SDK was started with (null before its start). */
    public static synchronized String getAppKey() {
        return appKey;
    }

    static synchronized void setAppKey(String appKey) {
        ExtraIds.appKey = appKey;
    }

    /** Adds the value once. */
    public synchronized void addExtra(String value) {
        if (!extras.contains(value)) {
            extras.add(value);
        }
    }

    public synchronized void removeExtra(String value) {
        extras.remove(value);
    }
}
