package com.dralatec.traceback.internal;

import android.content.Context;

import com.dralatec.traceback.IConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs once ConnectorManager has started for a user id, at the SDK's start and after changeUserId: it loads the
 * connectors, keeps those whose versions are supported (reporting the others) and hands them the session's
 * settings. When a new user takes over a running SDK, the previous user's connectors stop first; when the app is
 * in the foreground, where a new session began, the ad-event sender counts its ads' times from now.
 */
final class UserIdSettingsCallback implements Runnable {
    private final TracebackImpl impl;
    private final boolean overtakeToken;
    private final String previousUserId;
    private final boolean attachListeners;

    UserIdSettingsCallback(TracebackImpl impl, boolean overtakeToken, String previousUserId, boolean attachListeners) {
        this.impl = impl;
        this.overtakeToken = overtakeToken;
        this.previousUserId = previousUserId;
        this.attachListeners = attachListeners;
    }

    @Override
    public void run() {
        final ConnectorManager connectors = TracebackImpl.adManagerOf(impl);
        final Context context = TracebackImpl.contextOf(impl);
        List<String> names = connectors.resolveConnectorNames(connectors.connectorNames);
        if (overtakeToken && previousUserId != null) {
            connectors.stopAll();
            connectors.removeConnectors(names);
        }
        if (attachListeners) {
            connectors.getAdEventSender().resetSessionStartTime();
        }
        final List<IConnector> loaded = new ArrayList<IConnector>();
        connectors.loadConnectors(context, loaded, names, new Runnable() {
            @Override
            public void run() {
                for (IConnector connector : loaded) {
                    if (ConnectorManager.isAgentVersionSupported(connector)
                            && ConnectorManager.isSdkVersionSupported(connector, connector.getSdkVersion())) {
                        connectors.getConnectors().add(connector);
                    } else {
                        connectors.reportConnector(context, connector.getConnectorDisplayName());
                    }
                }
                connectors.propagateConfig(TracebackImpl.adConfigOf(impl).getClientInfo());
            }
        });
    }
}
