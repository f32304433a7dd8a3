/*
 * Exercises the SDK's hooking helpers under Robolectric. ListenerHooks finds fields by type,
 * modifiers and superclass depth, and ObjectFieldSearcher walks object graphs with a cached path.
 * Listener chaining is checked on views, a media player holder and VideoView, along with
 * DualWebChromeClient's forwarding and JsWebView's JavaScript bridge. Every callback appends a
 * label to the shared calls list, and the tests assert the order of those labels to prove which
 * listener ran first and whether a duplicate hook ran at all.
 */
package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Field search, listener chaining, the web chrome client observer and the JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class HookTest {
    /**
     * Robolectric's application, used to build every view and web view in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so this starts empty in each test; tests clear it
     * between phases so each assertion sees only its own callbacks.
     */
    private final List<String> calls = new ArrayList<>();

    // ---- Field search ----

    static class Parent {
        /**
         * Reachable only when the search may climb into the superclass with at least one level
         * allowed, as its index 2 comes after Holder's own first (0) and second (1).
         */
        Runnable parentTask;
    }

    /**
     * The Runnable fields in the order the assertions expect: shared is static, fixed is final,
     * first and second are plain, and any is the only field typed exactly Object.
     */
    static class Holder extends Parent {
        static Runnable shared;
        /**
         * Final and null, so a mask forbidding FINAL passes over it, leaving first as index 0.
         */
        final Runnable fixed = null;
        Runnable first;
        Runnable second;
        Object any;
    }

    /**
     * The Runnable to find sits one level below Root, and inner is one of the strings
     * findStringFields collects.
     */
    static class Leaf {
        Runnable target;
        String inner = "i";
    }

    /**
     * a and b are both Leaf so the cached path decides which is used, and weak is followed only on
     * request; name and tags are the root-level strings.
     */
    static class Root {
        Leaf a;
        Leaf b;
        WeakReference<Leaf> weak;
        String name = "n";
        List<String> tags = Arrays.asList("t1", "t2");
    }

    @Test
    public void classFieldsFoundByTypeModifiersSkipAndSuperclassLevel() {
        ListenerHooks hooks = new ListenerHooks();
        // With STATIC as the required mask, the only static Runnable, shared, is the match at
        // index 0.
        assertEquals("shared", hooks.findFieldOfType(Holder.class, Runnable.class, 0, true, Modifier.STATIC, 0, false, 0).getName());
        // Used as the forbidden mask, it excludes both shared and fixed.
        int notStaticOrFinal = Modifier.STATIC | Modifier.FINAL;
        assertEquals("first", hooks.findFieldOfType(Holder.class, Runnable.class, 0, true, 0, notStaticOrFinal, false, 0).getName());
        assertEquals("second", hooks.findFieldOfType(Holder.class, Runnable.class, 1, true, 0, notStaticOrFinal, false, 0).getName());
        // The superclass is searched only when asked, and only as many levels as allowed.
        assertNull(hooks.findFieldOfType(Holder.class, Runnable.class, 2, true, 0, notStaticOrFinal, false, 0));
        // Allowing the superclass search with zero levels still finds nothing past second.
        assertNull(hooks.findFieldOfType(Holder.class, Runnable.class, 2, true, 0, notStaticOrFinal, true, 0));
        assertEquals("parentTask", hooks.findFieldOfType(Holder.class, Runnable.class, 2, true, 0, notStaticOrFinal, true, 1).getName());
        // Exact type or assignable, with ignored types, through a built definition.
        assertEquals("any", hooks.findFieldOfType(Holder.class, Object.class, 0, true, 0, 0, false, 0).getName());
        assertEquals("any", hooks.findField(Holder.class, ListenerHooks.newFieldDefinitionBuilder().setTypeToFind(Object.class)
                .searchForExactType(false).addTypeToIgnore(Runnable.class).build()).getName());
        // The prefix is in upper case yet matches java.lang.Runnable, so the type name is compared
        // without regard to case; shared is the first Runnable field.
        assertEquals("shared", hooks.findFieldByTypePrefix(Holder.class, "JAVA.LANG.RUN").getName());
    }

    /**
     * Accepts a field only when its declared type is exactly Runnable, so Leaf.target matches and
     * the String and List fields never do.
     */
    private static final ObjectFieldChecker RUNNABLE_FIELD = new ObjectFieldChecker() {
        @Override
        public boolean check(ObjectField field) {
            return field.getField().getType() == Runnable.class;
        }
    };

    /**
     * Lists only the object's own class's declared fields, so inherited fields are not visited.
     */
    private static final FieldGetter DECLARED = new FieldGetter() {
        @Override
        public Field[] get(Object object) {
            return object.getClass().getDeclaredFields();
        }
    };

    @Test
    public void objectGraphSearchFollowsDepthWeakRefsAndCachedPath() {
        ObjectFieldSearcher searcher = new ObjectFieldSearcher();
        // The names of Root and Leaf, as nested classes of this test, all begin with this string,
        // while String, List and WeakReference do not.
        List<String> prefix = Collections.singletonList(HookTest.class.getName());
        Root root = new Root();
        root.b = new Leaf();
        // Depth 1 covers only the root's own fields, and target is one level down in root.b
        // (root.a is still null), so the search fails.
        assertNull(searcher.findObjectField(root, RUNNABLE_FIELD, DECLARED, prefix, 1, false));
        ObjectField<Runnable> found = searcher.findObjectField(root, RUNNABLE_FIELD, DECLARED, prefix, 2, false);
        Runnable task = new Runnable() {
            @Override
            public void run() {
            }
        };
        // setValue writes into the found Leaf instance, root.b, not a copy.
        found.setValue(task);
        assertSame(task, root.b.target);

        // The same search on another root takes the cached path (b), though a plain search would find a first.
        Root other = new Root();
        other.a = new Leaf();
        other.b = new Leaf();
        searcher.findObjectField(other, RUNNABLE_FIELD, DECLARED, prefix, 2, false).setValue(task);
        assertSame(task, other.b.target);
        assertNull(other.a.target);

        // A cached path that no longer leads anywhere is dropped and the graph searched again.
        Root third = new Root();
        third.a = new Leaf();
        // third.b is null, so the cached path through b fails and a fresh search finds
        // third.a.target.
        searcher.findObjectField(third, RUNNABLE_FIELD, DECLARED, prefix, 2, false).setValue(task);
        assertSame(task, third.a.target);

        // Weak references are followed only when asked.
        Root weak = new Root();
        Leaf leaf = new Leaf();
        weak.weak = new WeakReference<>(leaf);
        // A new searcher, so no path cached from the earlier roots steers this search.
        ObjectFieldSearcher fresh = new ObjectFieldSearcher();
        assertNull(fresh.findObjectField(weak, RUNNABLE_FIELD, DECLARED, prefix, 2, false));
        fresh.findObjectField(weak, RUNNABLE_FIELD, DECLARED, prefix, 2, true).setValue(task);
        assertSame(task, leaf.target);

        // String fields and string lists, through the graph.
        root.a = new Leaf();
        root.a.inner = "j";
        // At depth 3 the search yields root's name, both tags entries, a.inner "j" and b.inner
        // "i": five strings.
        List<String> strings = searcher.findStringFields(root, prefix, 3);
        assertTrue(strings.containsAll(Arrays.asList("n", "t1", "t2", "i", "j")));
        assertEquals(5, strings.size());
        assertEquals(Arrays.asList("n", "t1", "t2"), searcher.findStringFields(root, prefix, 1)); // the root's own
    }

    // ---- Listener chaining ----

    @Test
    public void clickAndTouchReachSdkThenApp() {
        Button button = new Button(context);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add("app-click");
            }
        });
        // Wraps the app's listener so the SDK's runs first; its exception is caught, so app-click
        // is still recorded.
        ListenerHooks.addClickListener(button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add("sdk-click");
                throw new IllegalStateException("the SDK's failure does not stop the app's listener");
            }
        });
        // A second hook on an already hooked button does not run, as second-hook never appears in
        // calls.
        ListenerHooks.addClickListener(button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add("second-hook");
            }
        });
        // Returns true because a click listener is set.
        assertTrue(button.performClick());
        assertEquals(Arrays.asList("sdk-click", "app-click"), calls);

        // Touch: the SDK's listener, then the app's, whose answer wins.
        calls.clear();
        View view = new View(context);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                calls.add("app-touch");
                return true;
            }
        });
        View.OnTouchListener sdk = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                calls.add("sdk-touch");
                return false;
            }
        };
        ListenerHooks.addTouchListener(view, sdk);
        // Adding the same listener twice runs it once, as sdk-touch appears once.
        ListenerHooks.addTouchListener(view, sdk);
        // The app listener returns true, so dispatch reports the event handled even though the SDK
        // listener returned false.
        assertTrue(view.dispatchTouchEvent(down()));
        assertEquals(Arrays.asList("sdk-touch", "app-touch"), calls);

        // Without an app listener the view handles the touch itself (a plain view does not).
        View plain = new View(context);
        ListenerHooks.addTouchListener(plain, sdk);
        assertFalse(plain.dispatchTouchEvent(down()));
        assertEquals(Arrays.asList("sdk-touch", "app-touch", "sdk-touch"), calls);
    }

    /**
     * A single ACTION_DOWN at (1, 1) with equal down and event times and no meta state.
     */
    private static MotionEvent down() {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0);
    }

    // An ad SDK's player class holding its completion listener.
    static class Player {
        /**
         * A final null field of the same type declared first; the hook has to pass it over and
         * wrap listener instead.
         */
        final MediaPlayer.OnCompletionListener fixed = null;
        MediaPlayer.OnCompletionListener listener;
    }

    @Test
    public void mediaListenersAreChained() throws Exception {
        Player player = new Player();
        player.listener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                calls.add("app-completion");
            }
        };
        ListenerHooks hooks = new ListenerHooks();
        MediaPlayer.OnCompletionListener sdkCompletion = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                calls.add("sdk-completion");
            }
        };
        hooks.addCompletionListener(Player.class, player, sdkCompletion);
        // The repeated call adds no second wrapper: sdk-completion is recorded once.
        hooks.addCompletionListener(Player.class, player, sdkCompletion);
        // Invokes whatever now sits in the field, which runs the SDK listener and then the app's.
        player.listener.onCompletion(null);
        assertEquals(Arrays.asList("sdk-completion", "app-completion"), calls);

        calls.clear();
        VideoView video = new VideoView(context);
        // As VideoView.setOnPreparedListener does (Robolectric's shadow keeps the listener elsewhere).
        ReflectionHelpers.setField(video, "mOnPreparedListener", new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                calls.add("app-prepared");
            }
        });
        // For prepared listeners the order is the reverse of completion: the app's runs before the
        // SDK's.
        hooks.addPreparedListener(video, new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                calls.add("sdk-prepared");
            }
        });
        // Reads the wrapped listener back from VideoView's field by its type, so it can be invoked
        // directly without a real MediaPlayer.
        Field prepared = hooks.findField(VideoView.class, new FieldSearchDefinition.Builder()
                .setTypeToFind(MediaPlayer.OnPreparedListener.class).build());
        ((MediaPlayer.OnPreparedListener) prepared.get(video)).onPrepared(null);
        assertEquals(Arrays.asList("app-prepared", "sdk-prepared"), calls);
    }

    // ---- Web chrome client observer ----

    private WebChromeClient chromeClient(final String name, final boolean answer) {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                calls.add(name + "-progress-" + progress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                calls.add(name + "-alert");
                if (name.equals("broken")) {
                    throw new IllegalStateException("the secondary's failure does not stop the primary");
                }
                return answer;
            }
        };
    }

    @Test
    public void bothChromeClientsSeeCallbacksAndPrimaryAnswers() {
        WebView webView = new WebView(context);
        // Both clients get each callback, the secondary first; onJsAlert returns the primary's
        // answer (true) and ignores the secondary's false.
        DualWebChromeClient client = new DualWebChromeClient(chromeClient("primary", true), chromeClient("secondary", false));
        client.onProgressChanged(webView, 50);
        assertTrue(client.onJsAlert(webView, "url", "message", null));
        assertEquals(Arrays.asList("secondary-progress-50", "primary-progress-50", "secondary-alert", "primary-alert"), calls);

        // No primary: the default answer; a failing secondary is reported and passed over.
        calls.clear();
        // With no primary the result is false even though the secondary answers true.
        assertFalse(new DualWebChromeClient(null, chromeClient("secondary", true)).onJsAlert(webView, "url", "message", null));
        assertTrue(new DualWebChromeClient(chromeClient("primary", true), chromeClient("broken", false))
                .onJsAlert(webView, "url", "message", null));
        assertEquals(Arrays.asList("secondary-alert", "broken-alert", "primary-alert"), calls);
    }

    // ---- JavaScript bridge ----

    private JsCallback jsCallback() {
        return new JsCallback() {
            @Override
            public void onResult(String result) {
                calls.add("result:" + result);
            }

            @Override
            public void onError(String error) {
                calls.add("error:" + error);
            }
        };
    }

    @Test
    public void jsCallsLoadScriptAndDeliverResults() {
        // As a connector's callJsFunction would: its web view with its JavaScript code, then a call.
        JsWebView js = new JsWebView(context, "function add(a, b) { return a + b; }");
        WebView webView = JsWebView.getWebView(js);
        assertNotNull(webView);
        // Registers the callback under a fresh id and loads a URL carrying the call add(1,"two"),
        // with the string argument quoted, and that id.
        js.callJsFunction(jsCallback(), "add", 1, "two");
        Map<String, JsCallback> callbacks = JsWebView.getCallbacks(js);
        assertEquals(1, callbacks.size());
        String id = callbacks.keySet().iterator().next();
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.contains("add(1,\"two\")") && url.contains(id));

        // The script hands the result back through the bridge: a non-null result arrives as an error, since the
        // error prefix is hidden (see README's "Known limits"); a null result arrives as a result.
        JsWebView.Bridge bridge = (JsWebView.Bridge) shadowOf(webView).getJavascriptInterface("tracebackJsBridge");
        bridge.onResult(id, "1two");
        // An id with no registered callback is ignored: nothing is added to calls.
        bridge.onResult("unknown", "x");
        // Delivery is posted to the main looper, so nothing reaches calls until it is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("error:1two"), calls);
        // A callback is removed once its answer is delivered, so each id answers once.
        assertTrue(callbacks.isEmpty());

        js.callJsFunction(jsCallback(), "add");
        // The call with no arguments gets a new id, read from the map, which again holds a single
        // entry.
        bridge.onResult(callbacks.keySet().iterator().next(), null);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("error:1two", "result:null"), calls);
        assertTrue(callbacks.isEmpty());
    }
}
