/*
 * Lets a WebView report each browser-chrome callback to two WebChromeClient instances while only
 * one of them decides the outcome. Each override first calls the secondary client inside a try
 * block and sends any Exception it throws to ErrorReporter.logError, together with two strings
 * that decode rebuilds from a static character table. It then calls the primary client, or the
 * WebChromeClient base behaviour when the primary is null. Values the secondary returns are
 * discarded, and exceptions thrown by the primary are not caught.
 */
package com.dralatec.traceback.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dralatec.traceback.WebChromeClientWrapper;

import java.nio.ByteBuffer;

/**
 * Forwards every callback to a secondary {@link WebChromeClient}, logging its failures, and then to the
 * primary client, or to the default implementation when there is no primary client.
 */
public final class DualWebChromeClient extends WebChromeClient implements WebChromeClientWrapper {
    /**
     * Holds the text of every log message in contiguous segments. The decode calls read offsets 0
     * through 1012, and the last segment (offset 975, length 38) ends exactly at the table's 1013
     * entries.
     */
    private static char[] encodedChars;
    /**
     * Mixed into each character by decode after being multiplied by that character's index, so the
     * first character of a segment does not depend on it.
     */
    private static long xorKey;
    /**
     * Client whose results are returned to the WebView. When it is null, each callback uses the
     * base WebChromeClient behaviour instead.
     */
    private WebChromeClient primaryClient;
    /**
     * Notified first on every callback; its Exceptions are logged and swallowed, and its return
     * values are ignored. It is not checked for null, so a null value shows up as a logged
     * NullPointerException on each callback while the primary path still runs.
     */
    private WebChromeClient secondaryClient;

    static {
        // Catching Throwable and passing it through rethrow sends out checked and unchecked
        // failures alike without declaring them. The JVM then reports any non-Error failure as an
        // ExceptionInInitializerError.
        try {
            char[] chars = new char[1013];
            // asCharBuffer reads each pair of bytes as one big-endian char, which is the default
            // order after ByteBuffer.wrap, so 2026 bytes fill exactly 1013 chars. The two sizes
            // must stay in step or get throws.
            ByteBuffer.wrap(new byte[2026]).asCharBuffer().get(chars, 0, 1013);
            encodedChars = chars;
            xorKey = 4786685578981595595L;
        } catch (Throwable t) {
            // rethrow never returns normally; the throw statement only tells the compiler that the
            // block ends here.
            throw rethrow(t);
        }
    }

    /**
     * Stores both clients as given, without checking them, so either may be null.
     */
    public DualWebChromeClient(WebChromeClient primaryClient, WebChromeClient secondaryClient) {
        super();
        this.primaryClient = primaryClient;
        this.secondaryClient = secondaryClient;
    }

    /**
     * Exposes only the primary client, which may be null; the secondary cannot be reached through
     * this interface.
     */
    @Override
    public WebChromeClient getWrappedWebChromeClient() {
        return primaryClient;
    }

    /**
     * Example with newProgress 50: the secondary sees 50, and if it throws, that exception is
     * logged and the primary still receives 50.
     */
    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        try {
            secondaryClient.onProgressChanged(webView, newProgress);
        } catch(Exception e) {
            // The first argument, decode(0, '\0', 31), is shared by every callback. The second
            // reads this callback's own segment, offsets 31 through 68, which sits directly after
            // the shared one.
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(31, '\u425c', 38).intern(), e, false);
        }

        // The primary is tested on each call rather than once, so a null primary falls back to the
        // base class every time.
        if (primaryClient != null) {
            primaryClient.onProgressChanged(webView, newProgress);
        } else {
            super.onProgressChanged(webView, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        try {
            secondaryClient.onReceivedTitle(webView, title);
        } catch(Exception e) {
            // This segment covers offsets 69 to 104, so the next callback's text starts at 105.
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(69, '\ufea8', 36).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedTitle(webView, title);
        } else {
            super.onReceivedTitle(webView, title);
        }
    }

    /**
     * The same Bitmap instance reaches both clients.
     */
    @Override
    public void onReceivedIcon(WebView webView, Bitmap bitmap) {
        try {
            secondaryClient.onReceivedIcon(webView, bitmap);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(105, '\ubdb4', 35).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedIcon(webView, bitmap);
        } else {
            super.onReceivedIcon(webView, bitmap);
        }
    }

    /**
     * Secondary failures do not stop the primary from receiving the touch icon URL.
     */
    @Override
    public void onReceivedTouchIconUrl(WebView webView, String url, boolean precomposed) {
        try {
            secondaryClient.onReceivedTouchIconUrl(webView, url, precomposed);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(140, '\0', 43).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedTouchIconUrl(webView, url, precomposed);
        } else {
            super.onReceivedTouchIconUrl(webView, url, precomposed);
        }
    }

    /**
     * The same CustomViewCallback goes to both clients.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        try {
            secondaryClient.onShowCustomView(view, customViewCallback);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(183, '\0', 37).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onShowCustomView(view, customViewCallback);
        } else {
            super.onShowCustomView(view, customViewCallback);
        }
    }

    /**
     * Shares message segment 183 with the two-argument overload, so failures in either overload
     * are logged with the same text.
     */
    @Override
    @Deprecated
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback customViewCallback) {
        try {
            secondaryClient.onShowCustomView(view, requestedOrientation, customViewCallback);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(183, '\0', 37).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onShowCustomView(view, requestedOrientation, customViewCallback);
        } else {
            super.onShowCustomView(view, requestedOrientation, customViewCallback);
        }
    }

    /**
     * Both clients are told to hide the custom view, in the same order as when it was shown.
     */
    @Override
    public void onHideCustomView() {
        try {
            secondaryClient.onHideCustomView();
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(220, '\ued7b', 37).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onHideCustomView();
        } else {
            super.onHideCustomView();
        }
    }

    /**
     * The secondary's boolean is dropped; only the primary's or the base class's answer tells the
     * WebView whether a window was created.
     */
    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        try {
            secondaryClient.onCreateWindow(webView, isDialog, isUserGesture, message);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(257, '\0', 35).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.onCreateWindow(webView, isDialog, isUserGesture, message);
        } else {
            return super.onCreateWindow(webView, isDialog, isUserGesture, message);
        }
    }

    /**
     * Focus requests reach both clients, secondary first.
     */
    @Override
    public void onRequestFocus(WebView webView) {
        try {
            secondaryClient.onRequestFocus(webView);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(292, '\0', 35).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onRequestFocus(webView);
        } else {
            super.onRequestFocus(webView);
        }
    }

    /**
     * The secondary is notified before the primary, even if the primary then closes the window.
     */
    @Override
    public void onCloseWindow(WebView webView) {
        try {
            secondaryClient.onCloseWindow(webView);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(327, '\0', 34).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onCloseWindow(webView);
        } else {
            super.onCloseWindow(webView);
        }
    }

    /**
     * Both clients receive the same JsResult object, but only the primary's return value tells the
     * WebView whether the alert was handled.
     */
    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        try {
            secondaryClient.onJsAlert(webView, url, message, jsResult);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(361, '\u8a8a', 30).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.onJsAlert(webView, url, message, jsResult);
        } else {
            return super.onJsAlert(webView, url, message, jsResult);
        }
    }

    /**
     * Same flow as onJsAlert, with its own message segment starting at 391.
     */
    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        try {
            secondaryClient.onJsConfirm(webView, url, message, jsResult);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(391, '\ucef2', 32).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.onJsConfirm(webView, url, message, jsResult);
        } else {
            return super.onJsConfirm(webView, url, message, jsResult);
        }
    }

    /**
     * Both clients receive the same JsPromptResult and default value; the returned boolean comes
     * from the primary or the base class.
     */
    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        try {
            secondaryClient.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(423, '\0', 31).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
        } else {
            return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
        }
    }

    /**
     * The secondary's answer about handling the unload dialog is ignored.
     */
    @Override
    public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult jsResult) {
        try {
            secondaryClient.onJsBeforeUnload(webView, url, message, jsResult);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(454, '\0', 37).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.onJsBeforeUnload(webView, url, message, jsResult);
        } else {
            return super.onJsBeforeUnload(webView, url, message, jsResult);
        }
    }

    /**
     * The same QuotaUpdater reaches both clients.
     */
    @Override
    @Deprecated
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        try {
            secondaryClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(491, '\0', 44).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        } else {
            super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }
    }

    /**
     * Segment 535 with length 45 ends at 579, directly before the geolocation text at 580.
     */
    @Override
    @Deprecated
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        try {
            secondaryClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(535, '\uce74', 45).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        } else {
            super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }
    }

    /**
     * Both clients get the same GeolocationPermissions.Callback for this origin.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        try {
            secondaryClient.onGeolocationPermissionsShowPrompt(origin, callback);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(580, '\0', 55).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    /**
     * Uses the segment that starts right after the show-prompt text (580 + 55 = 635).
     */
    @Override
    public void onGeolocationPermissionsHidePrompt() {
        try {
            secondaryClient.onGeolocationPermissionsHidePrompt();
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(635, '\0', 55).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onGeolocationPermissionsHidePrompt();
        } else {
            super.onGeolocationPermissionsHidePrompt();
        }
    }

    /**
     * The same PermissionRequest object is handed to the secondary and then to the primary.
     */
    @Override
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        try {
            secondaryClient.onPermissionRequest(permissionRequest);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(690, '\0', 40).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onPermissionRequest(permissionRequest);
        } else {
            super.onPermissionRequest(permissionRequest);
        }
    }

    /**
     * Cancellation is forwarded in the same order as the request was.
     */
    @Override
    public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        try {
            secondaryClient.onPermissionRequestCanceled(permissionRequest);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(730, '\0', 48).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onPermissionRequestCanceled(permissionRequest);
        } else {
            super.onPermissionRequestCanceled(permissionRequest);
        }
    }

    /**
     * Only the primary's or the base class's boolean is returned.
     */
    @Override
    @Deprecated
    public boolean onJsTimeout() {
        try {
            secondaryClient.onJsTimeout();
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(778, '\0', 32).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.onJsTimeout();
        } else {
            return super.onJsTimeout();
        }
    }

    /**
     * Shares segment 810 with the ConsoleMessage overload.
     */
    @Override
    @Deprecated
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        try {
            secondaryClient.onConsoleMessage(message, lineNumber, sourceID);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(810, '\0', 37).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onConsoleMessage(message, lineNumber, sourceID);
        } else {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    /**
     * The secondary's boolean is discarded, so whether the message counts as handled depends only
     * on the primary or the base class.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try {
            secondaryClient.onConsoleMessage(consoleMessage);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(810, '\0', 37).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.onConsoleMessage(consoleMessage);
        } else {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * The secondary still builds its Bitmap, which is then discarded; the WebView receives the
     * primary's poster or the base default.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        try {
            secondaryClient.getDefaultVideoPoster();
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(847, '\0', 42).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.getDefaultVideoPoster();
        } else {
            return super.getDefaultVideoPoster();
        }
    }

    /**
     * As with the poster, the secondary's View is created and then dropped.
     */
    @Override
    public View getVideoLoadingProgressView() {
        try {
            secondaryClient.getVideoLoadingProgressView();
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(889, '\u0f3a', 48).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.getVideoLoadingProgressView();
        } else {
            return super.getVideoLoadingProgressView();
        }
    }

    /**
     * The same ValueCallback goes to both clients.
     */
    @Override
    public void getVisitedHistory(ValueCallback<String[]> valueCallback) {
        try {
            secondaryClient.getVisitedHistory(valueCallback);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(937, '\ufaea', 38).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.getVisitedHistory(valueCallback);
        } else {
            super.getVisitedHistory(valueCallback);
        }
    }

    /**
     * Uses the final segment in the table (975 + 38 = 1013). The primary's boolean decides whether
     * the file chooser request counts as handled.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        try {
            secondaryClient.onShowFileChooser(webView, valueCallback, fileChooserParams);
        } catch(Exception e) {
            ErrorReporter.logError(decode(0, '\0', 31).intern(), decode(975, '\u442a', 38).intern(), e, false);
        }

        if (primaryClient != null) {
            return primaryClient.onShowFileChooser(webView, valueCallback, fileChooserParams);
        } else {
            return super.onShowFileChooser(webView, valueCallback, fileChooserParams);
        }
    }

    // Restores a string stored in the packed character table.
    private static String decode(int offset, char key, int length) {
        // Each call builds a fresh buffer of length chars. offset + length must not exceed 1013,
        // or the loop throws ArrayIndexOutOfBoundsException.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // index * xorKey is computed first as a long, then XORed with the table char and with
            // key, both widened to long. The casts keep only the low 16 bits. At index 0 the
            // product is 0, so the result is the table char XOR key; with key '\0' that char comes
            // back unchanged.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * xorKey ^ key);
        }
        // Returns a new String on each call; the callers intern it, so repeated decodes of one
        // segment give the same pooled instance.
        return new String(chars);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unchanged with no checked exception declared. The
        // RuntimeException return type is never actually produced.
        throw (T) thrown;
    }
}
