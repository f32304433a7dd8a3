package com.dralatec.traceback.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.internal.ActivityTracker;
import com.dralatec.traceback.internal.ConfigFlags;
import com.dralatec.traceback.internal.ErrorReporter;
import com.dralatec.traceback.internal.FrameDispatcher;
import com.dralatec.traceback.internal.SessionManager;
import com.dralatec.traceback.internal.TouchMonitor;
import com.dralatec.traceback.internal.TracebackImpl;
import com.dralatec.traceback.internal.ViewTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example start: an app (Robolectric's Application as the host) starts the SDK through its public entry, uses a
 * few of its calls and prints what the SDK did with them: the events it stored and the user id it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

    // The SDK's process-wide singletons: the test starts from new ones and leaves none behind.
    @Before
    @After
    public void freshSdk() throws Exception {
        for (Class<?> type : Arrays.asList(TracebackImpl.class, ActivityTracker.class, ViewTracker.class,
                FrameDispatcher.class, TouchMonitor.class)) {
            clear(type, "instance");
        }
        clear(ErrorReporter.class, "listenerRef");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void startAndUseTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        sdk.initialize(app, "example-app-key", new DralatecConfig.Builder().setUserId("user-1").build());
        // The start runs on a background thread; the app's calls are taken once it is done.
        ConfigFlags user = (ConfigFlags) field(sdk, "userInfo");
        waitFor(() -> (Boolean) field(sdk, "initialized") && user.getUserId() != null, 10000);
        ((SessionManager) field(sdk, "sessionManager")).addListener(events::add);
        System.out.println("started, user id: " + user.getUserId());

        sdk.addTags(Arrays.asList("level-5", "vip"));
        print("addTags", 1);
        sdk.onInAppPurchaseCompleted("coins-100", 990000, "EUR");
        print("onInAppPurchaseCompleted", 2);
        sdk.changeUserId("user-2");
        System.out.println("changeUserId: user id now " + user.getUserId());
        assertEquals("user-2", user.getUserId());
        sdk.shutdown();
        print("shutdown", events.size() + 1);
        assertTrue(events.size() >= 2);
    }

    /** Waits (up to 3 s) for the SDK to hand on the count-th event, then prints the events so far. */
    private void print(String call, int count) throws Exception {
        waitFor(() -> events.size() >= count, 3000);
        System.out.println(call + ": " + events.size() + " event(s) stored so far");
        synchronized (events) {
            for (JSONObject event : events.subList(Math.max(0, count - 1), events.size())) {
                System.out.println("  " + plainFields(event));
            }
        }
    }

    /** The event's fields under plain key names, then the values whose keys are hidden strings (not printed). */
    private static String plainFields(JSONObject event) throws Exception {
        JSONObject plain = new JSONObject();
        List<Object> hidden = new ArrayList<>();
        for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.matches("[a-z_]+")) {
                plain.put(key, event.get(key));
            } else {
                hidden.add(event.get(key));
            }
        }
        return plain + ", under hidden keys: " + hidden;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = TracebackImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper (where the SDK hands on its events) until the condition holds or the time is up. */
    private static void waitFor(Condition condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.met() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
