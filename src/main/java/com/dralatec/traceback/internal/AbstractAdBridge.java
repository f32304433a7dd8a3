/*
 * Base class that links one ad connector to the shared agent. The constructor registers the bridge
 * with ActivityTracker and then runs the subclass hooks, so both lifecycle callbacks and named
 * LocalEvents are routed through one synchronized map. Ad listeners are wrapped in pairs: the
 * inner listener runs on the caller's thread and the outer one runs on the connector thread. Event
 * type strings are routed to reporter calls, remote config sections are read with empty fallbacks,
 * and view and media listener replacement is forwarded to the agent on the main thread.
 */
package com.dralatec.traceback.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.ActivityAdListener;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnectorAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.ViewAdListener;
import com.dralatec.traceback.ViewFilter;
import com.dralatec.traceback.WindowViewAdListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event-name and key constants used here without qualification come from the superclass and
 * interfaces. Subclasses supply only the two hooks the constructor runs.
 */
public abstract class AbstractAdBridge
        extends LocalEventConsts
        implements IConnectorAdListener, AdViewHelper {

    /**
     * Table read by decode, which takes one slice per call by offset and length. The slices in use
     * end at offset 95 plus length 30, which is exactly 125, the table's length; a longer slice
     * would throw ArrayIndexOutOfBoundsException.
     */
    private static char[] encodedChars = new char[125];
    /**
     * Mixed into every decoded character after being multiplied by the character's index.
     */
    private static long decodeKey = -8402515465625909823L;

    /**
     * Set once in the constructor. It supplies the context, agent, names, versions, JS code and
     * remote config on every call that needs them.
     */
    private DralatecConnector connector;
    /**
     * Passed through the agent's copyJSONObject both when stored and when read. The setter also
     * passes true.
     */
    private JSONObject currentJson;
    /**
     * Taken from the agent once at construction and used by sendEvent. addEventExpander asks the
     * agent for its sender again instead of using this field.
     */
    private AdEventReporter eventSender;
    /**
     * Holds the activity, window-view and view ad handlers. It is created before the constructor
     * runs the subclass hooks, so those hooks can already call registerAdEvent.
     */
    private AdHandlerManager adHandlerManager;
    /**
     * One LocalEvent per event name, so a second put under the same name replaces the first. All
     * reads and writes go through methods synchronized on this bridge.
     */
    Map<String, LocalEvent> registeredEvents;

    /**
     * The order of steps matters. The map and the handler manager must exist before setupListeners
     * and register run, because those hooks are called from here. Those hooks run before any
     * subclass field initializers or constructor body, so subclass fields are still at their
     * defaults inside them. A null connector, or one with no agent, throws here.
     */
    protected AbstractAdBridge(DralatecConnector connector) {
        this.connector = connector;
        this.eventSender = connector.getAgent().getAdEventSender();
        this.registeredEvents = new HashMap<>();
        this.adHandlerManager = new AdHandlerManager();

        // Paired with removeListener in unregisterFromAllEvents. Until that call, the tracker
        // keeps delivering lifecycle callbacks that reach dispatchEvent.
        ActivityTracker.getInstance().addListener(this);
        setupListeners();
        register();
    }

    // Hooks the connector fills: its listeners and its registrations, run by the constructor.
    protected abstract void setupListeners();

    protected abstract void register();

    /**
     * Final, so subclasses cannot change how a SessionIdHolder reaches the handler manager.
     */
    protected final void registerAdEvent(SessionIdHolder sessionIdHolder) {
        adHandlerManager.register(sessionIdHolder);
    }

    @Override
    public DralatecConnector getConnector() {
        return connector;
    }

    /**
     * Both accessors go through getConnector on every call, so they follow any override of it.
     */
    @Override
    public Context getContext() {
        return getConnector().getContext();
    }

    @Override
    public IAgent getAgent() {
        return getConnector().getAgent();
    }

    @Override
    public void addEventExpander(ConnectorEventExpander expander) {
        getAgent().getAdEventSender()
                .addEventExpander(expander);
    }

    @Override
    @Deprecated
    public void setupActivityListener(JSONObject json) {
        // optString yields an empty string when the key is absent, so the dispatched session id is
        // then empty. The adapter is passed as the inner listener, so the event fires on the
        // thread the manager calls from.
        final String listenerId = json.optString(decode('\0', 0, 14).intern());
        setupActivityAdHandler(
                json, null,
                new ActivityAdListener() {
                    @Override
                    public void onAdOpened(JSONObject json, Activity parentActivity, Bundle savedInstanceState) {
                        // Dispatched with a null activity and a Bundle holding only the listener
                        // id under EVENT_KEY_SESSION_ID.
                        dispatchActivityEvent(Constants.HANDLER_ACTIVITY_AD_OPENED, listenerId);
                    }

                    @Override
                    public void onAdClosed(JSONObject json, Activity parentActivity) {
                        dispatchActivityEvent(Constants.HANDLER_ACTIVITY_AD_CLOSED, listenerId);
                    }
                });
    }

    @Override
    @Deprecated
    public void removeActivityListener(JSONObject json) {
        // The json argument is ignored. Every activity handler is cleared, not only the one set up
        // from this json.
        clearActivityAdHandlers();
    }

    @Override
    @Deprecated
    public void setupWindowViewListener(JSONObject json) {
        // Only the close callback is mapped. Other window-view callbacks use the default
        // WindowViewAdListener behaviour.
        final String listenerId = json.optString(decode('\0', 0, 14).intern());
        setupWindowViewAdHandler(
                json, null,
                new WindowViewAdListener() {
                    @Override
                    public void onAdClosed(JSONObject json, Dialog dialog, Activity parentActivity) {
                        dispatchActivityEvent(Constants.HANDLER_ACTIVITY_VIEW_AD_CLOSED, listenerId);
                    }
                });
    }

    @Override
    @Deprecated
    public void removeWindowViewListener(JSONObject json) {
        // Clears every window-view handler, whatever json is passed.
        clearWindowViewAdHandlers();
    }

    @Override
    @Deprecated
    public void setupViewListeners(JSONObject json) {
        setupViewListeners(json, null);
    }

    @Override
    @Deprecated
    public void setupViewListeners(JSONObject json, ViewFilter viewFilter) {
        // Only clicks reach a registered event. The lookup name is listenerId, then the separator,
        // then HANDLER_VIEW_AD_CLICKED.
        final String listenerId = json.optString(decode('\0', 0, 14).intern());
        setupViewAdsHandler(
                json, null,
                new ViewAdListener() {
                    @Override
                    public void onAdClicked(JSONObject json, Object view, Object uri, Object parentActivity) {
                        // The view is already cast to View by wrapViewAdListeners before this
                        // inner listener is called, so this cast matches. The uri and the activity
                        // go on as two trailing arguments.
                        dispatchViewEvent(listenerId, Constants.HANDLER_VIEW_AD_CLICKED, json, (View) view, uri, parentActivity);
                    }
                },
                viewFilter);
    }

    @Override
    @Deprecated
    public void removeViewListeners(JSONObject json) {
        // Clears every view handler, whatever json is passed.
        clearViewAdsHandlers();
    }

    @Override
    public void setupFrameListener(FrameListener listener) {
        getAgent().setupFrameListener(listener);
    }

    @Override
    public void removeFrameListener(FrameListener listener) {
        getAgent().removeFrameListener(listener);
    }

    /**
     * Passes no inner listener, so the default ActivityAdListener fills that slot.
     */
    @Override
    public void setupActivityAdHandler(JSONObject json, IActivityAdListener outerListener) {
        setupActivityAdHandler(json, outerListener, null);
    }

    @Override
    public void setupActivityAdHandler(
            JSONObject json,
            IActivityAdListener outerListener,
            IActivityAdListener innerListener) {
        // A null listener is replaced with a default so the wrapper below can call both listeners
        // without null checks.
        if(outerListener == null)
            outerListener = new ActivityAdListener();
        if(innerListener == null)
            innerListener = new ActivityAdListener();

        final IActivityAdListener finalOuter = outerListener;
        final IActivityAdListener finalInner = innerListener;
        adHandlerManager.setupActivityHandler(json,
                new IActivityAdListener() {
                    @Override
                    public void onAdOpened(final JSONObject json, final Activity parentActivity, final Bundle savedInstanceState) {
                        // The inner listener runs synchronously on the manager's thread. The outer
                        // one goes through runOnConnectorThread, so it always runs after the inner
                        // one. For example, if the manager fires on the main thread, the inner
                        // listener runs there at once and the outer one is queued on the connector
                        // handler. If the manager fires on the connector thread, both run back to
                        // back.
                        finalInner.onAdOpened(json, parentActivity, savedInstanceState);
                        runOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                finalOuter.onAdOpened(json, parentActivity, savedInstanceState);
                            }
                        });
                    }

                    @Override
                    public void onAdClosed(final JSONObject json, final Activity parentActivity) {
                        finalInner.onAdClosed(json, parentActivity);
                        runOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                finalOuter.onAdClosed(json, parentActivity);
                            }
                        });
                    }
                },
                new ActivityJsonProvider() {
                    @Override
                    public JSONObject getActivityJson(Activity activity) {
                        return buildActivityJson(activity);
                    }
                });
    }

    @Override
    public void clearActivityAdHandlers() {
        adHandlerManager.clearActivityHandlers();
    }

    @Override
    public void setupWindowViewAdHandler(JSONObject json, IWindowViewAdListener outerListener) {
        setupWindowViewAdHandler(json, outerListener, null);
    }

    @Override
    public void setupWindowViewAdHandler(
            JSONObject json,
            IWindowViewAdListener outerListener,
            IWindowViewAdListener innerListener) {
        // Same defaulting and inner-then-outer ordering as the activity handler, for a single
        // close callback.
        if(outerListener == null)
            outerListener = new WindowViewAdListener();
        if(innerListener == null)
            innerListener = new WindowViewAdListener();

        final IWindowViewAdListener finalOuter = outerListener;
        final IWindowViewAdListener finalInner = innerListener;
        adHandlerManager.setupWindowViewHandler(json,
                new IWindowViewAdListener() {
                    @Override
                    public void onAdClosed(final JSONObject json, final Dialog dialog, final Activity parentActivity) {
                        finalInner.onAdClosed(json, dialog, parentActivity);
                        runOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                finalOuter.onAdClosed(json, dialog, parentActivity);
                            }
                        });
                    }
                });
    }

    @Override
    public void clearWindowViewAdHandlers() {
        adHandlerManager.clearWindowViewHandlers();
    }

    @Override
    public void setupViewAdsHandler(JSONObject json, IViewAdListener outerListener) {
        // The cast is needed because two three-argument overloads exist, one taking
        // IViewAdListener and one taking ViewFilter; a bare null would be ambiguous.
        setupViewAdsHandler(json, outerListener, (IViewAdListener) null);
    }

    @Override
    public void setupViewAdsHandler(JSONObject json, IViewAdListener outerListener, IViewAdListener innerListener) {
        IViewAdListener listener = wrapViewAdListeners(outerListener, innerListener);

        // Registered without a filter. The four-argument overload below registers through
        // setupFilteredViewHandler instead.
        adHandlerManager.setupViewHandler(json, listener);
    }

    @Override
    public void setupViewAdsHandler(JSONObject json, IViewAdListener outerListener, ViewFilter viewFilter) {
        setupViewAdsHandler(json, outerListener, null, viewFilter);
    }

    @Override
    public void setupViewAdsHandler(
            JSONObject json,
            IViewAdListener outerListener,
            IViewAdListener innerListener,
            ViewFilter viewFilter) {
        IViewAdListener listener = wrapViewAdListeners(outerListener, innerListener);

        adHandlerManager.setupFilteredViewHandler(json, listener, viewFilter);
    }

    @Override
    public void clearViewAdsHandlers() {
        adHandlerManager.clearViewHandlers();
    }

    @Override
    public JSONObject getCurrentJson() {
        // Reads through the agent's copy helper, the same helper the setter stores through.
        return getAgent().copyJSONObject(currentJson);
    }

    @Override
    public void setCurrentJson(JSONObject json) {
        currentJson = getAgent().copyJSONObject(json, true);
    }

    @Override
    public void sendEvent(String eventType, JSONObject json) {
        // The copy is made once and shared by whichever branch matches.
        JSONObject clone = getAgent().copyJSONObject(json);

        // The branches are compared in order and the first equal constant wins. A null eventType
        // throws NullPointerException at the first equals call. OPEN_START is the only branch that
        // does not pass the copy on.
        if (eventType.equals(AdEventTypes.EVENT_ADS_OPEN_START)) {
            eventSender.reportOpenStart();
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_OPEN_END_SUCCESS)) {
            eventSender.reportOpenEndSuccess(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_OPEN_END_FAIL_TIMEOUT)) {
            eventSender.reportOpenEndFailTimeout(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_OPEN_END_FAIL_ERROR)) {
            eventSender.reportOpenEndFailError(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_OPEN_PRESENT)) {
            eventSender.reportOpenPresent(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_OPEN_ABSENT)) {
            eventSender.reportOpenAbsent(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_OPEN_DETECTION_DISMISSED)) {
            eventSender.reportOpenDetectionDismissed(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLOSE_START)) {
            eventSender.reportCloseStart(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLOSE_END_SUCCESS)) {
            eventSender.reportCloseEndSuccess(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLOSE_END_FAIL_TIMEOUT)) {
            eventSender.reportCloseEndFailTimeout(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLOSE_END_FAIL_ERROR)) {
            eventSender.reportCloseEndFailError(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLOSE_END_OTHER)) {
            eventSender.reportCloseEndOther(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLOSE_PRESENT)) {
            eventSender.reportClosePresent(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLOSE_ABSENT)) {
            eventSender.reportCloseAbsent(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLOSE_DETECTION_DISMISSED)) {
            eventSender.reportCloseDetectionDismissed(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_DISPLAY_START_SUCCESS)) {
            eventSender.reportDisplayStartSuccess(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_DISPLAY_START_FAIL_RESTRICTED)) {
            eventSender.reportDisplayStartFailRestricted(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_DISPLAY_START_FAIL_ERROR)) {
            eventSender.reportDisplayStartFailError(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_DISPLAY_START_PRESENT)) {
            eventSender.reportDisplayStartPresent(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_DISPLAY_START_ABSENT)) {
            eventSender.reportDisplayStartAbsent(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_DISPLAY_START_DETECTION_DISMISSED)) {
            eventSender.reportDisplayStartDetectionDismissed(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_WARNING_PRESENT)) {
            eventSender.reportClickWarningPresent(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_START)) {
            eventSender.reportClickStart(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_WARNING_ABSENT)) {
            eventSender.reportClickWarningAbsent(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_WARNING_CANCELED)) {
            eventSender.reportClickWarningCanceled(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_BYPASS_WARNING)) {
            eventSender.reportClickBypassWarning(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_ALLOW)) {
            eventSender.reportClickAllow(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_DISALLOW)) {
            eventSender.reportClickDisallow(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_PROVIDED)) {
            eventSender.reportClickProvided(clone);
        } else if (eventType.equals(AdEventTypes.EVENT_ADS_CLICK_DETECTED)) {
            // An eventType that matches none of the constants falls through and reports nothing.
            eventSender.reportClickDetected(clone);
        }
    }

    /**
     * Wraps the handler so that it runs on the connector thread, whichever thread dispatches the
     * event. It shares the map with registerForEventOnMainThread, so a later registration under
     * the same name replaces this one.
     */
    @Override
    public void registerForEvent(String eventName, final LocalEvent localEvent) {
        registerForEventOnMainThread(eventName, new LocalEvent() {
            @Override
            public void onEvent(final JSONObject json, final Object... args) {
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        localEvent.onEvent(json, args);
                    }
                });
            }
        });
    }

    @Override
    public synchronized void registerForEventOnMainThread(String eventName, LocalEvent localEvent) {
        registeredEvents.put(eventName, localEvent);
    }

    /**
     * Only the named events and the tracker link are dropped here. Handlers held by
     * adHandlerManager stay until the clear methods are called.
     */
    public synchronized void unregisterFromAllEvents() {
        registeredEvents.clear();
        ActivityTracker.getInstance().removeListener(this);
    }

    // Read under the lock that registering and clearing take.
    private synchronized LocalEvent registeredEvent(String eventName) {
        return registeredEvents.get(eventName);
    }

    @Override
    public void onCallbackReceived(final CallbackSafeRunnable runnable) {
        // Defaults to posting straight to the connector handler without going through the main
        // thread first.
        onCallbackReceived(runnable, false);
    }

    @Override
    public void onCallbackReceived(final CallbackSafeRunnable runnable, boolean postToMainThread) {
        // Failures while posting the callback are ignored.
        if (postToMainThread) {
            try {
                // The runnable first waits for the main queue, then is posted to the connector
                // queue. Both branches always post and never run inline, unlike
                // runOnConnectorThread.
                postOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        postOnConnectorThread(runnable);
                    }
                });
            } catch (Throwable ignored) {
            }
        } else {
            try {
                postOnConnectorThread(runnable);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void runOnMainThread(SafeRunnable runnable) {
        MainThreadPoster.run(runnable);
    }

    @Override
    public void postOnMainThread(SafeRunnable runnable) {
        MainThreadPoster.post(runnable);
    }

    @Override
    @Deprecated
    public void postDeplayedOnMainThread(SafeRunnable runnable, long delay) {
        // Same behaviour as postDelayedOnMainThread; both make the same MainThreadPoster call.
        MainThreadPoster.postDelayed(runnable, delay);
    }

    @Override
    public void postDelayedOnMainThread(SafeRunnable runnable, long delay) {
        MainThreadPoster.postDelayed(runnable, delay);
    }

    @Override
    public void runOnConnectorThread(SafeRunnable runnable) {
        // Looper.myLooper() is null on a thread without a looper, so such callers always post. On
        // the connector thread itself the runnable runs inline, ahead of any tasks already queued
        // there.
        if (Looper.myLooper() == getAgent().getConnectorHandler().getLooper()) {
            runnable.run();
        } else {
            postOnConnectorThread(runnable);
        }
    }

    @Override
    public void postOnConnectorThread(SafeRunnable runnable) {
        getAgent().getConnectorHandler().post(runnable);
    }

    @Override
    public void postDelayedOnConnectorThread(SafeRunnable runnable, long delay) {
        // Handler.postDelayed measures the delay in milliseconds.
        getAgent().getConnectorHandler().postDelayed(runnable, delay);
    }

    @Override
    public String getWebViewJs() {
        return getConnector().getWebViewJsCode();
    }

    @Override
    public void callUtilsJsFunction(final JsCallback callback, String functionName, Object... params) {
        // Whichever thread the connector delivers the JS result on, the caller's callback receives
        // it on the connector thread.
        getConnector().callJsFunction(new JsCallback() {
            @Override
            public void onResult(final String result) {
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        callback.onResult(result);
                    }
                });
            }
        }, functionName, params);
    }

    @Override
    public JSONObject getRemoteConfig() {
        return getConnector().getRemoteConfigJson();
    }

    @Override
    public JSONObject getConfigRegexJson() {
        // The fallback applies only when the key is absent. If the key holds something other than
        // an object, optJSONObject returns null and that null is returned. getRemoteConfig is
        // called twice, once for the check and once for the read.
        if (getRemoteConfig().has(REMOTE_CONF_REGEX_KEY)) {
            return getRemoteConfig().optJSONObject(REMOTE_CONF_REGEX_KEY);
        }

        return new JSONObject();
    }

    @Override
    public JSONArray getConfigRegexArray(String key) {
        // The same absent-key rule: the empty array appears only when the key is missing from the
        // regex section.
        if (getConfigRegexJson().has(key)) {
            return getConfigRegexJson().optJSONArray(key);
        }

        return new JSONArray();
    }

    @Override
    public JSONObject getConfigQueryParamsJson() {
        // Same lookup pattern as the regex section, using the query-params key.
        if (getRemoteConfig().has(REMOTE_CONF_QUERY_PARAMS_KEY)) {
            return getRemoteConfig().optJSONObject(REMOTE_CONF_QUERY_PARAMS_KEY);
        }

        return new JSONObject();
    }

    @Override
    public JSONArray getConfigQueryParamArray(String key) {
        // Returns the named array from the query-params section, or an empty array when the name
        // is absent.
        if (getConfigQueryParamsJson().has(key)) {
            return getConfigQueryParamsJson().optJSONArray(key);
        }

        return new JSONArray();
    }

    @Override
    public JSONObject getConfigKeysJson() {
        // Same lookup pattern, using the key-names section.
        if (getRemoteConfig().has(REMOTE_CONF_KEY_KEYS)) {
            return getRemoteConfig().optJSONObject(REMOTE_CONF_KEY_KEYS);
        }

        return new JSONObject();
    }

    @Override
    public JSONArray getConfigKeyArray(String key) {
        // Returns the named array from the key-names section, or an empty array when the name is
        // absent.
        if (getConfigKeysJson().has(key)) {
            return getConfigKeysJson().optJSONArray(key);
        }

        return new JSONArray();
    }

    @Override
    public String getFirstValueForArrayKey(JSONObject json, String key) {
        // The config array of candidate key names for this key is handed to the agent, which picks
        // the key to read from json. optString then reads that key's value as a string.
        return json.optString(getAgent().getFirstKey(json, getConfigKeyArray(key)));
    }

    @Override
    public String getFirstMatchForRegexArrayKey(String value, String key) {
        return getAgent().getFirstRegexMatch(value, getConfigRegexArray(key));
    }

    @Override
    public boolean matchesOneFromRegexJson(String value, String key) {
        // Unlike the other config helpers, this reads the array with optJSONArray directly, so a
        // missing key passes null to the agent instead of an empty array.
        return getAgent().matchesOne(value, getConfigRegexJson().optJSONArray(key));
    }

    @Override
    public String getFirstQueryParamForArrayKey(String url, String key) {
        return getAgent().getFirstQueryParam(url, getConfigQueryParamArray(key));
    }

    @Override
    public void replaceOnClickListener(final View view, final View.OnClickListener listener) {
        // Each replace call runs the agent's replacement through runOnMainThread.
        runOnMainThread(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        getAgent().replaceOnClickListener(view, listener);
                    }
                });
    }

    @Override
    public void replaceOnTouchListener(final View view, final View.OnTouchListener listener) {
        runOnMainThread(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        getAgent().replaceOnTouchListener(view, listener);
                    }
                });
    }

    @Override
    @Deprecated
    public void replaceOnMediaCompletionListener(final View view, final MediaPlayer.OnCompletionListener listener) {
        // Deprecated form that takes the view. The overload below takes the MediaPlayer itself.
        runOnMainThread(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        getAgent().replaceOnMediaCompletionListener(view, listener);
                    }
                });
    }

    @Override
    public void replaceOnMediaCompletionListener(final MediaPlayer mediaPlayer, final MediaPlayer.OnCompletionListener listener) {
        runOnMainThread(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        getAgent().replaceOnMediaCompletionListener(mediaPlayer, listener);
                    }
                });
    }

    @Override
    @Deprecated
    public void replaceOnMediaPreparedListener(final View view, final MediaPlayer.OnPreparedListener listener) {
        // Deprecated form that takes the view. The overload below takes the MediaPlayer itself.
        runOnMainThread(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        getAgent().replaceOnMediaPreparedListener(view, listener);
                    }
                });
    }

    @Override
    public void replaceOnMediaPreparedListener(final MediaPlayer mediaPlayer, final MediaPlayer.OnPreparedListener listener) {
        runOnMainThread(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        getAgent().replaceOnMediaPreparedListener(mediaPlayer, listener);
                    }
                });
    }

    @Override
    public void replaceOnMediaInfoListener(final MediaPlayer mediaPlayer, final MediaPlayer.OnInfoListener listener) {
        runOnMainThread(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        getAgent().replaceOnMediaInfoListener(mediaPlayer, listener);
                    }
                });
    }

    @Override
    public MediaPlayer getMediaPlayer(VideoView videoView) {
        // Called directly on the caller's thread, with no thread hop.
        return getAgent().getMediaPlayer(videoView);
    }

    @Override
    public <T> T getObject(Class clazz, FieldDefinition fieldDefinition) {
        // The cast to T makes the default-value overload the only one that fits, since the other
        // three-argument overload needs a FieldDefinition in the third position.
        return getObject(clazz, fieldDefinition, (T) null);
    }

    @Override
    public <T> T getObject(Class clazz, FieldDefinition fieldDefinition, T defaultValue) {
        return getObject(clazz, null, fieldDefinition, defaultValue);
    }

    @Override
    public <T> T getObject(Class clazz, Object item, FieldDefinition fieldDefinition) {
        // All overloads end in the four-argument form. Missing pieces become a null item or a null
        // default.
        return getObject(clazz, item, fieldDefinition, null);
    }

    @Override
    public <T> T getObject(Class clazz, Object item, FieldDefinition fieldDefinition, T defaultValue) {
        // Any Exception from the agent's lookup is reported to the agent, together with the type
        // sought, the class, and the connector display name, and then defaultValue is returned.
        // Errors that are not Exceptions propagate.
        try {
            return getAgent().getObject(clazz, item, fieldDefinition, defaultValue);
        } catch (Exception e) {
            getAgent()
                    .sendErrorForIntegration(
                            decode('\0', 14, 34).intern(),
                            decode('\u5fe4', 48, 14).intern() + fieldDefinition.getTypeToFind()
                                    + decode('\u5fe0', 62, 11).intern() + clazz + decode('\0', 73, 6).intern(),
                            getConnector().getConnectorDisplayName(),
                            e);
            return defaultValue;
        }
    }

    /**
     * Package-private and final so the deprecated adapters in this class can use it. Receivers get
     * the arguments (null activity, bundle).
     */
    final void dispatchActivityEvent(String eventName, String listenerId) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.EVENT_KEY_SESSION_ID, listenerId);

        dispatchEvent(eventName, null, bundle);
    }

    /**
     * Each lifecycle callback maps to one event name. The Bundle is passed only for create and
     * save-state; the others pass null.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatchEvent(EVENT_ACTIVITY_CREATED, activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatchEvent(EVENT_ACTIVITY_DESTROYED, activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatchEvent(EVENT_ACTIVITY_PAUSED, activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatchEvent(EVENT_ACTIVITY_RESUMED, activity, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatchEvent(EVENT_ACTIVITY_SAVE_INSTANCE_STATE, activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatchEvent(EVENT_ACTIVITY_STARTED, activity, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatchEvent(EVENT_ACTIVITY_STOPPED, activity, null);
    }

    @Override
    public void onAppReturnedToForeground(Activity activity) {
        dispatchEvent(EVENT_APP_TO_FOREGROUND, activity, null);
    }

    @Override
    public void onAppSentToBackground(Activity activity) {
        dispatchEvent(EVENT_APP_TO_BACKGROUND, activity, null);
    }

    /**
     * The lookup takes the lock, but onEvent runs after the lock is released, so a handler can
     * register or unregister events without blocking on this bridge. Each dispatch gets a fresh
     * empty JSONObject, followed by the activity and bundle arguments, either of which may be
     * null.
     */
    private void dispatchEvent(String eventName, Activity activity, Bundle savedInstanceState) {
        LocalEvent localEvent = registeredEvent(eventName);
        if (localEvent != null) {
            localEvent.onEvent(new JSONObject(), activity, savedInstanceState);
        }
    }

    final JSONObject buildActivityJson(Activity activity) {
        JSONObject activityJson = new JSONObject();
        // Fields are put in order, so a JSONException leaves the earlier fields in place and the
        // partly built object is still returned. A null activity throws NullPointerException,
        // which this catch does not handle.
        try {
            activityJson.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            activityJson.put(EVENT_KEY_IV, getConnector().getConnectorVersion());
            activityJson.put(EVENT_KEY_SIV, getConnector().getFullSdkVersion());
            activityJson.put(decode('\u2cba', 80, 7).intern(), activity.getClass().getName());
        } catch (JSONException e) {
            LogUtils.LogError(
                    decode('\0', 14, 34).intern(),
                    decode('\0', 95, 30).intern());
        }

        return activityJson;
    }

    // Looks up the event registered under "<prefix><separator><name>".
    private void dispatchViewEvent(String prefix, String name, JSONObject json, View view, Object extra) {
        // The view and extra arrive at the handler as two arguments.
        LocalEvent localEvent = registeredEvent(prefix + decode('\0', 79, 1).intern() + name);
        if (localEvent != null) {
            localEvent.onEvent(json, new Object[]{view, extra});
        }
    }

    private void dispatchViewEvent(String prefix, String name, JSONObject json, View view, Object first, Object second) {
        // Used by the deprecated click adapter, with the uri and the parent activity as the two
        // trailing arguments.
        LocalEvent localEvent = registeredEvent(prefix + decode('\0', 79, 1).intern() + name);
        if (localEvent != null) {
            localEvent.onEvent(json, view, first, second);
        }
    }

    // The inner listener is called right away, the outer one on the connector thread.
    private IViewAdListener wrapViewAdListeners(
            IViewAdListener outerListener,
            IViewAdListener innerListener) {
        // A null listener becomes a default ViewAdListener, as in the activity and window-view
        // setups.
        if(outerListener == null)
            outerListener = new ViewAdListener();
        if(innerListener == null)
            innerListener = new ViewAdListener();

        final IViewAdListener finalOuter = outerListener;
        final IViewAdListener finalInner = innerListener;
        return new IViewAdListener() {
            @Override
            public void onAdClicked(final JSONObject json, Object viewObject, final Object uri, Object activityObject) {
                // Each of the eight callbacks casts first. A view object that is not a View, or an
                // activity object that is not an Activity, throws ClassCastException on the
                // calling thread before either listener runs. The uri and the WebChrome callback
                // object are passed on uncast.
                final View view = (View) viewObject;
                final Activity parentActivity = (Activity) activityObject;
                finalInner.onAdClicked(json, view, uri, parentActivity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalOuter.onAdClicked(json, view, uri, parentActivity);
                    }
                });
            }

            @Override
            public void onAdClickedFromJs(final JSONObject json, Object viewObject, final Object uri, Object activityObject) {
                final View view = (View) viewObject;
                final Activity parentActivity = (Activity) activityObject;
                // Same inner-then-outer order, with the outer listener on the connector thread.
                // The values are held in finals so the posted runnable sees them.
                finalInner.onAdClickedFromJs(json, view, uri, parentActivity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalOuter.onAdClickedFromJs(json, view, uri, parentActivity);
                    }
                });
            }

            @Override
            public void onAdDisplayedExtra(final JSONObject json, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity parentActivity = (Activity) activityObject;
                finalInner.onAdDisplayedExtra(json, view, parentActivity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalOuter.onAdDisplayedExtra(json, view, parentActivity);
                    }
                });
            }

            @Override
            public void onWebChromeClientEvent(final JSONObject json, Object viewObject, final Object customViewCallback, Object activityObject) {
                final View view = (View) viewObject;
                final Activity parentActivity = (Activity) activityObject;
                finalInner.onWebChromeClientEvent(json, view, customViewCallback, parentActivity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalOuter.onWebChromeClientEvent(json, view, customViewCallback, parentActivity);
                    }
                });
            }

            @Override
            public void onViewAttached(final JSONObject json, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity parentActivity = (Activity) activityObject;
                finalInner.onViewAttached(json, view, parentActivity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalOuter.onViewAttached(json, view, parentActivity);
                    }
                });
            }

            @Override
            public void onAdDisplayed(final JSONObject json, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity parentActivity = (Activity) activityObject;
                finalInner.onAdDisplayed(json, view, parentActivity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalOuter.onAdDisplayed(json, view, parentActivity);
                    }
                });
            }

            @Override
            public void onAdClosed(final JSONObject json, Object viewObject, Object activityObject) {
                // The close callback follows the same order. Its activity local is named
                // differently, but it holds the same cast value.
                final View view = (View) viewObject;
                final Activity activity = (Activity) activityObject;
                finalInner.onAdClosed(json, view, activity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalOuter.onAdClosed(json, view, activity);
                    }
                });
            }

            @Override
            public void onCustomEvent(final JSONObject json, Object viewObject, Object activityObject) {
                final View view = (View) viewObject;
                final Activity parentActivity = (Activity) activityObject;
                finalInner.onCustomEvent(json, view, parentActivity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalOuter.onCustomEvent(json, view, parentActivity);
                    }
                });
            }
        };
    }

    // Decodes a string stored in the static character table.
    private static String decode(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Multiplication binds tighter than XOR, so the index times the key is taken first;
            // the result is a long, and the char cast keeps its low 16 bits. At index 0 that term
            // is zero, so the first character is just the table entry XORed with the call's key.
            chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }
}
