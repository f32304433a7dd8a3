/*
 * Reports AppTracker.class and a name decoded by flip, which passes a fixed string two characters
 * at a time through CharCipher.decrypt with the four key chars and reads the name from the decoded
 * buffer. Each method steps the shared counters idx and idx2 modulo 128, and getClassName branches
 * on idx, which only getAdapterClass writes.
 */
package com.dralatec.traceback.internal;

import com.apptracker.android.track.AppTracker;

/**
 * Decodes its name pairwise with a character cipher and reports the AppTracker SDK class.
 */
public final class AppTrackerDecoder implements SdkDescriptor {

    private static char keyA = '\u9d7e';
    private static char keyB = '\uebe0';
    private static char keyC = '\uf8e7';
    private static char keyD = '\ua7de';
    private static int idx;
    private static int idx2 = 1;

    @Override public final String getClassName() {
        // With idx at its initial 0, sum is 121, which is odd, so the first call returns without
        // reaching the fault.
        int sum = idx + 121;
        idx2 = sum % 128;
        String result;
        if (sum % 2 == 0) {
            result = flip("").intern();
            // deliberately faults on this branch
            try {
                int trap = 74 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = flip("").intern();
        }
        return result;
    }

    @Override public final Class getAdapterClass() {
        int sum = idx2 + 113;
        idx = sum % 128;
        int parity = sum % 2;
        Class<AppTracker> c = AppTracker.class;
        int next = idx2 + 29;
        idx = next % 128;
        int nextParity = next % 2;
        return c;
    }

    private static String flip(String src) {
        if (src.length() < 2) return "";
        char[] inp = (src != null) ? src.toCharArray() : null;
        char[] out = new char[inp.length];
        char[] tmp = new char[2];
        // Pairs are read as i and i + 1, so the input length must be even; each decoded pair is
        // copied back out of tmp.
        for (int i = 0; i < inp.length; i += 2) {
            int sum = idx + 59;
            idx2 = sum % 128;
            int parity = sum % 2;
            tmp[0] = inp[i];
            tmp[1] = inp[i + 1];
            CharCipher.decrypt(tmp, keyC, keyA, keyB, keyD);
            out[i] = tmp[0];
            out[i + 1] = tmp[1];
            int next = idx + 17;
            idx2 = next % 128;
            int nextParity = next % 2;
        }
        // the first decoded character holds the length
        int len = out[0];
        return new String(out, 1, len);
    }
}
