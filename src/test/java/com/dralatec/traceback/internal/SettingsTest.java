package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.dralatec.traceback.OnValueReceivedListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server settings (ReportManager) and remote values (ValueLoader), made as InitTask makes them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    // The request carries the device data; a response is kept, wakes the waiting callbacks once and the
    // active ones each time, and a refresh follows after the interval.
    @Test
    public void settingsResponseIsKeptWakesCallbacksAndSchedulesRefresh() throws Exception {
        RecordingApiClient api = new RecordingApiClient(false);
        ReportManager settings = newSettings(api);
        settings.addCallback(manager -> calls.add("waiting"), false);
        settings.addCallback(manager -> calls.add("active"), true);
        settings.sendReport();
        idle(Duration.ZERO);
        assertEquals(1, api.requests.size());
        assertTrue(api.requests.get(0).has(EventKeys.OS_VERSION) && api.requests.get(0).has(EventKeys.LOCALE));
        assertTrue(calls.isEmpty());

        api.handlers.get(0).onResponse(new HttpResponse("{\"level\":7}", 200, "OK", 10));
        idle(Duration.ZERO);
        assertEquals(7, settings.getJson().getInt("level"));
        assertTrue(settings.storage.getMap("%").values().toString().contains("\"level\":7"));
        assertEquals(Arrays.asList("waiting", "active"), calls);

        api.handlers.get(0).onResponse(new HttpResponse("{\"level\":8}", 200, "OK", 10));
        settings.addCallback(manager -> calls.add("late"), false);
        idle(Duration.ZERO);
        assertEquals(8, settings.getJson().getInt("level"));
        assertEquals(Arrays.asList("waiting", "active", "active", "late"), calls);

        idle(Duration.ofHours(11));
        assertEquals(1, api.requests.size());
        idle(Duration.ofHours(1));
        assertEquals(3, api.requests.size());

        // Hidden keys: the handler stores the settings under one key and the next start reads another
        // (README's "Known limits"), so the next ReportManager starts from empty settings.
        assertFalse(newSettings(new RecordingApiClient(false)).getJson().has("level"));
    }

    // Request rules: an error status is retried after the timeout, 403 is not retried, an unreadable body still
    // wakes the callbacks and waits for the interval; a real request fails before connecting and is retried.
    @Test
    public void failedSettingsRequestsTakeTheRetryPaths() throws Exception {
        RecordingApiClient api = new RecordingApiClient(false);
        ReportManager settings = newSettings(api);
        settings.addCallback(manager -> calls.add("waiting"), false);
        settings.sendReport();
        Reporter handler = api.handlers.get(0);

        handler.onResponse(new HttpResponse("{\"level\":7}", 500, "Server Error", 10));
        idle(Duration.ofSeconds(5));
        assertEquals(2, api.requests.size());
        assertFalse(settings.getJson().has("level"));
        assertTrue(calls.isEmpty());

        handler.onFailure(new HttpResponse("", 403, "Forbidden", 10), "Forbidden");
        idle(Duration.ofHours(1));
        assertEquals(2, api.requests.size());

        handler.onResponse(new HttpResponse("not json", 200, "OK", 10));
        idle(Duration.ofHours(11));
        assertEquals(Collections.singletonList("waiting"), calls);
        assertEquals(2, api.requests.size());
        idle(Duration.ofHours(1));
        assertEquals(3, api.requests.size());

        // Through the real transport the request fails (hidden request method and URL parts) and is sent again.
        RecordingApiClient sending = new RecordingApiClient(true);
        newSettings(sending).sendReport();
        TestSdk.await(() -> {
            idle(Duration.ofSeconds(5));
            return sending.requests.size() >= 2;
        });
    }

    // A remote value returns its default at once; its request waits for flush() and the settings, then the
    // cache is checked for staleness and the fetch runs; the fetch fails (hidden URL parts), so nothing arrives.
    @Test
    public void remoteValueReturnsDefaultAndFetchesOnceFlushed() throws Exception {
        RecordingApiClient api = new RecordingApiClient(false);
        ReportManager settings = newSettings(api);
        ValueLoader values = new ValueLoader(context, settings, new ResourceLoader(context), new ExtraIds().getUrl(""));
        List<String> received = new ArrayList<>();
        OnValueReceivedListener listener = (key, value) -> received.add(value);

        assertEquals("blue", values.loadValue("color", "blue", listener));
        assertEquals("big", values.loadValueOrDefault("size", "big", listener));
        assertEquals("blue", values.loadValueChecked("shade", "blue", listener));
        assertNull(values.loadValue("", "blue", listener));
        assertNull(values.loadValue("color", "", listener));
        settings.dispatch(values, manager -> calls.add("remote config"));

        settings.sendReport();
        api.handlers.get(0).onResponse(new HttpResponse("{}", 200, "OK", 10));
        idle(Duration.ZERO);
        TestSdk.drain(KeevaStore.getHandler());
        assertFalse(values.resolved);

        ThreadPoolExecutor fetches = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long before = fetches.getCompletedTaskCount();
        values.flush();
        TestSdk.await(() -> values.resolved);
        assertTrue(values.ready);
        TestSdk.await(() -> fetches.getCompletedTaskCount() >= before + 4);
        idle(Duration.ZERO);
        assertTrue(received.isEmpty() && calls.isEmpty());
        assertEquals("blue", values.loadValue("color", "blue", listener));
    }

    private ReportManager newSettings(ApiClient api) {
        return new ReportManager(context, api, new ExtraIds(), new ConfigFlags(), false);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The settings transport, recording each request; with send it also sends it through ApiClient. */
    static final class RecordingApiClient extends ApiClient {
        final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
        final List<Reporter> handlers = Collections.synchronizedList(new ArrayList<Reporter>());
        private final boolean send;

        RecordingApiClient(boolean send) {
            super(RuntimeEnvironment.getApplication());
            this.send = send;
        }

        @Override
        public void load(String url, JSONObject data, Reporter handler) {
            requests.add(data);
            handlers.add(handler);
            if (send) {
                super.load(url, data, handler);
            }
        }
    }
}
