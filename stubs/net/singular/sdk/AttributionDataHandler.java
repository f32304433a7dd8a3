// Stand-in for an absent third-party attribution SDK: only what this project's code calls in it.
package net.singular.sdk;

import org.json.JSONObject;

/** Receives the attribution data from Singular.getAttributionData. */
public interface AttributionDataHandler {
    void handle(JSONObject attribution);
}
