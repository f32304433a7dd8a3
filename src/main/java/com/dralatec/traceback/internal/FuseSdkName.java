/*
 * Supplies an SDK name and the FuseSDK class literal through SdkDescriptor. getClassName decodes a
 * string with a position-keyed XOR and interns it, and getAdapterClass returns the class literal.
 * Both methods and decodeString step the shared static counters index and lastIndex modulo 128.
 * Some branches are chosen by a counter's parity, so the counters' values depend on the order of
 * earlier calls.
 */
package com.dralatec.traceback.internal;

import com.upsight.mediation.FuseSDK;

public final class FuseSdkName implements SdkDescriptor {
    private static int lastIndex = 1;
    private static long longKey = -2575984264460254071L;
    private static int index;

    @Override
    public final String getClassName() {
        int step = lastIndex + 91;
        index = step % 128;
        int parity = step % 2;
        // Interning means repeated calls return one shared String instance.
        String v = decodeString("")
                .intern();
        int step2 = index + 85;
        lastIndex = step2 % 128;
        if (step2 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return v;
    }

    @Override
    public final Class getAdapterClass() {
        int step = index + 5;
        lastIndex = step % 128;
        int parity = step % 2;
        Class<FuseSDK> v = FuseSDK.class;
        int step2 = lastIndex + 105;
        index = step2 % 128;
        if (step2 % 2 != 0) {
            ((FuseSdkName) null).superHashCode();
        }
        return v;
    }

    // The first char is the key; each following char is XORed with its position times the key.
    private static String decodeString(String arg) {
        // The argument must be non-null because length() is read first. A string of n chars yields
        // n - 1 result chars, since the first char is consumed as the key.
        if (arg.length() < 1) return "";
        char[] arg_ = null;
        int step = lastIndex + 105;
        index = step % 128;
        int parity = step % 2;
        if (arg != null) {
            int step2 = index + 21;
            lastIndex = step2 % 128;
            arg_ = arg.toCharArray();
            if (step2 % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }
        char key = arg_[0];
        char[] result = new char[arg_.length - 1];
        for (int i_ = 1; i_ < arg_.length; ++i_) {
            // Multiplication binds tighter than XOR, so position times key is computed first: for
            // key k, the char at position 2 is XORed with 2k. The char cast then keeps only the
            // low 16 bits of the whole XOR, including those of longKey.
            result[i_ - 1] = (char) (int) (arg_[i_] ^ i_ * key ^ longKey);
        }
        return new String(result);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
