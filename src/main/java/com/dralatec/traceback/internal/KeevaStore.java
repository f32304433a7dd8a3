/*
 * Wraps a Keeva instance so callers can count, read, write and delete string entries by key or by
 * query name, either on the calling thread or through async variants that post the same call to
 * one shared background Handler. getHandler creates that Handler and its HandlerThread on first
 * use and hands the same one to every instance. putWithTimestamp stores a companion entry under
 * the key plus a decoded suffix, which isStale later reads to judge the value's age. The static
 * counters sequence and position are shared by all instances and rewritten as calls run.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class KeevaStore {
    /**
     * Each update sets one counter to the other plus a constant, modulo 128, so both stay within 0
     * to 127.
     */
    static int sequence = 0;
    static int position = 1;
    /**
     * Subtracted from every looked-up table character in decode to give the output character.
     */
    private static int key = 123;
    private static Handler handler;
    private static char[] charTable = {};
    /**
     * decode reads bytes when useBytes is set, otherwise chars when useChars is set, and otherwise
     * the int array.
     */
    private static boolean useChars = true;
    private static boolean useBytes = true;
    private Keeva keeva;

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface VoidCallback {
        void onDone();
    }

    /**
     * Receives getStringAsync's result on the handler thread.
     */
    public interface StringCallback {
        void onStringResult(String stringValue);
    }

    /**
     * Receives getMapAsync's result on the handler thread.
     */
    public interface MapCallback {
        void onMapResult(HashMap<String, String> mapValue);
    }

    // Decodes an obfuscated string literal through the character table.
    private static String decode(int[] codes, String chars, int offset, String bytes) {
        try {
            sequence = (position + 7) % 128;
            byte[] byteValues = null;
            if (sequence % 2 == 0) {
                if (bytes != null) {
                    byteValues = bytes.getBytes("ISO-8859-1");
                }
            } else {
                int length = ((Object[]) null).length;
                if (bytes != null) {
                    byteValues = bytes.getBytes("ISO-8859-1");
                }
            }
            // Every branch below walks its input from last to first, so output index i comes from
            // input index length-1-i; for a three-element input, output 0 reads input 2.
            char[] charValues = chars != null ? chars.toCharArray() : null;
            char[] cArr2 = charTable;
            int i2 = key;
            if (useBytes) {
                int length = byteValues.length;
                char[] cArr3 = new char[length];
                for (int i3 = 0; i3 < length; i3++) {
                    position = (sequence + 67) % 128;
                    // Here the byte value is shifted up by offset before indexing charTable, while
                    // the char and int branches subtract offset instead.
                    cArr3[i3] = (char) (cArr2[byteValues[(length - 1) - i3] + offset] - i2);
                }
                return new String(cArr3);
            }
            if (useChars) {
                int length2 = charValues.length;
                char[] cArr3 = new char[length2];
                for (int i4 = 0; i4 < length2; i4++) {
                    cArr3[i4] = (char) (cArr2[charValues[(length2 - 1) - i4] - offset] - i2);
                }
                return new String(cArr3);
            }
            int length2 = codes.length;
            char[] cArr3 = new char[length2];
            for (int i5 = 0; i5 < length2; i5++) {
                sequence = (position + 99) % 128;
                cArr3[i5] = (char) (cArr2[codes[(length2 - 1) - i5] - offset] - i2);
            }
            return new String(cArr3);
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is checked, and sneakyThrow rethrows it unchanged
            // without a throws clause on decode.
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable propagates as-is; the
     * RuntimeException return type only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Called by the async writers after their write runs, advancing sequence from position.
     */
    static void stepCounters() {
        sequence = (position + 59) % 128;
        if (sequence % 2 != 0) {
            ((KeevaStore) null).hashCode();
        }
    }

    public KeevaStore(Context context, String secret, String obfuscationSecret) {
        // The flag is ORed in, so once any instance is built while LogUtils.logDebug is set,
        // Keeva's debug logging stays on for all later instances.
        KeevaConfig.logDebug |= LogUtils.logDebug;
        this.keeva = new Keeva(context, secret, obfuscationSecret);
    }

    public final int countEntries(String name) {
        position = (sequence + 123) % 128;
        int result = this.keeva.countForNonEncryptedQuery(name);
        position = (sequence + 13) % 128;
        if (position % 2 == 0) {
            Object[] objArr = null;
            int length = objArr.length;
        }
        return result;
    }

    public final HashMap<String, String> getMap(String name) {
        position = (sequence + 103) % 128;
        HashMap<String, String> result = this.keeva.getForNonEncryptedQuery(name);
        sequence = (position + 33) % 128;
        return result;
    }

    /**
     * Returns at once; the lookup and callback run later on the handler thread, and a null
     * callback just drops the result.
     */
    public final void getMapAsync(final String name, final MapCallback callback) {
        getHandler().post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                HashMap<String, String> map = KeevaStore.this.getMap(name);
                if (callback != null) {
                    callback.onMapResult(map);
                }
            }
        });
        sequence = (position + 21) % 128;
    }

    /**
     * Same as getMap except that limit goes to Keeva's two-argument query overload.
     */
    public final HashMap<String, String> getMapWithLimit(String queryName, int limit) {
        sequence = (position + 105) % 128;
        HashMap<String, String> result = this.keeva.getForNonEncryptedQuery(queryName, limit);
        position = (sequence + 67) % 128;
        if (position % 2 == 0) {
            Object[] objArr = null;
            int length = objArr.length;
        }
        return result;
    }

    // The entries whose keys match the filter's pattern (same query form as getMap).
    public final Map<String, String> getMatching(KeyFilter filter) {
        // Only the filter's pattern string is used, looked up the same way getMap looks up a query
        // name.
        return getMap(filter.getPattern());
    }

    public final String getString(String key) {
        position = (sequence + 101) % 128;
        if (position % 2 == 0) {
            String forNonEncryptedKey = this.keeva.getForNonEncryptedKey(key);
            int i = 67 / 0;
            return forNonEncryptedKey;
        }
        return this.keeva.getForNonEncryptedKey(key);
    }

    public final void getStringAsync(final String name, final StringCallback callback) {
        getHandler().post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                String string = KeevaStore.this.getString(name);
                if (callback != null) {
                    callback.onStringResult(string);
                }
            }
        });
        sequence = (position + 49) % 128;
        if (sequence % 2 != 0) {
            int i = 75 / 0;
        }
    }

    /**
     * Synchronized so concurrent first calls create a single HandlerThread; later calls return the
     * cached handler.
     */
    public static synchronized Handler getHandler() {
        position = (sequence + 63) % 128;
        Handler current = handler;
        if (position % 2 == 0) {
            ((KeevaStore) null).hashCode();
        }
        if (current == null) {
            HandlerThread handlerThread = new HandlerThread(decode(null, null, 127, "").intern());
            // The thread is started before getLooper is read, since getLooper returns null for a
            // thread that was never started.
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        Handler result = handler;
        position = (sequence + 113) % 128;
        return result;
    }

    public final void remove(String key){
        position = (sequence + 3) % 128;
        if(position % 2 == 0){
            this.keeva.removeForNonEncryptedKey(key);
            ((KeevaStore) null).hashCode();
        } else {
            this.keeva.removeForNonEncryptedKey(key);
        }
        position = (sequence + 31) % 128;
    }

    public final void removeAsync(final String key) {
        // Posts to one HandlerThread run in the order they were posted, so async writes and
        // removals are applied in call order.
        getHandler().post(new SafeRunnable() {
            private VoidCallback callback = null;

            @Override
            public final void safeRun() {
                KeevaStore.this.remove(key);
                stepCounters();
            }
        });
        position = (sequence + 13) % 128;
    }

    public final void putString(String key, String value) {
        position = (sequence + 103) % 128;
        if ((position % 2 == 0)) {
            this.keeva.putForNonEncryptedKey(key, value);
            ((KeevaStore) null).hashCode();
        } else {
            this.keeva.putForNonEncryptedKey(key, value);
        }

        position = (sequence + 69) % 128;
        if ((position % 2 == 0) ) {
            int temp = 69 / 0;
        }
    }

    public final void putStringAsync(final String key, final String value) {
        // The write runs on the handler thread; nothing reports when it has finished.
        getHandler().post(new SafeRunnable() {
            private VoidCallback callback = null;

            @Override
            public final void safeRun() {
                KeevaStore.this.putString(key, value);
                stepCounters();
            }
        });
        position = (sequence + 109) % 128;
    }

    public final void putWithTimestamp(String key, String value) {
        this.keeva.putForNonEncryptedKey(key, value);
        // The companion key uses the same decode call as isStale, so both build the same suffix;
        // its value is the current calendar time in milliseconds as a decimal string.
        this.keeva.putForNonEncryptedKey(key + decode(null, null, 127, "").intern(), Long.toString(TracebackUtils.getCalendarMillis()));
        position = (sequence + 85) % 128;
        if (position % 2 == 0) {
            ((KeevaStore) null).hashCode();
        }
    }

    public final void putWithTimestampAsync(final String key, final String value) {
        getHandler().post(new SafeRunnable() {
            private VoidCallback callback = null;

            @Override
            public final void safeRun() {
                KeevaStore.this.putWithTimestamp(key, value);
                stepCounters();
            }
        });
        sequence = (position + 1) % 128;
        if (sequence % 2 != 0) {
            Object[] objArr = null;
            int length = objArr.length;
        }
    }

    // True when no timestamp is stored for the key or at least nAfter has passed since it was stored.
    public final boolean isStale(String key, long nAfter) {
        // Example: stored 1000, now 1500 and nAfter 600 give 500 < 600, so false is returned; with
        // nAfter 500 the difference is not smaller, so true is returned.
        String timestampKey = key + decode(null, null, 127, "").intern();
        String timestamp = this.keeva.getForNonEncryptedKey(timestampKey);
        if (timestamp != null) {
            position = (sequence + 117) % 128;
            // Long.parseLong throws NumberFormatException if the companion entry is not a decimal
            // long.
            if ((TracebackUtils.getCalendarMillis() - Long.parseLong(timestamp)) < nAfter) {
                position = (sequence + 11) % 128;
                return false;
            }
        }
        return true;
    }

    /**
     * The callback receives isStale's result, so true means the entry has no timestamp or is at
     * least nAfter old.
     */
    public final void checkFreshAsync(final String key, final long nAfter, final BooleanCallback callback) {
        getHandler().post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                boolean stale = KeevaStore.this.isStale(key, nAfter);
                if (callback != null) callback.onResult(stale);
            }
        });
        position = (sequence + 113) % 128;
        if (position % 2 == 0) {
            ((KeevaStore) null).hashCode();
        }
    }
}
