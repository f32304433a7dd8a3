/*
 * Wraps an IAdListener so that every ad event first gets a view key and a timestamp added to its
 * JSON extras, is logged at debug level under a name read from a packed character table, and is
 * then passed on. The event goes to the registered listener, or to a no-op listener when none is
 * set. Subclasses supply the view key per ad. The extras object is changed in place, and that same
 * object is forwarded.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ForwardingAdListener<K, T> implements IAdListener<K, T> {
    /**
     * Every string here is a slice of this table, given by an offset and a length; the slices are
     * laid end to end, for example 0+13=13, 13+19=32, and the last is 132+25=157, the table's
     * size.
     */
    private static char[] encodedStrings = new char[157];
    private static long decodeKey = -1383563440342166129L;
    private IAdListener<K, T> listener;
    /**
     * This fallback lets each event method forward without a null check on the listener.
     */
    private IAdListener<K, T> defaultListener = new IAdListener<K, T>() {
        @Override public final void onAdDisplayed(JSONObject extra, K view, T owner) { }
        @Override public final void onAdDisplayedExtra(JSONObject extra, K view, T owner) { }
        @Override public final void onAdClickedFromJs(JSONObject extra, K view, Object clickedUri, T owner) { }
        @Override public final void onAdClicked(JSONObject extra, K view, Object clickedUri, T owner) { }
        @Override public final void onAdClosed(JSONObject extra, K view, T owner) { }
        @Override public final void onViewAttached(JSONObject extra, K view, T owner) { }
        @Override public final void onWebChromeClientEvent(JSONObject extra, K view, Object data, T owner) { }
        @Override public final void onCustomEvent(JSONObject extra, K view, T owner) { }
    };

    protected abstract String getViewKey(T owner);

    public final void setListener(IAdListener<K, T> listener) {
        this.listener = listener;
    }

    @Override
    public void onAdDisplayed(JSONObject extra, K view, T owner) {
        // The extra argument must not be null, since addRequiredIds calls has on it; the caller's
        // object gains the added keys.
        extra = addRequiredIds(extra, owner);
        logEvent(decode('\u2514', 0, 13).intern(), extra);
        (listener != null ? listener : defaultListener).onAdDisplayed(extra, view, owner);
    }

    @Override
    public void onAdDisplayedExtra(JSONObject extra, K view, T owner) {
        extra = addRequiredIds(extra, owner);
        logEvent(decode('\u71c9', 13, 19).intern(), extra);
        (listener != null ? listener : defaultListener).onAdDisplayedExtra(extra, view, owner);
    }

    @Override
    public void onAdClickedFromJs(JSONObject extra, K view, Object clickedUri, T owner) {
        extra = addRequiredIds(extra, owner);
        logEvent(decode('\0', 32, 11).intern(), extra);
        (listener != null ? listener : defaultListener).onAdClickedFromJs(
                extra, view, clickedUri, owner);
    }

    @Override
    public void onAdClicked(JSONObject extra, K view, Object clickedUri, T owner) {
        extra = addRequiredIds(extra, owner);
        logEvent(decode('\u657c', 43, 19).intern(), extra);
        (listener != null ? listener : defaultListener).onAdClicked(extra, view, clickedUri, owner);
    }

    @Override
    public void onAdClosed(JSONObject extra, K view, T owner) {
        extra = addRequiredIds(extra, owner);
        logEvent(decode('\0', 62, 9).intern(), extra);
        (listener == null ? defaultListener : listener).onAdClosed(extra, view, owner);
    }

    @Override
    public void onViewAttached(JSONObject extra, K view, T owner) {
        extra = addRequiredIds(extra, owner);
        logEvent(decode('\u1ea5', 71, 14).intern(), extra);
        (listener != null ? listener : defaultListener).onViewAttached(extra, view, owner);
    }

    @Override
    public void onWebChromeClientEvent(JSONObject extra, K view, Object data, T owner) {
        extra = addRequiredIds(extra, owner);
        logEvent(decode('\0', 85, 10).intern(), extra);
        (listener != null ? listener : defaultListener).onWebChromeClientEvent(extra, view, data, owner);
    }

    @Override
    public void onCustomEvent(JSONObject extra, K view, T owner) {
        extra = addRequiredIds(extra, owner);
        logEvent(decode('\0', 95, 13).intern(), extra);
        (listener != null ? listener : defaultListener).onCustomEvent(extra, view, owner);
    }

    private void logEvent(String name, JSONObject extra) {
        // The log tag and the separator between class name and event name come from the same
        // table.
        LogUtils.LogDebug(decode('\ua873', 108, 21).intern(),
                getClass().getName() + decode('\ufe6a', 129, 3).intern() + name, extra);
    }

    private JSONObject addRequiredIds(JSONObject extra, T owner) {
        try {
            // Keys already present are kept, so a caller-supplied view key or timestamp takes
            // precedence.
            if (!extra.has(JsonKeys.VIEW_KEY)) {
                extra.put(JsonKeys.VIEW_KEY, getViewKey(owner));
            }
            if (!extra.has(JsonKeys.TIMESTAMP)) {
                extra.put(JsonKeys.TIMESTAMP, TracebackUtils.getCalendarMillis());
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\ua873', 108, 21).intern(), decode('\u7ebb', 132, 25).intern(), e);
        }
        return extra;
    }

    // Decodes a string stored in the packed character table.
    private static String decode(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // The product index * decodeKey is a long, and the char cast keeps only its low 16
            // bits after the XORs; at index 0 that term is zero, so the first character is just
            // the table value XORed with mask.
            chars[index] = (char) (int) (encodedStrings[offset + index] ^ index * decodeKey ^ mask);
        }
        return new String(chars);
    }
}
