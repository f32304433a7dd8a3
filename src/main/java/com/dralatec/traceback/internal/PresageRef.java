package com.dralatec.traceback.internal;

import io.presage.Presage;

/**
 * Describes the Presage SDK class: getClassName returns an interned name built by decode, and
 * getAdapterClass returns the Presage class literal. decode turns its arguments into a char
 * sequence using the static tables and constants at the end of the class. The two static counters,
 * updated modulo 128 by the methods, choose which argument set and branches are used.
 */
public final class PresageRef implements SdkDescriptor {

    @Override
    public String getClassName() {
        int step = obfuscationCounter + 13;
        obfuscationState = step % 128;
        // The two calls differ only in lengthSeed and delta: even step passes -35 (count 18 after
        // adding shift 53), odd step passes 76 (count 129).
        String className = (step % 2 == 0 ? decode(-35, 386963234, (byte) 0, (short) 0, 142148892) : decode(76, 386963234, (byte) 0, (short) 1, 142148892)).intern();
        return className;
    }

    @Override
    public Class getAdapterClass() {
        int step = obfuscationState + 105;
        obfuscationCounter = step % 128;
        Class<Presage> adapterClass = Presage.class;
        if (step % 2 == 0) {
            // deliberately throws when reached
            ((PresageRef) null).superHashCode();
        }
        int nextStep = obfuscationCounter + 47;
        obfuscationState = nextStep % 128;
        return adapterClass;
    }

    /**
     * Decodes a hidden string
     */
    private static String decode(int lengthSeed, int indexBase, byte xorKey, short delta, int firstChar) {
        if (byteTable.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        // count is the output length; when it comes out as -1 the length is read from a table
        // entry instead, and lookup shifts the start index by one.
        int count = lengthSeed + shift;
        int lookup = (count == -1 ? 1 : 0);
        if (lookup != 0) {
            if (byteTable != null) {
                int step = obfuscationCounter + 53;
                obfuscationState = step % 128;
                count = (byte) (step % 2 == 0 ? byteTable[offset + indexBase] + shift : byteTable[offset * indexBase] - shift);
            } else {
                count = (short) (shortTable[offset + indexBase] + shift);
            }
        }
        if (count > 0) {
            // offset equals minus the indexBase both calls pass, so the walk starts at table index
            // count - 2 + lookup and moves down one entry per char.
            int index = indexBase + count - 2 + offset + lookup;
            char c = (char) (firstChar + seed);
            builder.append(c);
            for (int i = 1; i < count; i++) {
                int step = obfuscationCounter + 119;
                obfuscationState = step % 128;
                if (step % 2 != 0) {
                    // deliberately throws when reached
                    int length = ((Object[]) null).length;
                }
                if (byteTable == null) {
                    // Each char is the previous one plus (entry + delta) XOR xorKey, so a change
                    // in one entry shifts every later char.
                    c += (short) (shortTable[index] + delta) ^ xorKey;
                } else {
                    c += (byte) (byteTable[index] + delta) ^ xorKey;
                }
                index--;
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private int superHashCode() {
        return super.hashCode();
    }

    private static int obfuscationCounter = 1;
    private static int obfuscationState;


    /**
     * The decoder's tables
     */
    private static byte byteTable[] = {};

    private static short shortTable[];

    private static int shift = 53;

    private static int seed = -142148787;

    private static int offset = -386963234;


}
