package com.dralatec.traceback.internal;

public final class BlockCipher {

    public static void decrypt(int xL,
                               int xR,
                               boolean forward,
                               int rounds,
                               int[] keysBuf,
                               int[][] TBoxes,
                               int[] result)
    {
        if (!forward) {
            reverse(keysBuf);
        }
        for (int round = 0; round < rounds; round++) {
            int xORed = xL ^  keysBuf[round];
            int fResult = TBoxes[0][xORed >>> 24] + TBoxes[1][(xORed >>> 16) & 0xff];
            fResult = fResult ^ TBoxes[2][(xORed >>> 8) & 0xff];
            fResult = fResult + TBoxes[3][xORed & 0xff];
            xL = (fResult ^ xR);
            xR = xORed;
        }

        xL = xL ^  keysBuf[keysBuf.length - 2];
        xR = xR ^  keysBuf[keysBuf.length - 1];

        if (!forward) {
            reverse(keysBuf);
        }

        result[0] = xR;
        result[1] = xL;
    }

    /**
     * Pass-through: leaves the block and key as they are. It stands for a string decoder's missing block step,
     * and the project writes no working decoder (the encoded strings were left out of this copy, see README).
     */
    static void transform(char[] block, int[] key, boolean encrypt) {
    }

    private static void reverse(final int[] values) {
        for (int i = 0; i < values.length / 2; i++) {
            int tmp = values[i];
            values[i] = values[values.length - i - 1];
            values[values.length - i - 1] = tmp;
        }
    }
}
