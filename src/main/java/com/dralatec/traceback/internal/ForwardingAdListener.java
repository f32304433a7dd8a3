package com.dralatec.traceback.internal;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ForwardingAdListener<K, T> implements IAdListener<K, T> {
    private static char[] encodedStrings = new char[157];
    private static long decodeKey = -1383563440342166129L;
    private IAdListener<K, T> listener;
    private IAdListener<K, T> defaultListener = new IAdListener<K, T>() {
        @Override public final void onAdDisplayed(JSONObject extra, K objectId, T msg) { }
        @Override public final void onAdDisplayedExtra(JSONObject extra, K objectId, T msg) { }
        @Override public final void onAdClickedFromJs(JSONObject extra, K objectId, Object clickedUri, T msg) { }
        @Override public final void onAdClicked(JSONObject extra, K objectId, Object clickedUri, T msg) { }
        @Override public final void onAdClosed(JSONObject extra, K objectId, T msg) { }
        @Override public final void onViewAttached(JSONObject extra, K objectId, T msg) { }
        @Override public final void onWebChromeClientEvent(JSONObject extra, K objectId, Object data, T msg) { }
        @Override public final void onCustomEvent(JSONObject extra, K objectId, T msg) { }
    };

    protected abstract String getViewKey(T msg);

    public final void setListener(IAdListener<K, T> listener) {
        this.listener = listener;
    }

    @Override
    public void onAdDisplayed(JSONObject extra, K objectId, T msg) {
        extra = addRequiredIds(extra, msg);
        logEvent(decode('\u2514', 0, 13).intern(), extra);
        (listener != null ? listener : defaultListener).onAdDisplayed(extra, objectId, msg);
    }

    @Override
    public void onAdDisplayedExtra(JSONObject extra, K objectId, T msg) {
        extra = addRequiredIds(extra, msg);
        logEvent(decode('\u71c9', 13, 19).intern(), extra);
        (listener != null ? listener : defaultListener).onAdDisplayedExtra(extra, objectId, msg);
    }

    @Override
    public void onAdClickedFromJs(JSONObject extra, K objectId, Object clickedUri, T msg) {
        extra = addRequiredIds(extra, msg);
        logEvent(decode('\0', 32, 11).intern(), extra);
        (listener != null ? listener : defaultListener).onAdClickedFromJs(
                extra, objectId, clickedUri, msg);
    }

    @Override
    public void onAdClicked(JSONObject extra, K objectId, Object clickedUri, T msg) {
        extra = addRequiredIds(extra, msg);
        logEvent(decode('\u657c', 43, 19).intern(), extra);
        (listener != null ? listener : defaultListener).onAdClicked(extra, objectId, clickedUri, msg);
    }

    @Override
    public void onAdClosed(JSONObject extra, K objectId, T msg) {
        extra = addRequiredIds(extra, msg);
        logEvent(decode('\0', 62, 9).intern(), extra);
        (listener == null ? defaultListener : listener).onAdClosed(extra, objectId, msg);
    }

    @Override
    public void onViewAttached(JSONObject extra, K objectId, T msg) {
        extra = addRequiredIds(extra, msg);
        logEvent(decode('\u1ea5', 71, 14).intern(), extra);
        (listener != null ? listener : defaultListener).onViewAttached(extra, objectId, msg);
    }

    @Override
    public void onWebChromeClientEvent(JSONObject extra, K objectId, Object data, T msg) {
        extra = addRequiredIds(extra, msg);
        logEvent(decode('\0', 85, 10).intern(), extra);
        (listener != null ? listener : defaultListener).onWebChromeClientEvent(extra, objectId, data, msg);
    }

    @Override
    public void onCustomEvent(JSONObject extra, K objectId, T msg) {
        extra = addRequiredIds(extra, msg);
        logEvent(decode('\0', 95, 13).intern(), extra);
        (listener != null ? listener : defaultListener).onCustomEvent(extra, objectId, msg);
    }

    private void logEvent(String name, JSONObject extra) {
        LogUtils.LogDebug(decode('\ua873', 108, 21).intern(),
                getClass().getName() + decode('\ufe6a', 129, 3).intern() + name, extra);
    }

    private JSONObject addRequiredIds(JSONObject extra, T msg) {
        try {
            if (!extra.has(JsonKeys.VIEW_KEY)) {
                extra.put(JsonKeys.VIEW_KEY, getViewKey(msg));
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
            chars[index] = (char) (int) (encodedStrings[offset + index] ^ index * decodeKey ^ mask);
        }
        return new String(chars);
    }
}
