package com.dralatec.traceback.internal;

/**
 * Pass-through stand-in for a string decoder's cipher step. The project writes no working decoder (the
 * encoded strings were left out of this copy, see README), so it leaves its input as it is: each
 * lookup returns its index argument, or 0 where it has none.
 */
final class CipherGrid {

    static int rowOf(char c, char width) {
        return 0;
    }

    static int columnOf(char c, char width) {
        return 0;
    }

    static int advance(int index, char width) {
        return index;
    }

    static int cellAt(int row, int column, char width) {
        return 0;
    }
}
