package com.dralatec.traceback.internal;

import com.rfm.sdk.AdManager;

/**
 * Describes the RFM ad manager SDK class: getClassName builds an interned name with decode, and
 * getAdapterClass returns the AdManager class literal. decode reads the static tables and
 * constants at the end of the class, starting from firstChar plus seed and adding one
 * table-derived amount per further char. The two static counters, updated modulo 128, pick the
 * argument set in getClassName and the table read in decode.
 */
public final class RfmAdManagerRef implements SdkDescriptor {
    @Override
    public String getClassName() {
        int step = obfuscationState + 17;
        obfuscationCounter = step % 128;
        int start;
        int xor;
        int delta;
        // Even step gives start 108, xor 1, delta 34, so count is 108 + 53 = 161; odd step gives
        // -32, 0, -45 and count 21.
        if (step % 2 == 0) {
            start = 108;
            xor = 1;
            delta = 34;
        } else {
            start = -32;
            xor = 0;
            delta = -45;
        }
        String className = decode(start, 1321685277, (byte) xor, (short) delta, -1766225578).intern();
        return className;
    }

    @Override
    public Class getAdapterClass() {
        int step = obfuscationState + 125;
        obfuscationCounter = step % 128;
        Class<AdManager> adapterClass = AdManager.class;
        if (step % 2 == 0) {
            // deliberately throws when reached
            int length = ((Object[]) null).length;
        }
        return adapterClass;
    }

    /**
     * Decodes a hidden string
     */
    private static String decode(int lengthSeed, int indexBase, byte xorKey, short delta, int firstChar) {
        // An empty byte table yields an empty string before any index is read.
        if (byteTable.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        int count = lengthSeed + shift;
        int lookup;
        if (count != -1) {
            lookup = 0;
        } else {
            int step = obfuscationState + 73;
            obfuscationCounter = step % 128;
            lookup = 1;
        }
        if (lookup != 0) {
            if (byteTable != null) {
                int step = obfuscationCounter + 43;
                obfuscationState = step % 128;
                // When the length must be looked up, step parity decides between index offset *
                // indexBase minus shift and offset + indexBase plus shift, and the result is cut
                // to a byte.
                count = (byte) (step % 2 != 0 ? byteTable[offset * indexBase] - shift : byteTable[offset + indexBase] + shift);
            } else {
                count = (short) (shortTable[offset + indexBase] + shift);
                int step = obfuscationCounter + 103;
                obfuscationState = step % 128;
            }
        }
        if (count > 0) {
            int index = indexBase + count - 2 + offset + lookup;
            // The first char is firstChar + seed cut to 16 bits; index starts at count - 2 +
            // lookup because offset cancels the indexBase of 1321685277.
            char c = (char) (firstChar + seed);
            builder.append(c);
            for (int i = 1; i < count; i++) {
                int step = obfuscationCounter + 19;
                obfuscationState = step % 128;
                if (step % 2 != 0) {
                    // deliberately throws when reached
                    ((RfmAdManagerRef) null).superHashCode();
                }
                if (byteTable != null) {
                    c += (byte) (byteTable[index] + delta) ^ xorKey;
                } else {
                    c += (short) (shortTable[index] + delta) ^ xorKey;
                    int nextStep = obfuscationState + 41;
                    obfuscationCounter = nextStep % 128;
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

    /**
     * Call-flow counters
     */
    private static int obfuscationState;
    private static int obfuscationCounter = 1;

    /**
     * The decoder's tables
     */
    private static byte byteTable[] = {};

    private static short shortTable[];

    private static int shift = 53;

    private static int seed = 1766225677;

    private static int offset = -1321685277;
}
