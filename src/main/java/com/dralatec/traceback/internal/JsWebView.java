package com.dralatec.traceback.internal;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A hidden web view that holds a connector's JavaScript code and calls its functions: each call's callback is kept
 * under a new id, and the script hands the function's result (or error) back with that id through a JavaScript
 * interface. The web view and the callbacks are used on the main thread only.
 */
public final class JsWebView {
    private static final String BRIDGE_NAME = "tracebackJsBridge";

    private final Map<String, JsCallback> callbacks = new HashMap<String, JsCallback>();
    private WebView webView;
    private String lastError;

    /**
     * Creates the web view (on the main thread) and loads the JavaScript code into it.
     *
     * @param context any context of the app
     * @param jsCode  the JavaScript code that defines the functions to call
     */
    public JsWebView(final Context context, final String jsCode) {
        MainThreadPoster.run(new SafeRunnable() {
            @Override
            public void safeRun() {
                createWebView(context, jsCode);
            }
        });
    }

    private void createWebView(Context context, String jsCode) {
        try {
            WebView view = new WebView(context.getApplicationContext());
            view.getSettings().setJavaScriptEnabled(true);
            view.addJavascriptInterface(new Bridge(this), BRIDGE_NAME);
            view.loadDataWithBaseURL(null, "<html><head><script>" + jsCode + "</script></head><body></body></html>",
                    "text/html", "UTF-8", null);
            webView = view;
        } catch (Throwable e) {
            // The system's web view can be missing or broken; calls then fail with this error
            lastError = String.valueOf(e);
        }
    }

    /**
     * Calls a JavaScript function in the web view; its result, or its error, goes to the callback on the main thread.
     *
     * @param callback     receives the result
     * @param functionName the function to call
     * @param params       its arguments, passed as JSON values
     */
    public void callJsFunction(JsCallback callback, String functionName, Object... params) {
        JSONArray arguments = new JSONArray(params == null ? Arrays.asList() : Arrays.asList(params));
        String json = arguments.toString();
        String call = functionName + "(" + json.substring(1, json.length() - 1) + ")";
        MainThreadPoster.run(new CallRunnable(this, call, callback));
    }

    static Map<String, JsCallback> getCallbacks(JsWebView owner) {
        return owner.callbacks;
    }

    static WebView getWebView(JsWebView owner) {
        return owner.webView;
    }

    static String getLastError(JsWebView owner) {
        return owner.lastError;
    }

    /**
     * Builds the script that runs the call and hands its result (a string, or null) to the bridge under the id;
     * a thrown error goes the same way, after the prefix that marks errors.
     */
    static String buildCallbackScript(String uuid, String call) {
        String id = JSONObject.quote(uuid);
        // The prefix ResultRunnable takes off an error (a hidden string: "" while its data is absent)
        String errorPrefix = JSONObject.quote(Bridge.ResultRunnable.decode("").intern());
        return "(function(){var r;try{r=" + call + ";}catch(e){" + BRIDGE_NAME + ".onResult(" + id + "," + errorPrefix
                + "+e);return;}" + BRIDGE_NAME + ".onResult(" + id + ",r==null?null:String(r));})()";
    }

    /** Keeps the callback under a new id and hands the call's script to the web view, or fails the callback without one. */
    static final class CallRunnable extends SafeRunnable {

        private static char keyPart2 = '\u88bb';
        private static char keyPart3 = '\u4c8c';
        private static char keyPart1 = '\u46dd';
        private static char keyPart0 = '\u7c38';

        private JsWebView owner;
        private String call;
        private JsCallback callback;

        CallRunnable(JsWebView jsWebView, String call, JsCallback jsCallback) {
            this.owner = jsWebView;
            this.call = call;
            this.callback = jsCallback;
        }

        @Override
        public final void safeRun() {
            if (!TextUtils.isEmpty(this.call)) {
                String uuid = UUID.randomUUID().toString();
                JsWebView.getCallbacks(this.owner).put(uuid, this.callback);
                if (JsWebView.getWebView(this.owner) != null) {
                    JsWebView.getWebView(this.owner).loadUrl(decode("").intern() + JsWebView.buildCallbackScript(uuid, this.call));
                } else {
                    JsWebView.getCallbacks(this.owner).remove(uuid);
                    this.callback.onError(decode("").intern() + JsWebView.getLastError(this.owner));
                }
            }
        }

        // Deciphers the string two chars at a time; the first decoded char holds the length.
        private static String decode(String s) {
            if (s.length() < 2) return "";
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

    /** The JavaScript interface the scripts hand their results to; it delivers each on the main thread. */
    public static final class Bridge {
        final JsWebView jsWebView;

        Bridge(JsWebView jsWebView) {
            this.jsWebView = jsWebView;
        }

        @JavascriptInterface
        public void onResult(String key, String response) {
            MainThreadPoster.post(new ResultRunnable(this, key, response));
        }

        /** Hands a result to the callback kept under its id: as an error when it starts with the error prefix. */
        static final class ResultRunnable extends SafeRunnable {

            private static long cipherKey = 1670959664502569054L;

            private String key;
            private String response;
            private Bridge owner;

            ResultRunnable(Bridge parent, String key, String response) {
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
                if (s.length() < 4) return "";
                char[] input = s != null ? s.toCharArray() : null;
                char[] output = LongCipher.apply(cipherKey, input);
                for (int i = 4; i < output.length; i++) {
                    output[i] = (char) (output[i] ^ output[i % 4] ^ (i - 4) * cipherKey);
                }
                return new String(output, 4, output.length - 4);
            }
        }
    }
}
