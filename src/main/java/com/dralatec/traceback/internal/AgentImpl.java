/*
 * Implements IAgent mostly by delegation: JSON copying and key or regex lookups go to JsonUtils
 * and TracebackUtils, frame listeners go to the FrameDispatcher singleton, and click, touch and
 * completion chaining go to ListenerHooks. The constructor starts a HandlerThread named
 * "connectors" and builds the AdEventReporter on the same Handler that getConnectorHandler
 * returns. Prepared and info listener chaining and the VideoView player read are done here by
 * reflection: each finds the first field of an exact type, then reads or replaces it, logging and
 * swallowing failures.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IAgent;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The agent the connectors work through: it owns the connector thread and the ad-event sender, and hands
 * the connectors the SDK's JSON, regex, listener-chaining and reflection helpers.
 */
public final class AgentImpl implements IAgent {
    private static final String TAG = "AgentImpl";

    private final HandlerThread connectorThread;
    private final Handler connectorHandler;
    private final AdEventReporter adEventSender;
    private final ListenerHooks hooks = new ListenerHooks();

    public AgentImpl(Context context, ValueLoader loader, SessionManager sessionManager, AdEventHandler handler) {
        connectorThread = new HandlerThread("connectors");
        // start() must come first, because HandlerThread.getLooper() returns null for a thread
        // that is not alive and the Handler below needs its looper.
        connectorThread.start();
        connectorHandler = new Handler(connectorThread.getLooper());
        // The sender is built on the same Handler that getConnectorHandler gives the connectors,
        // with the loader's reportManager field.
        adEventSender = new AdEventReporter(context, connectorHandler, sessionManager, loader.reportManager);
    }

    @Override
    public AdEventReporter getAdEventSender() {
        return adEventSender;
    }

    @Override
    public Handler getConnectorHandler() {
        return connectorHandler;
    }

    // The connector thread ends once the work already posted to it (the connectors' shutdown) is done.
    @Override
    public void shutdown() {
        connectorThread.quitSafely();
    }

    @Override
    public void setupFrameListener(FrameListener listener) {
        FrameDispatcher.getInstance().addListener(listener);
    }

    @Override
    public void removeFrameListener(FrameListener listener) {
        FrameDispatcher.getInstance().removeListener(listener);
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json) {
        return JsonUtils.copy(json);
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json, boolean removeInternal) {
        return JsonUtils.copyJson(json, removeInternal);
    }

    @Override
    public String getFirstKey(JSONObject json, JSONArray keys) {
        return JsonUtils.findFirstKey(json, keys);
    }

    @Override
    public String getFirstRegexMatch(String value, JSONArray regexes) {
        return TracebackUtils.findFirstMatch(value, regexes);
    }

    @Override
    public boolean matchesOne(String value, JSONArray regexes) {
        return JsonUtils.matchesAny(value, regexes);
    }

    @Override
    public String getFirstQueryParam(String url, JSONArray params) {
        return TracebackUtils.getFirstParam(url, params);
    }

    @Override
    public void replaceOnClickListener(View view, View.OnClickListener listener) {
        // Click and touch chaining are static ListenerHooks calls, while completion and prepared
        // chaining go through this agent's own hooks instance.
        ListenerHooks.addClickListener(view, listener);
    }

    @Override
    public void replaceOnTouchListener(View view, View.OnTouchListener listener) {
        ListenerHooks.addTouchListener(view, listener);
    }

    @Override
    public void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener) {
        hooks.addCompletionListener(VideoView.class, view, listener);
    }

    @Override
    public void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener) {
        hooks.addCompletionListener(MediaPlayer.class, mediaPlayer, listener);
    }

    @Override
    public void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener) {
        hooks.addPreparedListener(view, listener);
    }

    @Override
    public void replaceOnMediaPreparedListener(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener listener) {
        try {
            // Looks up the first field MediaPlayer declares of exactly type OnPreparedListener; a
            // null result means there is no such field, and the call does nothing.
            Field field = findField(MediaPlayer.class, MediaPlayer.OnPreparedListener.class);
            if (field == null) {
                return;
            }
            // existing is null when no listener is set, and PreparedListenerPair receives it as it
            // is, next to the new listener.
            Object existing = field.get(mediaPlayer);
            // A PreparedListenerPair already in the field means this player was chained before;
            // skipping avoids nesting pairs, so a second call with another listener is ignored
            // rather than added.
            if (!(existing instanceof PreparedListenerPair)) {
                field.set(mediaPlayer, new PreparedListenerPair((MediaPlayer.OnPreparedListener) existing, listener));
            }
        } catch (Exception e) {
            // Any reflection or cast failure is logged through ErrorReporter and swallowed; since
            // set is the last step, the player keeps its previous listener.
            ErrorReporter.logError(TAG, "Could not chain the media player's prepared listener", e, false);
        }
    }

    @Override
    public void replaceOnMediaInfoListener(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener listener) {
        try {
            Field field = findField(MediaPlayer.class, MediaPlayer.OnInfoListener.class);
            if (field == null) {
                return;
            }
            Object existing = field.get(mediaPlayer);
            // This follows the prepared-listener pattern: wrap once, and skip if the field already
            // holds an InfoListenerPair.
            if (!(existing instanceof InfoListenerPair)) {
                field.set(mediaPlayer, new InfoListenerPair((MediaPlayer.OnInfoListener) existing, listener));
            }
        } catch (Exception e) {
            ErrorReporter.logError(TAG, "Could not chain the media player's info listener", e, false);
        }
    }

    @Override
    public MediaPlayer getMediaPlayer(VideoView videoView) {
        try {
            // Reads the first field VideoView declares of exact type MediaPlayer; the result is
            // null when no such field exists, when the field is unset, or when reading throws.
            Field field = findField(VideoView.class, MediaPlayer.class);
            return field == null ? null : (MediaPlayer) field.get(videoView);
        } catch (Exception e) {
            ErrorReporter.logError(TAG, "Could not read the video view's media player", e, false);
            return null;
        }
    }

    // The value of the field the definition finds in the class, read from the item (null for a static field).
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getObject(Class clazz, Object item, FieldDefinition fieldDefinition, T defaultValue) {
        Field field = hooks.findField(clazz, fieldDefinition);
        if (field == null) {
            return defaultValue;
        }
        Object value;
        try {
            value = field.get(item);
        } catch (IllegalAccessException e) {
            // Unlike the media methods, an access failure here is not swallowed but rethrown
            // unchecked to the connector.
            throw new IllegalStateException(e);
        }
        // The cast is unchecked, so a value of the wrong type is returned as T and the
        // ClassCastException surfaces only where the caller uses it.
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String connectorDisplayName, Exception e) {
        // Connector failures go through logTraced with the connector's display name, apart from
        // the logError path the media methods use.
        ErrorReporter.logTraced(tag, message, connectorDisplayName, e);
    }

    // The first field the owner class declares of exactly the given type.
    private Field findField(Class owner, Class type) {
        return hooks.findField(owner, new FieldSearchDefinition.Builder().setTypeToFind(type).build());
    }
}
