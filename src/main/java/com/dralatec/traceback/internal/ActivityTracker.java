package com.dralatec.traceback.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class ActivityTracker {
    private static char cipherKey = '\u0005';
    private static char[] cipherTable = {};

    boolean changingConfigurations = false;

    private Set<AdViewHelper> listeners;
    {
        listeners = new HashSet<AdViewHelper>();
    }

    private static ActivityTracker instance = null;

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                instance = new ModernActivityTracker();
            } else {
                instance = new LegacyActivityTracker();
                LogUtils.LogDebug(decodePairs(37, "", (byte) 44).intern(), decodePairs(41, "", (byte) 84).intern());
            }
        }

        return instance;
    }

    /**
     * Constructs a new ActivityTracker object.
     */
    private ActivityTracker() {
        // Nothing to do
    }


    // ############################
    // Activity methods
    // ############################

    /**
     * Initializes the activity tracking.
     *
     * @param application The application instance
     * @param activity    A reference to an Activity
     */
    public abstract void init(Application application, final Activity activity);


    public abstract boolean isInForeground();

    /**
     * Gets the current activity.
     *
     * @return Current Activity
     */
    public abstract Activity getCurrentActivity();

    /**
     * Adds a listener which listens to lifecycle events of activities.
     *
     * @param listener The listener to add
     */
    public final synchronized void addListener(AdViewHelper listener) {
        listeners.add(listener);
    }

    /**
     * Removes an already registered listener from this.
     *
     * @param listener The listener to remove
     */
    public final synchronized void removeListener(AdViewHelper listener) {
        listeners.remove(listener);
    }

    /**
     * @return A copy of the listeners list.
     */
    protected final synchronized List<AdViewHelper> getListeners() {
        return new ArrayList<AdViewHelper>(listeners);
    }

    /**
     * Decodes a string whose characters are enciphered in pairs over a character grid.
     */
    private static String decodePairs(int length, String encoded, byte shift) {
        if (encoded.length() < length) return "";
        char[] source = encoded != null ? encoded.toCharArray() : null;
        char[] table = cipherTable;
        char key = cipherKey;
        char[] result = new char[length];
        // An odd trailing character is only shifted
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (source[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = source[i];
                char second = source[i + 1];
                if (first == second) {
                    result[i] = (char) (first - shift);
                    result[i + 1] = (char) (second - shift);
                } else {
                    int firstRow = CipherGrid.rowOf(first, key);
                    int firstColumn = CipherGrid.columnOf(first, key);
                    int secondRow = CipherGrid.rowOf(second, key);
                    int secondColumn = CipherGrid.columnOf(second, key);
                    if (firstColumn == secondColumn) {
                        int nextFirstRow = CipherGrid.advance(firstRow, key);
                        int nextSecondRow = CipherGrid.advance(secondRow, key);
                        result[i] = table[CipherGrid.cellAt(nextFirstRow, firstColumn, key)];
                        result[i + 1] = table[CipherGrid.cellAt(nextSecondRow, secondColumn, key)];
                    } else if (firstRow == secondRow) {
                        int nextFirstColumn = CipherGrid.advance(firstColumn, key);
                        int nextSecondColumn = CipherGrid.advance(secondColumn, key);
                        result[i] = table[CipherGrid.cellAt(firstRow, nextFirstColumn, key)];
                        result[i + 1] = table[CipherGrid.cellAt(secondRow, nextSecondColumn, key)];
                    } else {
                        result[i] = table[CipherGrid.cellAt(firstRow, secondColumn, key)];
                        result[i + 1] = table[CipherGrid.cellAt(secondRow, firstColumn, key)];
                    }
                }
            }
        }
        return new String(result);
    }

    /**
     * On version 14 and above we'll use the new Application callbacks interface.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static final class ModernActivityTracker extends ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private static char[] xorTable = new char[460];
        private static long xorMultiplier = 756117897746643102L;

        private WeakReference<Application> applicationRef;
        private WeakReference<Activity> currentActivity;

        private Map<Activity, Boolean> startedActivities;
        {
            this.startedActivities = new WeakHashMap<Activity, Boolean>();
        }

        private ModernActivityTracker() {
        }

        @Override
        public final void init(Application application, final Activity activity) {
            synchronized (this) {
                // Only if the application ref is null should we execute
                if (applicationRef == null) {
                    applicationRef = new WeakReference<Application>(application);

                    if (activity != null) {
                        currentActivity = new WeakReference<Activity>(activity);

                        DeviceInfo.fillScreenMetrics(activity);

                        synchronized (this) {
                            startedActivities.put(activity, true);
                        }
                    }

                    application.registerActivityLifecycleCallbacks(this);
                }
            }
        }

        /**
         * Gets the current activity.
         *
         * @return Current Activity
         */
        @Override
        public final Activity getCurrentActivity() {
            if (currentActivity != null) {
                return currentActivity.get();
            }

            return null;
        }

        @Override
        public final synchronized boolean isInForeground() {
            return startedActivities.size() > 0;
        }

        /**
         * Called when an activity is resumed.
         *
         * @param activity Reference to the activity.
         */
        @Override
        public final void onActivityResumed(Activity activity) {
            LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(37, '\u0233', 18).intern() + activity);
            try {
                currentActivity = new WeakReference<Activity>(activity);
                DeviceInfo.fillScreenMetrics(activity);

                for (AdViewHelper listener : getListeners()) {
                    listener.onActivityResumed(activity);
                }
            } catch (Exception e) {
                ErrorReporter.logError(decodeXor(0, '\u69dc', 37).intern(), decodeXor(55, '\0', 26).intern(), e, false);
            }
        }

        /**
         * Called by the runtime when an Activity is paused.
         *
         * @param activity Reference to the activity.
         */
        @Override
        public final void onActivityPaused(Activity activity) {
            LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(81, '\u1126', 17).intern() + activity);
            try {
                for (AdViewHelper listener : getListeners()) {
                    listener.onActivityPaused(activity);
                }
            } catch (Exception e) {
                ErrorReporter.logError(decodeXor(0, '\u69dc', 37).intern(), decodeXor(98, '\ub0e2', 25).intern(), e, false);
            }
        }

        /**
         * This is called by the runtime the first time an activity will be created.
         *
         * @param activity Reference to the activity.
         */
        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(123, '\u8170', 18).intern() + activity);
            try {
                synchronized(ActivityTracker.class) {
                    if (currentActivity == null) {
                        currentActivity = new WeakReference<Activity>(activity);
                        DeviceInfo.fillScreenMetrics(activity);
                        ActivityTracker.class.notifyAll();
                    }
                }

                for (AdViewHelper listener : getListeners()) {
                    listener.onActivityCreated(activity, bundle);
                }
            } catch (Exception e) {
                ErrorReporter.logError(decodeXor(0, '\u69dc', 37).intern(), decodeXor(141, '\u2fef', 26).intern(), e, false);
            }
        }

        /**
         * This is called by the runtime when the activity is started.
         *
         * @param activity Reference to the activity.
         */
        @Override
        public final void onActivityStarted(Activity activity) {
            LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(167, '\0', 18).intern() + activity);
            try {
                if (currentActivity == null) {
                    currentActivity = new WeakReference<Activity>(activity);
                    DeviceInfo.fillScreenMetrics(activity);
                }

                synchronized (this) {
                    startedActivities.put(activity, true);
                }

                for (AdViewHelper listener : getListeners()) {
                    listener.onActivityStarted(activity);
                }

                if (activity.getLocalClassName().equals(decodeXor(185, '\0', 43).intern())) {
                    return;
                }

                synchronized (this) {
                    // If the started activities is 1, that means the app went from 0 to 1
                    if (startedActivities.size() == 1 && !changingConfigurations) {
                        dispatchReturnedToForeground(activity);
                        LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(228, '\0', 17).intern());
                    } else {
                        LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(245, '\0', 16).intern());

                    }
                }
            } catch (Exception e) {
                ErrorReporter.logError(decodeXor(0, '\u69dc', 37).intern(), decodeXor(261, '\0', 26).intern(), e, false);
            }
        }

        /**
         * This is called by the runtime when the activity is stopped.
         *
         * @param activity Reference to the activity.
         */
        @Override
        public final void onActivityStopped(Activity activity) {
            LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(287, '\u98b2', 18).intern() + activity);
            try {
                for (AdViewHelper listener : getListeners()) {
                    listener.onActivityStopped(activity);
                }

                changingConfigurations = activity.isChangingConfigurations();

                int size = -1;
                synchronized (this) {
                    if (startedActivities.remove(activity) != null && !activity.getLocalClassName().equals(decodeXor(185, '\0', 43).intern())) {
                        size = startedActivities.size();
                    }
                }

                if (size >= 0) {
                    if (size == 0 && !changingConfigurations) {
                        dispatchSentToBackground(activity);
                        LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(305, '\0', 17).intern());
                    } else {
                        LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(245, '\0', 16).intern());
                    }
                }
            } catch (Exception e) {
                ErrorReporter.logError(decodeXor(0, '\u69dc', 37).intern(), decodeXor(322, '\0', 26).intern(), e, false);
            }
        }

        /**
         * This is called to retrieve per-instance state from an activity before being killed
         * so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
         * (the Bundle populated by this method will be passed to both).
         *
         * @param activity Reference to the activity
         * @param bundle   The state bundle
         */
        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(348, '\0', 28).intern() + activity);
            try {
                for (AdViewHelper listener : getListeners()) {
                    listener.onActivitySaveInstanceState(activity, bundle);
                }
            } catch (Exception e) {
                ErrorReporter.logError(decodeXor(0, '\u69dc', 37).intern(), decodeXor(376, '\0', 36).intern(), e, false);
            }
        }

        /**
         * This is called by the runtime when an activity is destroyed.
         *
         * @param activity Reference to the activity.
         */
        @Override
        public final void onActivityDestroyed(Activity activity) {
            LogUtils.LogDebug(decodeXor(0, '\u69dc', 37).intern(), decodeXor(412, '\0', 20).intern() + activity);
            try {
                for (AdViewHelper listener : getListeners()) {
                    listener.onActivityDestroyed(activity);
                }
            } catch (Exception e) {
                ErrorReporter.logError(decodeXor(0, '\u69dc', 37).intern(), decodeXor(432, '\0', 28).intern(), e, false);
            }
        }


        private void dispatchSentToBackground(Activity activity) {
            List<AdViewHelper> listeners = getListeners();
            for (final AdViewHelper listener : listeners) {
                listener.onAppSentToBackground(activity);
            }
        }

        private void dispatchReturnedToForeground(Activity activity) {
            List<AdViewHelper> listeners = getListeners();
            for (final AdViewHelper listener : listeners) {
                listener.onAppReturnedToForeground(activity);
            }
        }

        /**
         * Decodes a string from the table by XOR with the key and a position-dependent value.
         */
        private static String decodeXor(int offset, char key, int length) {
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (xorTable[offset + i] ^ i * xorMultiplier ^ key);
            }
            return new String(chars);
        }
    }


    /**
     * Before version 14 the foreground state is read from the running app process list.
     */
    static final class LegacyActivityTracker extends ActivityTracker {
        private static char decodeKey = '\u0003';
        private static char[] decodeTable2 = {};

        private Context context;

        private LegacyActivityTracker() {
        }

        @Override
        public final synchronized void init(Application application, final Activity activity) {
            if (application != null) {
                context = application.getApplicationContext();
            } else if (activity != null) {
                context = activity.getApplicationContext();
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            return null;
        }

        @Override
        public final boolean isInForeground() {
            ActivityManager am = (ActivityManager) this.context.getSystemService(decodeString(8, "", (byte) 44).intern());

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                return false;
            }

            final String packageName = this.context.getPackageName();

            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Decodes a string whose characters are enciphered in pairs over a character grid.
         */
        private static String decodeString(int length, String encoded, byte shift) {
            if (encoded.length() < length) return "";
            char[] source = encoded != null ? encoded.toCharArray() : null;
            char[] table = decodeTable2;
            char key = decodeKey;
            char[] result = new char[length];
            // An odd trailing character is only shifted
            if (length % 2 != 0) {
                length--;
                result[length] = (char) (source[length] - shift);
            }
            if (length > 1) {
                for (int i = 0; i < length; i += 2) {
                    char first = source[i];
                    char second = source[i + 1];
                    if (first == second) {
                        result[i] = (char) (first - shift);
                        result[i + 1] = (char) (second - shift);
                    } else {
                        int firstRow = CipherGrid.rowOf(first, key);
                        int firstColumn = CipherGrid.columnOf(first, key);
                        int secondRow = CipherGrid.rowOf(second, key);
                        int secondColumn = CipherGrid.columnOf(second, key);
                        if (firstColumn == secondColumn) {
                            int nextFirstRow = CipherGrid.advance(firstRow, key);
                            int nextSecondRow = CipherGrid.advance(secondRow, key);
                            result[i] = table[CipherGrid.cellAt(nextFirstRow, firstColumn, key)];
                            result[i + 1] = table[CipherGrid.cellAt(nextSecondRow, secondColumn, key)];
                        } else if (firstRow == secondRow) {
                            int nextFirstColumn = CipherGrid.advance(firstColumn, key);
                            int nextSecondColumn = CipherGrid.advance(secondColumn, key);
                            result[i] = table[CipherGrid.cellAt(firstRow, nextFirstColumn, key)];
                            result[i + 1] = table[CipherGrid.cellAt(secondRow, nextSecondColumn, key)];
                        } else {
                            result[i] = table[CipherGrid.cellAt(firstRow, secondColumn, key)];
                            result[i + 1] = table[CipherGrid.cellAt(secondRow, firstColumn, key)];
                        }
                    }
                }
            }
            return new String(result);
        }

    }
}
