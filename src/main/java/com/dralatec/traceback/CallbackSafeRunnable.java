package com.dralatec.traceback;

/** A connector's callback task, handed to IConnectorAdListener.onCallbackReceived to run on the connector thread. */
public abstract class CallbackSafeRunnable extends SafeRunnable {
}
