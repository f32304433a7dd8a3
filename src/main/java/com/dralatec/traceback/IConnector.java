package com.dralatec.traceback;

import com.dralatec.traceback.internal.SessionIdHolder;

/** An ad-SDK connector as ConnectorManager loads, configures, version-checks and shuts it down. */
public interface IConnector {
    void setConfig(SessionIdHolder config);

    void shutdown();

    String getConnectorName();

    String getConnectorDisplayName();

    String getConnectorVersion();

    String getSdkVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();

    String getMinAgentVersion();
}
