package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Told of what happens to an ad: K is the object that shows it (a view), T the object it belongs to
 * (an activity, or the ad itself).
 */
public interface IAdListener<K, T> {
    void onAdDisplayed(JSONObject extra, K objectId, T msg);

    void onAdDisplayedExtra(JSONObject extra, K objectId, T msg);

    void onAdClickedFromJs(JSONObject extra, K objectId, Object clickedUri, T msg);

    void onAdClicked(JSONObject extra, K objectId, Object clickedUri, T msg);

    void onAdClosed(JSONObject extra, K objectId, T msg);

    void onViewAttached(JSONObject extra, K objectId, T msg);

    void onWebChromeClientEvent(JSONObject extra, K objectId, Object data, T msg);

    void onCustomEvent(JSONObject extra, K objectId, T msg);
}
