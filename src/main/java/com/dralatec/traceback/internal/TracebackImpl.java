/*
 * Coordinates the SDK's lifecycle as one process-wide singleton that holds references to its
 * storage, session, report, connector and network components. Every public initialize overload
 * funnels into startInit and then start, which checks the stopped and initialized flags and the
 * user-ID and GAID options. From there it either fetches a GAID on a background thread and
 * re-enters start with it, or posts an InitTask that carries all the start options. The static
 * accessor and setter pairs take the instance as a parameter, so helpers that hold only the
 * instance can attach and read the components. Most later calls (user IDs, tags, purchases, test
 * mode, listener) check that stop has not run, and several also require the initialized flag, so
 * they only act between initialization and shutdown. Log messages and store keys are built at
 * runtime by decryptString from a character table that the static initializer fills when the class
 * loads.
 */
package com.dralatec.traceback.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.UidReadyCallback;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only one instance exists, created by getInstance through the private constructor. Its component
 * fields stay null until the static setters assign them.
 */
public class TracebackImpl extends DralatecTraceback {
    // Counters updated all over the class
    static int indexA;
    /**
     * Multiplier applied per character position in decryptString. It is assigned together with
     * charTable in initCharTable.
     */
    private static long xorKey;
    /**
     * Source characters for decryptString. This array must be filled before any message or key is
     * built, which the static initializer guarantees.
     */
    private static char[] charTable;
    /**
     * Lazily created singleton. getInstance assigns it while holding the class lock, so concurrent
     * first calls still produce one object.
     */
    private static TracebackImpl instance;
    static int indexB;

    /**
     * The component fields below are written only through the static set* helpers. stop()
     * dereferences them once the initialized flag is true, so they must be assigned before
     * markInitialized is called.
     */
    ResourceLoader networkWatcher;
    KeevaStore keevaStore;
    SessionManager sessionManager;
    ReportManager adConfig;
    ConnectorManager adManager;
    // Ad listener for the SDK
    AdListener adListener;
    Context context;
    ValueLoader valueLoader;
    JsonExtras extrasStore;
    /**
     * Set to true only by markInitialized. It gates stop, validateUserId, tags and purchases, and
     * makes any later start call log and return.
     */
    boolean initialized = false;
    /**
     * Becomes true inside stop(). No code in this class resets it, so after shutdown every
     * stopped-checked call keeps being refused.
     */
    private boolean stopped = false;
    /**
     * Read and written only through the synchronized isConsentRequired and setConsentRequired,
     * which outside helpers reach via the static wrappers.
     */
    private boolean consentRequired = false;
    private boolean testMode = false;
    /**
     * Created on demand by getCrossPromotion once a context exists. It stays null before that,
     * which turns the cross-promotion callbacks into no-ops.
     */
    private CrossPromotion crossPromotion = null;
    private MetricReporter purchaseTracker = null;
    private ListReporter tagManager = null;
    /**
     * Holds the user ID, GAID-fetched flag, consent and country code. Access goes through the
     * synchronized getUserInfo so reads and writes share the instance lock.
     */
    private ConfigFlags userInfo = new ConfigFlags();
    /**
     * Collects values from addExtraData and removeExtraData. Neither call checks whether the SDK
     * is initialized or stopped.
     */
    ExtraIds extraIds = new ExtraIds();

    static {
        // The order matters here: initCharTable must run before any decryptString call, and
        // running it in the static block means the table is ready before any method of the class
        // can execute.
        indexB = 1;
        initCharTable();
        instance = null;
        int i = indexA + 93;
        indexB = i % 128;
        int i1 = i % 2;
    }

    /**
     * Static read accessor for helpers that only hold the instance, such as the anonymous
     * callbacks further down. Like the other accessors it returns the field as currently stored,
     * possibly null.
     */
    static AdListener adListenerOf(TracebackImpl impl) {
        int i = indexA + 19;
        indexB = i % 128;
        int i1 = i % 2;
        AdListener listener = impl.adListener;
        int i2 = indexA + 93;
        indexB = i2 % 128;
        if ((i2 % 2 == 0 ? 3 : 36) != 3) {
            return listener;
        }
        try {
            int i3 = 16 / 0;
            return listener;
        } catch (Throwable e) {
            throw e;
        }
    }

    static KeevaStore keevaStoreOf(TracebackImpl impl) {
        int i = indexA + 107;
        indexB = i % 128;
        int i1 = i % 2;
        KeevaStore store = impl.keevaStore;
        int i2 = indexA + 119;
        indexB = i2 % 128;
        if ((i2 % 2 == 0 ? 57 : 52) != 52) {
            try {
                ((TracebackImpl) null).superHashCode();
                return store;
            } catch (Throwable e) {
                throw e;
            }
        }
        return store;
    }

    /**
     * Marks start-up as complete. The only value it returns is true, and once the flag is set,
     * start ignores further initialize calls and the gated APIs begin to accept requests.
     */
    static boolean markInitialized(TracebackImpl impl) {
        int i = indexA + 37;
        indexB = i % 128;
        int i1 = i % 2;
        // Written without taking the instance lock, unlike stopped, which is written inside the
        // synchronized stop.
        impl.initialized = true;
        int i2 = indexB + 33;
        indexA = i2 % 128;
        if ((i2 % 2 != 0 ? 0 : 1) != 1) {
            try {
                int length = ((Object[]) null).length;
                return true;
            } catch (Throwable e) {
                throw e;
            }
        }
        return true;
    }

    static JsonExtras extrasStoreOf(TracebackImpl impl) {
        int i = indexA + 69;
        indexB = i % 128;
        int i1 = i % 2;
        JsonExtras extras = impl.extrasStore;
        int i2 = indexB + 39;
        indexA = i2 % 128;
        if ((i2 % 2 != 0 ? 1 : 0) != 1) {
            return extras;
        }
        try {
            ((TracebackImpl) null).superHashCode();
            return extras;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Returns the context stored by setContext. getCrossPromotion also relies on this field being
     * non-null before it builds its helper.
     */
    static Context contextOf(TracebackImpl impl) {
        int i = indexB + 37;
        indexA = i % 128;
        Context context;
        if ((i % 2 != 0 ? 61 : 88) != 61) {
            context = impl.context;
        } else {
            context = impl.context;
            try {
                ((TracebackImpl) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int i1 = indexA + 31;
        indexB = i1 % 128;
        if ((i1 % 2 == 0 ? 73 : 80) != 80) {
            try {
                ((TracebackImpl) null).superHashCode();
                return context;
            } catch (Throwable e) {
                throw e;
            }
        }
        return context;
    }

    static ValueLoader valueLoaderOf(TracebackImpl impl) {
        int i = indexB + 49;
        indexA = i % 128;
        int i1 = i % 2;
        ValueLoader loader = impl.valueLoader;
        int i2 = indexB + 71;
        indexA = i2 % 128;
        int i3 = i2 % 2;
        return loader;
    }

    /**
     * Used by the addExtraUserId callback to reach the session manager when sending a newly seen
     * extra ID.
     */
    static SessionManager sessionManagerOf(TracebackImpl impl) {
        int i = indexA + 119;
        indexB = i % 128;
        SessionManager manager;
        if ((i % 2 == 0 ? 1 : 0) != 1) {
            manager = impl.sessionManager;
        } else {
            manager = impl.sessionManager;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        return manager;
    }

    static ConnectorManager adManagerOf(TracebackImpl impl) {
        int i = indexA + 119;
        indexB = i % 128;
        int i1 = i % 2;
        ConnectorManager manager = impl.adManager;
        int i2 = indexB + 45;
        indexA = i2 % 128;
        int i3 = i2 % 2;
        return manager;
    }

    /**
     * Lets outside helpers stop the SDK without the stop event that shutdown may track. The
     * argument true makes stop skip the trackEvent call.
     */
    static void stopWithoutEvent(TracebackImpl impl) {
        int i = indexB + 103;
        indexA = i % 128;
        if (i % 2 != 0) {}
        impl.stop(true);
    }

    /**
     * Each set* helper assigns the field and returns the value it was given, so callers can assign
     * and use the new component in one expression.
     */
    static KeevaStore setKeevaStore(TracebackImpl impl, KeevaStore store) {
        int i = indexB + 125;
        indexA = i % 128;
        int i1 = i % 2;
        impl.keevaStore = store;
        int i2 = indexB + 67;
        indexA = i2 % 128;
        int i3 = i2 % 2;
        return store;
    }

    /**
     * Goes through the synchronized getUserInfo rather than the field, so the read is ordered with
     * the other user-info updates.
     */
    static ConfigFlags userInfoOf(TracebackImpl impl) {
        int i = indexA + 21;
        indexB = i % 128;
        int i1 = i % 2;
        ConfigFlags flags = impl.getUserInfo();
        int i2 = indexA + 115;
        indexB = i2 % 128;
        int i3 = i2 % 2;
        return flags;
    }

    static ResourceLoader networkWatcherOf(TracebackImpl impl) {
        int i = indexA + 107;
        indexB = i % 128;
        int i1 = i % 2;
        ResourceLoader watcher = impl.networkWatcher;
        int i2 = indexB + 45;
        indexA = i2 % 128;
        int i3 = i2 % 2;
        return watcher;
    }

    static SessionManager setSessionManager(TracebackImpl impl, SessionManager manager) {
        int i = indexB + 31;
        indexA = i % 128;
        if ((i % 2 != 0 ? 1 : 0) != 1) {
            impl.sessionManager = manager;
        } else {
            impl.sessionManager = manager;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        int i1 = indexA + 65;
        indexB = i1 % 128;
        if ((i1 % 2 == 0 ? 74 : 50) != 50) {
            try {
                ((TracebackImpl) null).superHashCode();
                return manager;
            } catch (Throwable e) {
                throw e;
            }
        }
        return manager;
    }

    /**
     * The only route by which code outside the instance can change consentRequired, because
     * setConsentRequired is private.
     */
    static void applyConsentRequired(TracebackImpl impl, boolean isConsentRequired) {
        int i = indexB + 59;
        indexA = i % 128;
        int i1 = i % 2;
        impl.setConsentRequired(isConsentRequired);
        int i2 = indexB + 59;
        indexA = i2 % 128;
        if ((i2 % 2 != 0 ? 1 : 0) != 0) {
            try {
                ((TracebackImpl) null).superHashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    static boolean consentRequiredOf(TracebackImpl impl) {
        int i = indexA + 71;
        indexB = i % 128;
        int i1 = i % 2;
        boolean required = impl.isConsentRequired();
        int i2 = indexB + 55;
        indexA = i2 % 128;
        if ((i2 % 2 != 0 ? 0 : 1) != 1) {
            try {
                ((TracebackImpl) null).superHashCode();
                return required;
            } catch (Throwable e) {
                throw e;
            }
        }
        return required;
    }

    static Context setContext(TracebackImpl impl, Context context) {
        int i = indexA + 47;
        indexB = i % 128;
        int i1 = i % 2;
        impl.context = context;
        int i2 = indexA + 113;
        indexB = i2 % 128;
        if ((i2 % 2 == 0 ? 1 : 0) != 0) {
            try {
                int length = ((Object[]) null).length;
                return context;
            } catch (Throwable e) {
                throw e;
            }
        }
        return context;
    }

    static ConnectorManager setAdManager(TracebackImpl impl, ConnectorManager manager) {
        int i = indexA + 107;
        indexB = i % 128;
        int i1 = i % 2;
        impl.adManager = manager;
        int i2 = indexA + 69;
        indexB = i2 % 128;
        int i3 = i2 % 2;
        return manager;
    }

    static ReportManager adConfigOf(TracebackImpl impl) {
        int i = indexB + 53;
        indexA = i % 128;
        int i1 = i % 2;
        ReportManager config = impl.adConfig;
        int i2 = indexA + 119;
        indexB = i2 % 128;
        if ((i2 % 2 == 0 ? 73 : 8) != 73) {
            return config;
        }
        try {
            int i3 = 4 / 0;
            return config;
        } catch (Throwable e) {
            throw e;
        }
    }

    static ReportManager setAdConfig(TracebackImpl impl, ReportManager config) {
        int i = indexA + 67;
        indexB = i % 128;
        if ((i % 2 == 0 ? 67 : 57) != 67) {
            impl.adConfig = config;
        } else {
            impl.adConfig = config;
            try {
                int i1 = 6 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int i1 = indexB + 15;
        indexA = i1 % 128;
        int i2 = i1 % 2;
        return config;
    }

    /**
     * Called from the GAID callback in start. It re-enters start with the fetched GAID as the user
     * ID and keeps the caller's app key, test mode, collection, version-validation and attribution
     * options.
     */
    static void startWithUserId(TracebackImpl impl, Application application, Activity activity, String appKey,
            String userId, boolean isTestMode, boolean collectGAID, boolean validateVersions, boolean sendAttData) {
        int i = indexA + 119;
        indexB = i % 128;
        if ((i % 2 == 0 ? 61 : 59) != 59) {
            impl.start(application, activity, appKey, userId, true, isTestMode, collectGAID, validateVersions,
                    sendAttData);
        } else {
            impl.start(application, activity, appKey, userId, false, isTestMode, collectGAID, validateVersions,
                    sendAttData);
        }
    }

    /**
     * Forces a user-ID update with newUser true, so updateUserId always runs adManager.start, and
     * with overtakeToken false, unlike changeUserId, which passes true.
     */
    static void refreshUserId(TracebackImpl impl, Context context, String userId, boolean attachListeners) {
        int i = indexB + 89;
        indexA = i % 128;
        int i1 = i % 2;
        impl.updateUserId(context, userId, true, false, attachListeners);
        int i2 = indexA + 91;
        indexB = i2 % 128;
        int i3 = i2 % 2;
    }

    static ValueLoader setValueLoader(TracebackImpl impl, ValueLoader loader) {
        int i = indexA + 97;
        indexB = i % 128;
        if ((i % 2 == 0 ? 15 : 28) != 28) {
            impl.valueLoader = loader;
            try {
                ((TracebackImpl) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            impl.valueLoader = loader;
        }
        return loader;
    }

    static JsonExtras setExtrasStore(TracebackImpl impl, JsonExtras extras) {
        int i = indexB + 11;
        indexA = i % 128;
        int i1 = i % 2;
        impl.extrasStore = extras;
        int i2 = indexA + 9;
        indexB = i2 % 128;
        if ((i2 % 2 == 0 ? 1 : 0) != 1) {
            return extras;
        }
        try {
            int length = ((Object[]) null).length;
            return extras;
        } catch (Throwable e) {
            throw e;
        }
    }

    static ResourceLoader setNetworkWatcher(TracebackImpl impl, ResourceLoader watcher) {
        int i = indexA + 75;
        indexB = i % 128;
        int i1 = i % 2;
        impl.networkWatcher = watcher;
        int i2 = indexA + 99;
        indexB = i2 % 128;
        int i3 = i2 % 2;
        return watcher;
    }

    static ExtraIds extraIdsOf(TracebackImpl impl) {
        int i = indexA + 65;
        indexB = i % 128;
        int i1 = i % 2;
        ExtraIds ids = impl.extraIds;
        int i2 = indexA + 111;
        indexB = i2 % 128;
        int i3 = i2 % 2;
        return ids;
    }

    /**
     * Creation is guarded by the class lock. After the first call the same object is returned for
     * the rest of the process.
     */
    public static TracebackImpl getInstance() {
        synchronized (TracebackImpl.class) {
            if (instance == null) {
                instance = new TracebackImpl();
            }
        }
        return instance;
    }

    private TracebackImpl() {
    }

    /**
     * The four initialize overloads differ only in where the Application comes from and whether a
     * config is passed. All of them end in startInit.
     */
    @Override
    public void initialize(Application application, String appKey) {
        int i = indexB + 93;
        indexA = i % 128;
        int i1 = i % 2;
        startInit(application, null, appKey, null);
        int i2 = indexB + 99;
        indexA = i2 % 128;
        if ((i2 % 2 != 0 ? 68 : 44) != 44) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public void initialize(Application application, String appKey, DralatecConfig config) {
        int i = indexA + 109;
        indexB = i % 128;
        int i1 = i % 2;
        startInit(application, null, appKey, config);
        int i2 = indexA + 113;
        indexB = i2 % 128;
        int i3 = i2 % 2;
    }

    @Override
    public void initialize(Activity activity, String appKey) {
        int i = indexA + 47;
        indexB = i % 128;
        int i1 = i % 2;
        // The Application is taken from the activity, so a null activity fails here before any
        // state is touched.
        startInit(activity.getApplication(), activity, appKey, null);
        int i2 = indexA + 113;
        indexB = i2 % 128;
        if ((i2 % 2 == 0 ? 70 : 81) != 81) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public void initialize(Activity activity, String appKey, DralatecConfig config) {
        int i = indexB + 37;
        indexA = i % 128;
        int i1 = i % 2;
        startInit(activity.getApplication(), activity, appKey, config);
        int i2 = indexA + 1;
        indexB = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Normalizes the config and turns it into start's flat argument list. A null config becomes
     * the builder's default config.
     */
    private void startInit(Application application, Activity activity, String appKey, @Nullable DralatecConfig config) {
        int i = indexA + 89;
        indexB = i % 128;
        int i1 = i % 2;
        if (config == null) {
            config = new DralatecConfig.Builder().build();
            int i2 = indexB + 57;
            indexA = i2 % 128;
            int i3 = i2 % 2;
        }
        // gaidRequired is true exactly when the config has no user ID set. For example, a default
        // config yields isUserIdSet false, so the comparison (0 != 1) passes true and start will
        // try to use a GAID as the user ID.
        start(application, activity, appKey, config.getUserId(), (!config.isUserIdSet() ? 0 : 1) != 1,
                config.isTestMode(), config.isCollectAdvertisingId(), config.shouldValidateVersions(),
                config.shouldSendAttributionData());
        int i2 = indexB + 107;
        indexA = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Decides between refusing, fetching a GAID first, or posting the real initialization. Every
     * exit path either logs, returns after scheduling async work, or posts InitTask, so start
     * itself never sets initialized.
     */
    private void start(Application application, Activity activity, String appKey,
                        String userId, boolean gaidRequired, boolean isTestMode, boolean collectGAID,
                        boolean validateVersions, boolean sendAttData) {
        int i = 16;
        // This tag is the same decryptString call used as the log tag across the class.
        String TAG = decryptString(16, '\ub437', 0).intern();
        boolean alreadyStopped = isStopped();
        int i1 = 1;
        // A stopped SDK refuses to start again, because stop does not clear the flag.
        if (alreadyStopped) {
            int i2 = indexA + 47;
            indexB = i2 % 128;
            int i3;
            if ((i2 % 2 == 0 ? 35 : 1) != 1) {
                i3 = 112;
                i = 33;
            } else {
                i3 = 48;
            }
            LogUtils.ExtLogError(TAG, decryptString(i3, '\0', i).intern());
            return;
        }
        // A second start after InitTask has marked the instance initialized only logs at debug
        // level and returns.
        if (this.initialized) {
            int i2 = indexA + 95;
            indexB = i2 % 128;
            int i3 = i2 % 2;
            LogUtils.LogDebug(TAG, decryptString(39, '\ub89a', 64).intern());
            return;
        }
        // Fails only when a GAID is required but collection is disabled. For example, a config
        // with no user ID and collectAdvertisingId false falls through to the error log below, and
        // nothing is registered or posted.
        if ((gaidRequired ? 1 : 0) != 1 || collectGAID) {
            // Passes when a user ID was given or a GAID will be fetched. An empty user ID without
            // GAID fetching goes to the error log after this block.
            if ((TextUtils.isEmpty(userId) ? 1 : 0) != 1 || gaidRequired) {
                // The activity tracker, frame dispatcher and touch monitor are hooked up before
                // the GAID and app-key checks, so they are registered even on a run that later
                // logs a missing app key.
                ActivityTracker.getInstance().init(application, activity);
                FrameDispatcher.getInstance().register();
                TouchMonitor.getInstance().attachListener();
                // GAID path: it records that a GAID is being fetched, starts the background fetch
                // and returns at once. Initialization continues only when onUidReady calls back
                // into start.
                if (gaidRequired) {
                    getUserInfo().setGaidFetched(gaidRequired);
                    TracebackImpl self = this;
                    getGAIDWithFallbackAsync(application.getApplicationContext(), new UidReadyCallback() {
                        @Override
                        public final void onUidReady(String gaid) {
                            TracebackImpl.startWithUserId(self, application, activity, appKey, gaid, isTestMode,
                                    collectGAID, validateVersions, sendAttData);
                        }
                    });
                    int i2 = indexB + 87;
                    indexA = i2 % 128;
                    int i3 = i2 % 2;
                    return;
                }
                // The app key is checked only on the non-GAID pass, so an empty key is reported
                // after the GAID arrives and start is re-entered.
                if (TextUtils.isEmpty(appKey)) {
                    int i2 = indexB + 123;
                    indexA = i2 % 128;
                    int i3;
                    int i4;
                    if ((i2 % 2 == 0 ? 0 : i1) != 0) {
                        i3 = 29;
                        i4 = 10077;
                    } else {
                        i3 = 49;
                        i4 = 234;
                    }
                    LogUtils.ExtLogError(TAG, decryptString(i3, '\0', i4).intern());
                    return;
                }
                // All remaining start-up work happens in the posted task, which receives every
                // option resolved so far.
                TaskRunner.post(new InitTask(this, application, isTestMode, activity, appKey, collectGAID,
                        validateVersions, sendAttData, userId));
                return;
            }
            int i2 = indexB + 83;
            indexA = i2 % 128;
            int i3 = i2 % 2;
            // Reached when the user ID is empty and no GAID was requested.
            LogUtils.ExtLogError(TAG, decryptString(51, '\0', 183).intern());
            return;
        }
        // Reached when a GAID is required but collectGAID is false.
        LogUtils.ExtLogError(TAG, decryptString(80, '\0', 103).intern());
        int i2 = indexA + 27;
        indexB = i2 % 128;
        if (i2 % 2 == 0) {
            try {
                ((TracebackImpl) null).superHashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Synchronized on the instance, so helpers reading user info through userInfoOf share the same
     * lock as the other synchronized methods.
     */
    final synchronized ConfigFlags getUserInfo() {
        int i = indexA + 21;
        indexB = i % 128;
        int i1 = i % 2;
        ConfigFlags userInfo = this.userInfo;
        int i2 = indexB + 87;
        indexA = i2 % 128;
        int i3 = i2 % 2;
        return userInfo;
    }

    /**
     * Which stop variant runs depends on the parity of the shared counter. An even value calls
     * stop(false), which tracks the stop event before shutting down.
     */
    @Override
    public synchronized void shutdown() {
        int i = indexB + 77;
        indexA = i % 128;
        if ((i % 2 != 0 ? 59 : 92) != 59) {
            stop(false);
        } else {
            stop(true);
        }
    }

    /**
     * Stores consent immediately with no stopped or initialized check, so consent can be recorded
     * before initialize is called.
     */
    @Override
    public void setUserConsent(boolean isUserConsentGiven) {
        int i = indexA + 117;
        indexB = i % 128;
        int i1 = i % 2;
        getUserInfo().setConsentGiven(isUserConsentGiven);
        int i2 = indexB + 91;
        indexA = i2 % 128;
        if ((i2 % 2 != 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            ((TracebackImpl) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Each call spawns its own thread running GaidTask. The callback runs on whatever thread
     * GaidTask uses to invoke it, not necessarily the caller's.
     */
    @Override
    public void getGAIDWithFallbackAsync(Context context, UidReadyCallback callback) {
        new Thread(new GaidTask(this, context, callback)).start();
        int i = indexB + 23;
        indexA = i % 128;
        if ((i % 2 != 0 ? 1 : 0) != 1) {
            return;
        }
        try {
            int i1 = 98 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Synchronized so that concurrent shutdowns cannot both pass the stopped check. Exceptions
     * from any step are caught and reported through ErrorReporter instead of reaching the caller.
     */
    private synchronized void stop(boolean withoutEvent) {
        try {
            if ((isStopped() ? 37 : 15) != 37) {
                // Stopping before initialization only logs. stopped stays false in that case, so a
                // later initialize can still proceed.
                if (!initialized) {
                    LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(),
                            decryptString(60, '\0', 320).intern());
                    return;
                }
                // The stop event is sent through the session manager before anything is shut down,
                // while the session manager is still running.
                if (!withoutEvent) {
                    sessionManager.trackEvent(decryptString(11, '\0', 380).intern(), new JSONObject());
                }
                // The flag is set before the components stop. If one of the shutdown calls throws,
                // the SDK still counts as stopped and the components after it in this sequence are
                // not stopped.
                stopped = true;
                SessionBootstrap.forContext(context).stop();
                adManager.shutdown();
                networkWatcher.stop();
                sessionManager.stop();
                return;
            }
        } catch (Exception ex) {
            ErrorReporter.logError(decryptString(16, '\ub437', 0).intern(), decryptString(19, '\0', 391).intern(),
                    ex, true);
            return;
        }
        // Reached only when the SDK was already stopped. A repeated shutdown just logs an error.
        int i1 = indexB + 1;
        indexA = i1 % 128;
        int i2 = i1 % 2;
        try {
            LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(), decryptString(37, '\u6c88', 283).intern());
        } catch (Exception ex) {
            ErrorReporter.logError(decryptString(16, '\ub437', 0).intern(), decryptString(19, '\0', 391).intern(),
                    ex, true);
            return;
        }
        int i3 = indexA + 47;
        indexB = i3 % 128;
        if ((i3 % 2 != 0 ? 1 : 0) != 1) {
            try {
                ((TracebackImpl) null).superHashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    private synchronized boolean isStopped() {
        int i = indexB + 55;
        indexA = i % 128;
        int i1 = i % 2;
        boolean isStopped = this.stopped;
        int i2 = indexB + 87;
        indexA = i2 % 128;
        if ((i2 % 2 != 0 ? 53 : 63) != 53) {
            return isStopped;
        }
        try {
            int i3 = 81 / 0;
            return isStopped;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Validates the new ID, starts a fresh session when the ID really changes while the app is in
     * the foreground, and then hands off to updateUserId. Exceptions are logged together with the
     * rejected ID.
     */
    @Override
    public void changeUserId(String newUserId) {
        int i = indexB + 63;
        indexA = i % 128;
        int i1 = i % 2;
        try {
            if (i1 == 0) {
                if (!validateUserId(newUserId)) {
                    return;
                }
            } else {
                boolean valid = validateUserId(newUserId);
                int length = ((Object[]) null).length;
                if (!valid) {
                    return;
                }
            }

            // Safe to dereference: validateUserId has already returned false for null and empty
            // IDs. The comparison with the stored ID determines both the new session and
            // updateUserId's newUser flag.
            boolean userIdChanged = !newUserId.equals(getUserInfo().getUserId());
            boolean foreground = ActivityTracker.getInstance().isInForeground();
            if (userIdChanged) {
                int i2 = indexA + 11;
                indexB = i2 % 128;
                int i3 = i2 % 2;
                if (foreground) {
                    int i4 = indexA + 105;
                    indexB = i4 % 128;
                    int i5 = i4 % 2;
                    // The new session starts before the stored ID is replaced in updateUserId. A
                    // background change skips it and only updates the ID.
                    sessionManager.startSession();
                }
            }

            // overtakeToken is true here, unlike refreshUserId. When the ID is unchanged, newUser
            // is false and adManager.start is not called.
            updateUserId(context, newUserId, userIdChanged, true, foreground);
        } catch (Exception ex) {
            ErrorReporter.logError(decryptString(16, '\ub437', 0).intern(),
                    decryptString(21, '\0', 410).intern() + newUserId, ex, true);
        }
    }

    /**
     * Sends each extra user ID at most once per current user ID, deduplicated through a key stored
     * in keevaStore. The lookup and the write are both asynchronous, so the method returns before
     * either completes.
     */
    @Override
    public void addExtraUserId(String extraUid) {
        int i = indexA + 117;
        indexB = i % 128;
        int i1 = i % 2;
        if (validateUserId(extraUid)) {
            // The key is the current user ID, a fixed separator and the extra ID. A null current
            // user ID is concatenated as the text "null".
            String key = getUserInfo().getUserId() + decryptString(16, '\u7220', 1585).intern() + extraUid;
            TracebackImpl self = this;
            keevaStore.getStringAsync(key, new KeevaStore.StringCallback() {
                @Override
                public final void onStringResult(String value) {
                    // Only a missing stored value triggers sending. The ID is sent first and then
                    // remembered under the key, so later calls with the same pair do nothing.
                    if (value == null) {
                        JsonMessenger.sendJson(extraUid, TracebackImpl.sessionManagerOf(self));
                        TracebackImpl.keevaStoreOf(self).putStringAsync(key, extraUid);
                    }
                }
            });
        }
        int i2 = indexA + 105;
        indexB = i2 % 128;
        if ((i2 % 2 == 0 ? 1 : 0) != 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Checks run in order: a stopped SDK, then an uninitialized one, then an empty ID. Each case
     * logs its own error and returns false, and only an initialized, running SDK with a non-empty
     * ID returns true.
     */
    private boolean validateUserId(String userId) {
        int i = indexA + 69;
        indexB = i % 128;
        int i1 = i % 2;
        if ((isStopped() ? 1 : 0) != 0) {
            int i2 = indexA + 47;
            indexB = i2 % 128;
            int i3 = i2 % 2;
            LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(), decryptString(52, '\u3c7d', 431).intern());
            return false;
        }
        // The double negation means this branch runs when initialized is true.
        if ((!initialized ? 1 : 0) != 1) {
            if (TextUtils.isEmpty(userId)) {
                LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(),
                        decryptString(34, '\u6f3a', 548).intern());
                int i2 = indexA + 79;
                indexB = i2 % 128;
                if (i2 % 2 == 0) {
                    try {
                        int i3 = 20 / 0;
                        return false;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return false;
            }
            return true;
        }
        LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(), decryptString(65, '\0', 483).intern());
        int i2 = indexB + 29;
        indexA = i2 % 128;
        int i3 = i2 % 2;
        return false;
    }

    /**
     * Stores the new ID first and keeps the previous one for the callback. It then sanity-checks
     * the format, which only produces log output: a reserved value or an ID that fails the pattern
     * is still kept as the user ID.
     */
    final void updateUserId(Context context, String userId, boolean newUser, boolean overtakeToken,
            boolean attachListeners) {
        int i = indexA + 125;
        indexB = i % 128;
        int i1 = i % 2;
        int i2 = 1;
        String previousUserId;
        checkUserId:
        {
            String TAG;
            if (i1 == 0) {
                TAG = decryptString(114, '\ub437', 1).intern();
                previousUserId = getUserInfo().getUserId();
                getUserInfo().setUserId(userId);
                // A null ID is still stored by the line above. Breaking out of the labeled block
                // skips the format checks but still reaches the newUser step.
                if ((userId == null ? 0 : i2) == 0) {
                    LogUtils.ExtLogError(TAG, decryptString(93, '\ub04f', 582).intern());
                    break checkUserId;
                }
            } else {
                TAG = decryptString(16, '\ub437', 0).intern();
                previousUserId = getUserInfo().getUserId();
                getUserInfo().setUserId(userId);
                if ((userId != null ? 0 : i2) != 0) {
                    LogUtils.ExtLogError(TAG, decryptString(93, '\ub04f', 582).intern());
                    break checkUserId;
                }
            }
            // The reserved-value and pattern checks choose only which message is logged. Nothing
            // in this block rejects or reverts the ID.
            if (userId.equals(decryptString(17, '\ub529', 675).intern())) {
                LogUtils.ExtLogError(TAG, decryptString(40, '\0', 692).intern() + userId
                        + decryptString(77, '\0', 732).intern());
            } else if (!userId.matches(decryptString(15, '\u1d47', 809).intern())) {
                LogUtils.ExtLogError(TAG, decryptString(15, '\0', 824).intern() + userId
                        + decryptString(126, '\0', 839).intern());
            } else {
                LogUtils.ExtLogInfo(TAG, decryptString(24, '\0', 965).intern() + userId);
                LogUtils.ExtLogInfo(TAG, decryptString(120, '\0', 989).intern());
            }
        }
        // previousUserId travels into the callback so adManager.start's completion can act on both
        // the old and the new ID.
        if (newUser) {
            adManager.start(context, new UserIdSettingsCallback(this, overtakeToken, previousUserId, attachListeners));
        }
        int i3 = indexA + 83;
        indexB = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Test mode can change only while the SDK is neither stopped nor initialized. Both refusals
     * only log, so the flag stays as it was.
     */
    public final synchronized void setTestMode(boolean isTestMode) {
        int i = indexA + 49;
        indexB = i % 128;
        int i1 = i % 2;
        if ((isStopped() ? 27 : 85) != 27) {
            if (initialized) {
                LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(),
                        decryptString(48, '\ufaf8', 1288).intern());
                return;
            }
            testMode = isTestMode;
            int i2 = indexA + 113;
            indexB = i2 % 128;
            if ((i2 % 2 == 0 ? 0 : 1) != 0) {
                return;
            }
            try {
                int i3 = 90 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
        LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(), decryptString(60, '\0', 1228).intern());
    }

    public final synchronized boolean isTestMode() {
        int i = indexA + 65;
        indexB = i % 128;
        int i1 = i % 2;
        boolean isTestMode = testMode;
        int i2 = indexB + 81;
        indexA = i2 % 128;
        int i3 = i2 % 2;
        return isTestMode;
    }

    /**
     * Private so that outside helpers must use applyConsentRequired. Both branches store the same
     * value.
     */
    private synchronized void setConsentRequired(boolean isConsentRequired) {
        int i = indexA + 17;
        indexB = i % 128;
        if ((i % 2 == 0 ? 77 : 9) != 9) {
            consentRequired = isConsentRequired;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            consentRequired = isConsentRequired;
        }
    }

    final synchronized boolean isConsentRequired() {
        int i = indexA + 21;
        indexB = i % 128;
        int i1 = i % 2;
        boolean isConsentRequired = consentRequired;
        int i2 = indexB + 73;
        indexA = i2 % 128;
        if ((i2 % 2 != 0 ? 0 : 1) != 0) {
            return isConsentRequired;
        }
        try {
            int length = ((Object[]) null).length;
            return isConsentRequired;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Stores the listener whenever the SDK is not stopped, including before initialization. After
     * stop the listener is left unchanged and an error is logged.
     */
    @Override
    public void setAdListener(AdListener listener) {
        int i = indexA + 39;
        indexB = i % 128;
        if (i % 2 == 0) {
            boolean alreadyStopped = isStopped();
            int i1;
            try {
                ((TracebackImpl) null).superHashCode();
                i1 = alreadyStopped ? 76 : 54;
            } catch (Throwable e) {
                throw e;
            }
            if (i1 == 54) {
                adListener = listener;
                return;
            }
        } else if ((isStopped() ? 0 : 1) == 1) {
            adListener = listener;
            return;
        }
        LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(), decryptString(53, '\0', 1373).intern());
        int i1 = indexB + 113;
        indexA = i1 % 128;
        int i2 = i1 % 2;
    }

    /**
     * Stores the country code in user info with no lifecycle check, so it can be set at any time.
     */
    @Override
    public void overrideCountryCode(String countryCode) {
        int i = indexB + 61;
        indexA = i % 128;
        if ((i % 2 != 0 ? 34 : 4) != 4) {
            getUserInfo().setCountryCode(countryCode);
            try {
                ((TracebackImpl) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            getUserInfo().setCountryCode(countryCode);
        }
    }

    /**
     * Forwards tags only while the SDK is initialized and not stopped. Otherwise control breaks
     * out of the labeled block to the error log below.
     */
    @Override
    public synchronized void addTags(List<String> tags) {
        int i = indexA + 97;
        indexB = i % 128;
        int i1 = i % 2;
        int i2 = 1;
        notReady:
        {
            if ((i1 == 0 ? 1 : 0) != 1) {
                if ((!isStopped() ? 38 : 32) != 38) {
                    break notReady;
                }
            } else {
                boolean alreadyStopped = isStopped();
                try {
                    ((TracebackImpl) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (alreadyStopped) {
                    break notReady;
                }
            }
            int i3 = indexA + 19;
            indexB = i3 % 128;
            if ((i3 % 2 != 0 ? 0 : i2) != 0) {
                boolean isInitialized = this.initialized;
                try {
                    int i4 = 62 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (!isInitialized) {
                    break notReady;
                }
            } else if (!this.initialized) {
                break notReady;
            }
            // The tag list and the session manager are passed as they are. The session manager is
            // non-null here because the initialized check passed.
            ListReporter.reportList(tags, sessionManager);
            int i4 = indexB + 113;
            indexA = i4 % 128;
            int i5 = i4 % 2;
            return;
        }
        LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(), decryptString(46, '\uf0c7', 1426).intern());
        int i3 = indexB + 15;
        indexA = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Uses the same gating as addTags but sends the list through ListReporter.sendReport.
     */
    @Override
    public synchronized void removeTags(List<String> tags) {
        int i = indexA + 71;
        indexB = i % 128;
        notReady:
        {
            if (i % 2 == 0) {
                boolean alreadyStopped = isStopped();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
                if (alreadyStopped) {
                    break notReady;
                }
            } else if (isStopped()) {
                break notReady;
            }
            if ((!this.initialized ? 65 : 30) == 30) {
                ListReporter.sendReport(tags, sessionManager);
                return;
            }
        }
        LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(), decryptString(49, '\ub4f4', 1472).intern());
        int i1 = indexB + 67;
        indexA = i1 % 128;
        if ((i1 % 2 != 0 ? 90 : 54) != 90) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Reports the purchase only between initialization and stop. Unlike the tag methods it is not
     * synchronized, so it does not wait on the instance lock.
     */
    @Override
    public void onInAppPurchaseCompleted(String productId, double priceAmountMicros, String currencyCode) {
        int i = indexA + 29;
        indexB = i % 128;
        notReady:
        {
            if ((i % 2 == 0 ? 1 : 0) != 0) {
                boolean alreadyStopped = isStopped();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
                if (alreadyStopped) {
                    break notReady;
                }
            } else if ((!isStopped() ? 36 : 53) == 53) {
                break notReady;
            }
            if (this.initialized) {
                MetricReporter.reportMetric(productId, priceAmountMicros, currencyCode, sessionManager);
                return;
            }
        }
        LogUtils.ExtLogError(decryptString(16, '\ub437', 0).intern(), decryptString(64, '\0', 1521).intern());
        int i1 = indexB + 17;
        indexA = i1 % 128;
        if (i1 % 2 != 0) {
            try {
                ((TracebackImpl) null).superHashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Each cross-promotion callback is silently dropped while getCrossPromotion returns null,
     * which happens until a context has been set.
     */
    @Override
    public void onCrossPromotionAdDisplayed(Object id, Advertising.AdType adType, String pkgName) {
        int i = indexA + 65;
        indexB = i % 128;
        int i1 = i % 2;
        CrossPromotion crossPromotion = getCrossPromotion();
        if ((crossPromotion != null ? 0 : 1) != 1) {
            crossPromotion.onAdDisplayed(id, adType, pkgName);
            int i2 = indexB + 65;
            indexA = i2 % 128;
            if (i2 % 2 != 0) {}
        }
        int i2 = indexB + 119;
        indexA = i2 % 128;
        int i3 = i2 % 2;
    }

    @Override
    public void onCrossPromotionAdClicked(Object id, Advertising.AdType adType, String pkgName) {
        int i = indexB + 55;
        indexA = i % 128;
        CrossPromotion crossPromotion;
        if ((i % 2 != 0 ? 0 : 1) != 0) {
            crossPromotion = getCrossPromotion();
            if ((crossPromotion != null ? 38 : 9) != 38) {
                return;
            }
        } else {
            crossPromotion = getCrossPromotion();
            try {
                ((TracebackImpl) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
            if (crossPromotion == null) {
                return;
            }
        }
        crossPromotion.onAdClicked(id, adType, pkgName);
        int i1 = indexA + 107;
        indexB = i1 % 128;
        int i2 = i1 % 2;
    }

    @Override
    public void onCrossPromotionAdClosed(Object id, Advertising.AdType adType, String pkgName) {
        CrossPromotion crossPromotion = getCrossPromotion();
        if ((crossPromotion != null ? 93 : 59) != 59) {
            int i = indexA + 107;
            indexB = i % 128;
            if ((i % 2 == 0 ? 88 : 60) != 60) {
                crossPromotion.onAdClosed(id, adType, pkgName);
                try {
                    ((TracebackImpl) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                crossPromotion.onAdClosed(id, adType, pkgName);
            }
        }
        int i = indexA + 5;
        indexB = i % 128;
        int i1 = i % 2;
    }

    /**
     * Lazily builds the cross-promotion helper once a context is available. Because the method is
     * synchronized, concurrent first calls create only one helper.
     */
    private synchronized CrossPromotion getCrossPromotion() {
        int i = indexA + 105;
        indexB = i % 128;
        int i1 = i % 2;
        if ((crossPromotion == null ? 1 : 0) == 1) {
            int i2 = indexA + 81;
            indexB = i2 % 128;
            int i3 = i2 % 2;
            if (context != null) {
                // adManager must already be set whenever context is, or this dereference fails.
                crossPromotion = new CrossPromotion(adManager.getAdEventSender());
                int i4 = indexB + 39;
                indexA = i4 % 128;
                if (i4 % 2 != 0) {}
            }
        }
        return crossPromotion;
    }

    /**
     * Both extra-data methods delegate straight to extraIds with no lifecycle check.
     */
    public final void addExtraData(String value) {
        int i = indexA + 17;
        indexB = i % 128;
        if ((i % 2 == 0 ? 0 : 1) != 1) {
            extraIds.addExtra(value);
            try {
                ((TracebackImpl) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            extraIds.addExtra(value);
        }
    }

    public final void removeExtraData(String value) {
        int i = indexA + 51;
        indexB = i % 128;
        int i1 = i % 2;
        extraIds.removeExtra(value);
        int i2 = indexB + 63;
        indexA = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Moves one value from the main store into a separately constructed KeevaStore. It does
     * nothing when the value is null or empty.
     */
    static void migrateStoredValue(TracebackImpl impl, Context context) {
        int i = indexA + 5;
        indexB = i % 128;
        String value;
        if ((i % 2 == 0 ? 75 : 0) != 0) {
            value = impl.keevaStore.getString(decryptString(96, '\u7b3f', 19654).intern());
            if (TextUtils.isEmpty(value)) {
                return;
            }
        } else {
            value = impl.keevaStore.getString(decryptString(10, '\u7b3f', 1109).intern());
            if (TextUtils.isEmpty(value)) {
                return;
            }
        }
        // The value is written to the new store before it is removed from the old one. If the
        // write throws, the remove never runs and the value stays where it was.
        new KeevaStore(context, decryptString(25, '\u05f1', 1119).intern(), decryptString(24, '\0', 1144).intern())
                .putString(decryptString(10, '\u7b3f', 1109).intern(), value);
        impl.keevaStore.remove(decryptString(10, '\u7b3f', 1109).intern());
        int i1 = indexB + 3;
        indexA = i1 % 128;
        int i2 = i1 % 2;
    }

    /**
     * Moves every entry whose key passes the filter into another store, one key at a time: write
     * first, then remove from the main store. An empty match set returns without creating the
     * target store.
     */
    static void migrateStoredValues(TracebackImpl impl, Context context) {
        int i = indexA + 29;
        indexB = i % 128;
        Map map;
        if ((i % 2 == 0 ? 0 : 1) != 0) {
            map = impl.keevaStore.getMatching(KeyFilter.create(decryptString(1, '\0', 1168).intern()));
            if (map.isEmpty()) {
                return;
            }
        } else {
            map = impl.keevaStore.getMatching(KeyFilter.create(decryptString(1, '\0', 1581).intern()));
            if (map.isEmpty()) {
                return;
            }
        }
        KeevaStore store = new KeevaStore(context, decryptString(30, '\0', 1169).intern(),
                decryptString(29, '\0', 1199).intern());
        Iterator iterator = map.keySet().iterator();
        while ((iterator.hasNext() ? 36 : 28) != 28) {
            int i1 = indexB + 41;
            indexA = i1 % 128;
            if (i1 % 2 != 0) {
                String key = (String) iterator.next();
                store.putString(key, (String) map.get(key));
                impl.keevaStore.remove(key);
                try {
                    ((TracebackImpl) null).superHashCode();
                    continue;
                } catch (Throwable e) {
                    throw e;
                }
            }
            String key = (String) iterator.next();
            store.putString(key, (String) map.get(key));
            impl.keevaStore.remove(key);
        }
    }

    /**
     * Registers a receiver that holds the instance, with a filter for a single action. It must be
     * called with a context that is allowed to register receivers.
     */
    static void registerBroadcastReceiver(TracebackImpl impl, Context context) {
        context.registerReceiver(new TracebackReceiver(impl), new IntentFilter(decryptString(37, '\0', 1336).intern()));
        int i = indexB + 69;
        indexA = i % 128;
        int i1 = i % 2;
    }

    // Decodes a string from the character table
    static String decryptString(int length, char xorKeyChar, int firstTableIndex) {
        // Character i of the result is charTable[firstTableIndex + i] XOR the low 16 bits of (i *
        // xorKey) XOR xorKeyChar. For example, length 16 with index 0 reads table entries 0
        // through 15, and for i equal to 0 the middle term is zero. firstTableIndex + length must
        // not exceed 1601, or the array read throws.
        char[] chars = new char[length];
        int i = 0;
        while ((i < length ? 1 : 0) != 0) {
            int i3 = indexA + 41;
            indexB = i3 % 128;
            int i4 = i3 % 2;
            // The product i * xorKey is computed in long arithmetic. Casting to int and then to
            // char keeps only the low 16 bits of the XOR result.
            chars[i] = (char) (int) (charTable[firstTableIndex + i] ^ i * xorKey ^ xorKeyChar);
            i++;
            int i5 = indexB + 29;
            indexA = i5 % 128;
            int i6 = i5 % 2;
        }
        return new String(chars);
    }

    // Fills the character table used by decryptString
    static void initCharTable() {
        // Copies 1601 chars out of a 3202-byte buffer viewed as chars, two bytes per char in
        // ByteBuffer's default big-endian order. Any failure is rethrown unchanged through
        // rethrow.
        try {
            char[] chars = new char[1601];
            ByteBuffer.wrap(new byte[3202]).asCharBuffer().get(chars, 0, 1601);
            charTable = chars;
            xorKey = 6517784869440750041L;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Uses an unchecked generic cast so that any Throwable, checked or not, can be thrown without
     * a throws clause. The RuntimeException return type lets callers write throw rethrow(th),
     * which satisfies the compiler's flow checks.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the superclass hashCode for this instance. It has no side effects.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
