/*
 * Supplies an SDK name and the InMobiSdk class literal through SdkDescriptor. getClassName runs
 * decodeString, which deciphers its input two chars at a time with CharCipher.transform and four
 * static char keys. It then reads the result's length from the first deciphered char. The static
 * counters index and lastIndex are shared by all methods and advanced modulo 128.
 */
package com.dralatec.traceback.internal;

import com.inmobi.sdk.InMobiSdk;

public final class InMobiName implements SdkDescriptor {
    private static int index = 1;
    private static char keyA = '\u230e';
    private static char keyB = '\u07d2';
    private static char keyC = '\ue455';
    private static int lastIndex;
    private static char keyD = '\u05dc';

    @Override
    public final String getClassName() {
        int step = lastIndex + 55;
        index = step % 128;
        int parity = step % 2;
        String v = decodeString("")
                .intern();
        int step2 = index + 13;
        lastIndex = step2 % 128;
        if (step2 % 2 != 0) {
            ((InMobiName) null).superHashCode();
        }
        return v;
    }

    @Override
    public final Class getAdapterClass() {
        int step = lastIndex + 103;
        index = step % 128;
        int parity = step % 2;
        Class<InMobiSdk> v = InMobiSdk.class;
        int step2 = index + 9;
        lastIndex = step2 % 128;
        int parity2 = step2 % 2;
        return v;
    }

    // Chars are deciphered in pairs; the first deciphered char holds the length of the result.
    private static String decodeString(String arg) {
        // Inputs shorter than two chars give an empty result. Longer inputs must be non-null and
        // of even length, because each step also reads index_ + 1.
        if (arg.length() < 2) return "";
        char[] arg_ = null;
        int step = lastIndex + 5;
        index = step % 128;
        int parity = step % 2;
        if (arg != null) {
            int step2 = lastIndex + 95;
            index = step2 % 128;
            int parity2 = step2 % 2;
            arg_ = arg.toCharArray();
        }
        char[] arg_2 = new char[arg_.length];
        // One two-char buffer is reused for every pair, and its contents after transform are
        // copied out before the next pair is loaded.
        char[] data = new char[2];
        for (int index_ = 0; index_ < arg_.length; index_ += 2) {
            data[0] = arg_[index_];
            int next = index_ + 1;
            data[1] = arg_[next];
            // The keys are passed as keyB, keyC, keyA, keyD, an order that differs from their
            // declaration.
            CharCipher.transform(data, keyB, keyC, keyA, keyD);
            arg_2[index_] = data[0];
            arg_2[next] = data[1];
        }
        // The first deciphered char is a count, not text. For 8 input chars whose first deciphered
        // char is 5, the result is chars 1 through 5. A count above length - 1 makes the String
        // constructor throw IndexOutOfBoundsException.
        char length = arg_2[0];
        String v = new String(arg_2, 1, length);
        int step3 = lastIndex + 3;
        index = step3 % 128;
        int parity3 = step3 % 2;
        return v;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
