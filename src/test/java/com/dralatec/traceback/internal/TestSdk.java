package com.dralatec.traceback.internal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.JsCallback;
import com.kochava.base.Tracker;

import net.singular.sdk.Singular;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The tests' shared steps: fresh SDK singletons, the SDK's start as an app makes it, and waits with a deadline. */
final class TestSdk {
    static final String APP_KEY = "app-key";
    // The crash handler before the tests' sessions wrapped it.
    private static final Thread.UncaughtExceptionHandler CRASH_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private TestSdk() {
    }

    /**
     * Drops the process-wide state the SDK's start sets up, so that each test starts from new singletons, the first
     * crash handler and empty attribution stand-ins.
     */
    static void reset() throws Exception {
        for (Class<?> type : Arrays.asList(TracebackImpl.class, ActivityTracker.class, ViewTracker.class,
                FrameDispatcher.class, TouchMonitor.class)) {
            field(type, "instance").set(null, null);
        }
        field(ErrorReporter.class, "listenerRef").set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(CRASH_HANDLER);
        Tracker.setAttributionListener(null);
        Tracker.setAttributionUpdateListener(null);
        Tracker.setAttribution(null);
        Tracker.setDeviceId(null);
        Singular.setAttributionData(null);
    }

    /** A start for the user id, without attribution. */
    static DralatecConfig.Builder user(String userId) {
        return new DralatecConfig.Builder().setUserId(userId).setSendAttributionData(false);
    }

    /** Starts the SDK for user-1 from its public entry, with the app's ad listener if any, and waits for it. */
    static TracebackImpl start(AdListener listener) throws Exception {
        TracebackImpl impl = TracebackImpl.getInstance();
        if (listener != null) {
            impl.setAdListener(listener);
        }
        impl.initialize(RuntimeEnvironment.getApplication(), APP_KEY, user("user-1").build());
        return awaitStart(impl);
    }

    /**
     * Waits for InitTask, then for its last step, the connectors' start: its callback runs on the main thread and
     * hands the settings to the connectors on their thread.
     */
    static TracebackImpl awaitStart(final TracebackImpl impl) throws Exception {
        final Field started = field(ConnectorManager.class, "started");
        await(() -> impl.initialized && started.getBoolean(impl.adManager));
        shadowOf(Looper.getMainLooper()).idle();
        drain(impl.adManager.agent.getConnectorHandler());
        return impl;
    }

    /** Quits the started SDK's connector thread and drops the singletons. */
    static void stop(TracebackImpl impl) throws Exception {
        impl.adManager.agent.shutdown();
        reset();
    }

    /** Waits until the work posted to the handler's thread so far has run (none is left once the thread quit). */
    static void drain(Handler handler) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        if (handler.post(done::countDown)) {
            await(() -> done.getCount() == 0);
        }
    }

    /** Runs the main looper until the condition holds (background threads run meanwhile); fails after 30 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        T value = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        return (T) field(owner.getClass(), name).get(owner);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A connector as an app's connector library hands it in; it records its calls and their threads. */
    static class RecordingConnector extends DralatecConnector {
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        final IAgent agent;
        final String name;
        JSONObject remoteConfig = new JSONObject();

        RecordingConnector(IAgent agent, String name) {
            this.agent = agent;
            this.name = name;
        }

        @Override public void setConfig(SessionIdHolder config) { calls.add(new Object[]{"config", config, Thread.currentThread()}); }
        @Override public void shutdown() { calls.add(new Object[]{"shutdown", null, Thread.currentThread()}); }
        @Override public String getConnectorName() { return name; }
        @Override public String getConnectorDisplayName() { return name + " connector"; }
        @Override public String getConnectorVersion() { return "7"; }
        @Override public String getSdkVersion() { return "3"; }
        @Override public String getMinSdkVersion() { return "2"; }
        @Override public String getMaxSdkVersion() { return "5"; }
        @Override public String getMinAgentVersion() { return "1"; }
        @Override public IAgent getAgent() { return agent; }
        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public String getWebViewJsCode() { return ""; }
        @Override public void callJsFunction(JsCallback callback, String functionName, Object... params) { }
        @Override public JSONObject getRemoteConfigJson() { return remoteConfig; }
        @Override public String getFullSdkVersion() { return "3.0.1"; }
    }

    /** The app's ad listener; it records what it is told. */
    static class RecordingAdListener extends AdListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final List<AdEvent> events = Collections.synchronizedList(new ArrayList<AdEvent>());

        @Override public void onAdEvent(AdEvent event) { events.add(event); }
        @Override public void adDisplayed(String placement, Advertising.AdType adType) { calls.add("displayed " + placement + " " + adType); }
        @Override public void adClosed(String placement, Advertising.AdType adType) { calls.add("closed " + placement + " " + adType); }
    }
}
