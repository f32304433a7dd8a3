/*
 * Supplies an SDK name and the HyprMXProperties class literal through SdkDescriptor. getClassName
 * decodes the name with a position-keyed XOR in decodeString and interns it, and getAdapterClass
 * returns the class literal. The shared static counters index and lastIndex are advanced modulo
 * 128 throughout, including once per char inside the decoding loop. Some branches depend on a
 * counter's parity, so behaviour follows the order of earlier calls.
 */
package com.dralatec.traceback.internal;

import com.hyprmx.android.sdk.utility.HyprMXProperties;

public final class HyprMxName implements SdkDescriptor {
    private static int lastIndex = 1;
    private static long longKey = 5512891485945227955L;
    private static int index;

    @Override
    public final String getClassName() {
        int step = lastIndex + 93;
        index = step % 128;
        // Interned, so repeated calls return one shared String instance.
        String v = decodeString("")
                .intern();
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        int step2 = index + 101;
        lastIndex = step2 % 128;
        int parity = step2 % 2;
        return v;
    }

    @Override
    public final Class getAdapterClass() {
        int step = index + 67;
        lastIndex = step % 128;
        Class<HyprMXProperties> v = HyprMXProperties.class;
        if (step % 2 == 0) {
            ((HyprMxName) null).superHashCode();
        }
        return v;
    }

    // The first char is the key; each following char is XORed with its position times the key.
    private static String decodeString(String arg) {
        // Needs a non-null argument. With n chars the result has n - 1, because the first char
        // serves as the key.
        if (arg.length() < 1) return "";
        char[] arg_ = null;
        if (arg != null) {
            int step = lastIndex + 35;
            index = step % 128;
            int parity = step % 2;
            arg_ = arg.toCharArray();
        }
        char key = arg_[0];
        char[] result = new char[arg_.length - 1];
        int step = lastIndex + 99;
        index = step % 128;
        for (int i = 1; i < arg_.length; i++) {
            int step2 = index + 47;
            lastIndex = step2 % 128;
            int parity = step2 % 2;
            // For key k, position 1 is XORed with k itself and position 2 with 2k, each also with
            // longKey. Only the low 16 bits survive the char cast.
            result[i - 1] = (char) (int) (arg_[i] ^ i * key ^ longKey);
        }
        return new String(result);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
