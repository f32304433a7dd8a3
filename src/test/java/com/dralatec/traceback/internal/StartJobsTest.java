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
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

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
 * Jobs 1-9: the SDK's start and the host app's calls, each from DralatecTraceback's public entry, with the result
 * read where the SDK keeps it (ConfigFlags, the stores, the session's events, the ad-event sender's listeners).
 * Events tracked by tags, purchase and extra user id are named "" and their data keys are hidden: EventDispatcher2
 * then writes the event's name and count under the same "" key, so their values are checked where the session
 * takes them in (its debug log line) and the stored events are counted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private static final String KEY = "app-key";

    private Application app;
    private final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    private int probes;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        resetSingletons();
        LogUtils.logDebug = false;
    }

    // TracebackImpl and ActivityTracker are process singletons: each test starts from new ones.
    private static void resetSingletons() throws Exception {
        for (Class<?> type : Arrays.asList(TracebackImpl.class, ActivityTracker.class)) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static TracebackImpl sdk() {
        return (TracebackImpl) DralatecTraceback.getInstance();
    }

    private static DralatecConfig.Builder user(String userId) {
        return new DralatecConfig.Builder().setUserId(userId).setSendAttributionData(false);
    }

    // Starts the SDK from its public entry, waits for InitTask and listens to the session's stored events.
    private TracebackImpl start(DralatecConfig config) throws Exception {
        final TracebackImpl impl = sdk();
        impl.initialize(app, KEY, config);
        return listen(impl);
    }

    // InitTask's last step starts the connectors (their UserIdSettingsCallback then runs on the main thread and
    // its settings on the connector thread): wait for all of it.
    private TracebackImpl listen(final TracebackImpl impl) throws Exception {
        final Field started = ConnectorManager.class.getDeclaredField("started");
        started.setAccessible(true);
        waitFor(() -> {
            try {
                return impl.initialized && started.getBoolean(impl.adManager);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        drain(impl.adManager.agent.getConnectorHandler());
        impl.sessionManager.addListener(events::add);
        return impl;
    }

    // Waits for the work queued on the handler's thread so far (none is left once the thread has quit).
    private static void drain(Handler handler) throws Exception {
        final AtomicInteger drained = new AtomicInteger();
        if (handler.post(drained::incrementAndGet)) {
            waitFor(() -> drained.get() == 1);
        }
    }

    // Waits until all that was tracked so far reached the listeners and the store: events keep their order
    // through the session, so a probe tracked after the store and connector threads' pending work comes last.
    private void settle(TracebackImpl impl) throws Exception {
        drain(KeevaStore.getHandler());
        drain(impl.adManager.agent.getConnectorHandler());
        probes++;
        impl.sessionManager.trackEvent("probe", new JSONObject().put("probe", true));
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).has("probe"));
        events.remove(events.size() - 1);
        waitFor(() -> storedEvents(impl) == events.size() + probes);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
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
        impl.initialize(app, KEY, new DralatecConfig.Builder().setUserId("user1").build());
        listen(impl);
        assertNotNull(impl.keevaStore);
        assertNotNull(impl.sessionTracker);
        assertNotNull(impl.networkState);
        assertNotNull(impl.valueLoader);
        assertEquals(KEY, ExtraIds.getId());
        assertEquals("user1", impl.getUserInfo().getUserId());
        Field listenerRef = ErrorReporter.class.getDeclaredField("listenerRef");
        listenerRef.setAccessible(true);
        assertSame(impl.adManager.getAdEventSender(), ((WeakReference<?>) listenerRef.get(null)).get());
        boolean receiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receiver |= wrapper.getBroadcastReceiver() instanceof TracebackReceiver;
        }
        assertTrue(receiver);

        // A second initialize changes nothing.
        KeevaStore store = impl.keevaStore;
        impl.initialize(app, "other-key", user("user2").build());
        assertSame(store, impl.keevaStore);
        assertEquals(KEY, ExtraIds.getId());
        assertEquals("user1", impl.getUserInfo().getUserId());

        // Refused starts, each on a new SDK: empty app key; no user id while the advertising id is not collected;
        // an empty user id. Each logs an error and starts nothing.
        List<DralatecConfig> refused = Arrays.asList(user("user3").build(),
                new DralatecConfig.Builder().setCollectAdvertisingId(false).build(), user("").build());
        for (int i = 0; i < refused.size(); i++) {
            resetSingletons();
            int errors = errorLogs();
            TracebackImpl other = sdk();
            other.initialize(app, i == 0 ? "" : KEY, refused.get(i));
            assertEquals(errors + 1, errorLogs());
            assertNull(other.context);
            assertFalse(other.initialized);
        }
        assertEquals(KEY, ExtraIds.getId());
    }

    @Test
    public void startThatFailsLogsItAndLeavesTheSdkFreeToStartAgain() throws Exception {
        TracebackImpl impl = sdk();
        // An application without a base context: InitTask fails on its first step.
        impl.initialize(new Application(), KEY, user("user1").build());
        waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InitTask")) {
                if (item.type == Log.ERROR) {
                    return true;
                }
            }
            return false;
        });
        assertFalse(impl.initialized);
        impl.initialize(app, KEY, user("user1").build());
        listen(impl);
        assertEquals("user1", impl.getUserInfo().getUserId());
    }

    @Test
    public void startWithoutUserIdUsesTheAdvertisingIdFallback() throws Exception {
        TracebackImpl impl = sdk();
        impl.initialize(app, KEY);
        listen(impl);
        assertTrue(impl.getUserInfo().isGaidFetched());
        assertFalse(impl.getUserInfo().getUserId().isEmpty());
    }

    @Test
    public void shutdownTracksItsEventStopsEverythingAndRefusesLaterCalls() throws Exception {
        TracebackImpl impl = start(user("user1").build());
        RecordingConnector connector = new RecordingConnector();
        impl.adManager.getConnectors().add(connector);
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());

        impl.shutdown();
        waitFor(() -> connector.shutdowns.get() == 1);
        // Session, connectivity trackers and the SDK's broadcast receiver are all unregistered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        int errors = errorLogs();
        impl.changeUserId("user2");
        impl.addExtraUserId("extra");
        impl.addTags(Collections.singletonList("tag"));
        impl.setAdListener(new AdListener());
        impl.initialize(app, "other-key", user("user3").build());
        assertEquals(errors + 5, errorLogs());
        assertEquals("user1", impl.getUserInfo().getUserId());
        assertNull(impl.adListener);
        assertEquals(KEY, ExtraIds.getId());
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
        waitFor(() -> id.get() != null);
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
        impl.initialize(activity, KEY, user("user1").build());
        listen(impl);
        assertTrue(ActivityTracker.getInstance().isInForeground());
        RecordingConnector connector = new RecordingConnector();
        impl.adManager.getConnectors().add(connector);
        AtomicInteger stops = new AtomicInteger();
        impl.adManager.getAgents().put("module", stops::incrementAndGet);

        impl.changeUserId("user2");
        assertEquals("user2", impl.getUserInfo().getUserId());
        // UserIdSettingsCallback stops the previous user's modules and hands the settings to the connectors;
        // in the foreground the session starts anew (its start event is stored).
        waitFor(() -> stops.get() == 1 && connector.configs.get() == 1 && events.size() == 1);
        waitFor(() -> storedEvents(impl) == 1);

        impl.changeUserId("user2");
        impl.changeUserId("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user2", impl.getUserInfo().getUserId());
        assertEquals(1, stops.get());
    }

    @Test
    public void extraUserIdIsTrackedAndStoredOnce() throws Exception {
        LogUtils.logDebug = true;
        TracebackImpl impl = start(user("user1").build());
        impl.addExtraUserId("extra1");
        settle(impl);
        assertEquals(1, events.size());
        assertEquals(Collections.singletonList("extra1"), new ArrayList<String>(impl.keevaStore.getMap("user1%").values()));
        assertTrue(sessionGot(new JSONObject(Collections.singletonMap("", "extra1"))));

        // The same id again adds nothing.
        impl.addExtraUserId("extra1");
        settle(impl);
        assertEquals(1, events.size());
        assertEquals(1, impl.keevaStore.countEntries("user1%"));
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
        assertEquals(Collections.singletonList("x1"), impl.extraIds.getExtras());
        assertTrue(impl.getUserInfo().isConsentGiven());
        assertEquals("FR", impl.getUserInfo().getCountryCode());

        impl.initialize(app, KEY, user("user1").build());
        listen(impl);
        assertTrue(impl.adConfig.isReportingOn());
        int errors = errorLogs();
        impl.setTestMode(false);
        assertEquals(errors + 1, errorLogs());
        assertTrue(impl.isTestMode());

        impl.addTags(Collections.singletonList("tag"));
        waitFor(() -> events.size() == 1);
        assertTrue(events.get(0).optBoolean(EventKeys.CONSENT));
        assertEquals("FR", events.get(0).optString(EventKeys.COUNTRY_CODE));
        assertEquals("user1", events.get(0).optString(EventKeys.USER_ID));
    }

    @Test
    public void tagsAreOneEventPerCallWithoutOverLongTags() throws Exception {
        // Before the start: refused.
        int errors = errorLogs();
        sdk().addTags(Collections.singletonList("early"));
        assertEquals(errors + 1, errorLogs());

        LogUtils.logDebug = true;
        TracebackImpl impl = start(user("user1").build());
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
        TracebackImpl impl = start(user("user1").build());
        impl.onInAppPurchaseCompleted("product", 1990000, "EUR");
        settle(impl);
        assertEquals(1, events.size());
        assertEquals("user1", events.get(0).optString(EventKeys.USER_ID));
        // The three values' keys are hidden and equal (""): the currency, put last, is what the session gets.
        assertTrue(sessionGot(new JSONObject(Collections.singletonMap("", "EUR"))));
    }

    @Test
    public void crossPromotionAdsReachTheAdListenerAndTheSession() throws Exception {
        // Before the start there is no sender: nothing happens.
        sdk().onCrossPromotionAdDisplayed("early", Advertising.AdType.INTERSTITIAL, "com.promo");
        RecordingAdListener listener = new RecordingAdListener();
        sdk().setAdListener(listener);
        TracebackImpl impl = start(user("user1").build());

        impl.onCrossPromotionAdDisplayed("ad1", Advertising.AdType.INTERSTITIAL, "com.promo");
        impl.onCrossPromotionAdClicked("ad1", Advertising.AdType.INTERSTITIAL, "com.promo");
        impl.onCrossPromotionAdClosed("ad1", Advertising.AdType.INTERSTITIAL, "com.promo");
        waitFor(() -> listener.events.size() == 3);
        settle(impl);
        assertEquals(3, events.size());
        assertEquals(Collections.singletonList(Advertising.AdType.INTERSTITIAL), listener.displayed);
        assertEquals(Collections.singletonList(Advertising.AdType.INTERSTITIAL), listener.closed);
        HashSet<String> names = new HashSet<String>();
        for (AdEvent event : listener.events) {
            names.add(event.getName());
            assertEquals("ad1", event.getData().optString(JsonKeys.AD_ID));
            assertEquals("com.promo", event.getData().optString(JsonKeys.ADVERTISER_ID_VALUE));
        }
        assertEquals(3, names.size());
    }

    /** A connector as ConnectorManager holds it, counting the calls it gets. */
    static final class RecordingConnector implements IConnector {
        final AtomicInteger configs = new AtomicInteger();
        final AtomicInteger shutdowns = new AtomicInteger();

        @Override
        public void setConfig(SessionIdHolder config) {
            configs.incrementAndGet();
        }

        @Override
        public void shutdown() {
            shutdowns.incrementAndGet();
        }

        @Override
        public String getConnectorName() {
            return "recording";
        }

        @Override
        public String getConnectorDisplayName() {
            return "Recording";
        }

        @Override
        public String getConnectorVersion() {
            return "1";
        }

        @Override
        public String getSdkVersion() {
            return "1";
        }

        @Override
        public String getMinSdkVersion() {
            return "1";
        }

        @Override
        public String getMaxSdkVersion() {
            return "1";
        }

        @Override
        public String getMinAgentVersion() {
            return "1";
        }
    }

    static final class RecordingAdListener extends AdListener {
        final List<AdEvent> events = new CopyOnWriteArrayList<AdEvent>();
        final List<Advertising.AdType> displayed = new CopyOnWriteArrayList<Advertising.AdType>();
        final List<Advertising.AdType> closed = new CopyOnWriteArrayList<Advertising.AdType>();

        @Override
        public void onAdEvent(AdEvent event) {
            events.add(event);
        }

        @Override
        public void adDisplayed(String placement, Advertising.AdType adType) {
            displayed.add(adType);
        }

        @Override
        public void adClosed(String placement, Advertising.AdType adType) {
            closed.add(adType);
        }
    }
}
