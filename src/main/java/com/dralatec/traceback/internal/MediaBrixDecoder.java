/*
 * Reports MediaBrixService.class and builds a name in build, where each character after the first
 * is the previous one plus a signed difference read backwards from a byte table. getClassName
 * picks one of two argument sets by the parity of the shared counter idx, and the methods step idx
 * and idx2 modulo 128.
 */
package com.dralatec.traceback.internal;

import com.mediabrix.android.service.MediaBrixService;

/**
 * Decodes its name from running character differences and reports the MediaBrix SDK class.
 */
public final class MediaBrixDecoder implements SdkDescriptor {

    private static int idx;
    private static int idx2 = 1;
    private static short[] cipherShorts;
    private static byte[] cipherBytes = {};
    private static int keyMask = -256170541;
    private static int base = 97;
    private static int step = -472171076;

    @Override public final String getClassName() {
        int sum = idx + 27;
        idx2 = sum % 128;
        boolean b = (sum % 2 == 0);
        // Starting from idx 0, sum is 27 and odd, so the second call runs, giving build a length
        // of -51 + 97 = 46.
        String result = b
            ? build(98, 472171076, (byte) 1, (short) 0, 256170640)
            : build(-51, 472171076, (byte) 0, (short) 0, 256170640);
        return result.intern();
    }

    @Override public final Class getAdapterClass() {
        int sum = idx + 123;
        idx2 = sum % 128;
        Class<MediaBrixService> c;
        if (sum % 2 == 0) {
            c = MediaBrixService.class;
            // deliberately faults on this branch
            try {
                int trap = 72 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            c = MediaBrixService.class;
        }
        return c;
    }

    private static String build(int skip, int phase, byte xor, short start, int seed) {
        if (cipherBytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        // Only a skip of -98 makes len -1, which switches to reading the length from the table;
        // the calls in getClassName pass 98 or -51, giving 195 or 46.
        int len = skip + base;
        boolean flag = (len == -1);
        // the length is read from the table when not given
        if (flag) {
            if (cipherBytes != null) {
                int sum = idx2 + 113;
                idx = sum % 128;
                int parity = sum % 2;
                len = (byte) (cipherBytes[step + phase] + base);
            } else {
                len = (short) (cipherShorts[step + phase] + base);
            }
        }
        if (len > 0) {
            // With phase 472171076, phase and step cancel, so basePos is len - 2 and the loop
            // walks the table from there down to index 0, reading len - 1 entries.
            int basePos = phase + len - 2 + step;
            int extra;
            if (flag) {
                extra = 1;
            } else {
                int sum = idx + 31;
                idx2 = sum % 128;
                int parity = sum % 2;
                extra = 0;
            }
            int pos = basePos + extra;
            // With the seed 256170640 passed by getClassName, seed + keyMask is 99, which becomes
            // the first character.
            char prev = (char) (seed + keyMask);
            sb.append(prev);
            for (int i = 1; i < len; i++) {
                int sum = idx2 + 29;
                idx = sum % 128;
                int parity = sum % 2;
                if (cipherBytes != null) {
                    int next = idx2 + 17;
                    idx = next % 128;
                    int nextParity = next % 2;
                    prev += (byte) (cipherBytes[pos--] + start) ^ xor;
                } else {
                    prev += (short) (cipherShorts[pos--] + start) ^ xor;
                }
                sb.append(prev);
            }
        }
        return sb.toString();
    }
}
