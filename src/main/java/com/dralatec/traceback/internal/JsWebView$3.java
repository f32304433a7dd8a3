package com.dralatec.traceback.internal;

import android.text.TextUtils;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.util.UUID;

final class JsWebView$3 extends SafeRunnable {

    private static char keyPart2 = '\u88bb';
    private static char keyPart3 = '\u4c8c';
    private static char keyPart1 = '\u46dd';
    private static char keyPart0 = '\u7c38';

    private JsWebView owner;
    private String key;
    private JsCallback callback;

    JsWebView$3(JsWebView jsWebView, String key, JsCallback jsCallback) {
        this.owner = jsWebView;
        this.key = key;
        this.callback = jsCallback;
    }

    @Override
    public final void safeRun() {
        if (!TextUtils.isEmpty(this.key)) {
            String uuid = UUID.randomUUID().toString();
            JsWebView.getCallbacks(this.owner).put(uuid, this.callback);
            if (JsWebView.getWebView(this.owner) != null) {
                JsWebView.getWebView(this.owner).loadUrl(decode("").intern() + JsWebView.buildCallbackScript(uuid, this.key));
            } else {
                this.callback.onError(decode("").intern() + JsWebView.getLastError(this.owner));
            }
        }
    }

    // Deciphers the string two chars at a time; the first decoded char holds the length.
    private static String decode(String s) {
        char[] input = s != null ? s.toCharArray() : null;
        char[] output = new char[input.length];
        char[] pair = new char[2];
        for (int i = 0; i < input.length; i += 2) {
            pair[0] = input[i];
            pair[1] = input[i + 1];
            PairCipher.decipher(pair, keyPart0, keyPart1, keyPart2, keyPart3);
            output[i] = pair[0];
            output[i + 1] = pair[1];
        }
        return new String(output, 1, output[0]);
    }
}
