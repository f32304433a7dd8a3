package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Told of what happens to an ad: K is the object that shows it (a view), T the object it belongs to
 * (an activity, or the ad itself).
 */
public interface IAdListener<K, T> {
    void onAdDisplayed(JSONObject extra, K view, T owner);

    void onAdDisplayedExtra(JSONObject extra, K view, T owner);

    void onAdClickedFromJs(JSONObject extra, K view, Object clickedUri, T owner);

    void onAdClicked(JSONObject extra, K view, Object clickedUri, T owner);

    void onAdClosed(JSONObject extra, K view, T owner);

    void onViewAttached(JSONObject extra, K view, T owner);

    void onWebChromeClientEvent(JSONObject extra, K view, Object data, T owner);

    void onCustomEvent(JSONObject extra, K view, T owner);
}
