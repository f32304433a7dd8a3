// Stand-in for an absent third-party attribution SDK: a small working replacement with only what this project's
// code calls or looks up in it. It makes up nothing: the device id, the attribution and the listeners are what the
// host (the app, or a test) hands it.
package com.kochava.base;

/**
 * Holds the device id and the attribution, and tells its listeners when an attribution arrives.
 * The one tracker sits in a static field of its own type, and its listeners in instance fields of their own types:
 * that is where the SDK's reflective field search looks for them (AttributionTracker.hookAttributionListeners).
 */
public final class Tracker {
    private static final Tracker instance = new Tracker();

    private String deviceId;
    private String attribution;
    private AttributionListener attributionListener;
    private AttributionUpdateListener attributionUpdateListener;

    private Tracker() {
    }

    public static String getDeviceId() {
        return instance.deviceId;
    }

    public static String getAttribution() {
        return instance.attribution;
    }

    /** For the host: the device id the tracker reports. */
    public static void setDeviceId(String deviceId) {
        instance.deviceId = deviceId;
    }

    /** For the host: the app's listener for received attributions. */
    public static void setAttributionListener(AttributionListener listener) {
        instance.attributionListener = listener;
    }

    /** For the host: the app's listener for updated attributions. */
    public static void setAttributionUpdateListener(AttributionUpdateListener listener) {
        instance.attributionUpdateListener = listener;
    }

    /** For the host: an attribution arrives; it is kept, then the listeners are told. */
    public static void setAttribution(String attribution) {
        instance.attribution = attribution;
        if (attribution == null) {
            return;
        }
        AttributionListener listener = instance.attributionListener;
        if (listener != null) {
            listener.onAttributionReceived(attribution);
        }
        AttributionUpdateListener updateListener = instance.attributionUpdateListener;
        if (updateListener != null) {
            updateListener.onAttributionUpdated(attribution);
        }
    }
}
