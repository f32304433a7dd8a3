package com.dralatec.traceback.internal;

/**
 * Pass-through stand-in for a string decoder's cipher step. The project writes no working decoder (the
 * encoded strings were left out of this copy, see README), so it leaves its input as it is: it
 * changes no array.
 */
final class KeyMixer {

    static void mix(char[] state, char[] key, int index) {
    }
}
