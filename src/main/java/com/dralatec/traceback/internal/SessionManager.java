/*
 * Runs an analytics session. The constructor installs a crash hook, increments a persisted session
 * counter, creates or reuses a persisted install ID and starts a background handler thread. Events
 * enter through trackEvent or sendEvent, which skip blocked names and pass the rest to the event
 * generator. saveEvent strips configured keys, truncates strings, stores the record and notifies
 * listeners on the main thread. Syncs are queued on the event store by scheduleSync, and
 * uploadEvents, gated by the active and running flags, loads up to the configured limit for
 * EventUploadHandler to order, filter and send as one batch.
 */
package com.dralatec.traceback.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager {
    /**
     * decodeString reads a slice of this table together with keyLong to rebuild the string
     * constants used for storage keys, log tags and JSON field names.
     */
    private static char[] charTable = new char[359];
    private static long keyLong = 6434761426870317401L;
    /**
     * Gates uploadEvents: it is false after construction, set by resume and cleared by stop, so no
     * load starts before resume is called.
     */
    private boolean active;
    private Context context;
    EventStore eventStore;
    ServerTimeSync timeSync;
    Handler handler;
    List<SessionListener> listeners = new ArrayList<>();
    List<KeevaStore.VoidCallback> observers = new ArrayList<>();
    Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Set when the app goes to the background, or when construction happens outside the
     * foreground; the next return to the foreground queues an end-session task and clears it.
     */
    private boolean pendingSend;
    /**
     * True from the moment uploadEvents starts a load until a response, failure or empty load
     * clears it, so further uploadEvents calls do nothing meanwhile.
     */
    private boolean running;
    private PackageChecker executor;
    ExtraIds extraIds;
    private Settings sessionConfig;
    private Callback networkListener;
    ResourceLoader networkWatcher;
    private EventGenerator eventGenerator;

    public SessionManager(Context context, ConfigFlags configFlags, ExtraIds extraIds, boolean inForeground) {
        // The existing handler is kept so that crashes are still passed on after this session's
        // own cleanup runs.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable error) {
                // stop runs first, dropping queued handler work and the network listener before
                // the previous handler sees the crash.
                SessionManager.this.stop();
                if (SessionManager.this.previousHandler != null) {
                    SessionManager.this.previousHandler.uncaughtException(thread, error);
                }
            }
        });
        this.extraIds = extraIds;
        this.context = context;
        this.executor = new PackageChecker(context);
        KeevaStore keevaStore = new KeevaStore(context, decodeString('\u6432', 0, 25).intern(), decodeString('\ua537', 25, 24).intern());
        this.eventStore = new EventStore(decodeString('\u33fc', 49, 8).intern(), decodeString('\0', 57, 6).intern(), keevaStore);
        String storedCount = keevaStore.getString(decodeString('\u8ae2', 305, 10).intern());
        // A stored value of "4" gives 5, which is written back; a missing or empty value gives 1.
        // A non-numeric stored value makes parseInt throw out of the constructor.
        int sessionCount = !TextUtils.isEmpty(storedCount) ? Integer.parseInt(storedCount) + 1 : 1;
        keevaStore.putString(decodeString('\u8ae2', 305, 10).intern(), String.valueOf(sessionCount));
        String installId = keevaStore.getString(decodeString('\u8fb0', 315, 16).intern());
        // The install ID is generated only when none is stored, so later sessions reuse the same
        // value.
        if (TextUtils.isEmpty(installId)) {
            installId = UUID.randomUUID().toString();
            keevaStore.putString(decodeString('\u8fb0', 315, 16).intern(), installId);
        }
        this.eventGenerator = new EventGenerator(context, configFlags, sessionCount, installId);
        this.networkWatcher = new ResourceLoader(context);
        this.active = false;
        this.sessionConfig = new Settings();
        // Messages on this thread's handler are cleared by both stop and onAppBackground.
        HandlerThread handlerThread = new HandlerThread(decodeString('\u3b50', 63, 14).intern());
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.timeSync = new ServerTimeSync(context, sessionCount);
        this.pendingSend = !inForeground;
        // A forced sync is queued at once, but uploadEvents does nothing while active is false.
        scheduleSync(true);
        // Each time the connection reports it is ready, a non-forced sync is queued.
        this.networkListener = new Callback() {
            @Override
            public final void onReady() {
                SessionManager.this.scheduleSync(false);
            }
        };
        this.networkWatcher.getConnection().addListener(this.networkListener);
        ActivityTracker.getInstance().addListener(new ActivityListener() {
            @Override
            public final void onAppSentToBackground(Activity activity) {
                SessionManager.this.onAppBackground();
            }

            @Override
            public final void onAppReturnedToForeground(Activity activity) {
                // The end-session task is queued only if a background transition, or construction
                // in the background, set the flag; the flag is cleared either way.
                if (SessionManager.this.pendingSend) {
                    SessionEndCallback callback = new SessionEndCallback(SessionManager.this);
                    SessionManager.this.executor.execute(new SessionEventTask(SessionManager.this, callback));
                }
                SessionManager.this.pendingSend = false;
            }
        });
    }

    /**
     * The config is swapped under the lock, and the time sync receives it later, on the main
     * thread, only when syncServerTime is true.
     */
    public final synchronized void setConfig(final Settings config, boolean syncServerTime) {
        this.sessionConfig = config;
        if (syncServerTime) {
            MainThreadPoster.post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    SessionManager.this.timeSync.setConfig(config);
                }
            });
        }
    }

    /**
     * After this, uploadEvents is a no-op until resume, pending handler messages are discarded and
     * the watcher no longer notifies this session.
     */
    public final synchronized void stop() {
        this.active = false;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.networkWatcher.stop();
        if (this.networkListener != null) {
            this.networkWatcher.getConnection().removeListener(this.networkListener);
        }
    }

    public final synchronized void resume() {
        this.active = true;
        scheduleSync(true);
    }

    public final synchronized void addListener(SessionListener sessionListener) {
        this.listeners.add(sessionListener);
    }

    public final synchronized void addObserver(KeevaStore.VoidCallback voidCallback) {
        this.observers.add(voidCallback);
    }

    /**
     * startSession and endSession both queue a SessionEventTask on the package executor and differ
     * only in the callback they pass.
     */
    public final void startSession() {
        SessionStartCallback callback = new SessionStartCallback(this);
        this.executor.execute(new SessionEventTask(this, callback));
    }

    public final void endSession() {
        SessionEndCallback callback = new SessionEndCallback(this);
        this.executor.execute(new SessionEventTask(this, callback));
    }

    /**
     * Going to the background marks pendingSend, queues a task with a start callback, then clears
     * pending handler work and queues a forced sync. Any exception is reported instead of
     * propagating to the activity callback.
     */
    public final void onAppBackground() {
        try {
            this.pendingSend = true;
            SessionStartCallback callback = new SessionStartCallback(this);
            this.executor.execute(new SessionEventTask(this, callback));
            // The handler cleanup and scheduleSync share this object's lock with stop and resume.
            synchronized (this) {
                if (this.handler != null) {
                    this.handler.removeCallbacksAndMessages(null);
                }
                scheduleSync(true);
            }
        } catch (Exception e) {
            ErrorReporter.logError(decodeString('\u9586', 77, 16).intern(), decodeString('\u6454', 93, 26).intern(), e, false);
        }
    }

    /**
     * Tag, message and traceKey are always written, details only when non-empty, and extra is
     * merged last. On JSONException the partly filled object is still returned.
     */
    public static JSONObject buildEvent(String tag, String message, String traceKey, String details, JSONObject extra) {
        JSONObject event = new JSONObject();
        try {
            event.put(decodeString('\0', 119, 5).intern(), tag);
            event.put(decodeString('\u94a6', 124, 5).intern(), message);
            event.put(decodeString('\0', 129, 6).intern(), traceKey);
            if (!TextUtils.isEmpty(details)) {
                event.put(decodeString('\u62a8', 135, 5).intern(), details);
            }
            if (extra != null) {
                JsonUtils.merge(event, extra);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u9586', 77, 16).intern(), decodeString('\0', 140, 26).intern(), e);
        }
        return event;
    }

    public final void trackEvent(String eventName, JSONObject data) {
        sendEvent(eventName, data, null);
    }

    /**
     * Blocked names are logged and dropped. Otherwise the generator sends the event with the
     * connection's current sync flag; a response clears running and queues a non-forced sync,
     * while a failure only clears running.
     */
    public final void sendEvent(String eventName, JSONObject data, JSONObject options) {
        LogUtils.LogDebug(decodeString('\u9586', 77, 16).intern(), new StringBuilder().append(decodeString('\u14a4', 166, 22).intern()).append(eventName).append(decodeString('\u44b1', 188, 17).intern()).toString(), data);
        try {
            if (getSessionConfig().getBlockedEvents().contains(eventName)) {
                LogUtils.LogDebug(decodeString('\u9586', 77, 16).intern(), new StringBuilder().append(decodeString('\ud69e', 205, 29).intern()).append(eventName).append(decodeString('\u11a1', 234, 21).intern()).toString());
            } else {
                LogUtils.LogDebug(decodeString('\u9586', 77, 16).intern(), new StringBuilder().append(decodeString('\0', 255, 32).intern()).append(eventName).toString());
                this.eventGenerator.sendEvent(eventName, data, options, this.networkWatcher.getConnection().isSyncEnabled(), new UploadCallback(this) {
                    @Override
                    public final void onResponse(HttpResponse httpResponse) {
                        SessionManager.this.setRunning(false);
                        SessionManager.this.scheduleSync(false);
                    }

                    @Override
                    public final void onFailure(HttpResponse httpResponse, String message) {
                        SessionManager.this.setRunning(false);
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.logError(decodeString('\u9586', 77, 16).intern(), decodeString('\0', 287, 18).intern(), e, false);
        }
    }

    private synchronized boolean isRunning() {
        return this.running;
    }

    final synchronized void setRunning(boolean running) {
        this.running = running;
    }

    final synchronized Settings getSessionConfig() {
        return this.sessionConfig;
    }

    private synchronized boolean isActive() {
        return this.active;
    }

    /**
     * The force flag is handed to the EventLoader that is queued on the event store.
     */
    private synchronized void scheduleSync(boolean force) {
        this.eventStore.post(new EventLoader(this, force));
    }

    /**
     * A load starts only when the session is active, a base URL is configured and no load is in
     * flight. running is set before loadEvents, so calls made before its callback clears the flag
     * return without loading.
     */
    final synchronized void uploadEvents() {
        if (isActive()) {
            if (!TextUtils.isEmpty(getSessionConfig().getBaseUrl()) && !isRunning()) {
                setRunning(true);
                LogUtils.LogDebug(decodeString('\u9586', 77, 16).intern(), decodeString('\0', 331, 25).intern());
                this.eventStore.loadEvents(getSessionConfig().getLimit(), new EventUploadHandler(this));
            }
        }
    }

    // Strips the configured keys, stores the event and hands it to the listeners on the main thread.
    static void saveEvent(SessionManager session, JSONObject json, SafeRunnable runnable) {
        // Keys are removed before storing, so stripped fields reach neither the store nor the
        // listeners.
        for (String key : session.getSessionConfig().getStrippedKeys()) {
            json.remove(key);
        }
        JsonRecord jsonRecord = new JsonRecord(EventStore.toEnvelope(json));
        // Strings longer than the configured maximum are cut down before the record is stored and
        // before its JSON is passed on.
        jsonRecord.truncateStrings(session.getSessionConfig().getMaxStringLength());
        session.eventStore.putAsync(jsonRecord.getHolder(), runnable);
        JSONObject eventJson = jsonRecord.getJson();
        ArrayList<SessionListener> listenersCopy;
        // The listener list is copied under the lock, so listeners added during notification do
        // not change the list being delivered to.
        synchronized (session) {
            listenersCopy = new ArrayList<>(session.listeners);
        }
        MainThreadPoster.post(new ListenerNotifier(session, listenersCopy, eventJson));
        MainThreadPoster.post(runnable);
    }

    /**
     * With a limit of 50, a count of 50 returns true and a count of 49 returns false.
     */
    static boolean hasReachedLimit(SessionManager session, int count) {
        return count >= session.getSessionConfig().getLimit();
    }

    /**
     * Returns 100 when there is no config or when the config is enabled; only a disabled config
     * yields its timeout value.
     */
    static int getEffectivePercent(SessionManager session) {
        if (session.getSessionConfig() == null) {
            return 100;
        }
        if (!session.getSessionConfig().isEnabled()) {
            return session.getSessionConfig().getTimeoutMillis();
        }
        return 100;
    }

    static boolean isEventAllowed(SessionManager session, JsonRecord jsonRecord) {
        // Names in the dropped-events list are rejected; EventUploadHandler then deletes such
        // records from the store.
        return !session.getSessionConfig().getDroppedEvents().contains(jsonRecord.getName());
    }

    static void uploadRecords(SessionManager session, List<JsonRecord> records, Reporter reporter) {
        JSONArray events = new JSONArray();
        for (JsonRecord jsonRecord : records) {
            JSONObject json = jsonRecord.getJson();
            // A record without this field gets it copied from its timestamp, and optLong gives 0
            // when no timestamp is present.
            if (!json.has(decodeString('\0', 356, 3).intern())) {
                try {
                    json.put(decodeString('\0', 356, 3).intern(), json.optLong(JsonKeys.TIMESTAMP_KEY));
                } catch (JSONException e) {
                    // the event is sent without this field
                }
            }
            // When syncJson returns true the record is written back to the store, so the adjusted
            // JSON is kept for later loads.
            if (session.timeSync.syncJson(json)) {
                session.eventStore.putAsync(jsonRecord.getHolder(), null);
            }
            events.put(json);
        }
        // Every record in the list goes out in one batch, and the callback receives both the JSON
        // array and the source records.
        session.eventGenerator.sendBatch(events, session.networkWatcher.getConnection().isSyncEnabled(), new BatchUploadCallback(session, events, records, reporter));
    }

    /**
     * A disabled config yields the base URL; an enabled one yields the auth token.
     */
    static String getEffectiveValue(SessionManager session) {
        if (!session.getSessionConfig().isEnabled()) {
            return session.getSessionConfig().getBaseUrl();
        }
        return session.getSessionConfig().getAuthToken();
    }

    interface JsonCallback {
        void onResult(JSONObject data);
    }

    /**
     * Character i of the result is keyLong times i, XORed with charTable[n + i] and with c, then
     * cut to 16 bits. The range n to n + totalLen - 1 must fit inside the 359-entry table. A
     * totalLen of 0 returns an empty string, and a negative one throws when the array is created.
     */
    private static String decodeString(char c, int n, int totalLen) {
        char[] result = new char[totalLen];
        if (0 < totalLen) {
            int i = 0;
            while (true) {
                int actualIndex = n + i;
                long key = keyLong * i;
                char tableVal = charTable[actualIndex];
                result[i] = (char) (key ^ tableVal ^ c);
                if (i + 1 >= totalLen) {
                    break;
                }
                i++;
            }
        }
        return new String(result);
    }

    /**
     * One instance acts as the store's load listener and as the batch reporter, so the load and
     * its upload share the same running-flag cleanup.
     */
    private final class EventUploadHandler implements Reporter, EventStore.EventLoadListener {
        private SessionManager session;

        EventUploadHandler(SessionManager sessionManager) {
            this.session = sessionManager;
        }

        @Override
        public final void onEventsLoaded(List<JsonEnvelope> list) {
            try {
                if (list != null) {
                    if (!list.isEmpty()) {
                        // The priority queue polls records in JsonRecord's natural order, which
                        // sets the order of the uploaded batch.
                        Queue<JsonRecord> priorityQueue = new PriorityQueue<>();
                        for (JsonEnvelope envelope : list) {
                            priorityQueue.add(new JsonRecord(envelope));
                        }
                        List<JsonRecord> records = new ArrayList<>();
                        JsonRecord poll = priorityQueue.poll();
                        while (poll != null) {
                            if (isEventAllowed(this.session, poll)) {
                                // A record with no name is given the configured base URL as its
                                // name before it is uploaded.
                                if (TextUtils.isEmpty(poll.getNameOrNull())) {
                                    poll.setName(this.session.getSessionConfig().getBaseUrl());
                                }
                                records.add(poll);
                            } else {
                                // Records whose names are in the dropped list are deleted from the
                                // store instead of being left for the next load.
                                this.session.eventStore.remove(poll.getHolder());
                            }
                            poll = priorityQueue.poll();
                        }
                        // When the list is null, empty or entirely dropped, control falls through
                        // so that running is cleared and later uploads are not blocked.
                        if (!records.isEmpty()) {
                            uploadRecords(this.session, records, this);
                            return;
                        }
                    }
                }
                this.session.setRunning(false);
            } catch (Exception e) {
                // Any exception also clears running, so one bad record cannot leave uploads stuck.
                this.session.setRunning(false);
            }
        }

        @Override
        public final void onResponse(HttpResponse httpResponse) {
            // A successful batch queues a non-forced sync so further stored events can be loaded,
            // while a failure below only clears running and leaves the records stored.
            this.session.setRunning(false);
            this.session.scheduleSync(false);
        }

        @Override
        public final void onFailure(HttpResponse httpResponse, String message) {
            this.session.setRunning(false);
        }
    }
}
