/*
 * Tells the caller which SDK this descriptor matches: getAdapterClass returns the AdRegistration
 * class literal and getClassName returns the interned output of a table-driven decoder. The static
 * counters branchSeed and branchState are shared by all three methods and rewritten on each call,
 * and their parity picks which branch runs; both branches of getAdapterClass assign the same
 * class.
 */
package com.dralatec.traceback.internal;

import com.amazon.device.ads.AdRegistration;

public final class AdRegistrationDescriptor implements SdkDescriptor {
    /*
     * This class identifies the Amazon ads SDK
     */
    private static int branchSeed = 1;
    private static int branchState;
    private static short[] shortTable;
    private static byte[] byteTable = {};
    private static int charBase = -1792398538;
    private static int lengthBase = 76;
    private static int indexBase = -459676084;

    @Override
    final public String getClassName() {
        // The counter steps are modulo 128, so with branchSeed at 1 this sets branchState to 110
        // and gives parity 0.
        int step = branchSeed + 109;
        branchState = step % 128;
        int parity = step % 2;
        // Tracing the arguments: lengthSeed -77 plus lengthBase 76 gives -1, which makes decode
        // read the length from the table, at indexBase plus offset, which is index 0.
        String name = decode(-77, 459676084, (byte) 0, (short) -87, 1792398637).intern();
        int nextStep = branchSeed + 47;
        branchState = nextStep % 128;
        if (nextStep % 2 == 0) {
            return name;
        }
        int fault = 63 / 0;
        return name;
    }

    @Override
    final public Class getAdapterClass() {
        int step = branchSeed + 51;
        branchState = step % 128;
        Class<AdRegistration> adapterClass;
        if (step % 2 == 0) {
            adapterClass = AdRegistration.class;
        } else {
            adapterClass = AdRegistration.class;
            int fault = 39 / 0;
        }
        return adapterClass;
    }

    // Builds the text by accumulating table deltas onto a starting char
    private static String decode(int lengthSeed, int offset, byte mask, short delta, int firstChar) {
        // With no table entries there is nothing to read, so the method returns at once.
        if (byteTable.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        // A sum of -1 marks that the real length is stored in the table rather than passed in.
        int length = lengthSeed + lengthBase;
        int adjust = 0;
        int position = 1;
        int lengthFromTable;
        if (length == -1) {
            lengthFromTable = 1;
        } else {
            lengthFromTable = 0;
        }
        if (lengthFromTable != 0) {
            int step = branchState + 67;
            branchSeed = step % 128;
            int parity = step % 2;
            if (byteTable != null) {
                // The table entry is cast back to byte or short, so a length read this way can
                // come out zero or negative, and then the loop below is skipped.
                length = (byte) (byteTable[indexBase + offset] + lengthBase);
            } else {
                length = (short) (shortTable[indexBase + offset] + lengthBase);
            }
        }
        // When length is not positive the builder stays empty and that is what is returned.
        if (length > 0) {
            int step = branchState + 63;
            branchSeed = step % 128;
            int start;
            if (step % 2 == 0) {
                start = (offset / length << 2) * indexBase;
                if (lengthFromTable != 0) {
                    // When the length came from the table, adjust moves the cursor one slot so the
                    // entry holding the length is not read back as text.
                    adjust = 1;
                }
            } else {
                // In this branch the cursor starts at indexBase plus offset plus length minus 1
                // and moves down by one per char; with index 0 and length 5 it reads entries 4, 3,
                // 2 and 1.
                start = offset + length - 2 + indexBase;
                if (lengthFromTable != 0) {
                    adjust = 1;
                }
            }
            int cursor = start + adjust;
            // The first char comes only from the arguments. Each later char is the previous char
            // plus ((entry + delta) cast back ^ mask), and char arithmetic wraps modulo 65536.
            char current = (char) (firstChar + charBase);
            builder.append(current);
            for (; position < length; position++) {
                int nextCursor;
                if (byteTable != null) {
                    int loopStep = branchState + 69;
                    branchSeed = loopStep % 128;
                    if (loopStep % 2 == 0) {
                        byte[] bytes = byteTable;
                        nextCursor = cursor + 104;
                        current >>= (byte) (bytes[cursor] >>> delta) ^ mask;
                    } else {
                        byte[] bytes = byteTable;
                        nextCursor = cursor - 1;
                        current += (byte) (bytes[cursor] + delta) ^ mask;
                    }
                } else {
                    short[] shorts = shortTable;
                    nextCursor = cursor - 1;
                    // The short table is only used when byteTable is null, and it is walked in the
                    // same downward direction.
                    current += (short) (shorts[cursor] + delta) ^ mask;
                }
                cursor = nextCursor;
                builder.append(current);
            }
        }
        return builder.toString();
    }
}
