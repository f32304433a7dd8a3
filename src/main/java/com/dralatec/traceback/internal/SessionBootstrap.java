package com.dralatec.traceback.internal;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes back, at the SDK's shutdown, what the SDK's start registered on the app's context: its broadcast receivers.
 */
public final class SessionBootstrap {
    private static final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    private final Context context;

    private SessionBootstrap(Context context) {
        this.context = context;
    }

    public static SessionBootstrap forContext(Context context) {
        return new SessionBootstrap(context);
    }

    // Called by each receiver the SDK makes for registering.
    static synchronized void track(BroadcastReceiver receiver) {
        receivers.add(receiver);
    }

    /** Unregisters the SDK's receivers from the context. */
    public void stop() {
        List<BroadcastReceiver> registered;
        synchronized (SessionBootstrap.class) {
            registered = new ArrayList<BroadcastReceiver>(receivers);
            receivers.clear();
        }
        for (BroadcastReceiver receiver : registered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // its registration had failed: nothing to take back
            }
        }
    }
}
