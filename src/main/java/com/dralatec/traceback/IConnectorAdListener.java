/*
 * The services a connector's ad bridge offers the connector. Ad handlers come in setup and remove
 * or clear groups for activities, dialog windows and views; each setup takes a JSONObject, an
 * outer listener, and optionally an inner listener and a ViewFilter. Work moves between threads as
 * SafeRunnable tasks run or posted on the main thread or the connector thread. The config lookups
 * take a key into the remote config's regex, query-parameter and key sections.
 */
package com.dralatec.traceback;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a connector's ad bridge offers the connector: ad handlers for activities, dialogs and views, ad events,
 * local events, threads, the JavaScript bridge, the remote config rules and reflective helpers.
 */
public interface IConnectorAdListener {
    DralatecConnector getConnector();

    Context getContext();

    IAgent getAgent();

    void addEventExpander(ConnectorEventExpander expander);

    void setupActivityListener(JSONObject json);

    void removeActivityListener(JSONObject json);

    void setupWindowViewListener(JSONObject json);

    void removeWindowViewListener(JSONObject json);

    void setupViewListeners(JSONObject json);

    void setupViewListeners(JSONObject json, ViewFilter viewFilter);

    void removeViewListeners(JSONObject json);

    void setupFrameListener(FrameListener listener);

    void removeFrameListener(FrameListener listener);

    void setupActivityAdHandler(JSONObject json, IActivityAdListener outerListener);

    /**
     * The shorter overload takes only the outer listener, and this one adds an inner listener; the
     * window-view and view ad handlers repeat the same pairing.
     */
    void setupActivityAdHandler(JSONObject json, IActivityAdListener outerListener, IActivityAdListener innerListener);

    void clearActivityAdHandlers();

    void setupWindowViewAdHandler(JSONObject json, IWindowViewAdListener outerListener);

    void setupWindowViewAdHandler(JSONObject json, IWindowViewAdListener outerListener,
                                  IWindowViewAdListener innerListener);

    void clearWindowViewAdHandlers();

    void setupViewAdsHandler(JSONObject json, IViewAdListener outerListener);

    void setupViewAdsHandler(JSONObject json, IViewAdListener outerListener, IViewAdListener innerListener);

    /**
     * The ViewFilter overloads narrow which views the handler applies to, and each one also exists
     * without a filter.
     */
    void setupViewAdsHandler(JSONObject json, IViewAdListener outerListener, ViewFilter viewFilter);

    void setupViewAdsHandler(JSONObject json, IViewAdListener outerListener, IViewAdListener innerListener,
                             ViewFilter viewFilter);

    void clearViewAdsHandlers();

    JSONObject getCurrentJson();

    void setCurrentJson(JSONObject json);

    void sendEvent(String eventType, JSONObject json);

    /**
     * Event names here are the EVENT_ constants in LocalEventConsts, such as activity_resumed; the
     * MainThread variant asks for the handler to run on the main thread.
     */
    void registerForEvent(String eventName, LocalEvent localEvent);

    void registerForEventOnMainThread(String eventName, LocalEvent localEvent);

    void onCallbackReceived(CallbackSafeRunnable runnable);

    /**
     * Passing true for postToMainThread asks for the main thread instead of the connector thread
     * that CallbackSafeRunnable's comment names.
     */
    void onCallbackReceived(CallbackSafeRunnable runnable, boolean postToMainThread);

    void runOnMainThread(SafeRunnable runnable);

    void postOnMainThread(SafeRunnable runnable);

    void postDeplayedOnMainThread(SafeRunnable runnable, long delay);

    void postDelayedOnMainThread(SafeRunnable runnable, long delay);

    void runOnConnectorThread(SafeRunnable runnable);

    void postOnConnectorThread(SafeRunnable runnable);

    void postDelayedOnConnectorThread(SafeRunnable runnable, long delay);

    String getWebViewJs();

    void callUtilsJsFunction(JsCallback callback, String functionName, Object... params);

    JSONObject getRemoteConfig();

    /**
     * Each section is returned whole as a JSONObject, and the matching Array method returns one
     * JSONArray from it by key; the query-parameter and key sections follow the same pairing.
     */
    JSONObject getConfigRegexJson();

    JSONArray getConfigRegexArray(String key);

    JSONObject getConfigQueryParamsJson();

    JSONArray getConfigQueryParamArray(String key);

    JSONObject getConfigKeysJson();

    JSONArray getConfigKeyArray(String key);

    /**
     * These four take a config key rather than the array itself, unlike the IAgent helpers of
     * similar names, which take a JSONArray.
     */
    String getFirstValueForArrayKey(JSONObject json, String key);

    String getFirstMatchForRegexArrayKey(String value, String key);

    boolean matchesOneFromRegexJson(String value, String key);

    String getFirstQueryParamForArrayKey(String url, String key);

    /**
     * The listener-replacing and MediaPlayer methods repeat IAgent's with the same signatures.
     */
    void replaceOnClickListener(View view, View.OnClickListener listener);

    void replaceOnTouchListener(View view, View.OnTouchListener listener);

    void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener);

    void replaceOnMediaPreparedListener(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener listener);

    void replaceOnMediaInfoListener(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener listener);

    MediaPlayer getMediaPlayer(VideoView videoView);

    <T> T getObject(Class clazz, FieldDefinition fieldDefinition);

    <T> T getObject(Class clazz, FieldDefinition fieldDefinition, T defaultValue);

    <T> T getObject(Class clazz, Object item, FieldDefinition fieldDefinition);

    <T> T getObject(Class clazz, Object item, FieldDefinition fieldDefinition, T defaultValue);
}
