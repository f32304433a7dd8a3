/*
 * Fetches Singular attribution once Singular reports itself initialized. start posts an
 * InitRunnable to the main looper, which calls requestAttribution; that reads a boolean field of
 * Singular by reflection and, when it is true, registers an AttributionDataCallback. Data then
 * comes back through postReport to a ReportRunnable, which calls the reporter and sets reported,
 * while RetryRunnable uses the static accessors on singularChecked, reported and retryCount to
 * decide whether to request again. These three per-instance fields are the only state shared
 * between the runnables.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;

import net.singular.sdk.Singular;

public final class AttributionLoader implements AttributionSource {

    /*
    * Fetches Singular attribution data and reports it to the callback.
    */

    // Branch counters that steer the decoy paths
    static int branchState;
    static int branchSeed = 1;
    /**
     * Subtracted from every char that decode shifts.
     */
    private static int charOffset = 43;
    /**
     * Set through markReported after ReportRunnable has called the reporter; once true,
     * RetryRunnable stops issuing requests.
     */
    boolean reported;
    /**
     * Set only after the reflective read succeeds, whatever value it returned. RetryRunnable
     * retries only when this is true, so a failed lookup ends all retries.
     */
    boolean singularChecked;
    /**
     * Bumped by RetryRunnable before each repeated request and compared against 20 when a retry
     * throws.
     */
    int retryCount;
    FieldSearcher reflector;

    public AttributionLoader() {
        this.reported = false;
        this.singularChecked = false;
        this.retryCount = 0;
        this.reflector = new FieldSearcher();
    }

    /**
     * The static accessors give the runnables in this package access to the instance fields.
     */
    static int getRetryCount(AttributionLoader loader) {
        int step = branchSeed + 123;
        branchState = step % 128;
        int parity = step % 2;
        int count = loader.retryCount;
        int nextStep = branchState + 109;
        branchSeed = nextStep % 128;
        int nextParity = nextStep % 2;
        return count;
    }

    static boolean isReported(AttributionLoader loader) {
        int step = branchSeed + 111;
        branchState = step % 128;
        boolean result;
        if (step % 2 != 0) {
            result = loader.reported;
            int fault = 87 / 0;
        } else {
            result = loader.reported;
        }
        return result;
    }

    /**
     * Returns the value before the increment: a count of 0 is returned as 0 and leaves the field
     * at 1.
     */
    static int incrementRetryCount(AttributionLoader loader) {
        int step = branchSeed + 81;
        branchState = step % 128;
        int parity = step % 2;
        int previous = loader.retryCount;
        loader.retryCount = previous + 1;
        int nextStep = branchSeed + 83;
        branchState = nextStep % 128;
        if (nextStep % 2 != 0) {
            int fault = 90 / 0;
            return previous;
        }
        return previous;
    }

    /**
     * Always returns true after setting the flag.
     */
    static boolean markReported(AttributionLoader loader) {
        int step = branchState + 21;
        branchSeed = step % 128;
        int parity = step % 2;
        loader.reported = true;
        int nextStep = branchSeed + 125;
        branchState = nextStep % 128;
        int nextParity = nextStep % 2;
        return true;
    }

    static boolean isSingularChecked(AttributionLoader loader) {
        int step = branchState + 79;
        branchSeed = step % 128;
        int parity = step % 2;
        boolean checked = loader.singularChecked;
        int nextStep = branchSeed + 115;
        branchState = nextStep % 128;
        int nextParity = nextStep % 2;
        return checked;
    }

    @Override
    public final void start(final Context context, final AttributionReporter callback) {
        // Posting to the main looper makes the request run on the main thread even when start is
        // called from another thread; start returns before the request has run.
        new Handler(Looper.getMainLooper()).post(new InitRunnable(this, callback));
        int step = branchState + 123;
        branchSeed = step % 128;
        int parity = step % 2;
    }

    static void requestAttribution(AttributionLoader loader, AttributionReporter callback) {
        int step = branchSeed + 75;
        branchState = step % 128;
        int parity = step % 2;
        try {
            // Looks up a boolean field declared on Singular through FieldSearcher.
            Field declaredField = loader.reflector.classFields().findFieldOfType(Singular.class,
                                                                         boolean.class,
                                                                         0,
                                                                         true,
                                                                         0,
                                                                         0,
                                                                         false,
                                                                         0);
            // Needed so a non-public field can be read.
            declaredField.setAccessible(true);
            // The field name string is passed as the target object, which reflection ignores only
            // for a static field. The Boolean result is unboxed.
            boolean initialized = (Boolean) declaredField.get(declaredField.getName());
            // Recorded before the value is tested, so a successful read with a false result still
            // lets RetryRunnable try again.
            loader.singularChecked = true;
            // Only when the flag is true is a callback registered; when it is false nothing is
            // reported and the retry path has to ask again.
            if (initialized) {
                Singular.getAttributionData(new AttributionDataCallback(loader, callback));
                int readyStep = branchSeed + 109;
                branchState = readyStep % 128;
            }
        } catch (Throwable error) {
            // A failed lookup or read is logged and returns with singularChecked still false,
            // which keeps RetryRunnable from repeating the request.
            ErrorReporter.logJsonError(decode(137, "", 5, 24, true).intern(),
                                       decode(140, "", 24, 27, false).intern(),
                                       decode(147, "", 4, 8, true).intern(),
                                       error,
                                       null);
            return;
        }
        int finalStep = branchState + 3;
        branchSeed = finalStep % 128;
        if (finalStep % 2 == 0) {
            int fault = 23 / 0;
        }
    }

    static void postReport(AttributionLoader loader, Map data, AttributionReporter callback) {
        // MainThreadPoster moves the report onto the main thread no matter which thread Singular
        // called back on.
        MainThreadPoster.post(new ReportRunnable(loader, callback, data));
        int step = branchState + 119;
        branchSeed = step % 128;
        int parity = step % 2;
    }

    /**
     * Shifts every char by offset minus charOffset, rotates the result left by rotation places,
     * and optionally reverses it.
     */
    static String decode(int offset, String s, int rotation, int length, boolean reverse) {
        if (s.length() < length) return "";
        int step = branchState + 65;
        branchSeed = step % 128;
        int parity = step % 2;
        int reverseIndex = 0;
        Object source = s != null ? s.toCharArray() : s;
        char[] input = (char[]) source;
        char[] shifted = new char[length];
        int loopSeedStep = branchState + 21;
        branchSeed = loopSeedStep % 128;
        int loopSeedParity = loopSeedStep % 2;
        int index = 0;
        while (index < length) {
            int loopStep = branchState + 123;
            branchSeed = loopStep % 128;
            if (loopStep % 2 == 0) {
                shifted[index] = (char) (offset << input[index]);
                shifted[index] <<= charOffset;
                index += 50;
                continue;
            }
            // For example, with offset 137 each char moves up by 137 - 43 = 94, wrapping within
            // char range.
            shifted[index] = (char) (input[index] + offset);
            shifted[index] -= charOffset;
            index++;
        }
        // Rotation copies chars from position rotation onward to the front and the first rotation
        // chars to the tail; with length 5 and rotation 2, "abcde" becomes "cdeab".
        if (rotation > 0) {
            int rotateStep = branchSeed + 31;
            branchState = rotateStep % 128;
            int rotateParity = rotateStep % 2;
            char[] copy = new char[length];
            System.arraycopy(shifted, 0, copy, 0, length);
            int tail = length - rotation;
            System.arraycopy(copy, 0, shifted, tail, rotation);
            System.arraycopy(copy, rotation, shifted, 0, tail);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (; reverseIndex < length; reverseIndex++) {
                int reverseStep = branchSeed + 19;
                branchState = reverseStep % 128;
                int reverseParity = reverseStep % 2;
                result[reverseIndex] = shifted[length - reverseIndex - 1];
            }
        } else {
            result = shifted;
        }
        return new String(result);
    }
}
