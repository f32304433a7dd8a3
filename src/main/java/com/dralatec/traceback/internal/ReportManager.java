/*
 * Keeps a remote configuration for the reporting component and runs a repeating send cycle. The
 * constructor reads previously saved JSON from local storage and spreads it across the flag,
 * settings and identity helpers, and the accessors read values from that JSON with built-in
 * defaults. sendReport builds a device-info JSON body and posts it through the ApiClient. The
 * nested response handler saves a 2xx body, merges it back through loadConfig, wakes queued
 * listeners on the main thread and schedules the next send after getInterval(). The sending flag
 * is cleared when a send starts and set when listeners are notified, and it decides whether a
 * newly added listener runs at once or waits.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config and flag access is synchronized on the instance. After construction, the two listener
 * lists are touched only inside runnables posted to the main thread.
 */
public final class ReportManager extends ConfigBase {
    // Packed table and seed used by decodeString
    private static char[] decodeChars = new char[132];
    /**
     * Multiplied by the character's position and mixed into each decoded character, so equal table
     * entries at different positions decode differently.
     */
    private static long decodeSeed = -1170476242137453669L;
    // Counters advanced along every call path
    static int tickA = 1;
    static int tickB;

    /**
     * The response handler writes the persisted server config here, and loadStoredConfig reads it
     * back during construction.
     */
    KeevaStore storage;
    private boolean reportingOn;
    /**
     * Set to true by the runnable that notifyCallbacks posts, and reset to false when sendReport
     * starts a new request.
     */
    private boolean sending;
    /**
     * One-shot listeners: run once at the next notification and then cleared.
     */
    private List<QueueReadyListener> waitingCallbacks;
    /**
     * Listeners run at every notification; nothing here removes them.
     */
    private List<QueueReadyListener> activeCallbacks;
    private ApiClient requester;
    private FlagConfig settings;
    private RemoteSettings configStore;
    private ClientIdentity clientIdentity;
    private DeviceInfoBuilder deviceInfoBuilder;
    private ExtraIds extraIds;
    /**
     * notifyCallbacks, addCallback and retryLater do nothing when this is null.
     */
    Handler mainHandler;

    private final boolean enabled = true;

    /**
     * 24 h = 86,400,000 ms, which fits in an int; this is the fallback for getTtl.
     */
    private final int retentionMillis = (int) TimeUnit.HOURS.toMillis(24);
    /**
     * 5,000 ms, the fallback for getTimeout and so the retry delay after a failed status.
     */
    private final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(5);
    /**
     * 12 h = 43,200,000 ms, the fallback for getInterval, which is the delay before the next send
     * after a handled response.
     */
    private final int intervalMillis = (int) TimeUnit.HOURS.toMillis(12);
    private final double defaultRate = 5;
    private final boolean debugMode = false;

    /**
     * Storage must be created before initialize, because loadStoredConfig reads from it. Creating
     * the manager does not start a send by itself.
     */
    public ReportManager(Context context, ApiClient requester, ExtraIds extraIds, ConfigFlags flags, boolean reportingOn) {
        this.storage = new KeevaStore(context, decodeString('\0', 0, 28).intern(), decodeString('\0', 28, 20).intern());
        this.requester = requester;
        this.sending = false;
        this.reportingOn = reportingOn;
        this.extraIds = extraIds;
        this.deviceInfoBuilder = new DeviceInfoBuilder(context, flags);
        this.mainHandler = new Handler(Looper.getMainLooper());
        initialize(loadStoredConfig(), new RemoteConfig());
        this.waitingCallbacks = new ArrayList<>();
        this.activeCallbacks = new ArrayList<>();
    }

    /**
     * The helpers are first built from an empty RemoteConfig. The stored JSON is then pushed into
     * this object and each helper through loadConfig, and applyConfig runs last with that same
     * RemoteConfig.
     */
    private synchronized void initialize(JSONObject storedSettings, RemoteConfig serverSettings) {
        settings = new FlagConfig(serverSettings);
        configStore = new RemoteSettings(serverSettings);
        clientIdentity = new ClientIdentity(serverSettings);
        loadConfig(storedSettings);
        applyConfig(serverSettings);
        tickB = (tickA + 71) % 128;
    }

    public final boolean isReportingOn() {
        tickA = (tickB + 53) % 128;
        boolean on = reportingOn;
        tickB = (tickA + 117) % 128;
        return on;
    }

    /**
     * Builds a new HookSettings from the values the FlagConfig holds at the time of the call, all
     * read under the instance lock.
     */
    public final synchronized HookSettings getRequestParams() {
        FlagConfig config = this.settings;
        HookSettings params;

        params = new HookSettings()
                .setKeyList(config.getConfig().readKeyList())
                .setRetryLimit(config.getConfig().readRetryLimit())
                .setPending(config.getConfig().readPending())
                .setBatchSize(config.getConfig().readBatchSize())
                .setEnabled(config.isEnabled())
                .setActive(config.isActive());
        tickB = (tickA + 125) % 128;
        return params;
    }

    /**
     * Delegates to RemoteSettings and passes withExtraInfo straight through.
     */
    public final synchronized Settings getPayload(boolean withExtraInfo) {
        tickB = (tickA + 65) % 128;
        Settings payload;
        payload = configStore.buildSettings(withExtraInfo);
        tickA = (tickB + 23) % 128;
        return payload;
    }

    public final synchronized SessionIdHolder getClientInfo() {
        tickB = (tickA + 57) % 128;
        return clientIdentity.buildClientInfo();
    }

    /**
     * Passes one JSON object to the base class first and then to the three helpers, all under the
     * lock. The synchronized getters therefore never see the helpers partly updated.
     */
    @Override
    public final synchronized void loadConfig(JSONObject serverSettings) {
        tickB = (tickA + 109) % 128;
        super.loadConfig(serverSettings);
        settings.loadConfig(serverSettings);
        configStore.loadConfig(serverSettings);
        clientIdentity.loadConfig(serverSettings);
        tickB = (tickA + 117) % 128;
    }

    public final synchronized void setSending(boolean sending) {
        tickA = (tickB + 79) % 128;
        this.sending = sending;
        tickB = (tickA + 75) % 128;
    }

    public final synchronized boolean isSending() {
        tickA = (tickB + 123) % 128;
        boolean result = sending;
        tickB = (tickA + 73) % 128;
        return result;
    }

    /**
     * Gives the loader and a runnable to the task runner's runWhenReady; when that runnable runs,
     * it calls listener.onReady with this manager.
     */
    public final void dispatch(final ValueLoader loader, final QueueReadyListener listener) {
        final ReportManager self = this;

        getTaskRunner().runWhenReady(loader, new SafeRunnable() {
                      @Override
                      public final void safeRun() {
                          listener.onReady(self);
                      }
                  });

        tickA = (tickB + 93) % 128;
    }

    /**
     * A missing value and unparsable stored text both yield an empty JSONObject, so the first
     * launch starts from the defaults.
     */
    private JSONObject loadStoredConfig() {
        tickA = (tickB + 39) % 128;

        String storedSettings = this.storage.getString(decodeString('\ufbec', 48, 13).intern());

        if (storedSettings != null) {
            try {
                return new JSONObject(storedSettings);
            } catch (JSONException ignored) {
                // falls back to an empty configuration
            }
        }
        JSONObject settings = new JSONObject();

        tickA = (tickB + 43) % 128;
        return settings;
    }

    /**
     * Clears the sending flag first, so a non-immediate listener added during the request is
     * queued instead of run at once. If building the device info throws JSONException, the error
     * is logged and an empty body is still sent.
     */
    public final void sendReport() {
        this.setSending(false);

        JSONObject data = new JSONObject();
        try {
            data = this.deviceInfoBuilder.buildDeviceInfo(new JSONObject(), requester.getStore().shouldSendDeviceData(), true, false);
            tickB = (tickA + 105) % 128;
        } catch (JSONException exception) {
            LogUtils.LogError(decodeString('\0', 61, 19).intern(), decodeString('\0', 80, 25).intern(), exception);
        }

        // The handler created here drives the rest of the cycle: it notifies listeners and
        // schedules the next sendReport.
        requester.load(extraIds.getUrl(decodeString('\u5986', 105, 6).intern()), data, new ReportResponseHandler(this));
        tickB = (tickA + 119) % 128;
    }

    /**
     * Posts to the main thread a runnable that sets sending, runs each waiting listener once and
     * clears that list, then runs every active listener.
     */
    final synchronized void notifyCallbacks() {
        tickB = (tickA + 13) % 128;

        if (this.mainHandler == null) {
            return;
        }
        final ReportManager self = this;

        this.mainHandler.post(new SafeRunnable() {
                                  @Override
                                  public final void safeRun() {
                                      self.setSending(true);

                                      for (Iterator<QueueReadyListener> iterator = self.waitingCallbacks.iterator(); iterator.hasNext();) {
                                          QueueReadyListener callback = iterator.next();
                                          callback.onReady(self);
                                      }

                                      self.waitingCallbacks.clear();

                                      for (Iterator<QueueReadyListener> iterator = self.activeCallbacks.iterator(); iterator.hasNext();) {
                                          QueueReadyListener callback = iterator.next();
                                          callback.onReady(self);
                                      }
                                  }
                              });
        tickB = (tickA + 65) % 128;
    }

    /**
     * Four cases: with immediate true and sending true, the callback is stored as active and
     * called now. With immediate true and sending false, it is stored and first called at the next
     * notification. With immediate false and sending true, it is called now and not kept. With
     * immediate false and sending false, it waits for the next notification.
     */
    public final synchronized void addCallback(final QueueReadyListener callback, final boolean immediate) {
        tickB = (tickA + 77) % 128;

        final ReportManager self = this;
        if (this.mainHandler != null) {
            this.mainHandler.post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    if (immediate) {
                        self.activeCallbacks.add(callback);
                    }

                    if (self.isSending()) {
                        callback.onReady(self);
                        return;
                    }

                    if (!immediate) {
                        self.waitingCallbacks.add(callback);
                    }
                }
            });
        }
        tickB = (tickA + 57) % 128;
    }

    /**
     * The key and the default (false or true) depend on whether tickA + 79 is even. For example,
     * tickA = 1 gives 80, which is even, so the first key with default false is read.
     */
    public final boolean isAllowed() {
        boolean allowed;
        tickB = (tickA + 79) % 128;
        if ((tickA + 79) % 2 == 0) {
            allowed = this.getJson().optBoolean(decodeString('\u0479', 111, 3).intern(), false);
        } else {
            allowed = this.getJson().optBoolean(decodeString('\u0479', 109, 4).intern(), true);
        }

        tickB = (tickA + 93) % 128;
        return allowed;
    }

    public final double getRate() {
        tickA = (tickB + 69) % 128;
        // optDouble falls back to 5.0 when the key is absent or not numeric.
        double rate = this.getJson().optDouble(decodeString('\0', 114, 3).intern(), this.defaultRate);
        tickA = (tickB + 69) % 128;
        return rate;
    }

    /**
     * If tickA + 109 is odd, the first key with default false is read. For example, tickA = 0
     * gives 109, which is odd; tickA = 1 gives 110 and reads the second key with default true.
     */
    public final boolean isEnabled() {
        boolean enabled;
        tickB = (tickA + 109) % 128;
        if ((tickA + 109) % 2 != 0) {
            enabled = this.getJson().optBoolean(decodeString('\u6085', 115, 2).intern(), false);
        } else {
            enabled = this.getJson().optBoolean(decodeString('\u6085', 117, 3).intern(), true);
        }

        tickB = (tickA + 31) % 128;
        return enabled;
    }

    /**
     * Both branches fall back to 86,400,000 ms. For example, tickB = 0 gives 33, which is odd, so
     * the table slice at offset 120 with length 3 names the key.
     */
    public final int getTtl() {
        tickA = (tickB + 33) % 128;
        int offset;
        int length;
        if ((tickB + 33) % 2 != 0) {
            offset = 120;
            length = 3;
        } else {
            offset = 100;
            length = 2;
        }
        return this.getJson().optInt(decodeString('\u1c5d', offset, length).intern(), this.retentionMillis);
    }

    /**
     * onFailure uses this value as the retry delay.
     */
    public final int getTimeout() {
        tickA = (tickB + 29) % 128;
        int timeout = this.getJson().optInt(decodeString('\uca87', 123, 3).intern(), this.timeoutMillis);
        tickA = (tickB + 59) % 128;
        return timeout;
    }

    /**
     * The response handler uses this value as the delay before the next sendReport, after both a
     * successful body and an exception.
     */
    public final int getInterval() {
        tickA = (tickB + 69) % 128;
        int interval = this.getJson().optInt(decodeString('\0', 126, 3).intern(), this.intervalMillis);
        tickB = (tickA + 113) % 128;
        return interval;
    }

    /**
     * Returns a new mutable list on each call.
     */
    public static List<String> createEmptyList() {
        ArrayList<String> list = new ArrayList<>();
        tickB = (tickA + 91) % 128;
        return list;
    }

    // Adds half of the given duration to the value stored under the key, if that key is present
    static void addHalfOffset(JSONObject object, long durationMillis) {
        // Example: a stored 1000 and a duration of 300 give 1150. Long division halves the
        // duration, so a duration of 301 also adds 150. If the key is absent, the object is left
        // unchanged.
        if (object.has(decodeString('\ud9bf', 129, 3).intern())) {
            try {
                object.put(decodeString('\ud9bf', 129, 3).intern(),
                        object.optLong(decodeString('\ud9bf', 129, 3).intern()) + durationMillis / 2L);
            } catch (JSONException e) {
                tickB = (tickA + 37) % 128;
                return;
            }
            tickB = (tickA + 75) % 128;
            return;
        }
        tickB = (tickA + 37) % 128;
    }

    // Decodes a string from the packed character table
    static String decodeString(char method, int offset, int length) {
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            // The table entry is XORed with index × seed as a long and then with the method char,
            // and the result is truncated to 16 bits. offset + length must stay within the
            // 132-entry table, or indexing throws ArrayIndexOutOfBoundsException.
            result[index] = (char) (int) (decodeChars[offset + index] ^ index * decodeSeed ^ method);
            tickA = (tickB + 19) % 128;
        }
        String res = new String(result);
        tickA = (tickB + 83) % 128;
        return res;
    }

    /**
     * A new handler is created for each request and holds a strong reference to its manager.
     */
    static final class ReportResponseHandler implements Reporter {
        private static int tickA = 1;
        private static int tickB;
        private static int[] cipherKeys = {};
        final ReportManager manager;

        ReportResponseHandler(ReportManager manager) {
            this.manager = manager;
        }

        /**
         * Labeled blocks route three outcomes. A status from 200 to 299 stores and applies the
         * body. Any other status goes to onFailure. An exception, including one thrown by
         * onFailure, ends at the log-and-reschedule tail. For example, 204 passes both bounds and
         * counts as success, while 302 breaks out to onFailure.
         */
        @Override
        public final void onResponse(HttpResponse response) {
            Exception failure;
            responseFailed:
            {
                String message;
                notSuccessful:
                {
                    int code;
                    try {
                        code = response.getStatus().getCode();
                        message = response.getStatus().getMessage();
                        if (code < 200) {
                            break notSuccessful;
                        }
                    } catch (Exception exception) {
                        failure = exception;
                        break responseFailed;
                    }

                    tickA = (tickB + 61) % 128;

                    try {
                        if (code > 299) {
                            break notSuccessful;
                        }

                        JSONObject jsonObject = response.getJson();
                        LogUtils.LogDebug(decryptString(new int[]{}, 19).intern(),
                                decryptString(new int[]{}, 29).intern(), jsonObject);
                        // A copy with one key removed is what gets persisted, so that entry stays
                        // only in the in-memory config that loadConfig receives.
                        JSONObject stored = JsonUtils.copy(jsonObject);
                        stored.remove(decryptString(new int[]{}, 3).intern());
                        manager.storage.putString(decryptString(new int[]{}, 13).intern(), stored.toString());
                        jsonObject.put(decryptString(new int[]{}, 2).intern(), TracebackUtils.getCalendarMillis());
                        jsonObject.put(decryptString(new int[]{}, 2).intern(), TracebackUtils.getElapsedMillis());
                        // Shifts the value under addHalfOffset's key by half the request's
                        // round-trip time before the merged JSON is applied.
                        ReportManager.addHalfOffset(jsonObject, response.getRoundTripMillis());
                        manager.loadConfig(jsonObject);
                    } catch (Exception exception) {
                        failure = exception;
                        break responseFailed;
                    }

                    tickA = (tickB + 9) % 128;
                    // On success, queued listeners run and the next send is scheduled after
                    // getInterval().
                    manager.notifyCallbacks();
                    retryLater(manager.getInterval());
                    return;
                }

                // Reached for a status below 200 or above 299; onFailure handles the logging and
                // any retry.
                try {
                    onFailure(response, message);
                    return;
                } catch (Exception exception) {
                    failure = exception;
                }
            }

            // Even after an exception, listeners are still notified and the next send is still
            // scheduled, so a bad body does not stop the cycle.
            ErrorReporter.logError(decryptString(new int[]{}, 19).intern(),
                    decryptString(new int[]{}, 32).intern(), failure, false);
            manager.notifyCallbacks();
            retryLater(manager.getInterval());
        }

        /**
         * A null response maps to code -1. 403 is the only code that schedules no retry, which
         * stops the send loop until something else calls sendReport.
         */
        @Override
        public final void onFailure(HttpResponse response, String message) {
            int code;

            if (response == null) {
                code = -1;
            } else {
                tickA = (tickB + 53) % 128;
                code = response.getStatus().getCode();
            }

            LogUtils.LogError(decryptString(new int[]{}, 19).intern(),
                    decryptString(new int[]{}, 34).intern() + code);
            if (code != HttpURLConnection.HTTP_FORBIDDEN) {
                tickB = (tickA + 37) % 128;
                retryLater(manager.getTimeout());
            }
        }

        /**
         * Checks mainHandler under the manager lock but posts through MainThreadPoster. The
         * delayed runnable starts a whole new sendReport, which clears sending again.
         */
        private void retryLater(int delay) {
            synchronized (manager) {
                if (manager.mainHandler != null) {
                    MainThreadPoster.postDelayed(new SafeRunnable() {
                        @Override
                        public final void safeRun() {
                            manager.sendReport();
                        }
                    }, delay);
                }
            }
        }

        // Decodes a string packed as pairs of ints, four chars per block
        private static String decryptString(int[] packed, int length) {
            // Returns empty text when the packed ints hold fewer than length chars, at two chars
            // per int. Otherwise each pair of ints becomes four chars, the high and low 16 bits of
            // each, which are passed through CharCipher.process with a copy of cipherKeys. packed
            // must have an even length.
            if (packed.length << 1 < length) return "";
            tickA = (tickB + 97) % 128;
            char[] block = new char[4];
            char[] result = new char[packed.length << 1];
            int[] keys = cipherKeys.clone();
            for (int index = 0; index < packed.length; index += 2) {
                tickB = (tickA + 83) % 128;
                block[0] = (char) (packed[index] >> 16);
                block[1] = (char) packed[index];
                int next = index + 1;
                block[2] = (char) (packed[next] >> 16);
                block[3] = (char) packed[next];
                CharCipher.process(block, keys, false);
                int position = index << 1;
                result[position] = block[0];
                result[position + 1] = block[1];
                result[position + 2] = block[2];
                result[position + 3] = block[3];
            }
            return new String(result, 0, length);
        }
    }
}
