package com.dralatec.traceback.internal;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

final class JsWebView$4$4 extends SafeRunnable {

    private static long cipherKey = 1670959664502569054L;

    private String key;
    private String response;
    private JsWebView$4 owner;

    JsWebView$4$4(JsWebView$4 parent, String key, String response) {
        owner = parent;
        this.key = key;
        this.response = response;
    }

    @Override
    public final void safeRun() {
        JsCallback callback = JsWebView.getCallbacks(owner.jsWebView).remove(key);
        if (callback == null) {
            return;
        } else if (response == null || !response.startsWith(decode("").intern())) {
            callback.onResult(response);
        } else {
            callback.onError(response.substring(decode("").intern().length()));
        }
    }

    // Deciphers with the long key; the first four chars are a seed mixed into the rest.
    private static String decode(String s) {
        char[] input = s != null ? s.toCharArray() : null;
        char[] output = LongCipher.apply(cipherKey, input);
        for (int i = 4; i < output.length; i++) {
            output[i] = (char) (output[i] ^ output[i % 4] ^ (i - 4) * cipherKey);
        }
        return new String(output, 4, output.length - 4);
    }
}
