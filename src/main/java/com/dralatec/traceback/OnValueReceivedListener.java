package com.dralatec.traceback;

/** Told when a remote value that was asked for has arrived. */
public interface OnValueReceivedListener {
    void onValueReceived(String key, String value);
}
