/*
 * Drives ActivityTracker and ViewTracker through Robolectric-built activities and dialogs, and
 * checks what registered listeners are told. Each listener appends "name:event" or
 * "name+index"/"name-index" strings to one shared list, so one assertion checks both order and
 * fan-out across listeners. Activity tests assert the foreground flag and current activity next to
 * the events. View tests only look after frames() has advanced the paused main looper.
 * TestSdk.reset runs before and after each test, so every test starts from a fresh tracker
 * singleton.
 */
package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Activity tracking and window-view tracking. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Shared by every recorder in a test; JUnit makes a new test object per test, so it starts
     * empty.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        // With the choreographer paused, frame callbacks wait for the main looper's clock, so
        // window changes reach view listeners only when frames() advances it.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        // Drops the singletons this test created, so registered callbacks and listeners do not
        // reach the next test class.
        TestSdk.reset();
    }

    /**
     * The name prefix tells the listeners apart, so one list shows which listener got what and in
     * what order.
     */
    private ActivityListener recorder(final String name) {
        return new ActivityListener() {
            @Override
            public void onActivityResumed(Activity activity) {
                events.add(name + ":resumed");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                events.add(name + ":stopped");
            }

            @Override
            public void onAppReturnedToForeground(Activity activity) {
                events.add(name + ":foreground");
            }

            @Override
            public void onAppSentToBackground(Activity activity) {
                events.add(name + ":background");
            }
        };
    }

    @Test
    public void activityLifecycleReachesListenersAndForegroundState() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityTracker tracker = ActivityTracker.getInstance();
        // A null activity leaves the tracker with no current activity, so it starts out in the
        // background, as the next assertion checks.
        tracker.init(app, null);
        tracker.addListener(recorder("a"));
        tracker.addListener(recorder("b"));
        assertFalse(tracker.isInForeground());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Only membership and the count are checked, not the order between listeners; the size of
        // 4 proves each listener got foreground and resumed exactly once.
        assertTrue(events.containsAll(Arrays.asList("a:foreground", "b:foreground", "a:resumed", "b:resumed")));
        assertEquals(4, events.size());
        assertTrue(tracker.isInForeground());
        assertSame(controller.get(), tracker.getCurrentActivity());

        events.clear();
        // Stopping the only started activity drops the count from 1 to 0, which gives the
        // background events.
        controller.pause().stop();
        assertTrue(events.containsAll(Arrays.asList("a:stopped", "b:stopped", "a:background", "b:background")));
        assertEquals(4, events.size());
        assertFalse(tracker.isInForeground());
    }

    @Test
    public void foregroundFollowsStartedActivityCountAndInitRunsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.init(app, null);
        tracker.init(app, null); // ignored: the callbacks are registered once
        tracker.addListener(recorder("l"));

        // Only 0 -> 1 started activities is a return to the foreground, only 1 -> 0 a move to the background;
        // a stop for a configuration change is neither.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), tracker.getCurrentActivity());
        // Two started activities become one, so there is no background event and the app stays in
        // the foreground.
        first.pause().stop();
        assertTrue(tracker.isInForeground());
        // As the framework marks an activity stopped to be recreated for a configuration change:
        ReflectionHelpers.setField(second.get(), "mChangingConfigurations", true);
        // This stop takes the count to 0 but is a configuration change, so the expected list has
        // no background here, and the recreated activity's start brings no new foreground.
        second.pause().stop();
        ActivityController<Activity> recreated = Robolectric.buildActivity(Activity.class).setup();
        // Only this stop, with no change flagged, gives the final "l:background".
        recreated.pause().stop();
        assertEquals(Arrays.asList("l:foreground", "l:resumed", "l:resumed", "l:stopped", "l:stopped", "l:resumed",
                "l:stopped", "l:background"), events);
        assertFalse(tracker.isInForeground());

        // The activity class the tracker leaves out of foreground changes still leaves the count when it stops.
        events.clear();
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        // Its resume and stop still reach the listeners, but foreground and background come only
        // from the start and stop of the plain activity.
        Robolectric.buildActivity(LeftOut.class).setup().pause().stop();
        shown.pause().stop();
        assertEquals(Arrays.asList("l:foreground", "l:resumed", "l:resumed", "l:stopped", "l:stopped", "l:background"),
                events);
        assertFalse(tracker.isInForeground());

        // An activity handed to init is current and counts as started.
        TestSdk.reset();
        Activity launcher = Robolectric.buildActivity(Activity.class).create().get();
        ActivityTracker fresh = ActivityTracker.getInstance();
        // The launcher was only created, never started, so both assertions below come from init
        // itself.
        fresh.init(app, launcher);
        assertSame(launcher, fresh.getCurrentActivity());
        assertTrue(fresh.isInForeground());
    }

    /** An activity named as the class the tracker leaves out (the name its own decoder gives). */
    public static class LeftOut extends Activity {
        @Override
        public String getLocalClassName() {
            return ReflectionHelpers.callStaticMethod(ActivityTracker.ModernActivityTracker.class, "decodeXor",
                    ReflectionHelpers.ClassParameter.from(int.class, 185),
                    ReflectionHelpers.ClassParameter.from(char.class, '\0'),
                    ReflectionHelpers.ClassParameter.from(int.class, 43));
        }
    }

    /**
     * Records the view's position in the test's list of root views, so events read "a+1" instead
     * of view objects.
     */
    private ViewListener viewRecorder(final String name, final List<View> views) {
        return new ViewListener() {
            @Override
            public void onViewAdded(View view) {
                events.add(name + "+" + views.indexOf(view));
            }

            @Override
            public void onViewRemoved(View view) {
                events.add(name + "-" + views.indexOf(view));
            }
        };
    }

    /**
     * 100 ms of main-looper time lets the paused choreographer run its pending frames.
     */
    private static void frames() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void windowRootViewsReachViewListeners() {
        // Registered before any window exists; the assertions below check events only after
        // frames() has run.
        FrameDispatcher.getInstance().register();
        List<View> views = new ArrayList<>(); // the root views, in the order they appear
        ViewTracker.getInstance().addListener(viewRecorder("a", views));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity's decor view is index 0; the dialog's, added next, is index 1.
        views.add(activity.getWindow().getDecorView());
        frames();
        assertEquals(Arrays.asList("a+0"), events);

        Dialog dialog = new Dialog(activity);
        dialog.show();
        views.add(dialog.getWindow().getDecorView());
        frames();
        assertEquals(Arrays.asList("a+0", "a+1"), events);

        // A listener added later is told of the views already there.
        events.clear();
        // Nothing changed in the windows, yet after one frame b is told of both existing roots in
        // the order they appeared.
        ViewTracker.getInstance().addListener(viewRecorder("b", views));
        frames();
        assertEquals(Arrays.asList("b+0", "b+1"), events);

        events.clear();
        // Removal reaches both listeners, a before b, in the order they were added.
        dialog.dismiss();
        frames();
        assertEquals(Arrays.asList("a-1", "b-1"), events);
    }
}
