package com.dralatec.traceback;

/** Receives the result of a JavaScript function called in the SDK's web view; errors are ignored unless overridden. */
public abstract class JsCallback {
    public abstract void onResult(String result);

    public void onError(String error) {
    }
}
