package com.dralatec.traceback.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dralatec.traceback.SafeRunnable;

final class TracebackUtils$1 extends SafeRunnable {
private Context capturedContext;
private String capturedMessage;

    TracebackUtils$1(Context contextArg, String messageArg) {
        capturedContext = contextArg;
        capturedMessage = messageArg;
    }

    @Override
    public final void safeRun() {
        AlertDialog alertDialog = new AlertDialog.Builder(capturedContext).create();
        alertDialog.setTitle(decodeKeyString(new int[]{}, 14).intern());
        alertDialog.setMessage(capturedMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, decodeKeyString(new int[]{}, 2).intern(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }

    // Decrypts pairs of ints, four chars at a time, and keeps the first len chars
    private static String decodeKeyString(int[] longBuffer, int len) {
        if (longBuffer.length << 1 < len) return "";
        int count = longBuffer.length;
        char[] charBuffer = new char[count << 1];
        int[] decodeKeys = TracebackUtils$1.keyTable.clone();

        char[] block = new char[4];

        for (int i = 0; i < count; i += 2) {
            block[0] = (char) (longBuffer[i] >> 16);
            block[1] = (char) (longBuffer[i]);
            block[2] = (char) (longBuffer[i + 1] >> 16);
            block[3] = (char) (longBuffer[i + 1]);

            XteaCipher.processBlock(block, decodeKeys, false);

            charBuffer[i << 1] = block[0];
            charBuffer[(i << 1) + 1] = block[1];
            charBuffer[(i << 1) + 2] = block[2];
            charBuffer[(i << 1) + 3] = block[3];
        }
        return new String(charBuffer, 0, len);
    }

    private static int[] keyTable = new int[]{};

}
