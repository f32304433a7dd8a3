package com.dralatec.traceback.internal;

import android.media.MediaPlayer;

public final class PreparedListenerPair implements MediaPlayer.OnPreparedListener {
    private MediaPlayer.OnPreparedListener firstListener;
    private MediaPlayer.OnPreparedListener secondListener;
    private static int seedIndex = 1;
    private static int cursor;
    private static char[] keyChars = new char[65];
    private static long keyLong = -3486875541867756367L;

    public PreparedListenerPair(MediaPlayer.OnPreparedListener firstListener,
                                MediaPlayer.OnPreparedListener secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        int state = seedIndex + 17;
        cursor = state % 128;
        MediaPlayer.OnPreparedListener onPreparedListener = this.firstListener;
        if (state % 2 != 0) {
            // Throws a NullPointerException when the counter is odd.
            int length = ((Object[]) null).length;
        }
        if (onPreparedListener != null) {
            seedIndex = (cursor + 91) % 128;
            this.firstListener.onPrepared(mediaPlayer);
        }
        try {
            this.secondListener.onPrepared(mediaPlayer);
        } catch (Exception e) {
            ErrorReporter.logError(decodeString(0, '\u0000',
                    34).intern(), decodeString(34, '\u6bb5',
                    31).intern(), e, false);
        }
    }

    // Decodes an obfuscated string constant from keyChars.
    private static String decodeString(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            seedIndex = (cursor + 89) % 128;
            chars[index] = (char) (int) (keyChars[offset + index] ^ index * keyLong ^ key);
            cursor = (seedIndex + 59) % 128;
        }
        return new String(chars);
    }
}
