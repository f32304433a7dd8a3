/*
 * Robolectric tests of ConnectorManager and AbstractAdBridge, run against the connector manager of
 * an SDK that TestSdk.start builds fresh for each test and tearDown stops. Work crosses two
 * threads: the main looper, which the test idles by hand, and the connector thread owned by the
 * manager's agent, whose results are collected through blocking queues and TestSdk.poll. Recorded
 * calls carry the thread they ran on, so assertions check both what was delivered and where it
 * ran. When calls from different threads may come in either order, take() gathers them by name
 * instead of by position.
 */
package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.dralatec.traceback.ActivityAdListener;
import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.ViewAdListener;
import com.dralatec.traceback.WindowViewAdListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** ConnectorManager and AbstractAdBridge, on the connector manager the SDK's start builds. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    /**
     * Both are rebuilt in setUp for every test; manager is the running SDK's own connector
     * manager, read through TracebackImpl.adManagerOf.
     */
    private TracebackImpl impl;
    private ConnectorManager manager;

    @Before
    public void setUp() throws Exception {
        // Reset comes before start so each test's SDK begins from the same state.
        TestSdk.reset();
        impl = TestSdk.start(null);
        manager = TracebackImpl.adManagerOf(impl);
    }

    @After
    public void tearDown() throws Exception {
        TestSdk.stop(impl);
    }

    // The next n calls, by their names (calls made on different threads may come in either order).
    private static Map<Object, Object[]> take(BlockingQueue<Object[]> queue, int n) throws InterruptedException {
        // Calls are keyed by their name in call[0], so a repeated name overwrites an earlier entry
        // and the size check below then fails, catching duplicate calls as well as missing ones.
        Map<Object, Object[]> calls = new HashMap<>();
        for (int i = 0; i < n; i++) {
            Object[] call = TestSdk.poll(queue);
            calls.put(call[0], call);
        }
        assertEquals(n, calls.size());
        return calls;
    }

    private Thread connectorThread() {
        // The connector handler's looper thread, compared by identity with the thread each
        // recorded call ran on.
        return manager.agent.getConnectorHandler().getLooper().getThread();
    }

    /** The connector's ad bridge. */
    static class TestBridge extends AbstractAdBridge {
        TestBridge(TestSdk.RecordingConnector connector) {
            super(connector);
        }

        @Override protected void setupListeners() { }
        @Override protected void register() { }
    }

    // A connector handed in gets the settings on the connector thread and is shut down with the thread.
    @Test
    public void configuresAndShutsDownConnectors() throws Exception {
        // The recording connector logs each call as name, argument and current thread, which the
        // polls below read back.
        TestSdk.RecordingConnector connector = new TestSdk.RecordingConnector(manager.agent, "A");
        manager.getConnectors().add(connector);
        SessionIdHolder holder = new SessionIdHolder().setSessionId("s1");
        manager.propagateConfig(holder);
        Object[] call = TestSdk.poll(connector.calls);
        assertEquals("config", call[0]);
        // The very holder passed to propagateConfig reaches the connector, checked by identity.
        assertSame(holder, call[1]);
        assertSame(connectorThread(), call[2]);

        // The thread is kept before shutdown so it can be joined afterwards; it must end within
        // five seconds.
        Thread thread = connectorThread();
        manager.shutdown();
        call = TestSdk.poll(connector.calls);
        assertEquals("shutdown", call[0]);
        assertSame(thread, call[2]);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    // The versions a connector supports (dot-free: the version separator is hidden) and the report of one that
    // does not fit, made only when versions are validated.
    @Test
    public void checksVersionsAndReportsMisfits() {
        TestSdk.RecordingConnector connector = new TestSdk.RecordingConnector(manager.agent, "A");
        // For connector "A", versions "2" through "5" pass while "1", "6" and the empty string
        // fail, so both bounds and empty input are checked.
        assertTrue(ConnectorManager.isSdkVersionSupported(connector, "2"));
        assertTrue(ConnectorManager.isSdkVersionSupported(connector, "5"));
        assertFalse(ConnectorManager.isSdkVersionSupported(connector, "1"));
        assertFalse(ConnectorManager.isSdkVersionSupported(connector, "6"));
        assertFalse(ConnectorManager.isSdkVersionSupported(connector, ""));

        manager.reportConnector(RuntimeEnvironment.getApplication(), "A connector");
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // shown on the main thread
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("A connector"));

        // Reset clears the earlier dialog so the null check below means no new one was shown with
        // the manager disabled.
        ShadowAlertDialog.reset();
        manager.enabled = false;
        manager.reportConnector(RuntimeEnvironment.getApplication(), "A connector");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // The connectors' configs and settings are exported each under one (hidden) wrapper key.
    @Test
    public void exportsConfigsAndSettings() throws Exception {
        manager.getConnectorConfigs().put("A", new JSONObject().put("k", "v"));
        manager.getSettings().put("s", "1");
        JSONObject configs = manager.toConfigJson();
        JSONObject settings = manager.toSettingsJson();
        // Each export has exactly one top-level key; it is read through keys().next() without
        // naming it, then the connector config is found under "A" and the setting under "s".
        assertEquals(1, configs.length());
        assertEquals("v", configs.getJSONObject(configs.keys().next()).getJSONObject("A").getString("k"));
        assertEquals(1, settings.length());
        assertEquals("1", settings.getJSONObject(settings.keys().next()).getString("s"));
    }

    // A connector's bridge hears the activity lifecycle (on the main or the connector thread, as it
    // registered) and its activity ad handler opens and closes with the setup JSON, the session and the activity's.
    @Test
    public void bridgeRunsLifecycleEventsAndActivityAdHandlers() throws Exception {
        TestBridge bridge = new TestBridge(new TestSdk.RecordingConnector(manager.agent, "A"));
        // The session id "s1" registered here is the one that later appears in the opened
        // handler's JSON.
        bridge.registerAdEvent(new SessionIdHolder().setSessionId("s1"));
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        // The test thread is Robolectric's main thread, so the created event is expected on the
        // current thread, while the destroyed event, registered without the main-thread variant,
        // runs on the connector thread.
        bridge.registerForEventOnMainThread(LocalEventConsts.EVENT_ACTIVITY_CREATED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... args) {
                events.add(new Object[]{"created", args[0], Thread.currentThread()});
            }
        });
        bridge.registerForEvent(LocalEventConsts.EVENT_ACTIVITY_DESTROYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... args) {
                events.add(new Object[]{"destroyed", args[0], Thread.currentThread()});
            }
        });
        bridge.setupActivityAdHandler(new JSONObject().put("k", "v"), new ActivityAdListener() {
            @Override
            public void onAdOpened(JSONObject json, Activity parentActivity, Bundle savedInstanceState) {
                events.add(new Object[]{"opened", json, Thread.currentThread()});
            }

            @Override
            public void onAdClosed(JSONObject json, Activity parentActivity) {
                events.add(new Object[]{"closed", json, Thread.currentThread()});
            }
        });

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        // Creating the activity fires the created event and the ad-opened handler on different
        // threads, so both are taken together by name.
        Map<Object, Object[]> calls = take(events, 2);
        assertSame(activity, calls.get("created")[1]);
        assertSame(Thread.currentThread(), calls.get("created")[2]);
        Object[] opened = calls.get("opened");
        assertSame(connectorThread(), opened[2]);
        // The opened JSON holds the setup key "k" plus the session id, the connector name "A" and
        // the two version keys added by the bridge.
        JSONObject json = (JSONObject) opened[1];
        assertEquals("v", json.getString("k"));
        assertEquals("s1", json.getString(Constants.EVENT_KEY_SESSION_ID));
        assertEquals("A", json.getString(LocalEventConsts.EVENT_KEY_INTEGRATION));
        assertEquals("7", json.getString(LocalEventConsts.EVENT_KEY_IV));
        assertEquals("3.0.1", json.getString(LocalEventConsts.EVENT_KEY_SIV));

        // Destroying the activity fires both the destroyed event and the ad-closed handler, each
        // on the connector thread.
        controller.destroy();
        calls = take(events, 2);
        assertSame(activity, calls.get("destroyed")[1]);
        assertSame(connectorThread(), calls.get("destroyed")[2]);
        assertEquals("v", ((JSONObject) calls.get("closed")[1]).getString("k"));
        assertSame(connectorThread(), calls.get("closed")[2]);

        // After the handlers are cleared and all events unregistered, another activity's create
        // and destroy must produce nothing within 200 ms.
        bridge.clearActivityAdHandlers();
        bridge.unregisterFromAllEvents();
        Robolectric.buildActivity(Activity.class).create().destroy();
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    // Each ad phase a connector sends reaches the ad-event sender's listeners under the phase's name, on the
    // connector thread, with a copy of its JSON; a phase it does not know is dropped.
    @Test
    public void sendEventFiresEachPhase() throws Exception {
        TestBridge bridge = new TestBridge(new TestSdk.RecordingConnector(manager.agent, "A"));
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        manager.addAdListener(new AdListener() {
            @Override
            public void onAdEvent(AdEvent event) {
                events.add(new Object[]{event.getName(), event.getData(), Thread.currentThread()});
            }
        });
        // REPORTABLE is set on the shared json so the test can show it is removed from what
        // listeners see but kept on the caller's object.
        JSONObject json = new JSONObject().put(JsonKeys.AD_ID, "ad").put(JsonKeys.REPORTABLE, true);
        bridge.sendEvent(AdEventTypes.EVENT_ADS_CLICK_START, json);
        bridge.sendEvent(AdEventTypes.EVENT_ADS_OPEN_START, json);
        // An unknown phase name is dropped: the three polls below see only the known phases, in
        // the order sent, and nothing follows.
        bridge.sendEvent("unknown", json);
        // An empty ad id is sent here so the check below can show the delivered JSON leaves that
        // key out.
        bridge.sendEvent(AdEventTypes.EVENT_ADS_CLOSE_END_SUCCESS, new JSONObject().put(JsonKeys.AD_ID, ""));

        Object[] click = TestSdk.poll(events);
        assertEquals(AdEventTypes.EVENT_ADS_CLICK_START, click[0]);
        assertEquals("ad", ((JSONObject) click[1]).getString(JsonKeys.AD_ID));
        assertFalse(((JSONObject) click[1]).has(JsonKeys.REPORTABLE));
        assertSame(connectorThread(), click[2]);
        // The caller's object still has REPORTABLE, so the listener received a copy rather than
        // the sent object.
        assertTrue(json.has(JsonKeys.REPORTABLE));
        Object[] open = TestSdk.poll(events);
        assertEquals(AdEventTypes.EVENT_ADS_OPEN_START, open[0]);
        // The open phase delivers an empty object even though the same json with an ad id was
        // sent.
        assertEquals(0, ((JSONObject) open[1]).length());
        Object[] close = TestSdk.poll(events);
        assertEquals(AdEventTypes.EVENT_ADS_CLOSE_END_SUCCESS, close[0]);
        assertFalse(((JSONObject) close[1]).has(JsonKeys.AD_ID));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    // The thread helpers: main-thread work runs now when on the main thread, else once the main looper runs;
    // connector work and callbacks run on the connector thread (a callback may pass the main thread first).
    @Test
    public void threadHelpersReachTheRightThread() throws Exception {
        TestBridge bridge = new TestBridge(new TestSdk.RecordingConnector(manager.agent, "A"));
        final BlockingQueue<Object[]> runs = new LinkedBlockingQueue<>();
        // The test already runs on the main thread, so this runs at once without idling the
        // looper.
        bridge.runOnMainThread(record(runs, "now"));
        assertEquals("now", runs.poll()[0]);
        bridge.postOnMainThread(record(runs, "posted"));
        bridge.postDelayedOnMainThread(record(runs, "delayed"), 1000);
        assertNull(runs.poll());
        ShadowLooper.idleMainLooper();
        assertEquals("posted", runs.poll()[0]);
        // Idling without advancing the clock runs only the posted task; the 1000 ms delayed one
        // needs the clock moved by one second.
        assertNull(runs.poll());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("delayed", runs.poll()[0]);

        bridge.runOnConnectorThread(record(runs, "connector"));
        assertSame(connectorThread(), TestSdk.poll(runs)[1]);
        // With true, the callback does not run until the main looper is idled, and then it runs on
        // the connector thread, not the main thread.
        bridge.onCallbackReceived(new CallbackSafeRunnable() {
            @Override
            public void safeRun() {
                runs.add(new Object[]{"callback", Thread.currentThread()});
            }
        }, true);
        assertNull(runs.poll(200, TimeUnit.MILLISECONDS));
        ShadowLooper.idleMainLooper();
        assertSame(connectorThread(), TestSdk.poll(runs)[1]);

        // a listener hook asked for on the connector thread is set on the main thread; both listeners run
        final View view = new View(RuntimeEnvironment.getApplication());
        final List<String> clicks = new ArrayList<>();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("app");
            }
        });
        final TestBridge owner = bridge;
        // The replacement is requested from the connector thread; draining the connector handler
        // and then idling the main looper lets the listener be set on the main thread before the
        // click.
        bridge.postOnConnectorThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                owner.replaceOnClickListener(view, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicks.add("sdk");
                    }
                });
            }
        });
        TestSdk.drain(manager.agent.getConnectorHandler());
        ShadowLooper.idleMainLooper();
        view.performClick();
        // The app's own listener still runs alongside the SDK's, so the replacement wraps rather
        // than drops it.
        assertTrue(clicks.containsAll(Arrays.asList("app", "sdk")));
    }

    private static SafeRunnable record(final BlockingQueue<Object[]> runs, final String name) {
        return new SafeRunnable() {
            @Override
            public void safeRun() {
                runs.add(new Object[]{name, Thread.currentThread()});
            }
        };
    }

    // The remote rules a connector reads from its remote config, and the reflective field read.
    @Test
    public void remoteRulesAndReflectiveHelpers() throws Exception {
        TestSdk.RecordingConnector connector = new TestSdk.RecordingConnector(manager.agent, "A");
        // The first name "miss" is absent from every input below, so each lookup must fall through
        // to the second name "id".
        JSONArray names = new JSONArray(Arrays.asList("miss", "id"));
        connector.remoteConfig = new JSONObject()
                .put(LocalEventConsts.REMOTE_CONF_REGEX_KEY, new JSONObject().put("r", new JSONArray(Arrays.asList("x(\\d+)", "ad(\\d+)"))))
                .put(LocalEventConsts.REMOTE_CONF_QUERY_PARAMS_KEY, new JSONObject().put("q", names))
                .put(LocalEventConsts.REMOTE_CONF_KEY_KEYS, new JSONObject().put("k", names));
        TestBridge bridge = new TestBridge(connector);
        // "x(\\d+)" does not match the URL, so the first group of "ad(\\d+)", "42", is returned.
        assertEquals("42", bridge.getFirstMatchForRegexArrayKey("http://a/ad42", "r"));
        assertTrue(bridge.matchesOneFromRegexJson("ad1", "r"));
        assertFalse(bridge.matchesOneFromRegexJson("ad1", "none"));
        // The query has no "miss" parameter, so the value of "id", "7", is returned.
        assertEquals("7", bridge.getFirstQueryParamForArrayKey("http://a/b?x=1&id=7", "q"));
        assertEquals("v", bridge.getFirstValueForArrayKey(new JSONObject().put("id", "v"), "k"));
        // An unknown key yields an empty array.
        assertEquals(0, bridge.getConfigKeyArray("none").length());

        // The lookup finds the private String field by its type; no Long field exists, so the
        // given default comes back.
        Holder holder = new Holder();
        FieldDefinition string = new FieldSearchDefinition.Builder().setTypeToFind(String.class).build();
        FieldDefinition number = new FieldSearchDefinition.Builder().setTypeToFind(Long.class).build();
        assertEquals("held", bridge.getObject(Holder.class, holder, string, "default"));
        assertEquals("default", bridge.getObject(Holder.class, holder, number, "default"));
    }

    static class Holder {
        private final String value = "held";
    }

    // View and window-view (dialog) ad handlers: a dialog's window view is attached, then closed as a view and
    // as the dialog, each outer listener on the connector thread with the setup JSON.
    @Test
    public void viewAndDialogAdHandlersFollowWindowViews() throws Exception {
        // With the choreographer paused, frame work runs only as the main looper's clock advances,
        // which the 100 ms idles below provide.
        ShadowChoreographer.setPaused(true);
        TestBridge bridge = new TestBridge(new TestSdk.RecordingConnector(manager.agent, "A"));
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        bridge.setupViewAdsHandler(new JSONObject().put("k", "view"), new ViewAdListener() {
            @Override
            public void onViewAttached(JSONObject json, Object view, Object parentActivity) {
                events.add(new Object[]{"attached", json, view, Thread.currentThread()});
            }

            @Override
            public void onAdClosed(JSONObject json, Object view, Object parentActivity) {
                events.add(new Object[]{"viewClosed", json, view, Thread.currentThread()});
            }
        });
        bridge.setupWindowViewAdHandler(new JSONObject().put("k", "window"), new WindowViewAdListener() {
            @Override
            public void onAdClosed(JSONObject json, Dialog dialog, Activity parentActivity) {
                events.add(new Object[]{"dialogClosed", json, dialog, Thread.currentThread()});
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TestSdk.drain(manager.agent.getConnectorHandler());
        // The activity's own window has already been handled by now, so clearing the queue leaves
        // only the dialog's events.
        events.clear();

        Dialog dialog = new Dialog(activity);
        dialog.show();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Object[] attached = TestSdk.poll(events);
        assertEquals("attached", attached[0]);
        // The attached view is the dialog's decor view, the window view the handler follows.
        assertSame(dialog.getWindow().getDecorView(), attached[2]);
        assertSame(connectorThread(), attached[3]);
        assertEquals("view", ((JSONObject) attached[1]).getString("k"));

        dialog.dismiss();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Dismissing fires the view close and the dialog close on the connector thread in either
        // order, so they are taken by name.
        Map<Object, Object[]> calls = take(events, 2);
        Object[] closed = calls.get("dialogClosed");
        assertSame(dialog, closed[2]);
        assertSame(connectorThread(), closed[3]);
        assertEquals("window", ((JSONObject) closed[1]).getString("k"));
        // The view closed is the same decor view that was reported attached.
        assertSame(attached[2], calls.get("viewClosed")[2]);
    }
}
