/*
 * Robolectric tests of three attribution paths, each feeding a recording AttributionReporter:
 * AttributionTracker wrapping the app's Tracker listener and retrying on a timer,
 * AttributionLoader retrying until Singular has attribution data, and ConfigLoader keeping an
 * install referrer from an intent in preferences and reporting it once. TestSdk.reset() runs
 * before and after every test. Timed retries are driven by advancing the main looper's clock
 * rather than by real waiting.
 */
package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;

import net.singular.sdk.Singular;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Attribution through the com.kochava and net.singular stand-ins, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry holds the source, data map and device id in that order; tests read index 1 for
     * the data and index 2 for the device id.
     */
    private final List<Object[]> reports = new ArrayList<>();
    private final AttributionReporter reporter = new AttributionReporter() {
        @Override
        public void report(String source, Map data, String deviceId) {
            reports.add(new Object[]{source, data, deviceId});
        }
    };

    @Before
    @After
    public void reset() throws Exception {
        TestSdk.reset();
    }

    /**
     * Advances the main looper's clock by the given seconds, running each delayed task that falls
     * due, which is how the scheduled retry attempts are reached.
     */
    private static void idleFor(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * Throws IndexOutOfBoundsException when fewer reports than the index were recorded, so a
     * missing report fails the test.
     */
    private Map data(int report) {
        return (Map) reports.get(report)[1];
    }

    @Test
    public void trackerAttributionIsReportedThroughWrappedListener() {
        final List<String> appSeen = new ArrayList<>();
        Tracker.setDeviceId("device-1");
        Tracker.setAttributionUpdateListener(new AttributionUpdateListener() {
            @Override
            public void onAttributionUpdated(String attribution) {
                appSeen.add(attribution);
            }
        });

        AttributionTracker.createInstance().start(context, reporter);
        // The tracker's first attempt runs here, but Tracker has no attribution yet, so nothing is
        // reported.
        ShadowLooper.idleMainLooper();
        assertTrue(reports.isEmpty()); // no attribution yet

        // The app's listener was wrapped: it still runs, and the attribution is reported with the device id.
        Tracker.setAttribution("campaign-1");
        assertEquals(Collections.singletonList("campaign-1"), appSeen);
        ShadowLooper.idleMainLooper();
        assertEquals(1, reports.size());
        assertTrue(data(0).containsValue("campaign-1"));
        assertEquals("device-1", reports.get(0)[2]);

        // The retry reports again; the listener is not wrapped twice.
        idleFor(5);
        // Five seconds after start a retry reports the same attribution again; the later
        // setAttribution then adds exactly one entry to appSeen, which would be two if the wrapper
        // had wrapped itself.
        assertEquals(2, reports.size());
        Tracker.setAttribution("campaign-2");
        assertEquals(Arrays.asList("campaign-1", "campaign-2"), appSeen);
        ShadowLooper.idleMainLooper();
        assertEquals(3, reports.size());
        assertTrue(data(2).containsValue("campaign-2"));
    }

    @Test
    public void trackerAttemptsStopAfterFive() {
        Tracker.setAttribution("campaign-1");
        AttributionTracker.createInstance().start(context, reporter);
        // Sixty seconds covers every scheduled attempt; the count stops at five, and each report
        // carries a null device id because none was set in this test.
        idleFor(60);
        assertEquals(5, reports.size());
        assertNull(reports.get(4)[2]); // no device id known
    }

    @Test
    public void singularAttributionIsReportedOnceInitialised() throws Exception {
        Singular.setAttributionData(new JSONObject().put("network", "n1"));
        new AttributionLoader().start(context, reporter);
        ShadowLooper.idleMainLooper();
        assertEquals(1, reports.size());
        assertEquals(Collections.singletonMap("network", "n1"), data(0));
        // A report on the first attempt ends the retries: twenty more seconds add nothing.
        idleFor(20);
        assertEquals(1, reports.size());

        // Not initialised at the start: the retry after five seconds reports once it is.
        reports.clear();
        // Null attribution data stands for Singular not being initialised, so the first attempt
        // finds nothing to report.
        Singular.setAttributionData(null);
        new AttributionLoader().start(context, reporter);
        ShadowLooper.idleMainLooper();
        assertTrue(reports.isEmpty());
        Singular.setAttributionData(new JSONObject().put("network", "n2"));
        idleFor(5);
        assertEquals(1, reports.size());
        assertEquals(Collections.singletonMap("network", "n2"), data(0));
    }

    @Test
    public void installReferrerIsKeptReportedAndCleared() {
        // The extra name and preference key are the code's own (enciphered) key; see README's "Known limits".
        String key = ConfigLoader.decodeString(new int[]{67210448, -1112473384, 1281373936, 221978425}, 8);
        // An intent without the extra stores nothing, so the later intent with "ref-1" is the
        // first one kept.
        ConfigLoader.saveIntentExtra(context, new Intent());
        ConfigLoader.saveIntentExtra(context, new Intent().putExtra(key, "ref-1"));
        ConfigLoader.saveIntentExtra(context, new Intent().putExtra(key, "ref-2")); // the first one is kept
        assertEquals("ref-1", TracebackUtils.getPreferences(context).getString(key, null));

        // Starting the loader reports the stored referrer and then removes it, which is why the
        // second start below finds nothing to report.
        new ConfigLoader().start(context, reporter);
        ShadowLooper.idleMainLooper();
        assertEquals(1, reports.size());
        assertTrue(data(0).containsValue("ref-1"));
        assertNull(TracebackUtils.getPreferences(context).getString(key, null));

        // Nothing stored: nothing reported.
        new ConfigLoader().start(context, reporter);
        ShadowLooper.idleMainLooper();
        assertEquals(1, reports.size());
    }
}
