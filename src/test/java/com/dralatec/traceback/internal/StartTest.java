package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's start and the host app's calls, each from DralatecTraceback's public entry, with the result
 * read where the SDK keeps it (ConfigFlags, the stores, the session's events, the ad-event sender's listeners).
 * Events tracked by tags, purchase and extra user id are named "" and their data keys are hidden: EventGenerator
 * then writes the event's name and count under the same "" key, so their values are checked where the session
 * takes them in (its debug log line) and the stored events are counted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String KEY = TestSdk.APP_KEY;

    private Application app;
    private final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    private int probes;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
        LogUtils.logDebug = false;
    }

    private static TracebackImpl sdk() {
        return (TracebackImpl) DralatecTraceback.getInstance();
    }

    // Starts the SDK for user-1 and listens to the session's stored events.
    private TracebackImpl start(AdListener listener) throws Exception {
        TracebackImpl impl = TestSdk.start(listener);
        impl.sessionManager.addListener(events::add);
        return impl;
    }

    private TracebackImpl listen(TracebackImpl impl) throws Exception {
        TestSdk.awaitStart(impl).sessionManager.addListener(events::add);
        return impl;
    }

    // Waits until all that was tracked so far reached the listeners and the store: events keep their order
    // through the session, so a probe tracked after the store and connector threads' pending work comes last.
    private void settle(TracebackImpl impl) throws Exception {
        TestSdk.drain(KeevaStore.getHandler());
        TestSdk.drain(impl.adManager.agent.getConnectorHandler());
        probes++;
        impl.sessionManager.trackEvent("probe", new JSONObject().put("probe", true));
        TestSdk.await(() -> !events.isEmpty() && events.get(events.size() - 1).has("probe"));
        events.remove(events.size() - 1);
        TestSdk.await(() -> storedEvents(impl) == events.size() + probes);
    }

    private static int errorLogs() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += item.type == Log.ERROR ? 1 : 0;
        }
        return count;
    }

    // The data the session took in for an event: SessionManager.sendEvent's debug line ends with it.
    private static boolean sessionGot(JSONObject data) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.DEBUG && item.msg.endsWith(" " + data)) {
                return true;
            }
        }
        return false;
    }

    private static int storedEvents(TracebackImpl impl) {
        return impl.sessionManager.eventStore.count();
    }

    @Test
    public void startBuildsAndJoinsTheSdkOnceAndRefusesBadStarts() throws Exception {
        TracebackImpl impl = sdk();
        // Two initialize calls in a row: their starts run one at a time (in no set order) and the later one finds
        // the SDK initialised and does nothing; once both ran, there is one receiver and one start's parts.
        impl.initialize(app, KEY, new DralatecConfig.Builder().setUserId("user-1").build());
        impl.initialize(app, "other-key", TestSdk.user("user-2").build());
        listen(impl);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) TestSdk.field(TaskRunner.class, "executor").get(null);
        TestSdk.await(() -> tasks.getActiveCount() == 0);
        assertNotNull(impl.keevaStore);
        assertNotNull(impl.networkWatcher);
        assertNotNull(impl.extrasStore);
        assertNotNull(impl.valueLoader);
        String key = ExtraIds.getAppKey();
        String userId = impl.getUserInfo().getUserId();
        assertEquals(KEY.equals(key) ? "user-1" : "user-2", userId);
        assertSame(impl.adManager.getAdEventSender(),
                ((WeakReference<?>) TestSdk.field(ErrorReporter.class, "listenerRef").get(null)).get());
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers += wrapper.getBroadcastReceiver() instanceof TracebackReceiver ? 1 : 0;
        }
        assertEquals(1, receivers);
        // Activity, frame and touch tracking are on: a resumed activity's window hands its touches to the monitor.
        assertTrue(TestSdk.<Boolean>get(FrameDispatcher.getInstance(), "registered"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, ActivityTracker.getInstance().getCurrentActivity());
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0);
        activity.getWindow().getCallback().dispatchTouchEvent(down);
        assertEquals(1, TouchMonitor.getInstance().getLastTouch().getIndex());

        // A second initialize changes nothing.
        KeevaStore store = impl.keevaStore;
        impl.initialize(app, "third-key", TestSdk.user("user-3").build());
        assertSame(store, impl.keevaStore);
        assertEquals(key, ExtraIds.getAppKey());
        assertEquals(userId, impl.getUserInfo().getUserId());

        // Refused starts, each on a new SDK: empty app key; no user id while the advertising id is not collected;
        // an empty user id. Each logs an error and starts nothing.
        List<DralatecConfig> refused = Arrays.asList(TestSdk.user("user-3").build(),
                new DralatecConfig.Builder().setCollectAdvertisingId(false).build(), TestSdk.user("").build());
        for (int i = 0; i < refused.size(); i++) {
            TestSdk.reset();
            int errors = errorLogs();
            TracebackImpl other = sdk();
            other.initialize(app, i == 0 ? "" : KEY, refused.get(i));
            assertEquals(errors + 1, errorLogs());
            assertNull(other.context);
            assertFalse(other.initialized);
        }
        assertEquals(key, ExtraIds.getAppKey());
    }

    @Test
    public void startThatFailsLogsItAndLeavesTheSdkFreeToStartAgain() throws Exception {
        TracebackImpl impl = sdk();
        // An application without a base context: InitTask fails on its first step.
        impl.initialize(new Application(), KEY, TestSdk.user("user-1").build());
        TestSdk.await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InitTask")) {
                if (item.type == Log.ERROR) {
                    return true;
                }
            }
            return false;
        });
        assertFalse(impl.initialized);
        impl.initialize(app, KEY, TestSdk.user("user-1").build());
        listen(impl);
        assertEquals("user-1", impl.getUserInfo().getUserId());
    }

    @Test
    public void startWithoutUserIdUsesTheAdvertisingIdFallback() throws Exception {
        TracebackImpl impl = sdk();
        impl.initialize(app, KEY);
        listen(impl);
        assertFalse(impl.getUserInfo().getUserId().isEmpty());
    }

    @Test
    public void shutdownTracksItsEventStopsEverythingAndRefusesLaterCalls() throws Exception {
        TracebackImpl impl = start(null);
        TestSdk.RecordingConnector connector = new TestSdk.RecordingConnector(impl.adManager.agent, "A");
        impl.adManager.getConnectors().add(connector);
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());

        impl.shutdown();
        TestSdk.await(() -> !connector.calls.isEmpty());
        assertEquals("shutdown", connector.calls.poll()[0]);
        // Session, connectivity trackers and the SDK's broadcast receiver are all unregistered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        int errors = errorLogs();
        impl.changeUserId("user-2");
        impl.addExtraUserId("extra");
        impl.addTags(Collections.singletonList("tag"));
        impl.setAdListener(new AdListener());
        impl.initialize(app, "other-key", TestSdk.user("user-3").build());
        assertEquals(errors + 5, errorLogs());
        assertEquals("user-1", impl.getUserInfo().getUserId());
        assertNull(impl.adListener);
        assertEquals(KEY, ExtraIds.getAppKey());
        // The shutdown event is the only event, and it is stored.
        settle(impl);
        assertEquals(1, events.size());
    }

    @Test
    public void advertisingIdFallsBackToTheAndroidIdOnABackgroundThread() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        final AtomicReference<String> id = new AtomicReference<String>();
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        DralatecTraceback.getInstance().getGAIDWithFallbackAsync(app, gaid -> {
            thread.set(Thread.currentThread());
            id.set(gaid);
        });
        TestSdk.await(() -> id.get() != null);
        assertEquals("android-id-1", id.get());
        assertNotEquals(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void changeUserIdStartsASessionAndRestartsTheConnectors() throws Exception {
        // Before the start: refused.
        sdk().changeUserId("early");
        assertNull(sdk().getUserInfo().getUserId());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        TracebackImpl impl = sdk();
        impl.initialize(activity, KEY, TestSdk.user("user-1").build());
        listen(impl);
        assertTrue(ActivityTracker.getInstance().isInForeground());
        ConnectorManager manager = impl.adManager;
        TestSdk.RecordingConnector kept = new TestSdk.RecordingConnector(manager.agent, "B");
        TestSdk.RecordingConnector loaded = new TestSdk.RecordingConnector(manager.agent, "A");
        manager.getConnectors().addAll(Arrays.asList(kept, loaded));
        manager.connectorNames.add("key-a");
        manager.connectorNameMap.put("key-a", "A");
        AtomicInteger stops = new AtomicInteger();
        manager.getAgents().put("module", stops::incrementAndGet);

        impl.changeUserId("user-2");
        assertEquals("user-2", impl.getUserInfo().getUserId());
        // UserIdSettingsCallback stops the previous user's modules, shuts down and drops the connectors loaded by
        // name, loads them again (none is found: their class names are built from hidden parts) and hands the
        // settings to the connectors left; in the foreground the session starts anew (its start event is stored).
        TestSdk.await(() -> stops.get() == 1 && kept.calls.size() == 1 && events.size() == 1);
        TestSdk.await(() -> storedEvents(impl) == 1);
        assertEquals("config", kept.calls.poll()[0]);
        assertEquals("shutdown", loaded.calls.poll()[0]);
        assertTrue(loaded.calls.isEmpty());
        assertEquals(Collections.singletonList(kept), manager.getConnectors());

        impl.changeUserId("user-2");
        impl.changeUserId("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user-2", impl.getUserInfo().getUserId());
        assertEquals(1, stops.get());
    }

    @Test
    public void extraUserIdIsTrackedAndStoredOnce() throws Exception {
        LogUtils.logDebug = true;
        TracebackImpl impl = start(null);
        impl.addExtraUserId("extra1");
        settle(impl);
        assertEquals(1, events.size());
        assertEquals(Collections.singletonList("extra1"),
                new ArrayList<String>(impl.keevaStore.getMap("user-1%").values()));
        assertTrue(sessionGot(new JSONObject(Collections.singletonMap("", "extra1"))));

        // The same id again adds nothing.
        impl.addExtraUserId("extra1");
        settle(impl);
        assertEquals(1, events.size());
        assertEquals(1, impl.keevaStore.countEntries("user-1%"));
    }

    @Test
    public void userOptionsAreHeldAndUsedByTheStartAndTheEvents() throws Exception {
        TracebackImpl impl = sdk();
        impl.setTestMode(true);
        impl.setUserConsent(true);
        impl.overrideCountryCode("FR");
        impl.addExtraData("x1");
        impl.addExtraData("x2");
        impl.addExtraData("x1");
        impl.removeExtraData("x2");
        assertTrue(impl.getUserInfo().isConsentGiven());
        assertEquals("FR", impl.getUserInfo().getCountryCode());

        impl.initialize(app, KEY, TestSdk.user("user-1").build());
        listen(impl);
        assertTrue(impl.adConfig.isReportingOn());
        int errors = errorLogs();
        impl.setTestMode(false);
        assertEquals(errors + 1, errorLogs());
        assertTrue(impl.isTestMode());

        impl.addTags(Collections.singletonList("tag"));
        TestSdk.await(() -> events.size() == 1);
        assertTrue(events.get(0).optBoolean(EventKeys.CONSENT));
        assertEquals("FR", events.get(0).optString(EventKeys.COUNTRY_CODE));
        assertEquals("user-1", events.get(0).optString(EventKeys.USER_ID));
    }

    @Test
    public void tagsAreOneEventPerCallWithoutOverLongTags() throws Exception {
        // Before the start: refused.
        int errors = errorLogs();
        sdk().addTags(Collections.singletonList("early"));
        assertEquals(errors + 1, errorLogs());

        LogUtils.logDebug = true;
        TracebackImpl impl = start(null);
        char[] chars = new char[126];
        Arrays.fill(chars, 'x');
        String tooLong = new String(chars);
        impl.addTags(Arrays.asList("t1", tooLong, "t2"));
        impl.addTags(Collections.singletonList(tooLong));
        impl.removeTags(Collections.singletonList("t1"));
        // The call with only an over-long tag tracks none.
        settle(impl);
        assertEquals(2, events.size());
        assertTrue(sessionGot(new JSONObject(Collections.singletonMap("", Arrays.asList("t1", "t2")))));
        assertTrue(sessionGot(new JSONObject(Collections.singletonMap("", Collections.singletonList("t1")))));
    }

    @Test
    public void purchaseIsOneEvent() throws Exception {
        LogUtils.logDebug = true;
        TracebackImpl impl = start(null);
        impl.onInAppPurchaseCompleted("product", 1990000, "EUR");
        settle(impl);
        assertEquals(1, events.size());
        assertEquals("user-1", events.get(0).optString(EventKeys.USER_ID));
        // The three values' keys are hidden and equal (""): the currency, put last, is what the session gets.
        assertTrue(sessionGot(new JSONObject(Collections.singletonMap("", "EUR"))));
    }

    @Test
    public void crossPromotionAdsReachTheAdListenerAndTheSession() throws Exception {
        // Before the start there is no sender: nothing happens.
        sdk().onCrossPromotionAdDisplayed("early", Advertising.AdType.INTERSTITIAL, "com.promo");
        TracebackImpl impl = start(null);
        // The app sets its listener after the start; a second one replaces the first.
        TestSdk.RecordingAdListener replaced = new TestSdk.RecordingAdListener();
        impl.setAdListener(replaced);
        TestSdk.RecordingAdListener listener = new TestSdk.RecordingAdListener();
        impl.setAdListener(listener);

        impl.onCrossPromotionAdDisplayed("ad1", Advertising.AdType.INTERSTITIAL, "com.promo");
        impl.onCrossPromotionAdClicked("ad1", Advertising.AdType.INTERSTITIAL, "com.promo");
        impl.onCrossPromotionAdClosed("ad1", Advertising.AdType.INTERSTITIAL, "com.promo");
        TestSdk.await(() -> listener.events.size() == 3);
        settle(impl);
        assertEquals(3, events.size());
        // (cross-promotion ads have no placement)
        assertEquals(Arrays.asList("displayed  INTERSTITIAL", "closed  INTERSTITIAL"), listener.calls);
        HashSet<String> names = new HashSet<String>();
        for (AdEvent event : listener.events) {
            names.add(event.getName());
            assertEquals("ad1", event.getData().optString(JsonKeys.AD_ID));
            assertEquals("com.promo", event.getData().optString(JsonKeys.ADVERTISER_ID_VALUE));
        }
        assertEquals(3, names.size());
        assertTrue(replaced.events.isEmpty() && replaced.calls.isEmpty());
    }
}
