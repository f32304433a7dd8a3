/*
 * Describes one ad SDK for the SdkDescriptor contract: getClassName rebuilds a name string at run
 * time through decodeString and interns it, and getAdapterClass returns the AdSettings class
 * literal. The static counters index and lastIndex are shared by every method in the class. Each
 * method advances them modulo 128, and their parity picks branches, so their values depend on the
 * order of earlier calls. decodeString relies on CharMixer.mix to update its key between
 * characters.
 */
package com.dralatec.traceback.internal;

import com.facebook.ads.AdSettings;

public final class AdSettingsName implements SdkDescriptor {
    private static char charKey;
    private static int intKeyA;
    private static int index;
    /**
     * lastIndex starts at 1 and index at 0. Every update sets one of them to a non-negative sum
     * modulo 128, so both stay within 0..127.
     */
    private static int lastIndex = 1;
    private static long longKey = -9185543151457950201L;

    @Override
    public final String getClassName() {
        int step = lastIndex + 115;
        index = step % 128;
        int parity = step % 2;
        // The result is interned, so repeated calls return the same String instance.
        String v = decodeString("",
                "",
                -1024909566, '\u630d', "").intern();
        int step2 = lastIndex + 69;
        index = step2 % 128;
        int parity2 = step2 % 2;
        return v;
    }

    @Override
    public final Class getAdapterClass() {
        int step = lastIndex + 49;
        index = step % 128;
        if (step % 2 != 0) {
            ((AdSettingsName) null).superHashCode();
        }
        return AdSettings.class;
    }

    /**
     * arg0 supplies the key chars and arg4 the state chars. Both must be non-null because they are
     * cloned without a check. The key needs at least four chars, since indices up to 3 are read,
     * and the state at least three, since state[2] is written.
     */
    private static String decodeString(String arg0, String arg1, int arg2, char arg3, String arg4) {
        if (arg1.length() < 1) return "";
        char[] stateSource = null;
        if (arg4 != null) {
            int step = lastIndex + 93;
            index = step % 128;
            int parity = step % 2;
            stateSource = arg4.toCharArray();
        }
        char[] data = arg1 != null ? arg1.toCharArray() : null;
        char[] keySource = null;
        if (arg0 != null) {
            keySource = arg0.toCharArray();
            int step = lastIndex + 37;
            index = step % 128;
            int parity = step % 2;
        }
        // Working on clones leaves keySource and stateSource unchanged while the key is updated
        // below.
        char[] key = keySource.clone();
        char[] state = stateSource.clone();
        // arg3 is folded into only the first key char, and arg2 is added to the third state char,
        // wrapping to 16 bits.
        key[0] = (char) (arg3 ^ key[0]);
        state[2] += (char) arg2;
        int length = data.length;
        char[] result = new char[length];
        int step = index + 17;
        lastIndex = step % 128;
        int parity = step % 2;
        for (int i = 0; i < length; i++) {
            // The key is mixed again before every char, with the position passed in. For i = 0..3,
            // key[(i + 3) % 4] reads positions 3, 0, 1, 2, and the pattern then repeats. The char
            // cast keeps the low 16 bits of the whole XOR, so only the lowest 16 bits of longKey
            // matter.
            CharMixer.mix(key, state, i);
            result[i] = (char) (int) (data[i] ^ key[(i + 3) % 4] ^ longKey ^ intKeyA ^ charKey);
        }
        return new String(result);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
