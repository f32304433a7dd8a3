/*
 * An interface the SDK gives connectors, for example through DralatecConnector.getAgent(). It
 * brings together the ad-event sender and the connector-thread Handler, frame-listener
 * registration, JSON copying, and lookups driven by JSONArray lists of keys, regexes or query
 * parameters. It also covers swapping listeners on views and MediaPlayers, and a reflective
 * getObject search described by a FieldDefinition.
 */
package com.dralatec.traceback;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.internal.AdEventReporter;

import org.json.JSONArray;
import org.json.JSONObject;

/** What the SDK offers its connectors: the ad-event sender, the connector thread and the shared helpers. */
public interface IAgent {
    AdEventReporter getAdEventSender();

    Handler getConnectorHandler();

    void shutdown();

    void setupFrameListener(FrameListener listener);

    void removeFrameListener(FrameListener listener);

    JSONObject copyJSONObject(JSONObject json);

    JSONObject copyJSONObject(JSONObject json, boolean removeInternal);

    /**
     * These three lookups take the JSONArray of candidates directly; the IConnectorAdListener
     * methods of similar names take a config key instead.
     */
    String getFirstKey(JSONObject json, JSONArray keys);

    String getFirstRegexMatch(String value, JSONArray regexes);

    boolean matchesOne(String value, JSONArray regexes);

    String getFirstQueryParam(String url, JSONArray params);

    void replaceOnClickListener(View view, View.OnClickListener listener);

    void replaceOnTouchListener(View view, View.OnTouchListener listener);

    void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener);

    /**
     * Listener replacement comes in both a View form and a MediaPlayer form, except for the info
     * listener, which only takes a MediaPlayer.
     */
    void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener);

    void replaceOnMediaPreparedListener(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener listener);

    void replaceOnMediaInfoListener(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener listener);

    MediaPlayer getMediaPlayer(VideoView videoView);

    <T> T getObject(Class clazz, Object item, FieldDefinition fieldDefinition, T defaultValue);

    void sendErrorForIntegration(String tag, String message, String connectorDisplayName, Exception e);
}
