package com.dralatec.traceback.internal;

import android.media.MediaPlayer;

public final class InfoListenerPair implements MediaPlayer.OnInfoListener {
    private static int seedIndex = 1;
    private MediaPlayer.OnInfoListener firstListener;
    private MediaPlayer.OnInfoListener secondListener;
    private static char keyChar = '\u0005';
    private static int cursor;
    private static char[] keyChars = {};

    public InfoListenerPair(MediaPlayer.OnInfoListener firstListener, MediaPlayer.OnInfoListener secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            this.secondListener.onInfo(mediaPlayer, what, extra);
            seedIndex = (cursor + 89) % 128;
        } catch (Exception e) {
            ErrorReporter.logError(decodeString(30,
                    "", (byte) 65).intern(), decodeString(27,
                    "", (byte) 74).intern(), e, false);
        }
        if (this.firstListener == null) {
            seedIndex = (cursor + 73) % 128;
            return false;
        }
        int state = cursor + 9;
        seedIndex = state % 128;
        boolean handled = this.firstListener.onInfo(mediaPlayer, what, extra);
        if (state % 2 == 0) {
            // Throws an ArithmeticException when the counter is even.
            int quotient = 42 / 0;
        }
        return handled;
    }

    // Decodes an obfuscated string constant, two characters at a time, using a grid lookup.
    private static String decodeString(int length, String str, byte offset) {
        if (str.length() < length) return "";
        seedIndex = (cursor + 107) % 128;
        char[] chars = null;
        if (str != null) {
            seedIndex = (cursor + 81) % 128;
            chars = str.toCharArray();
        }
        char[] table = keyChars;
        char key = keyChar;
        char[] result = new char[length];
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (chars[length] - offset);
        }
        if (length > 1) {
            seedIndex = (cursor + 53) % 128;
            for (int index = 0; index < length; index += 2) {
                seedIndex = (cursor + 7) % 128;
                char first = chars[index];
                int next = index + 1;
                char second = chars[next];
                if (first == second) {
                    seedIndex = (cursor + 73) % 128;
                    result[index] = (char) (first - offset);
                    result[next] = (char) (second - offset);
                } else {
                    int firstColumn = CharIndexer.columnOf(first, key);
                    int firstRow = CharIndexer.rowOf(first, key);
                    int secondColumn = CharIndexer.columnOf(second, key);
                    int secondRow = CharIndexer.rowOf(second, key);
                    if (firstRow == secondRow) {
                        int shiftedFirst = CharIndexer.shift(firstColumn, key);
                        int shiftedSecond = CharIndexer.shift(secondColumn, key);
                        int firstIndex = CharIndexer.indexAt(shiftedFirst, firstRow, key);
                        int secondIndex = CharIndexer.indexAt(shiftedSecond, secondRow, key);
                        result[index] = table[firstIndex];
                        result[next] = table[secondIndex];
                    } else if (firstColumn != secondColumn) {
                        int firstIndex = CharIndexer.indexAt(firstColumn, secondRow, key);
                        int secondIndex = CharIndexer.indexAt(secondColumn, firstRow, key);
                        result[index] = table[firstIndex];
                        result[next] = table[secondIndex];
                    } else {
                        int shiftedFirst = CharIndexer.shift(firstRow, key);
                        int shiftedSecond = CharIndexer.shift(secondRow, key);
                        int firstIndex = CharIndexer.indexAt(firstColumn, shiftedFirst, key);
                        int secondIndex = CharIndexer.indexAt(secondColumn, shiftedSecond, key);
                        result[index] = table[firstIndex];
                        result[next] = table[secondIndex];
                    }
                }
            }
        }
        return new String(result);
    }
}
