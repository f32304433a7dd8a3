/*
 * A no-op adapter for all eight IViewAdListener callbacks. A connector subclasses it and overrides
 * only the events it needs, and the others stay empty.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

/** An {@link IViewAdListener} that does nothing; override the callbacks wanted. */
public class ViewAdListener implements IViewAdListener {
    @Override
    public void onAdDisplayed(JSONObject extra, Object view, Object owner) {
    }

    @Override
    public void onAdDisplayedExtra(JSONObject extra, Object view, Object owner) {
    }

    /**
     * There are two click callbacks, one named for clicks from JavaScript. Both pass the clicked
     * URI as an Object, so an override has to check its type before using it.
     */
    @Override
    public void onAdClickedFromJs(JSONObject extra, Object view, Object clickedUri, Object owner) {
    }

    @Override
    public void onAdClicked(JSONObject extra, Object view, Object clickedUri, Object owner) {
    }

    @Override
    public void onAdClosed(JSONObject extra, Object view, Object owner) {
    }

    @Override
    public void onViewAttached(JSONObject extra, Object view, Object owner) {
    }

    @Override
    public void onWebChromeClientEvent(JSONObject extra, Object view, Object data, Object owner) {
    }

    @Override
    public void onCustomEvent(JSONObject extra, Object view, Object owner) {
    }
}
