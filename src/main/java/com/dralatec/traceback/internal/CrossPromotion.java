package com.dralatec.traceback.internal;

import com.dralatec.traceback.Advertising;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the app's own cross-promotion ads (an ad for another app, named by its package) to the SDK's ad-event
 * sender, like the ads of the connected ad SDKs.
 */
final class CrossPromotion {
    private final AdEventReporter sender;

    CrossPromotion(AdEventReporter sender) {
        this.sender = sender;
    }

    void onAdDisplayed(Object id, Advertising.AdType adType, String pkgName) {
        sender.handleAdShown(buildAd(id, adType, pkgName));
    }

    void onAdClicked(Object id, Advertising.AdType adType, String pkgName) {
        sender.onAdClicked(buildAd(id, adType, pkgName));
    }

    void onAdClosed(Object id, Advertising.AdType adType, String pkgName) {
        sender.onAdClosed(buildAd(id, adType, pkgName));
    }

    // The ad's data as the sender reads it: its id, its type and the promoted app's package as advertiser id.
    private static JSONObject buildAd(Object id, Advertising.AdType adType, String pkgName) {
        JSONObject data = new JSONObject();
        try {
            data.put(JsonKeys.AD_ID, String.valueOf(id));
            data.put(JsonKeys.AD_TYPE, adType.getValue());
            data.put(JsonKeys.ADVERTISER_ID_VALUE, pkgName);
            data.put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
        } catch (JSONException e) {
            // not thrown for these keys and values
        }
        return data;
    }
}
