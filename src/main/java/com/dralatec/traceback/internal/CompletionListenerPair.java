/*
 * Merges two MediaPlayer completion listeners into one. onCompletion calls the second listener
 * inside a try block and reports its exceptions through ErrorReporter.logError, using messages
 * built by decodeString. It then calls the first listener if one is set, and exceptions from that
 * listener propagate. decodeString reorders its input with CharPermuter.permute and keyLong, then
 * XORs every char after the first four.
 */
package com.dralatec.traceback.internal;

import android.media.MediaPlayer;

public final class CompletionListenerPair implements MediaPlayer.OnCompletionListener {
    private static long keyLong = 5751968922227347868L;
    private MediaPlayer.OnCompletionListener firstListener;
    private MediaPlayer.OnCompletionListener secondListener;
    private static int cursor;
    private static int seedIndex = 1;

    public CompletionListenerPair(MediaPlayer.OnCompletionListener firstListener, MediaPlayer.OnCompletionListener secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        int state = seedIndex + 23;
        cursor = state % 128;
        try {
            this.secondListener.onCompletion(mediaPlayer);
            if (state % 2 != 0) {
                // Throws a NullPointerException when the counter is odd; it is reported below.
                int length = ((Object[]) null).length;
            }
        } catch (Exception e) {
            ErrorReporter.logError(decodeString("")
                    .intern(), decodeString("")
                    .intern(), e, false);
        }
        if (this.firstListener != null) {
            this.firstListener.onCompletion(mediaPlayer);
        }
        cursor = (seedIndex + 75) % 128;
    }

    // Decodes an obfuscated string constant; the first four characters act as the key.
    private static String decodeString(String str) {
        // The first four chars serve as the key, so any shorter input returns an empty string.
        if (str.length() < 4) return "";
        seedIndex = (cursor + 39) % 128;
        char[] chars = null;
        if (str != null) {
            int state = seedIndex + 95;
            cursor = state % 128;
            chars = str.toCharArray();
            if (state % 2 != 0) {
                // Throws an ArithmeticException when the counter is odd.
                int quotient = 88 / 0;
            }
        }
        char[] decoded = CharPermuter.permute(keyLong, chars);
        for (int index = 4; index < decoded.length; index++) {
            // Each char from index 4 on is XORed with key char decoded[index % 4] and with (index
            // - 4) * keyLong, then cut to 16 bits. For index 5, that is decoded[1] and 1 *
            // keyLong.
            decoded[index] = (char) (int) (decoded[index] ^ decoded[index % 4] ^ (index - 4) * keyLong);
            seedIndex = (cursor + 87) % 128;
        }
        // The four key chars are dropped, so the result is four chars shorter than the input.
        String result = new String(decoded, 4, decoded.length - 4);
        seedIndex = (cursor + 67) % 128;
        return result;
    }
}
