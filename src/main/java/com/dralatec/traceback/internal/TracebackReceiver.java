package com.dralatec.traceback.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver the SDK's start registers for its broadcast (the install referrer): it keeps the intent's referrer
 * for the install-referrer attribution, which reports it at the SDK's start. The SDK's shutdown unregisters it.
 */
final class TracebackReceiver extends BroadcastReceiver {

    TracebackReceiver(TracebackImpl impl) {
        SessionBootstrap.track(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigLoader.saveIntentExtra(context, intent);
    }
}
