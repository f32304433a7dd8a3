/*
 * Main-thread task whose mode is set by its constructor. Built with a tracker, it only hooks that
 * tracker's attribution listeners using the reporter. Built with a loader and data, it passes a
 * decoded label and the data map to the reporter and then marks the loader reported, which stops
 * RetryRunnable from requesting again. decode reverses a pairwise cipher keyed by the four static
 * chars.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

import java.util.Map;

/*package*/ final class ReportRunnable extends SafeRunnable {
    private static int branchSeed = 1;
    private static int branchState;
    /**
     * The four key chars are passed to CharPairCipher.decrypt in the order key0, key1, key2, key3.
     */
    private static char key3 = '\ubf5a';
    private static char key2 = '\u12c3';
    private static char key1 = '\u9b17';
    private static char key0 = '\ub8a3';
    private AttributionLoader loader;
    private AttributionReporter callback;
    private Map data;
    /**
     * Left null by the loader constructor, and that null is what selects the reporting mode.
     */
    private AttributionTracker owner;

    ReportRunnable(AttributionLoader loader, AttributionReporter callback, Map data) {
        this.loader = loader;
        this.callback = callback;
        this.data = data;
    }

    ReportRunnable(AttributionTracker tracker, AttributionReporter attribReporter) {
        owner = tracker;
        callback = attribReporter;
    }

    /*
     * Hooks the tracker's attribution listeners, or reports the loader's attribution data to the callback and marks it as reported
     */
    @Override
    final public void safeRun() throws Exception {
        if (owner != null) {
            this.owner.hookAttributionListeners(this.callback);
            return;
        }
        int step = branchState + 33;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            callback.report(decode("").intern(), data, null);
            // Marking happens only after report returns, so a report that throws leaves reported
            // false and retries still go on.
            AttributionLoader.markReported(loader);
            ((ReportRunnable) null).superHashCode();
        } else {
            callback.report(decode("").intern(), data, null);
            AttributionLoader.markReported(loader);
        }
    }

    private static String decode(String s) {
        if (s.length() < 2) return "";
        int step = branchSeed + 11;
        branchState = step % 128;
        int parity = step % 2;
        Object source = s != null ? s.toCharArray() : s;
        char[] input = (char[]) source;
        char[] output = new char[input.length];
        char[] pair = new char[2];
        // Chars are handled two at a time, so the input needs an even length.
        for (int index = 0; index < input.length; index += 2) {
            int loopStep = branchState + 125;
            branchSeed = loopStep % 128;
            int loopParity = loopStep % 2;
            pair[0] = input[index];
            int next = index + 1;
            pair[1] = input[next];
            CharPairCipher.decrypt(pair, key0, key1, key2, key3);
            output[index] = pair[0];
            output[next] = pair[1];
        }
        // The first decoded char holds the length of the text
        char length = output[0];
        // The text is the chars after the length char; a first decoded char of 5 gives chars 1
        // through 5.
        return new String(output, 1, length);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
