package com.dralatec.traceback.internal;

/**
 * Pass-through stand-in for a string decoder's cipher step. The project writes no working decoder (the
 * encoded strings were left out of this copy, see README), so it leaves its input as it is: it
 * changes no array.
 */
final class CharPairCipher {

    static void decrypt(char[] pair, char k0, char k1, char k2, char k3) {
    }
}
