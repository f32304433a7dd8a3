// Stand-in for an absent third-party attribution SDK: only what this project's code calls in it.
package com.kochava.base;

/** Told by the Tracker when an attribution arrives. */
public interface AttributionListener {
    void onAttributionReceived(String attribution);
}
