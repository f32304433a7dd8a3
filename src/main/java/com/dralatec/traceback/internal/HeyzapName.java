/*
 * Supplies an SDK name and the HeyzapAds class literal through SdkDescriptor. getClassName decodes
 * the name with a position-keyed XOR in decodeString and interns it, and getAdapterClass returns
 * the class literal. Each method advances the shared static counters index and lastIndex modulo
 * 128. Some branches are chosen by a counter's parity, so which branch runs depends on earlier
 * calls.
 */
package com.dralatec.traceback.internal;

import com.heyzap.sdk.ads.HeyzapAds;

public final class HeyzapName implements SdkDescriptor {
    private static int index = 1;
    private static long longKey = 5203122752839880878L;
    private static int lastIndex;

    @Override
    public final String getClassName() {
        int step = lastIndex + 105;
        index = step % 128;
        int parity = step % 2;
        // Interned, so equal results share one String instance.
        String v = decodeString("")
                .intern();
        int step2 = lastIndex + 109;
        index = step2 % 128;
        if (step2 % 2 != 0) {
            return v;
        }
        ((HeyzapName) null).superHashCode();
        return v;
    }

    @Override
    public final Class getAdapterClass() {
        int step = lastIndex + 3;
        index = step % 128;
        Class<HeyzapAds> v = HeyzapAds.class;
        if (step % 2 == 0) {
            ((HeyzapName) null).superHashCode();
        }
        int step2 = index + 83;
        lastIndex = step2 % 128;
        int parity = step2 % 2;
        return v;
    }

    // The first char is the key; each following char is XORed with its position times the key.
    private static String decodeString(String arg) {
        // Needs a non-null argument. With n chars the result has n - 1, because the first char
        // serves as the key.
        if (arg.length() < 1) return "";
        char[] arg_ = null;
        int step = index + 79;
        lastIndex = step % 128;
        int parity = step % 2;
        if (arg != null) {
            int step2 = lastIndex + 125;
            index = step2 % 128;
            int parity2 = step2 % 2;
            arg_ = arg.toCharArray();
        }
        char key = arg_[0];
        char[] result = new char[arg_.length - 1];
        for (int i = 1; i < arg_.length; i++) {
            // For key k, the char at position 3 is XORed with 3k and with longKey. The char cast
            // drops everything above 16 bits.
            result[i - 1] = (char) (int) (arg_[i] ^ i * key ^ longKey);
        }
        return new String(result);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
