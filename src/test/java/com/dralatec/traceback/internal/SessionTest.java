package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Events, upload, session lifecycle and internal errors, through SessionManager as the SDK builds it. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final List<JSONObject> heard = new ArrayList<>();

    // Also puts back the crash handler the sessions wrap.
    @Before
    @After
    public void reset() throws Exception {
        TestSdk.reset();
    }

    // An event tracked on the started SDK's session is enriched, heard by the session listeners and stored.
    @Test
    public void trackedEventIsEnrichedHeardAndStored() throws Exception {
        SessionManager session = TracebackImpl.sessionManagerOf(TestSdk.start(null));
        session.addListener(heard::add);
        session.trackEvent("level_up", new JSONObject().put("score", 3));
        TestSdk.await(() -> with("score", heard) != null);

        JSONObject event = with("score", heard);
        assertEquals(3, event.getInt("score"));
        assertTrue(event.has(EventKeys.OS_VERSION) && event.has(EventKeys.DEVICE_MODEL));
        assertTrue(event.has(EventKeys.LOCALE) && event.has(EventKeys.CONSENT));
        Object generator = TestSdk.get(session, "eventGenerator");
        List<Object> values = values(event);
        assertTrue(values.contains(TestSdk.get(generator, "sessionId")));
        assertTrue(values.contains(TestSdk.get(generator, "installId")));
        assertTrue(values.stream().anyMatch(v -> v instanceof JSONObject)); // the last-touch record

        TestSdk.await(() -> with("score", stored(session)) != null);
        JSONObject saved = with("score", stored(session));
        assertEquals(event.length(), saved.length());
        assertEquals(event.getString(EventKeys.OS_VERSION), saved.getString(EventKeys.OS_VERSION));
    }

    // Event rules: blocked names are not tracked, configured keys are stripped, strings are cut to the limit,
    // the options' source is recorded, and the caller's JSON is left as it was.
    @Test
    public void sessionSettingsShapeTrackedEvents() throws Exception {
        SessionManager session = newSession();
        session.addListener(heard::add);
        session.setConfig(new Settings().setBlockedEvents(Collections.singletonList("blocked"))
                .setStrippedKeys(Collections.singletonList("secret")).setMaxStringLength(6), false);
        JSONObject data = new JSONObject().put("secret", "s").put("long", "abcdefgh")
                .put(EventKeys.ORIGINAL_SOURCE, "app");
        session.trackEvent("blocked", new JSONObject().put("long", "blocked"));
        session.sendEvent("shown", data, new JSONObject().put(EventKeys.SOURCE, "unity").put(EventKeys.SOURCE_INFO, "v2"));
        TestSdk.await(() -> !heard.isEmpty());
        TestSdk.await(() -> stored(session).size() == 1);

        assertEquals(1, heard.size());
        for (JSONObject event : Arrays.asList(heard.get(0), stored(session).get(0))) {
            assertFalse(event.has("secret"));
            assertEquals("abcdef", event.getString("long"));
            assertEquals("unity", event.getString(EventKeys.CURRENT_SOURCE));
            assertEquals("v2", event.getString(EventKeys.SOURCE_INFO));
            assertEquals("app", event.getString(EventKeys.ORIGINAL_SOURCE));
        }
        assertTrue(data.has("secret"));
    }

    // The upload cycle waits for the batch size, drops ignored names, puts the server's clock on the events,
    // hands them on; the post fails (hidden request method/URL parts) and the events stay stored for the next cycle.
    @Test
    public void uploadCycleDropsIgnoredAndKeepsEventsWhenPostFails() throws Exception {
        SessionManager session = newSession();
        session.setConfig(uploadSettings(Collections.<String>emptyList()), true);
        session.resume(); // its forced cycle finds nothing yet
        drain(session);
        drain(session);
        session.trackEvent("a", new JSONObject().put("n", "a").put(JsonKeys.TIMESTAMP_KEY, 1000));
        session.trackEvent("b", new JSONObject().put("n", "b"));
        TestSdk.await(() -> stored(session).size() == 2);
        drain(session);
        drain(session);
        List<JsonEnvelope> loaded = load(session);
        assertEquals("a", loaded.get(0).getPayload().getString("n"));
        assertEquals("b", loaded.get(1).getPayload().getString("n"));
        assertFalse(loaded.get(0).getPayload().has(EventKeys.SERVER_TIME)); // 2 of 3: no upload yet

        // A record loaded again (a new payload object) is the same record, hash included.
        JsonRecord again = new JsonRecord(load(session).get(0));
        assertEquals(new JsonRecord(loaded.get(0)), again);
        assertEquals(new JsonRecord(loaded.get(0)).hashCode(), again.hashCode());

        // The name as the upload rule reads it (JsonRecord.getName).
        String nameOfB = new JsonRecord(loaded.get(1)).getName();
        session.setConfig(uploadSettings(Collections.singletonList(nameOfB)), true);
        shadowOf(Looper.getMainLooper()).idle();
        session.trackEvent("c", new JSONObject().put("n", "c").put(JsonKeys.TIMESTAMP_KEY, 2000));
        TestSdk.await(() -> synced(stored(session), 2));
        List<JSONObject> events = stored(session);
        assertEquals("a", events.get(0).getString("n"));
        assertEquals(5000, events.get(0).getLong(EventKeys.SERVER_TIME));
        assertEquals(6000, events.get(1).getLong(EventKeys.SERVER_TIME));

        // Only the failed post's outcome lets a new cycle run; the events it carried are still there.
        session.trackEvent("d", new JSONObject().put("n", "d").put(JsonKeys.TIMESTAMP_KEY, 3000));
        TestSdk.await(() -> {
            session.resume();
            return synced(stored(session), 3);
        });
        events = stored(session);
        assertEquals("a", events.get(0).getString("n"));
        assertEquals("c", events.get(1).getString("n"));
    }

    // A cycle that drops all its events as ignored ends, so the next full batch is uploaded.
    @Test
    public void uploadCycleThatDropsEveryEventLetsTheNextOneRun() throws Exception {
        SessionManager session = newSession();
        session.setConfig(uploadSettings(Collections.<String>emptyList()).setLimit(100), true);
        session.resume();
        drain(session);
        drain(session);
        for (int i = 0; i < 3; i++) {
            session.trackEvent("i", new JSONObject());
        }
        TestSdk.await(() -> stored(session).size() == 3);
        List<String> names = new ArrayList<>();
        for (JsonEnvelope envelope : load(session)) {
            names.add(new JsonRecord(envelope).getName());
        }
        session.setConfig(uploadSettings(names), true);
        shadowOf(Looper.getMainLooper()).idle();
        session.resume(); // a forced cycle: all three are ignored and dropped
        TestSdk.await(() -> stored(session).isEmpty());

        session.setConfig(uploadSettings(Collections.<String>emptyList()), true);
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : Arrays.asList("a", "b", "c")) {
            session.trackEvent(name, new JSONObject().put(JsonKeys.TIMESTAMP_KEY, 1000));
        }
        TestSdk.await(() -> synced(stored(session), 3));
    }

    // Each start counts a launch and keeps the install id; background tracks the start callback's event,
    // foreground the end callback's when a background came first.
    @Test
    public void launchesCountAndAppStateTracksSessionEvents() throws Exception {
        ActivityTracker.getInstance().init(RuntimeEnvironment.getApplication(), null);
        Object first = TestSdk.get(newSession(), "eventGenerator");
        SessionManager session = newSession();
        Object second = TestSdk.get(session, "eventGenerator");
        assertEquals((int) TestSdk.get(first, "sessionId") + 1, (int) TestSdk.get(second, "sessionId"));
        assertEquals((String) TestSdk.get(first, "installId"), TestSdk.get(second, "installId"));

        session.addListener(heard::add);
        session.setConfig(new Settings().setBlockedEvents(Collections.singletonList(EventKeys.SESSION_START)), false);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        activity.start(); // foreground after a start in background: the end event
        TestSdk.await(() -> heard.size() == 1);
        activity.stop(); // background: the start event, blocked by name here
        settle(session, 2);
        activity.restart(); // foreground after that background: the end event
        TestSdk.await(() -> heard.size() == 3);
        session.setConfig(new Settings(), false);
        activity.stop(); // background: the start event
        TestSdk.await(() -> heard.size() == 4);
        settle(session, 5);
    }

    /** Lets the session's queued tasks run, then tracks a marker event behind them: expected events in all. */
    private void settle(SessionManager session, int expected) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ((Executor) TestSdk.get(session, "executor")).execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        session.trackEvent("marker", new JSONObject().put("marker", expected));
        TestSdk.await(() -> with("marker", heard.subList(heard.size() - 1, heard.size())) != null);
        assertEquals(expected, heard.size());
    }

    // The crash handler stops the session (it stops watching the network) and then chains the old handler.
    @Test
    public void crashHandlerStopsSessionsAndChainsThePreviousHandler() throws Exception {
        final List<Object> seen = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            seen.add(error);
            seen.add(networkWatchers());
        });
        newSession();
        newSession();
        int watchers = networkWatchers();
        Throwable crash = new IllegalStateException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Arrays.asList(crash, watchers - 2), seen);
    }

    // Errors logged through ErrorReporter, sent on purpose, or thrown in a SafeRunnable reach the listener the
    // start set (the ad-event sender) and become session events with their details.
    @Test
    public void internalErrorsBecomeSessionEvents() throws Exception {
        SessionManager session = TracebackImpl.sessionManagerOf(TestSdk.start(null));
        session.addListener(heard::add);
        ErrorReporter.logError("T13", "logged", new IllegalStateException("boom"), false);
        ErrorReporter.logJsonError("T13", "with json", "trace", null, new JSONObject().put("extra", 1));
        ErrorReporter.reportRemote("T13", "not sent", "", null); // no trace key: nothing is sent
        ErrorReporter.reportRemote("T13", "sent", "trace-key", "remote text");
        new SafeRunnable() {
            @Override
            public void safeRun() {
                throw new IllegalArgumentException("thrown in task");
            }
        }.run();
        TestSdk.await(() -> withText("thrown in task") != null);

        List<Object> logged = values(withText("IllegalStateException: boom"));
        assertTrue(logged.contains("T13") && logged.contains("logged"));
        List<Object> sent = values(withText("remote text"));
        assertTrue(sent.contains("sent") && sent.stream().anyMatch(v -> String.valueOf(v).startsWith("trace-key")));
        assertTrue(withText("IllegalArgumentException: thrown in task") != null);
        assertTrue(values(with("extra", heard)).contains("with json"));
        assertTrue(withText("not sent") == null);
    }

    /** Whether there are count events and the last carries the server's clock. */
    private static boolean synced(List<JSONObject> events, int count) {
        return events.size() == count && events.get(count - 1).has(EventKeys.SERVER_TIME);
    }

    private static Settings uploadSettings(List<String> ignored) {
        return new Settings().setBaseUrl("x").setLimit(3).setDroppedEvents(ignored).setOffset(5000).setStartTime(1000);
    }

    private JSONObject withText(String text) {
        for (JSONObject event : heard) {
            for (Object value : values(event)) {
                if (String.valueOf(value).contains(text)) {
                    return event;
                }
            }
        }
        return null;
    }

    private static JSONObject with(String key, List<JSONObject> events) {
        for (JSONObject event : events) {
            if (event.has(key)) {
                return event;
            }
        }
        return null;
    }

    private static List<Object> values(JSONObject json) {
        List<Object> values = new ArrayList<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            values.add(json.opt(keys.next()));
        }
        return values;
    }

    private static int networkWatchers() {
        int count = 0;
        for (ShadowApplication.Wrapper receiver
                : shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                count++;
            }
        }
        return count;
    }

    /** A session as InitTask makes it. */
    private static SessionManager newSession() {
        return new SessionManager(RuntimeEnvironment.getApplication(), new ConfigFlags(), new ExtraIds(),
                ActivityTracker.getInstance().isInForeground());
    }

    private static List<JsonEnvelope> load(SessionManager session) throws Exception {
        final List<JsonEnvelope> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        session.eventStore.loadEvents(100, list -> {
            events.addAll(list);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return events;
    }

    private static List<JSONObject> stored(SessionManager session) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JsonEnvelope envelope : load(session)) {
            events.add(envelope.getPayload());
        }
        return events;
    }

    /** Waits until the work queued on the event store's thread has run. */
    private static void drain(SessionManager session) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        load(session);
    }
}
