package com.dralatec.traceback.internal;

import com.adcolony.sdk.AdColony;

public final class AdColonyDescriptor implements SdkDescriptor {
    /*
     * This class identifies the AdColony SDK
     */
    private static int branchState;
    private static int branchSeed = 1;
    private static char gridKey = '\u0004';
    private static char[] charTable = {};

    @Override
    final public String getClassName() {
        int step = branchState + 13;
        branchSeed = step % 128;
        int parity = step % 2;
        String name = decode("", 25, (byte) 112).intern();
        int nextStep = branchState + 93;
        branchSeed = nextStep % 128;
        if (nextStep % 2 == 0) {
            int fault = 0 / 0;
            return name;
        }
        return name;
    }

    @Override
    final public Class getAdapterClass() {
        int step = branchState + 57;
        branchSeed = step % 128;
        Class<AdColony> adapterClass;
        if (step % 2 == 0) {
            adapterClass = AdColony.class;
            int fault = 22 / 0;
        } else {
            adapterClass = AdColony.class;
        }
        int nextStep = branchSeed + 125;
        branchState = nextStep % 128;
        int nextParity = nextStep % 2;
        return adapterClass;
    }

    // Decodes pairs of chars through a character grid
    private static String decode(String s, int length, byte offset) {
        if (s.length() < length) return "";
        Object source = s != null ? s.toCharArray() : s;
        char[] input = (char[]) source;
        char[] table = charTable;
        char key = gridKey;
        char[] output = new char[length];
        if (length % 2 != 0) {
            int step = branchState + 15;
            branchSeed = step % 128;
            if (step % 2 == 0) {
                length += 125;
                output[length] = (char) (input[length] % offset);
            } else {
                length--;
                output[length] = (char) (input[length] - offset);
            }
        }
        if (length > 1) {
            int step = branchSeed + 65;
            branchState = step % 128;
            int parity = step % 2;
            int index = 0;
            while (index < length) {
                int loopStep = branchState + 101;
                branchSeed = loopStep % 128;
                int loopParity = loopStep % 2;
                char first = input[index];
                int nextIndex = index + 1;
                char second = input[nextIndex];
                if (first == second) {
                    int sameStep = branchSeed + 111;
                    branchState = sameStep % 128;
                    if (sameStep % 2 != 0) {
                        output[index] = (char) (first >> offset);
                        output[index << 1] = (char) (second >>> offset);
                    } else {
                        output[index] = (char) (first - offset);
                        output[nextIndex] = (char) (second - offset);
                    }
                } else {
                    int firstRow = GridCipher.rowOf(first, key);
                    int firstColumn = GridCipher.columnOf(first, key);
                    int secondRow = GridCipher.rowOf(second, key);
                    int secondColumn = GridCipher.columnOf(second, key);
                    if (firstColumn == secondColumn) {
                        int shiftedFirstRow = GridCipher.advance(firstRow, key);
                        int shiftedSecondRow = GridCipher.advance(secondRow, key);
                        int firstCell = GridCipher.indexAt(shiftedFirstRow, firstColumn, key);
                        int secondCell = GridCipher.indexAt(shiftedSecondRow, secondColumn, key);
                        output[index] = table[firstCell];
                        output[nextIndex] = table[secondCell];
                    } else if (firstRow == secondRow) {
                        int shiftedFirstColumn = GridCipher.advance(firstColumn, key);
                        int shiftedSecondColumn = GridCipher.advance(secondColumn, key);
                        int firstCell = GridCipher.indexAt(firstRow, shiftedFirstColumn, key);
                        int secondCell = GridCipher.indexAt(secondRow, shiftedSecondColumn, key);
                        output[index] = table[firstCell];
                        output[nextIndex] = table[secondCell];
                    } else {
                        int firstCell = GridCipher.indexAt(firstRow, secondColumn, key);
                        int secondCell = GridCipher.indexAt(secondRow, firstColumn, key);
                        output[index] = table[firstCell];
                        output[nextIndex] = table[secondCell];
                    }
                }
                index += 2;
                int endStep = branchState + 87;
                branchSeed = endStep % 128;
                int endParity = endStep % 2;
            }
        }
        return new String(output);
    }
}
