package com.dralatec.traceback.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.SafeRunnable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start, run by TaskRunner on a background thread: builds the stores, the settings, the session, the
 * value loader and the connector manager, hands each to the SDK through TracebackImpl's accessors and joins them,
 * marks the SDK initialised and starts the connectors for the user id. When the start fails the SDK stops again,
 * without a shutdown event.
 */
final class InitTask extends SafeRunnable {
    private static final String TAG = "InitTask";
    // The SDK's own key-value store; its secrets are not part of this copy of the program, so these are plain names.
    private static final String STORE_SECRET = "traceback";
    private static final String STORE_OBFUSCATION_SECRET = "traceback-keys";
    // The key under which an attribution report carries the source's device id.
    private static final String DEVICE_ID = "device_id";

    private final TracebackImpl impl;
    private final Application application;
    private final boolean testMode;
    private final String appKey;
    private final boolean validateVersions;
    private final boolean sendAttData;
    private final String userId;

    InitTask(TracebackImpl impl, Application application, boolean testMode, Activity activity, String appKey,
            boolean collectGaid, boolean validateVersions, boolean sendAttData, String userId) {
        this.impl = impl;
        this.application = application;
        this.testMode = testMode;
        this.appKey = appKey;
        this.validateVersions = validateVersions;
        this.sendAttData = sendAttData;
        this.userId = userId;
    }

    // One start at a time: a start that finds the SDK already initialised does nothing.
    @Override
    public void safeRun() {
        synchronized (InitTask.class) {
            if (impl.initialized) {
                return;
            }
            try {
                start();
            } catch (Exception e) {
                ErrorReporter.logError(TAG, "The SDK could not start", e, true);
                TracebackImpl.stopWithoutEvent(impl);
            }
        }
    }

    private void start() {
        Context context = TracebackImpl.setContext(impl, application.getApplicationContext());
        if (testMode) {
            impl.setTestMode(true);
        }
        ExtraIds.setAppKey(appKey);
        ExtraIds extraIds = TracebackImpl.extraIdsOf(impl);
        ConfigFlags userInfo = TracebackImpl.userInfoOf(impl);

        TracebackImpl.setKeevaStore(impl, new KeevaStore(context, STORE_SECRET, STORE_OBFUSCATION_SECRET));
        TracebackImpl.migrateStoredValue(impl, context);
        TracebackImpl.migrateStoredValues(impl, context);
        ResourceLoader connection = TracebackImpl.setNetworkWatcher(impl, new ResourceLoader(context));
        ReportManager settings = TracebackImpl.setAdConfig(impl,
                new ReportManager(context, new ApiClient(context), extraIds, userInfo, impl.isTestMode()));
        SessionManager session = TracebackImpl.setSessionManager(impl,
                new SessionManager(context, userInfo, extraIds, ActivityTracker.getInstance().isInForeground()));
        TracebackImpl.setExtrasStore(impl, StoreFactory.create(context, session));
        ValueLoader values = TracebackImpl.setValueLoader(impl,
                new ValueLoader(context, settings, connection, extraIds.getUrl("")));
        ConnectorManager connectors = TracebackImpl.setAdManager(impl,
                new ConnectorManager(context, new AdEventForwarder(session), values, session, validateVersions));
        connectors.addAdListener(new AppAdListener(impl));
        ErrorReporter.setListener(connectors.getAdEventSender());

        // The stored settings now, the server's each time they load, and again once the remote config is in.
        session.setConfig(settings.getPayload(true), true);
        TracebackImpl.applyConsentRequired(impl, settings.isAllowed());
        SettingsListener settingsListener = new SettingsListener(impl);
        settings.addCallback(settingsListener, true);
        settings.dispatch(values, settingsListener);
        settings.sendReport();
        session.resume();

        TracebackImpl.registerBroadcastReceiver(impl, context);
        TracebackImpl.markInitialized(impl);
        if (sendAttData) {
            AttributionReporter reporter = new AttributionEvents(session);
            AttributionTracker.createInstance().start(context, reporter);
            new AttributionLoader().start(context, reporter);
            new ConfigLoader().start(context, reporter);
        }
        values.flush();
        TracebackImpl.refreshUserId(impl, context, userId, ActivityTracker.getInstance().isInForeground());
    }

    /** Hands each load of the server's settings on to the session, the connectors and the SDK's consent flag. */
    static final class SettingsListener implements QueueReadyListener {
        private final TracebackImpl impl;

        SettingsListener(TracebackImpl impl) {
            this.impl = impl;
        }

        @Override
        public void onReady(ReportManager settings) {
            TracebackImpl.sessionManagerOf(impl).setConfig(settings.getPayload(true), true);
            TracebackImpl.adManagerOf(impl).propagateConfig(settings.getClientInfo());
            TracebackImpl.applyConsentRequired(impl, settings.isAllowed());
        }
    }

    /** Forwards each ad callback to the app's ad listener that the SDK holds at that moment, if any. */
    static final class AppAdListener extends AdListener {
        private static final AdListener NONE = new AdListener();
        private final TracebackImpl impl;

        AppAdListener(TracebackImpl impl) {
            this.impl = impl;
        }

        private AdListener current() {
            AdListener listener = TracebackImpl.adListenerOf(impl);
            return listener != null ? listener : NONE;
        }

        @Override
        public void onAdEvent(AdEvent event) {
            current().onAdEvent(event);
        }

        @Override
        public void adDisplayed(String placement, Advertising.AdType adType) {
            current().adDisplayed(placement, adType);
        }

        @Override
        public void adClosed(String placement, Advertising.AdType adType) {
            current().adClosed(placement, adType);
        }
    }

    /** Hands the connectors' ad events to the session, which stores them as events of the same name. */
    static final class AdEventForwarder implements AdEventHandler {
        private final SessionManager session;

        AdEventForwarder(SessionManager session) {
            this.session = session;
        }

        @Override
        public void adEvent(AdEvent event) {
            session.trackEvent(event.getName(), event.getData());
        }
    }

    /** The SDK's attribution reporter: each report becomes a session event named by its source, with its data. */
    static final class AttributionEvents implements AttributionReporter {
        private final SessionManager session;

        AttributionEvents(SessionManager session) {
            this.session = session;
        }

        @Override
        public void report(String source, Map data, String deviceId) {
            JSONObject json = new JSONObject(data);
            if (deviceId != null) {
                try {
                    json.put(DEVICE_ID, deviceId);
                } catch (JSONException e) {
                    // not thrown for a string value
                }
            }
            session.trackEvent(source, json);
        }
    }
}
