package com.dralatec.traceback;

import android.content.Context;

import org.json.JSONObject;

/**
 * The base of a connector: the {@link IConnector} that ConnectorManager loads, with what its ad bridge
 * (AbstractAdBridge) asks of it.
 */
public abstract class DralatecConnector implements IConnector {
    public abstract IAgent getAgent();

    public abstract Context getContext();

    public abstract String getWebViewJsCode();

    public abstract void callJsFunction(JsCallback callback, String functionName, Object... params);

    public abstract JSONObject getRemoteConfigJson();

    public abstract String getFullSdkVersion();
}
