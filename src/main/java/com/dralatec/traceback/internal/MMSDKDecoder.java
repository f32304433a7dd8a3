/*
 * Reports MMSDK.class and a name decoded by flipPairs, which runs a fixed string two characters at
 * a time through CharCipher.decrypt with the keys in the order D, B, C, A, and takes a
 * length-prefixed name from the result. getClassName, getAdapterClass and flipPairs each step the
 * shared counters idx and idx2 modulo 128 and, by their parity, may end in a NullPointerException,
 * so one call's outcome depends on the calls made before it.
 */
package com.dralatec.traceback.internal;

import com.millennialmedia.MMSDK;

/**
 * Decodes its name pairwise with a character cipher and reports the Millennial Media MMSDK class.
 */
public final class MMSDKDecoder implements SdkDescriptor {

    private static char keyA = '\ue29a';
    private static char keyB = '\u948d';
    private static char keyC = '\u2c82';
    private static char keyD = '\u511a';
    private static int idx;
    private static int idx2 = 1;

    @Override public final String getClassName() {
        int sum = idx2 + 9;
        idx = sum % 128;
        int parity = sum % 2;
        String result = flipPairs("").intern();
        // This reads idx as flipPairs left it, so whether the fault branch runs depends on the
        // decode step, not only on the sum above.
        int next = idx + 13;
        idx = next % 128;
        if (next % 2 == 0) {
            // deliberately faults on this branch
            try {
                int trap = ((Object[]) null).length;
                return result;
            } catch (Throwable e) {
                throw e;
            }
        }
        return result;
    }

    @Override public final Class getAdapterClass() {
        // Traced from the initial state, idx2 is 1, so sum is 96 and even and the safe branch
        // runs; idx becomes 96, next is 107 and odd, and the class is returned at once.
        int sum = idx2 + 95;
        idx = sum % 128;
        int parity = sum % 2;
        Class<MMSDK> c;
        if (parity != 0) {
            c = MMSDK.class;
            try {
                int trap = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            c = MMSDK.class;
        }
        int next = idx + 11;
        idx2 = next % 128;
        if (next % 2 != 0) {
            return c;
        }
        try {
            ((MMSDKDecoder) null).superHashCode();
            return c;
        } catch (Throwable e) {
            throw e;
        }
    }

    private static String flipPairs(String src) {
        if (src.length() < 2) return "";
        char[] inp = null;
        int sum = idx2 + 79;
        idx = sum % 128;
        if (sum % 2 != 0) {
            try {
                ((MMSDKDecoder) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
            if (src != null) {
                inp = src.toCharArray();
            }
        } else if (src != null) {
            inp = src.toCharArray();
        }
        char[] out = new char[inp.length];
        char[] tmp = new char[2];
        int next = idx2 + 81;
        idx = next % 128;
        int nextParity = next % 2;
        // The input length must be even, since each step also reads index i + 1.
        for (int i = 0; i < inp.length; i += 2) {
            int step = idx + 107;
            idx2 = step % 128;
            int stepParity = step % 2;
            tmp[0] = inp[i];
            tmp[1] = inp[i + 1];
            CharCipher.decrypt(tmp, keyD, keyB, keyC, keyA);
            out[i] = tmp[0];
            out[i + 1] = tmp[1];
        }
        // the first decoded character holds the length
        int len = out[0];
        // If the length held in out[0] exceeds the characters decoded after it, this constructor
        // throws StringIndexOutOfBoundsException.
        String result = new String(out, 1, len);
        int last = idx + 95;
        idx2 = last % 128;
        if (last % 2 == 0) {
            try {
                int trap = ((Object[]) null).length;
                return result;
            } catch (Throwable e) {
                throw e;
            }
        }
        return result;
    }

    /**
     * Both callers invoke this on a null reference, so each call throws NullPointerException
     * before the body runs.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
