package com.dralatec.traceback.internal;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

/**
 * Hands a fetched remote value to its listener (posted to the main thread by FetchTask).
 */
final class DeliverResult extends SafeRunnable {
    private final OnValueReceivedListener listener;
    private final String key;
    private final String value;

    // task is the FetchTask that fetched the value; delivering needs nothing from it
    DeliverResult(FetchTask task, OnValueReceivedListener listener, String key, String value) {
        this.listener = listener;
        this.key = key;
        this.value = value;
    }

    @Override
    public void safeRun() {
        if (listener != null) {
            listener.onValueReceived(key, value);
        }
    }
}
