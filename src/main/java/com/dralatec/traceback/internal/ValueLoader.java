package com.dralatec.traceback.internal;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Orchestrates value loading and caching for the SDK.
 */
public final class ValueLoader {

    // Counters mixed through every call; some parity branches deliberately throw.
    static int stateA = 1;
    private static long xorKey;
    private static char[] charTable;
    static int stateB = 0;
    static String appKey;
    ReportManager reportManager;
    KeevaStore store;
    ResourceLoader networkWatcher;
    private String endpoint;
    private boolean finished = false;
    private List<Runnable> pending = new ArrayList<Runnable>();

    boolean ready = false;
    boolean resolved = false;

    static {
        initTables();
        appKey = decodeString(79, '\u0000', 70).intern();
        int i = stateA + 45;
        stateB = i % 128;
        if (i % 2 != 0) {
            int trap = 97 / 0;
        }
    }

    public ValueLoader(Context context, ReportManager reportManager, ResourceLoader networkWatcher, String endpoint) {
        this.reportManager = reportManager;
        this.store = new KeevaStore(context, decodeString(0, '\uB750', 24).intern(), decodeString(24, '\u6B82', 17).intern());
        this.networkWatcher = networkWatcher;
        this.endpoint = endpoint;
    }

    private synchronized String getEndpoint() {
        int i = stateB + 21;
        stateA = i % 128;
        int parity = i % 2;
        String e = this.endpoint;
        int i2 = stateB + 3;
        stateA = i2 % 128;
        int parity2 = i2 % 2;
        return e;
    }

    public final void flush() {
        List<Runnable> pendingCopy;
        synchronized (this) {
            this.finished = true;
            pendingCopy = new ArrayList<Runnable>(this.pending);
            this.pending.clear();
        }
        for (Runnable task : pendingCopy) {
            task.run();
        }
    }

    public final String loadValueOrDefault(String key, String fallback, OnValueReceivedListener listener) {
        int i = stateA + 73;
        stateB = i % 128;
        int parity = i % 2;
        String result = this.buildRequest(key, decodeString(41, '\u0000', 2).intern(), fallback, decodeString(43, '\u0000', 6).intern(), listener);
        int i2 = stateA + 17;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            return result;
        }
        try {
            ((ValueLoader) null).superHashCode();
        } catch (Throwable t) {
            throw t;
        }
        return result;
    }

    public final String loadValue(String key, String defaultValue, OnValueReceivedListener listener) {
        int i = stateA + 61;
        stateB = i % 128;
        int parity = i % 2;
        String result = this.buildRequest(key, decodeString(49, '\u0000', 2).intern(), defaultValue, decodeString(43, '\u0000', 6).intern(), listener);
        int i2 = stateA + 43;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            return result;
        }
        try {
            ((ValueLoader) null).superHashCode();
            return result;
        } catch (Throwable t) {
            throw t;
        }
    }

    public final String loadValueChecked(String key, String defaultValue, OnValueReceivedListener listener) {
        int i = stateB + 53;
        stateA = i % 128;
        int parity = i % 2;
        String result = this.buildRequest(key, decodeString(51, '\u0000', 4).intern(), defaultValue, decodeString(55, '\u0000', 8).intern(), listener);
        int i2 = stateA + 65;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            return result;
        }
        int trap = 38 / 0;
        return result;
    }

    public final ReportManager getReportManager() {
        int i = stateA + 5;
        stateB = i % 128;
        int parity = i % 2;
        ReportManager current = this.reportManager;
        int i2 = stateB + 93;
        stateA = i2 % 128;
        if (i2 % 2 == 0) {
            try {
                ((ValueLoader) null).superHashCode();
                return current;
            } catch (Throwable t) {
                throw t;
            }
        }
        return current;
    }

    private String buildRequest(String key, String apiPath, String defaultValue, String source, OnValueReceivedListener listener) {
        int i = stateB + 119;
        stateA = i % 128;
        if (i % 2 == 0) {
            boolean empty = TextUtils.isEmpty(key);
            int trap = 78 / 0;
            if (empty) {
                int n = stateA + 13;
                stateB = n % 128;
                int parity = n % 2;
                return null;
            }
        } else if (TextUtils.isEmpty(key)) {
            int n = stateA + 13;
            stateB = n % 128;
            int parity = n % 2;
            return null;
        }
        int i2 = stateA + 55;
        stateB = i2 % 128;
        if (i2 % 2 != 0) {
            boolean empty = TextUtils.isEmpty(defaultValue);
            ((ValueLoader) null).superHashCode();
            if (empty) {
                int n = stateA + 13;
                stateB = n % 128;
                int parity = n % 2;
                return null;
            }
        } else if (TextUtils.isEmpty(defaultValue)) {
            int n = stateA + 13;
            stateB = n % 128;
            int parity = n % 2;
            return null;
        }
        String combined = decodeString(63, '\u0000', 9).intern() + key + decodeString(72, '\u9565', 1).intern() + apiPath
                + decodeString(73, '\u6772', 5).intern() + defaultValue + decodeString(78, '\u0000', 1).intern() + source;
        String result = this.scheduleRequest(combined, listener);
        if (result == null) {
            result = defaultValue;
        }
        int i3 = stateA + 51;
        stateB = i3 % 128;
        int parity3 = i3 % 2;
        return result;
    }

    private String scheduleRequest(String fullKey, OnValueReceivedListener listener) {
        String url = this.getEndpoint() + decodeString(72, '\u9565', 1).intern() + fullKey;
        String cacheKey = fullKey.replace(decodeString(72, '\u9565', 1).intern(), decodeString(78, '\u0000', 1).intern());
        boolean deferred = false;
        synchronized (this) {
            if (!this.finished) {
                pending.add(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        ValueLoader.this.reportManager.addCallback(new QueueReadyCallback(ValueLoader.this, cacheKey, url, listener), false);
                    }
                });
                deferred = true;
            }
        }
        if (!deferred) {
            reportManager.addCallback(new QueueReadyCallback(ValueLoader.this, cacheKey, url, listener), false);
        }
        return store.getString(cacheKey);
    }

    private static String decodeString(int offset, char seed, int length) {
        int i = stateB + 23;
        stateA = i % 128;
        char[] buffer = new char[length];
        int idx = 0;
        while (idx < length) {
            buffer[idx] = (char) (charTable[offset + idx] ^ idx * xorKey ^ seed);
            idx++;
        }
        String s = new String(buffer);
        int i2 = stateB + 113;
        stateA = i2 % 128;
        if (i2 % 2 == 0) {
            try {
                ((ValueLoader) null).superHashCode();
                return s;
            } catch (Throwable t) {
                throw t;
            }
        }
        return s;
    }

    static void initTables() {
        charTable = new char[149];
        xorKey = -6338499654986909323L;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
