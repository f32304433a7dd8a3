package com.dralatec.traceback.internal;

/**
 * Pass-through stand-in for a string decoder's cipher step. The project writes no working decoder (the
 * encoded strings were left out of this copy, see README), so it leaves its input as it is: the
 * char[] method returns a copy of the data, the void methods change no array.
 */
final class CharCipher {

    static char[] decrypt(long key, char[] data) {
        return data.clone();
    }

    static void decrypt(char[] pair, char k0, char k1, char k2, char k3) {
    }

    static void transform(char[] pair, char k0, char k1, char k2, char k3) {
    }

    static void process(char[] block, int[] key, boolean encrypt) {
    }
}
