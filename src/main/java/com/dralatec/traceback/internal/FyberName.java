/*
 * Supplies an SDK name and the Fyber class literal through SdkDescriptor. decodeString builds the
 * name from a table of small signed deltas. Its start char comes from two ints added together, and
 * each later char is the previous one plus a table entry adjusted by sKey and bKey. The table is
 * byteData when that is non-null and shortData otherwise. The offset field shifts both a requested
 * length and a length read from the table. The static counters index and lastIndex are shared by
 * all methods and advanced modulo 128.
 */
package com.dralatec.traceback.internal;

import com.fyber.Fyber;

public final class FyberName implements SdkDescriptor {
    private static int index = 1;
    private static int lastIndex;
    private static short[] shortData;
    private static byte[] byteData = {};
    private static int keyA = -770082767;
    private static int offset = 76;
    private static int keyB = -1226218091;

    @Override
    public final String getClassName() {
        int step = lastIndex + 113;
        index = step % 128;
        // lengthSeed depends on the counter's parity: added to offset 76, it gives 100 when step
        // is even and 15 when odd. dataOffset 1226218091 cancels keyB, so table positions are
        // counted from index 0.
        String v = decodeString(step % 2 != 0 ? -61 : 24, 1226218091, (byte) 0, (short) 0, 770082866).intern();
        int step2 = index + 57;
        lastIndex = step2 % 128;
        int parity = step2 % 2;
        return v;
    }

    @Override
    public final Class getAdapterClass() {
        int step = index + 63;
        lastIndex = step % 128;
        int parity = step % 2;
        Class<Fyber> v = Fyber.class;
        int step2 = index + 111;
        lastIndex = step2 % 128;
        int parity2 = step2 % 2;
        return v;
    }

    // Builds the string from a start char plus running deltas read backwards from the data table.
    private static String decodeString(int lengthSeed, int dataOffset, byte bKey, short sKey, int charIncrement) {
        if (byteData.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        // A length of exactly -1 after adding offset signals that the length must be read from the
        // table instead, at index keyB + dataOffset.
        int len = lengthSeed + offset;
        int position = 1;
        boolean lengthFromTable;
        if (len != -1) {
            int step = index + 95;
            lastIndex = step % 128;
            int parity = step % 2;
            lengthFromTable = false;
        } else {
            lengthFromTable = true;
        }
        if (lengthFromTable) {
            if (byteData == null) {
                len = (short) (shortData[keyB + dataOffset] + offset);
            } else {
                // The sum is narrowed to byte, or to short on the other path. A table length plus
                // offset above 127 therefore wraps negative and produces no chars.
                len = (byte) (byteData[keyB + dataOffset] + offset);
                int step = index + 75;
                lastIndex = step % 128;
                int parity = step % 2;
            }
        }
        // A length of zero or below skips decoding and returns an empty result.
        if (len > 0) {
            int step = index + 39;
            lastIndex = step % 128;
            int parity = step % 2;
            // Deltas are read backwards from dataOffset + keyB + len - 2. The start is one higher
            // when the length came from the table, which makes the walk stop before the length
            // entry. With cancelling offsets and len 4, the deltas come from indices 2, 1 and 0.
            int arrayIndex = dataOffset + len - 2 + keyB + (lengthFromTable ? 1 : 0);
            // The first char is the sum of charIncrement and keyA, truncated to 16 bits.
            char decoded = (char) (charIncrement + keyA);
            builder.append(decoded);
            for (; position < len; position++) {
                int nextIndex;
                if (byteData != null) {
                    byte[] bytes = byteData;
                    nextIndex = arrayIndex - 1;
                    // The entry plus sKey is narrowed to byte before the XOR with bKey, so each
                    // delta lies in -128..127. The compound add wraps the running char to 16 bits.
                    decoded += (byte) (bytes[arrayIndex] + sKey) ^ bKey;
                } else {
                    short[] shorts = shortData;
                    nextIndex = arrayIndex - 1;
                    decoded += (short) (shorts[arrayIndex] + sKey) ^ bKey;
                }
                arrayIndex = nextIndex;
                builder.append(decoded);
            }
        }
        return builder.toString();
    }
}
