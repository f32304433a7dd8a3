/*
 * Fetches one remote value in the background and caches it, receiving the URL, store key and
 * listener as its three task arguments. If the loader's connection isn't ready, it registers a
 * RetryAction on that connection and stops; otherwise it performs a GET, takes the body
 * (decrypting it when the JSON wrapper carries a payload), checks that it can be encoded, stores
 * it with a timestamp and posts a DeliverResult to the listener. Every path returns null, so
 * results reach callers only through the store and the listener. Loader state is reached through
 * the storeCallback chain, and two static counters are shared by every task.
 */
package com.dralatec.traceback.internal;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.json.JSONObject;

/**
 * Performs the HTTP fetch of an encoded default value.
 */
final class FetchTask extends AsyncTask<Object, Object, Object> {

    /**
     * Static counters shared by all tasks, updated by both doInBackground and decodeSegment;
     * tableChars is the character source that decodeSegment copies from.
     */
    private static int stepA = 1;
    private static int stepB = 0;
    private static char[] tableChars = {};

    /**
     * Package-visible so that RetryAction can reach the same loader, store and network watcher
     * through storeCallback.queueCallback.loader.
     */
    final StoreResultCallback storeCallback;

    FetchTask(StoreResultCallback storeCallback) {
        this.storeCallback = storeCallback;
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        // Arguments must arrive as URL, store key, listener, which is the order
        // StoreResultCallback passes them to executeAsync; a missing argument or one of the wrong
        // type throws, and the outermost catch logs it.
        String url;
        String storeKey;
        OnValueReceivedListener listener;
        try {
            url = (String) objects[0];
            storeKey = (String) objects[1];
            listener = (OnValueReceivedListener) objects[2];
            // Connectivity is checked before any network work; when offline, the request is handed
            // to a RetryAction and nothing is fetched or stored.
            boolean connected = storeCallback.queueCallback.loader.networkWatcher.getConnection().isReady();
            if (!connected) {
                RetryAction action = new RetryAction(this, url, storeKey, listener);
                storeCallback.queueCallback.loader.networkWatcher.getConnection().addListener(action);
                return null;
            }
            try {
                // A null response skips parsing and falls through to the offline check below.
                HttpResponse httpResp = HttpPoster.get(url);
                if (httpResp != null) {
                    int i = stepB + 79;
                    stepA = i % 128;
                    int parity = i % 2;
                    // the accepted status code depends on the counter parity
                    if (parity != 0 ? httpResp.getStatus().getCode() == 200 : httpResp.getStatus().getCode() == 27309) {
                        String body = HttpPoster.extractBody(httpResp);
                        JSONObject wrapper = new JSONObject(body);
                        String payload = wrapper.optString(decodeSegment("", new int[]{}, false).intern());
                        // A non-empty payload field means the real value is encrypted: the body is
                        // replaced by its decryption with the static ValueLoader.appKey plus the
                        // iv and mac fields of the same JSON object; otherwise the raw body is
                        // used as the value.
                        if (!TextUtils.isEmpty(payload)) {
                            String iv = wrapper.optString(decodeSegment("", new int[]{}, true).intern());
                            String mac = wrapper.optString(decodeSegment(null, new int[]{}, true).intern());
                            body = TracebackUtils.decryptAes(payload, ValueLoader.appKey, iv, mac);
                        }
                        Charset charset = Charset.forName(decodeSegment("", new int[]{}, false).intern());
                        CharsetEncoder encoder = charset.newEncoder();
                        // A body that the charset cannot encode is logged together with the URL
                        // and then dropped, so nothing is stored or delivered.
                        if (!encoder.canEncode(body)) {
                            ErrorReporter.logError(decodeSegment("", new int[]{}, true).intern(),
                                    decodeSegment(null, new int[]{}, true).intern() + url + decodeSegment("", new int[]{}, true).intern(), null, false);
                            return null;
                        }
                        // An empty body is neither cached nor delivered, so the listener is not
                        // called.
                        if (!TextUtils.isEmpty(body)) {
                            // The value is written to the store before the delivery is posted, so
                            // it is already cached when DeliverResult runs.
                            storeCallback.queueCallback.loader.store.putWithTimestamp(storeKey, body);
                            MainThreadPoster.post(new DeliverResult(this, listener, storeKey, body));
                        }
                        return null;
                    }
                }
                // A rejected status or a null response is retried only when offline; while online,
                // the request ends with no log entry.
                if (storeCallback.queueCallback.loader.networkWatcher.getConnection().isReady()) {
                    return null;
                }
                storeCallback.queueCallback.loader.networkWatcher.getConnection().addListener(new RetryAction(this,
                        url, storeKey, listener));
                int j = stepA + 13;
                stepB = j % 128;
                int jParity = j % 2;
                return null;
            } catch (Exception e) {
                // The same offline-retry rule applies to exceptions; an online failure is logged
                // with the URL and the exception instead.
                if (!storeCallback.queueCallback.loader.networkWatcher.getConnection().isReady()) {
                    storeCallback.queueCallback.loader.networkWatcher.getConnection().addListener(new RetryAction(this,
                            url, storeKey, listener));
                    return null;
                }
                ErrorReporter.logError(decodeSegment("", new int[]{}, true).intern(),
                        decodeSegment("", new int[]{}, true).intern() + url, e, false);
                return null;
            }
        } catch (Exception e) {
            ErrorReporter.logError(decodeSegment("", new int[]{}, true).intern(),
                    decodeSegment("", new int[]{}, true).intern(), e, false);
        }
        return null;
    }

    /**
     * metadata holds offset, length, delta and shift, and with fewer than four entries the result
     * is "". The method copies length chars from tableChars at offset, optionally rebuilds each
     * char from the source's byte flags as twice the char minus the previous output (plus one
     * where the flag is 1), rotates, optionally reverses, then subtracts delta from every char.
     */
    private static String decodeSegment(String source, int[] metadata, boolean reversed) {
        if (metadata.length < 4) return "";
        try {
            int i = stepA + 31;
            stepB = i % 128;
            int parity = i % 2;
            byte[] mask = null;
            if (source != null) {
                int i2 = stepA + 97;
                stepB = i2 % 128;
                int parity2 = i2 % 2;
                mask = source.getBytes("");
            }
            int offset = metadata[0];
            int length = metadata[1];
            int delta = metadata[2];
            int shift = metadata[3];
            char[] primary = tableChars;
            char[] working = new char[length];
            System.arraycopy(primary, offset, working, 0, length);
            char[] transformed;
            if (mask != null) {
                transformed = new char[length];
                int prev = 0;
                int idx = 0;
                while (idx < length) {
                    int n;
                    if (mask[idx] == 1) {
                        transformed[idx] = (char) ((working[idx] << 1) + 1 - prev);
                        n = stepA + 29;
                        stepB = n % 128;
                    } else {
                        transformed[idx] = (char) ((working[idx] << 1) - prev);
                        n = stepB + 69;
                        stepA = n % 128;
                    }
                    int dummy = n % 2;
                    prev = transformed[idx];
                    idx++;
                }
            } else {
                transformed = working;
            }
            if (shift > 0) {
                int n = stepA + 43;
                stepB = n % 128;
                char[] tmp;
                if (n % 2 != 0) {
                    tmp = new char[length];
                    System.arraycopy(transformed, 0, tmp, 1, length);
                } else {
                    tmp = new char[length];
                    System.arraycopy(transformed, 0, tmp, 0, length);
                }
                // Rotation moves the first shift chars to the end: with length 5 and shift 2,
                // "abcde" becomes "cdeab".
                int rest = length - shift;
                System.arraycopy(tmp, 0, transformed, rest, shift);
                System.arraycopy(tmp, shift, transformed, 0, rest);
            }
            if (reversed) {
                int n = stepA + 115;
                stepB = n % 128;
                int rdummy = n % 2;
                char[] rev = new char[length];
                int idx = 0;
                while (idx < length) {
                    rev[idx] = transformed[length - idx - 1];
                    idx++;
                }
                transformed = rev;
            }
            if (delta > 0) {
                int idx = 0;
                while (idx < length) {
                    int n = stepB + 17;
                    stepA = n % 128;
                    int ddummy = n % 2;
                    transformed[idx] -= metadata[2];
                    idx++;
                }
            }
            return new String(transformed);
        } catch (Throwable undeclared) {
            // Any failure, including a checked one, is rethrown unchanged without being wrapped.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause; the method
     * never returns normally, and its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
