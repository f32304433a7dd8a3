/*
 * Supplies an SDK name and the IronSource class literal through SdkDescriptor. getClassName asks
 * decodeChars to turn a slice of the 38-char table charData into text using a char key and the
 * long key, then interns it. The static counters index and lastIndex are shared by all methods and
 * advanced modulo 128. decodeChars chooses its branch from a counter's parity.
 */
package com.dralatec.traceback.internal;

import com.ironsource.mediationsdk.IronSource;

public final class IronSourceName implements SdkDescriptor {
    private static int index;
    private static int lastIndex = 1;
    private static char[] charData = new char[38];
    private static long longKey = 2976266828534476564L;

    @Override
    public final String getClassName() {
        int step = lastIndex + 113;
        index = step % 128;
        int parity = step % 2;
        // Start 0 and count 38 cover the whole table.
        String v = decodeChars('\u4e3c', 0, 38).intern();
        int step2 = lastIndex + 17;
        index = step2 % 128;
        int parity2 = step2 % 2;
        return v;
    }

    @Override
    public final Class getAdapterClass() {
        int step = index + 89;
        lastIndex = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return IronSource.class;
    }

    // Each char of the table slice is XORed with its position times the long key and with the char key.
    private static String decodeChars(char key, int start, int count) {
        int step = index + 75;
        lastIndex = step % 128;
        int parity = step % 2;
        // start + count must not exceed the table length of 38.
        char[] arrayChars = new char[count];
        int i = 0;
        while (i < count) {
            int step2 = lastIndex + 79;
            index = step2 % 128;
            if (step2 % 2 == 0) {
                // With char key k and long key L, position 2 reads charData[start + 2] and XORs it
                // with 2L and k. The char cast keeps the low 16 bits.
                arrayChars[i] = (char) (int) (charData[start + i] ^ i * longKey ^ key);
                i++;
                continue;
            }
            arrayChars[i] = (char) (int) ((charData[start / i] + i * longKey) / key);
            i += 97;
        }
        return new String(arrayChars);
    }
}
