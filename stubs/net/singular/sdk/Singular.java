// Stand-in for an absent third-party attribution SDK: a small working replacement with only what this project's
// code calls or looks up in it. It makes up nothing: the attribution data is what the host (the app, or a test)
// hands it.
package net.singular.sdk;

import org.json.JSONObject;

/**
 * Holds the attribution data and whether the SDK is initialised. The flag is this class's only boolean field, a
 * static one: the SDK reads it by reflection before it asks for the data (AttributionLoader.requestAttribution).
 */
public final class Singular {
    private static boolean initialized;
    private static JSONObject attributionData;

    private Singular() {
    }

    /** Hands the attribution data to the handler, once initialised. */
    public static void getAttributionData(AttributionDataHandler handler) {
        if (initialized) {
            handler.handle(attributionData);
        }
    }

    /** For the host: initialises the SDK with the app's attribution data (null: not initialised). */
    public static void setAttributionData(JSONObject data) {
        attributionData = data;
        initialized = data != null;
    }
}
