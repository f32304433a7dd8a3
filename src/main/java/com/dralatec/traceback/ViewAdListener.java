package com.dralatec.traceback;

import org.json.JSONObject;

/** An {@link IViewAdListener} that does nothing; override the callbacks wanted. */
public class ViewAdListener implements IViewAdListener {
    @Override
    public void onAdDisplayed(JSONObject extra, Object objectId, Object msg) {
    }

    @Override
    public void onAdDisplayedExtra(JSONObject extra, Object objectId, Object msg) {
    }

    @Override
    public void onAdClickedFromJs(JSONObject extra, Object objectId, Object clickedUri, Object msg) {
    }

    @Override
    public void onAdClicked(JSONObject extra, Object objectId, Object clickedUri, Object msg) {
    }

    @Override
    public void onAdClosed(JSONObject extra, Object objectId, Object msg) {
    }

    @Override
    public void onViewAttached(JSONObject extra, Object objectId, Object msg) {
    }

    @Override
    public void onWebChromeClientEvent(JSONObject extra, Object objectId, Object data, Object msg) {
    }

    @Override
    public void onCustomEvent(JSONObject extra, Object objectId, Object msg) {
    }
}
