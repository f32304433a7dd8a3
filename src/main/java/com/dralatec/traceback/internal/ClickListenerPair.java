/*
 * Combines two click listeners so that one View can notify both. onClick first calls the second
 * listener inside a try block and passes any exception it throws to ErrorReporter.logError, with
 * two messages built by decodeString. It then calls the first listener if one is set, with no
 * catch around it. The static counters seedIndex and cursor are shared by every instance and are
 * recomputed modulo 128 during each call.
 */
package com.dralatec.traceback.internal;

import android.view.View;

public final class ClickListenerPair implements View.OnClickListener {
    private View.OnClickListener firstListener;
    private View.OnClickListener secondListener;
    private static int seedIndex = 1;
    private static int cursor;
    private static int[] keyInts = {};

    public ClickListenerPair(View.OnClickListener firstListener, View.OnClickListener secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    @Override
    public final void onClick(View view) {
        int state = cursor + 125;
        seedIndex = state % 128;
        try {
            // A null secondListener does not stop dispatch: the NullPointerException it causes is
            // caught below and reported, and the first listener still runs.
            this.secondListener.onClick(view);
            if (state % 2 == 0) {
                // Throws a NullPointerException when the counter is even; it is reported below.
                int length = ((Object[]) null).length;
            }
        } catch (Exception e) {
            ErrorReporter.logError(decodeString(new int[]{}, 31).intern(),
                    decodeString(new int[]{}, 28).intern(), e, false);
        }
        // A null first listener is skipped. Exceptions from a non-null one are not caught here and
        // reach the caller.
        if (this.firstListener != null) {
            int next = seedIndex + 51;
            cursor = next % 128;
            this.firstListener.onClick(view);
            if (next % 2 != 0) {
                // Throws an ArithmeticException when the counter is odd.
                int quotient = 59 / 0;
            }
        }
    }

    // Decodes an obfuscated string constant, four characters per block.
    private static String decodeString(int[] data, int length) {
        // Each int carries two chars, so the result is empty when data holds fewer than length
        // chars. For example, 16 ints give 32 chars, which is enough for length 31.
        if (data.length << 1 < length) return "";
        int state = cursor + 97;
        seedIndex = state % 128;
        char[] block;
        int size;
        if (state % 2 == 0) {
            block = new char[4];
            size = data.length + 1;
        } else {
            block = new char[4];
            size = data.length << 1;
        }
        char[] chars = new char[size];
        // The key array is cloned, so processBlock works on a copy and the static keyInts stays
        // unchanged between calls.
        int[] key = (int[]) keyInts.clone();
        // Each pair of ints is unpacked into four chars, high 16 bits before low 16 bits, and run
        // through XteaCipher.processBlock with the flag false. The output goes to chars at
        // index*2, so ints 2 and 3 fill chars 4 to 7.
        for (int index = 0; index < data.length; index += 2) {
            cursor = (seedIndex + 99) % 128;
            block[0] = (char) (data[index] >> 16);
            block[1] = (char) data[index];
            int next = index + 1;
            block[2] = (char) (data[next] >> 16);
            block[3] = (char) data[next];
            XteaCipher.processBlock(block, key, false);
            int position = index << 1;
            chars[position] = block[0];
            chars[position + 1] = block[1];
            chars[position + 2] = block[2];
            chars[position + 3] = block[3];
        }
        // Only the first length chars are kept, which drops the extra chars of the last four-char
        // block.
        return new String(chars, 0, length);
    }
}
