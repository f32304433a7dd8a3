package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the session's events in a KeevaStore, one entry per event, and does the store work on its own thread.
 * An entry's key is the store's name, a zero-padded number that grows with each new event, and the event's uuid,
 * so a key-ordered query gives the events in the order they were stored, and an event is found again by its uuid.
 */
public final class EventStore {
    private static final String TAG = "EventStore";
    private static final int NUMBER_LENGTH = 19;

    private final String name;
    private final KeevaStore store;
    private final Handler handler;
    private long lastNumber;

    /**
     * Gets the events loadEvents read, oldest first, on the store's thread.
     */
    public interface EventLoadListener {
        void onEventsLoaded(List<JsonEnvelope> list);
    }

    public EventStore(String name, String threadName, KeevaStore store) {
        this.name = name;
        this.store = store;
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public static JsonEnvelope toEnvelope(JSONObject json) {
        return new JsonEnvelope(json);
    }

    /**
     * Runs the task on the store's thread, after the store work posted before it.
     */
    public void post(Runnable task) {
        handler.post(task);
    }

    /**
     * Stores the event (or its new content over its stored copy) on the store's thread, then runs onDone.
     */
    public void putAsync(final JsonEnvelope envelope, final SafeRunnable onDone) {
        post(new SafeRunnable() {
            @Override
            public void safeRun() {
                String key = findKey(envelope.getUuid());
                if (key == null) {
                    lastNumber = Math.max(lastNumber + 1, System.currentTimeMillis() * 1000);
                    key = name + String.format(Locale.US, "%0" + NUMBER_LENGTH + "d", lastNumber) + envelope.getUuid();
                }
                store.putString(key, envelope.getPayload().toString());
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * Removes the event on the store's thread, then runs onDone.
     */
    public void removeAsync(final JsonEnvelope envelope, final SafeRunnable onDone) {
        post(new SafeRunnable() {
            @Override
            public void safeRun() {
                remove(envelope);
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    public void remove(JsonEnvelope envelope) {
        String key = findKey(envelope.getUuid());
        if (key != null) {
            store.remove(key);
        }
    }

    int count() {
        return store.countEntries(name + "%");
    }

    /**
     * Reads at most limit events, oldest first, on the store's thread and hands them to the listener.
     */
    public void loadEvents(final int limit, final EventLoadListener listener) {
        post(new SafeRunnable() {
            @Override
            public void safeRun() {
                Map<String, String> entries = new TreeMap<>(store.getMapWithLimit(name + "%", limit));
                List<JsonEnvelope> events = new ArrayList<>();
                for (Map.Entry<String, String> entry : entries.entrySet()) {
                    String uuid = entry.getKey().substring(name.length() + NUMBER_LENGTH);
                    try {
                        events.add(new JsonEnvelope(new JSONObject(entry.getValue()), true, uuid));
                    } catch (JSONException e) {
                        LogUtils.LogError(TAG, "skipping an unreadable event " + entry.getKey(), e);
                    }
                }
                listener.onEventsLoaded(events);
            }
        });
    }

    private String findKey(String uuid) {
        Map<String, String> found = store.getMap(name + "%" + uuid);
        return found == null || found.isEmpty() ? null : found.keySet().iterator().next();
    }
}
