package com.dralatec.traceback.internal;

/**
 * Pass-through stand-in for a string decoder's cipher step. The project writes no working decoder (the
 * encoded strings were left out of this copy, see README), so it leaves its input as it is: it
 * returns a copy of the data.
 */
final class CipherTables {

    static char[] get(long key, char[] data) {
        return data.clone();
    }
}
