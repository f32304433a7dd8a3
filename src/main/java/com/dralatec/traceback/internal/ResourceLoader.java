package com.dralatec.traceback.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the device's network connection for the SDK's requests: its Connection tells whether the network is up and
 * tells its listeners when the connection comes back. The watching begins when it is made; the SDK's and the
 * session's stop paths end it with stop().
 */
public final class ResourceLoader {
    private final Context context;
    private final Connection connection = new Connection();
    private BroadcastReceiver receiver;

    public ResourceLoader(Context context) {
        this.context = context.getApplicationContext();
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (connection.isReady()) {
                    connection.notifyListeners();
                }
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public Connection getConnection() {
        return connection;
    }

    /** Ends the watching of the connection. */
    public synchronized void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** The state of the network connection, and the listeners waiting for it to come back. */
    public final class Connection {
        private final List<Callback> listeners = new ArrayList<Callback>();

        private Connection() {
        }

        /** Whether the device is connected to a network. */
        public boolean isReady() {
            NetworkInfo info = connectivity().getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /** Whether the app may use data freely, i.e. the user's data saver does not restrict it. */
        public boolean isSyncEnabled() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    || connectivity().getRestrictBackgroundStatus()
                    != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }

        public synchronized void addListener(Callback listener) {
            listeners.add(listener);
        }

        public synchronized void removeListener(Callback listener) {
            listeners.remove(listener);
        }

        void notifyListeners() {
            List<Callback> copy;
            synchronized (this) {
                copy = new ArrayList<Callback>(listeners);
            }
            for (Callback listener : copy) {
                listener.onReady();
            }
        }

        private ConnectivityManager connectivity() {
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }
}
